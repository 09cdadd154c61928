/*
 * Declares two action-name string constants and a Runnable whose run method has an empty body.
 */
package com.welvarel.android.cotroller;

public class InitRunnable implements Runnable {

    public static final String ACTION_HAS_NEW_VERSION = "ACTION_HAS_NEW_VERSION";
    public static final String ACTION_NO_NEW_VERSION = "ACTION_NO_NEW_VERSION";

    @Override
    public void run() {

    }
}
