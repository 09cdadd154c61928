package com.xiaomi.mipush.sdk;

/**
 * Stand-in for the Xiaomi push message, written from the app's callers; filled by
 * {@link PushMessageReceiver} from a broadcast.
 */
public class MiPushMessage {

    String mContent;
    String mTopic;
    String mAlias;

    public String getContent() {
        return mContent;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getAlias() {
        return mAlias;
    }
}
