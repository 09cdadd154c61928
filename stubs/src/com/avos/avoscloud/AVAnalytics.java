package com.avos.avoscloud;

import android.content.Context;

/**
 * Stand-in for the LeanCloud page statistics, written from the app's callers; nothing is
 * collected here, so it does nothing.
 */
public final class AVAnalytics {

    private AVAnalytics() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
