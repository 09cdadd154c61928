package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Sina Weibo SDK text content, written from the app's callers.
 */
public class TextObject extends BaseMediaObject {

    public String text;
}
