package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

/**
 * Stand-in for the Xiaomi push receiver, written from the app's callers. A push is delivered to
 * the app's subclass by a broadcast (any action the manifest lists, e.g.
 * "com.xiaomi.mipush.RECEIVE_MESSAGE") with these extras:
 * <ul>
 * <li>"message_type": "pass_through", "clicked" or "arrived" for a message, "command" or
 * "register" for a command result; anything else is ignored;</li>
 * <li>message: "content" (the payload), "topic", "alias" (Strings);</li>
 * <li>command: "command" (e.g. "register", "subscribe-topic"), "command_args" (String[]),
 * "result_code" (long, 0 = success when absent).</li>
 * </ul>
 * For example: {@code adb shell am broadcast -a com.xiaomi.mipush.RECEIVE_MESSAGE
 * -n <package>/com.welvarel.android.cotroller.MiPushMessageReceiver --es message_type clicked
 * --es content '{"action":8002,"params":{}}'}.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("message_type");
        if ("command".equals(type) || "register".equals(type)) {
            MiPushCommandMessage message = new MiPushCommandMessage();
            message.mCommand = intent.getStringExtra("command");
            String[] args = intent.getStringArrayExtra("command_args");
            message.mCommandArguments = args == null ? null : Arrays.asList(args);
            message.mResultCode = intent.getLongExtra("result_code", 0);
            if ("command".equals(type)) {
                onCommandResult(context, message);
            } else {
                onReceiveRegisterResult(context, message);
            }
            return;
        }
        MiPushMessage message = new MiPushMessage();
        message.mContent = intent.getStringExtra("content");
        message.mTopic = intent.getStringExtra("topic");
        message.mAlias = intent.getStringExtra("alias");
        if ("pass_through".equals(type)) {
            onReceivePassThroughMessage(context, message);
        } else if ("clicked".equals(type)) {
            onNotificationMessageClicked(context, message);
        } else if ("arrived".equals(type)) {
            onNotificationMessageArrived(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
