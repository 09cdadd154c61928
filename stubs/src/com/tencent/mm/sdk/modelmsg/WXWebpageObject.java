package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK web page content, written from the app's callers.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}
