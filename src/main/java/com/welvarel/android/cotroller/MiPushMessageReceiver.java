/*
 * Handles Xiaomi push SDK callbacks: every message callback stores the latest content plus topic
 * or alias in instance fields, and command results store the registration id, alias, topic or
 * accept-time window. Only a clicked notification goes further. handlePushMessage parses the
 * content as JSON, reads an integer "action" and a "params" object, and builds an Intent for the
 * matching screen. openActivityByIntent starts that screen, placing MainActivity beneath it when
 * the app is not in the foreground. Tab switches are sent as local broadcasts, and unknown or
 * unparsable payloads relaunch the app with the raw payload only while it is in the background.
 */
package com.welvarel.android.cotroller;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.welvarel.android.MainActivity;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.ui.common.CommonWebActivity;
import com.welvarel.android.ui.discovery.MyQuoteListActivity;
import com.welvarel.android.ui.msgcenter.MessageCenterClassActivity;
import com.welvarel.android.ui.news.NewsWebActivity;
import com.welvarel.android.ui.news.PDFWebViewActivity;
import com.welvarel.android.ui.stock.StockDetailActivity;
import com.welvarel.android.utils.SystemUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPushMessageReceiver extends PushMessageReceiver {

    /**
     * Created on the first clicked notification inside handlePushMessage and reused afterwards.
     */
    private LocalBroadcastManager mLocalBcManager;

    private String mMessage;
    private String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mAlias;
    private String mStartTime;
    private String mEndTime;
    private String mTopic;




    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // Topic wins over alias: when a message carries both, only mTopic changes and mAlias keeps
        // its earlier value.
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // Same field capture as the other message callbacks, but a click is the only callback that
        // acts on the payload.
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        handlePushMessage(context, mMessage);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        // Arrival of a notification only records its data; nothing is opened until the user clicks
        // it.
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Guards against null and short argument lists, e.g. a register result with one argument
        // gives cmdArg1 as that value and cmdArg2 as null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        if ("register".equals(command)) {
            // Only a result code of 0 updates the stored value; any other code leaves the previous
            // value in place.
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
            }

        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }

        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }

        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }

        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }

        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0) {
                // accept-time carries two arguments, read in order as the start and then the end
                // of the window.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }

        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Registration results come through this separate callback, and only the register command
        // is acted on here.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
            }

        }

    }


    /**
     * Routes a clicked payload to a screen, using one foreground check taken before parsing, so
     * every branch sees the same value.
     */
    private void handlePushMessage(Context context, String payload) {
        if (mLocalBcManager == null) {
            mLocalBcManager = LocalBroadcastManager.getInstance(context);
        }
        Intent intent = null;

        boolean foreground = SystemUtil.isForegroundRunning();

        try {
            JSONObject jPayload = new JSONObject(payload);
            // A missing or non-numeric "action" becomes -1, which matches no known action and
            // falls to the final else branch.
            int action = jPayload.optInt("action", -1);
            // Throws when "params" is absent, except for 8002, which reads nothing from it. Such
            // a payload goes to the catch block, which opens nothing while the app is in the
            // foreground.
            JSONObject jParams = action == 8002 ? null : jPayload.getJSONObject("params");
            // Stock detail takes a list plus a position, so the single stock is wrapped in a
            // one-element list at index 0.
            if (action == 8001) {
                ArrayList<LocalFocusStock> stocks = new ArrayList<>();
                LocalFocusStock stock = new LocalFocusStock();
                stock.code = jParams.getString("code");
                stock.name = jParams.getString("name");
                stock.template = jParams.getString("tpl");
                stocks.add(stock);
                intent = new Intent(context, StockDetailActivity.class);
                intent.putExtra("INTENT_PARAM_STOCKS", stocks);
                intent.putExtra("INTENT_PARAM_STOCK_POSITION", 0);
                openActivityByIntent(context, intent, foreground);

            } else if (action == 8002) {
                intent = new Intent(context, MyQuoteListActivity.class);
                openActivityByIntent(context, intent, foreground);

            } else if (action == 8003) {
                String url = jParams.getString("url");
                // Lowercasing makes the suffix check case-insensitive, so a url ending in ".PDF"
                // also opens the PDF viewer.
                if (url.toLowerCase().endsWith(".pdf")) {
                    intent = new Intent(context, PDFWebViewActivity.class);
                } else {
                    intent = new Intent(context, NewsWebActivity.class);
                }
                intent.putExtra("target_url", url);
                // getString throws when hashId or title is missing, sending the payload to the
                // catch block instead of opening a page.
                intent.putExtra("target_hash_id", jParams.getString("hashId"));
                intent.putExtra("target_title", jParams.getString("title"));
                openActivityByIntent(context, intent, foreground);

            } else if (action == 8004) {
                String url = jParams.getString("url");
                intent = new Intent(context, CommonWebActivity.class);
                intent.putExtra("target_url", url);
                openActivityByIntent(context, intent, foreground);

            } else if (action == 8006) {
                String pub = jParams.getString("pub");
                intent = new Intent(context, MessageCenterClassActivity.class);
                intent.putExtra("ARG_ACTIVITY_CLASS", pub);
                openActivityByIntent(context, intent, foreground);

            } else if (action == 8005) {
                // In the foreground the tab change goes out as a local broadcast to in-app
                // receivers rather than starting a new activity.
                if (foreground) {
                    // Missing tab indexes default to 0.
                    int mainTab = jParams.optInt("maintab", 0);
                    int subTab = jParams.optInt("subtab", 0);
                    intent = new Intent("INTENT_ACTION_CHANGE_TAB");
                    intent.putExtra("INTENT_PARAMS_MAIN_TAB", mainTab);
                    intent.putExtra("INTENT_PARAMS_SUB_TAB", subTab);
                    mLocalBcManager.sendBroadcast(intent);
                } else {
                    // In the background the app's launcher intent is started on a cleared task,
                    // carrying the raw payload so the launched screen can act on it.
                    intent = context.getPackageManager().getLaunchIntentForPackage(SystemUtil.getAppPackageName());
                    intent.putExtra("PUSH_MESSAGE_INTENT_KEY", payload);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }

            } else {
                // Unrecognised actions do nothing while the app is in the foreground.
                if (!foreground) {
                    intent = context.getPackageManager().getLaunchIntentForPackage(SystemUtil.getAppPackageName());
                    intent.putExtra("PUSH_MESSAGE_INTENT_KEY", payload);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);

                }

            }
        } catch (JSONException e) {
            // Malformed JSON or missing required fields end here; the payload is passed to
            // MainActivity only when backgrounded, and ignored otherwise.
            if (!foreground) {
                intent = new Intent(context, MainActivity.class);
                intent.putExtra("PUSH_MESSAGE_INTENT_KEY", payload);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }

    }

    /**
     * Starts the target screen, building a two-screen back stack when the app is not in the
     * foreground.
     */
    private void openActivityByIntent(Context context, Intent intent, boolean foreground) {
        // setFlags replaces any flags already on the intent; NEW_TASK is required because the
        // context here is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!foreground) {
            // App not running: put MainActivity underneath the target screen
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Intent[] intents = new Intent[2];
            intents[0] = mainIntent;
            intents[1] = intent;
            // startActivities puts the last intent on top, so pressing back from the target screen
            // returns to MainActivity instead of leaving the app.
            context.startActivities(intents);
        } else {
            context.startActivity(intent);
        }
    }

}
