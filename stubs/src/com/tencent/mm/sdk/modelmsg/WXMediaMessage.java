package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK media message, written from the app's callers.
 */
public class WXMediaMessage {

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject object) {
        mediaObject = object;
    }

    /** Content of a message: a web page or a text. */
    public interface IMediaObject {
    }
}
