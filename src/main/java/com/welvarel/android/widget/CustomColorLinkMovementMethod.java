/*
 * Shared LinkMovementMethod that a TextView sets so that clickable spans in its text react to
 * taps.
 */
package com.welvarel.android.widget;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * 让 TextView 中的 {@link CustomColorClickableSpan} 响应点击的 MovementMethod（单例）。
 */
public class CustomColorLinkMovementMethod extends LinkMovementMethod {

    private static CustomColorLinkMovementMethod sInstance;

    public static MovementMethod getInstance() {
        // The instance is created on the first call and returned on every later one.
        if (sInstance == null) {
            sInstance = new CustomColorLinkMovementMethod();
        }
        return sInstance;
    }
}
