package com.xiaomi.mipush.sdk;

import java.util.List;

/**
 * Stand-in for the Xiaomi push command result, written from the app's callers; filled by
 * {@link PushMessageReceiver} from a broadcast.
 */
public class MiPushCommandMessage {

    String mCommand;
    List<String> mCommandArguments;
    long mResultCode;

    public String getCommand() {
        return mCommand;
    }

    public List<String> getCommandArguments() {
        return mCommandArguments;
    }

    public long getResultCode() {
        return mResultCode;
    }
}
