/*
 * Edit text that shows a clear icon at its right end while it holds text, and empties itself when
 * a tap ends over that icon. The constructor sizes the icon, onTextChanged adds or removes it on
 * every edit, and onTouchEvent reads the right compound drawable back to decide whether a tap can
 * hit it.
 */
package com.welvarel.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有文字时右侧显示清除图标，点击图标清空文字。
 */
public class ClearableEditText extends EditText {

    private Drawable mClearDrawable;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // The icon side is one and a half times the text size, so 16px text gives a 24px icon;
        // setCompoundDrawables needs these bounds set first.
        int size = (int) (getTextSize() * 1.5f);
        mClearDrawable.setBounds(0, 0, size, size);
        // Covers text set from XML attributes, which arrived while the icon was still null and so
        // was skipped by onTextChanged.
        showClear(length() > 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the super constructor too, before the icon exists.
        if (mClearDrawable != null) {
            showClear(text.length() > 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap that ends on the clear icon empties the field.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getTotalPaddingRight()) {
            // setText fires onTextChanged with empty text, which removes the icon; returning true
            // keeps the tap from the default handling.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void showClear(boolean show) {
        Drawable[] d = getCompoundDrawables();
        // Only the right slot changes; the other three compound drawables are passed back as they
        // are.
        setCompoundDrawables(d[0], d[1], show ? mClearDrawable : null, d[3]);
    }
}
