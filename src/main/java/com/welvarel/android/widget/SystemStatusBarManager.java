/*
 * Keeps an activity and a tint switch; setTintColor colours that activity's status bar only while
 * the switch is on.
 */
package com.welvarel.android.widget;

import android.app.Activity;
import android.os.Build;

/**
 * Tints the status bar of an activity with a colour.
 */
public class SystemStatusBarManager {

    private Activity mActivity;
    private boolean mTintEnabled;

    public SystemStatusBarManager(Activity activity) {
        mActivity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mTintEnabled = enabled;
    }

    public void setTintColor(int color) {
        // Window.setStatusBarColor exists only from API 21, so on older versions the call is
        // skipped.
        if (mTintEnabled && Build.VERSION.SDK_INT >= 21) {
            mActivity.getWindow().setStatusBarColor(color);
        }
    }
}
