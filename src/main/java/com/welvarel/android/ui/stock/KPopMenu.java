package com.welvarel.android.ui.stock;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welvarel.android.utils.SystemUtil;

/**
 * Drop-down menu of the title bars: a PopupWindow holding a list of texts. The caller toggles it
 * and dismisses it after a click. The list reads the array given to addItems, so a caller may
 * change an item's text before showing the menu again.
 */
public class KPopMenu {
    private Context mContext;
    private PopupWindow mPopup;
    private ListView mListView;

    public KPopMenu(Context context) {
        mContext = context;
        mListView = new ListView(context);
        mPopup = new PopupWindow(mListView, SystemUtil.dpToPx(140), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Closes on a tap outside or on back.
        mPopup.setFocusable(true);
        mPopup.setOutsideTouchable(true);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void addItems(String[] items) {
        mListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, items));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    public boolean isMenuShow() {
        return mPopup.isShowing();
    }

    public void showAsDropDown(View anchor) {
        ((ArrayAdapter) mListView.getAdapter()).notifyDataSetChanged();
        mPopup.showAsDropDown(anchor);
    }

    public void dismiss() {
        mPopup.dismiss();
    }
}
