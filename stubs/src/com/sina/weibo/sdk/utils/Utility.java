package com.sina.weibo.sdk.utils;

import java.util.UUID;

/**
 * Stand-in for the Sina Weibo SDK helpers, written from the app's callers.
 */
public final class Utility {

    private Utility() {
    }

    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
