package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Sina Weibo SDK message content base, written from the app's callers.
 */
public abstract class BaseMediaObject {
}
