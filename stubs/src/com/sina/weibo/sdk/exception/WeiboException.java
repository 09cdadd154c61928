package com.sina.weibo.sdk.exception;

/**
 * Stand-in for the Sina Weibo SDK error, written from the app's callers.
 */
public class WeiboException extends RuntimeException {
}
