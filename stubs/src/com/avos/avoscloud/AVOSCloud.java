package com.avos.avoscloud;

import android.content.Context;

/**
 * Stand-in for the LeanCloud SDK set-up, written from the app's callers; there is no service to
 * connect to here, so it does nothing.
 */
public final class AVOSCloud {

    private AVOSCloud() {
    }

    public static void initialize(Context context, String appId, String appKey) {
    }
}
