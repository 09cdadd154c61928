/*
 * Shows a main value and then either one information line or two secondary values, depending on
 * the model. init inflates the layout into this view and caches the four TextViews. setText writes
 * the main field, then fills and shows either info or second1 and second2, hiding the other kind.
 * Every field goes through setTextView, which only applies the properties that are present.
 */
package com.welvarel.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.model.stock.StockDetailPriceViewModel;

/**
 * 详情页面price的显示模块
 */

public class StockDetailPriceView extends LinearLayout {


    public static final int VIEW_MIN_HEIGHT_DIP = 50;
    private TextView main;
    private TextView second1;
    private TextView second2;
    private TextView info;
    private Context mContext;


    public StockDetailPriceView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public StockDetailPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StockDetailPriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.view_stock_detail_price, this, true);
        main = (TextView) findViewById(R.id.detail_main_field);
        info = (TextView) findViewById(R.id.detail_information);
        second1 = (TextView) findViewById(R.id.detail_second_field1);
        second2 = (TextView) findViewById(R.id.detail_second_field2);
    }

    /**
     * The choice depends on second_text alone; when it has text, the third and fourth values are
     * not applied at all.
     */
    public void setText(StockDetailPriceViewModel model) {
        setTextView(main, model.text, model.size, model.color, model.showPlus);
        if (!TextUtils.isEmpty(model.second_text)) {
            setTextView(info, model.second_text, model.second_size, model.second_color, model.second_showPlus);
            info.setVisibility(VISIBLE);
            second1.setVisibility(GONE);
            second2.setVisibility(GONE);
        } else {
            setTextView(second1, model.third_text, model.third_size, model.third_color, model.third_showPlus);
            setTextView(second2, model.fourth_text, model.fourth_size, model.fourth_color, model.fourth_showPlus);
            info.setVisibility(GONE);
            second1.setVisibility(VISIBLE);
            second2.setVisibility(VISIBLE);
        }
    }

    /**
     * Empty text, an empty colour or a size of 0 or below leaves that property as it was, so
     * earlier values stay on screen.
     */
    private void setTextView(TextView tv, String text, int size, String color, boolean showPlus) {
        if (!TextUtils.isEmpty(text)) {
            tv.setText(text);
        }
        if (!TextUtils.isEmpty(color)) {
            try {
                // A colour string that can't be parsed is caught, and the colour stays unchanged.
                tv.setTextColor(Color.parseColor(color));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (size > 0) {
            // The one-argument TextView.setTextSize reads the value as scaled pixels (sp).
            tv.setTextSize(size);
        }
        // Adds a plus sign unless the text already starts with a minus: "1.25" becomes "+1.25" and
        // "-0.30" stays as it is. It runs after the plain setText, so the signed form replaces it.
        if (showPlus
                && !TextUtils.isEmpty(text)
                && !text.startsWith("-")) {
            tv.setText("+" + text);
        }
    }

}
