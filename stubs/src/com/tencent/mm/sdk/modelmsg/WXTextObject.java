package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK text content, written from the app's callers.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;
}
