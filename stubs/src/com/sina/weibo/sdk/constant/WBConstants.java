package com.sina.weibo.sdk.constant;

/**
 * Stand-in for the Sina Weibo SDK constants, written from the app's callers.
 */
public final class WBConstants {

    private WBConstants() {
    }

    public interface ErrorCode {
        int ERR_OK = 0;
        int ERR_CANCEL = 1;
        int ERR_FAIL = 2;
    }
}
