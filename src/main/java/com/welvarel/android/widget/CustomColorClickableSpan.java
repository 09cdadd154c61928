/*
 * Clickable span that draws its text in a fixed colour without underline and hands each click to a
 * view click listener; its TextView needs a link movement method such as
 * CustomColorLinkMovementMethod for clicks to arrive.
 */
package com.welvarel.android.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 可点击的文字片段：以指定颜色、无下划线显示，点击时回调 OnClickListener。
 */
public class CustomColorClickableSpan extends ClickableSpan {

    private int mColor;
    private View.OnClickListener mListener;

    public CustomColorClickableSpan(int color, View.OnClickListener listener) {
        mColor = color;
        mListener = listener;
    }

    @Override
    public void onClick(View widget) {
        mListener.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mColor);
        ds.setUnderlineText(false);
    }
}
