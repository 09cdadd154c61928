/*
 * The screen shows and edits five user settings: refresh interval, up/down display, and three push
 * options. Each is stored as an index into a string-array resource, in SharedPreferences under a
 * key prefixed with the user id, or "0" when there is no id. Tapping a row opens a list dialog.
 * For a logged-out user the chosen index goes straight into preferences and the screen is redrawn.
 * For a logged-in user all five indexes are uploaded together and saved locally only after the
 * upload succeeds. The int fields are the working copy shared by the draw, sync, save and reload
 * steps. On start a logged-in user's server settings are fetched and written over the local ones.
 */
package com.welvarel.android.ui.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.utils.text.StringUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用程序全局设置调整
 */
public class UserSettingsActivity extends BaseActivity {

    /**
     * Local broadcast sent each time a new up/down display choice is stored. The logged-out path
     * sends it right away; the logged-in path sends it only after a successful upload.
     */
    public static final String ACTION_UPDOWN_CHANGED = "ACTION_UPDOWN_CHANGED";

    private TextView mRefreshContent;
    private TextView mUpDownContent;
    private TextView mPushMessageIrmContent;
    private TextView mPushMessageNewsContent;
    private TextView mPushMessageRecommendContent;

    /**
     * Label arrays for each setting. A stored int is an index into its array, and values outside
     * the array's range are kept in preferences but never shown. The three push arrays are read
     * from the same resource.
     */
    private String[] mRefreshInterval;
    private String[] mUpDownShow;
    private String[] mPushIrmMessage;
    private String[] mPushNewsMessage;
    private String[] mPushRecommendMessage;

    /**
     * Working copy of the five indexes. syncUserSetting changes one of them and uploads all five,
     * so the other four must already match preferences; drawSettings and reloadSettings load them.
     */
    private int refreshInterval;
    private int upDownShow;
    private int pushIrmMessage;
    private int pushNewsMessage;
    private int pushRecommendMessage;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_settings);

        // initView must run before initData, because drawSettings writes the labels into the views
        // found there.
        initView();
        initData();
        initListener();
    }


    /**
     * 初始化视图组件
     */
    private void initView() {
        mRefreshContent = (TextView) findViewById(R.id.refresh_interval_content);
        mUpDownContent = (TextView) findViewById(R.id.updown_show_content);
        mPushMessageIrmContent = (TextView) findViewById(R.id.receive_push_irm_content);
        mPushMessageNewsContent = (TextView) findViewById(R.id.receive_push_news_content);
        mPushMessageRecommendContent = (TextView) findViewById(R.id.receive_push_recommend_content);
    }


    private void initData() {
        // The server request starts before the label arrays below are read. Its success callback
        // calls drawSettings, which needs those arrays and views.
        requestUserSetting();

        mRefreshInterval = getResources().getStringArray(R.array.refresh_interval);
        mUpDownShow = getResources().getStringArray(R.array.updown_show);
        mPushIrmMessage = getResources().getStringArray(R.array.push_message);
        mPushNewsMessage = getResources().getStringArray(R.array.push_message);
        mPushRecommendMessage = getResources().getStringArray(R.array.push_message);

        drawSettings();
    }

    private void initListener() {
        findViewById(R.id.sec_refresh_interval).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingsActivity.this);
                builder.setTitle("请选择刷新间隔");
                builder.setItems(mRefreshInterval, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {

                        // Logged-in choices go through an upload first; logged-out choices are
                        // only stored on the device.
                        if (UserBaseModel.getLocalUserInfo().isLogin()) {
                            // Index 0 makes syncUserSetting put the choice into refreshInterval.
                            syncUserSetting(0, position);
                        } else {
                            // With no user id the key gets the "0" prefix, so logged-out choices
                            // share one set of keys.
                            KApplication.sharedPreferences.edit().putInt(getSPRefreshKey(), position).apply();
                            reloadSettings();
                        }
                    }
                });
                builder.show();
            }
        });

        findViewById(R.id.sec_updown_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingsActivity.this);
                builder.setTitle("请选择涨跌显示");
                builder.setItems(mUpDownShow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {

                        if (UserBaseModel.getLocalUserInfo().isLogin()) {
                            // Index 1 also makes saveCurrentSettings send ACTION_UPDOWN_CHANGED
                            // once the upload succeeds.
                            syncUserSetting(1, position);
                        } else {
                            KApplication.sharedPreferences.edit().putInt(getSPUpdownKey(), position).apply();
                            // The broadcast goes out after the value is written, so receivers that
                            // read getSPUpdownKey see the new choice.
                            LocalBroadcastManager.getInstance(UserSettingsActivity.this).sendBroadcast(new Intent(ACTION_UPDOWN_CHANGED));
                            reloadSettings();
                        }

                    }
                });
                builder.show();
            }
        });

        findViewById(R.id.sec_receive_irm_push).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingsActivity.this);
                builder.setTitle("互动平台推送设置");
                builder.setItems(mPushIrmMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        if (UserBaseModel.getLocalUserInfo().isLogin()) {
                            // Indexes 2, 3 and 4 select pushIrmMessage, pushNewsMessage and
                            // pushRecommendMessage in syncUserSetting.
                            syncUserSetting(2, position);
                        } else {
                            KApplication.sharedPreferences.edit().putInt(getSPIrmPushMessageKey(), position).apply();
                            // reloadSettings also updates the push topic subscriptions for the
                            // news and recommend settings. For this row it only redraws the label.
                            reloadSettings();
                        }
                    }
                });
                builder.show();
            }
        });

        findViewById(R.id.sec_receive_news_push).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingsActivity.this);
                builder.setTitle("要闻推送设置");
                builder.setItems(mPushNewsMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        if (UserBaseModel.getLocalUserInfo().isLogin()) {
                            syncUserSetting(3, position);
                        } else {
                            KApplication.sharedPreferences.edit().putInt(getSPNewsPushMessageKey(), position).apply();
                            reloadSettings();
                        }
                    }
                });
                builder.show();
            }
        });

        findViewById(R.id.sec_receive_recommend_push).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingsActivity.this);
                builder.setTitle("智能选股推送设置");
                builder.setItems(mPushRecommendMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        if (UserBaseModel.getLocalUserInfo().isLogin()) {
                            syncUserSetting(4, position);
                        } else {
                            KApplication.sharedPreferences.edit().putInt(getSPRecommendPushMessageKey(), position).apply();
                            reloadSettings();
                        }
                    }
                });
                builder.show();
            }
        });

        findViewById(R.id.sec_version_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen. Any upload already in flight still runs its callback.
                finish();
            }
        });

    }


    /**
     * 获取实际刷新的间隔
     *
     * @param position 设置的位置值
     * @return 实际刷新的间隔时间
     */
    public static long getIntervalByPosition(int position) {
        // Maps a stored refresh index to an interval value. For example, position 0 gives -1,
        // position 2 gives 5 and position 4 gives 30. Any index outside 0..4, such as 7 or -2,
        // falls back to 3, which is also what the default index 1 gives.
        long[] value = new long[]{-1, 3, 5, 15, 30};
        return position >= 0 && position < value.length ? value[position] : 3;
    }


    /**
     * 获取刷新间隔的保存键值
     *
     * @return 返回键值的保存健
     */
    public static String getSPRefreshKey() {
        // The key is built again on every call from the current user id. For id "123" it is
        // "123_SYSTEM_CONFIG_KEY_REFRESH_INTERVAL", and for a null or empty id it is
        // "0_SYSTEM_CONFIG_KEY_REFRESH_INTERVAL". A user change therefore switches which stored
        // values are read.
        return (TextUtils.isEmpty(UserBaseModel.getLocalUserInfo().id) ? "0" : UserBaseModel.getLocalUserInfo().id) + "_SYSTEM_CONFIG_KEY_REFRESH_INTERVAL";
    }

    /**
     * 获取涨跌显示方式的保存键值
     *
     * @return 返回涨跌显示方式的保存键
     */
    public static String getSPUpdownKey() {
        // Uses the same id-or-"0" prefix rule as getSPRefreshKey, so all five settings of one user
        // share a prefix.
        return (TextUtils.isEmpty(UserBaseModel.getLocalUserInfo().id) ? "0" : UserBaseModel.getLocalUserInfo().id) + "_SYSTEM_CONFIG_KEY_UPDOWN_SHOW";
    }

    /**
     * 获取互动平台消息推送状态的保存键值
     *
     * @return 返回互动平台推送状态的保存键
     */
    public static String getSPIrmPushMessageKey() {
        return (TextUtils.isEmpty(UserBaseModel.getLocalUserInfo().id) ? "0" : UserBaseModel.getLocalUserInfo().id) + "_SYSTEM_CONFIG_KEY_PUSH_IRM_MESSAGE";
    }

    /**
     * 获取要闻消息推送状态的保存键值
     *
     * @return 返回要闻推送状态的保存键
     */
    public static String getSPNewsPushMessageKey() {
        return (TextUtils.isEmpty(UserBaseModel.getLocalUserInfo().id) ? "0" : UserBaseModel.getLocalUserInfo().id) + "_SYSTEM_CONFIG_KEY_PUSH_NEWS_MESSAGE";
    }

    /**
     * 获取智能选股消息推送状态的保存键值
     *
     * @return 返回智能选股推送状态的保存键
     */
    public static String getSPRecommendPushMessageKey() {
        return (TextUtils.isEmpty(UserBaseModel.getLocalUserInfo().id) ? "0" : UserBaseModel.getLocalUserInfo().id) + "_SYSTEM_CONFIG_KEY_PUSH_RECOMMEND_MESSAGE";
    }

    /**
     * 同步用户设置
     */
    private void syncUserSetting(final int index, int newSetting) {
        // Disables every setting row until a callback runs, so a second choice cannot change the
        // fields while the upload is in flight. requestUserSetting checks this same state before
        // it redraws.
        setClickable(false);

        String url = NetworkCommon.mergeUrl("/user/setting/update");

        // Only indexes 0 to 4 change a field. Any other value still uploads the current five
        // values unchanged.
        if (index == 0) {
            refreshInterval = newSetting;
        } else if (index == 1) {
            upDownShow = newSetting;
        } else if (index == 2) {
            pushIrmMessage = newSetting;
        } else if (index == 3) {
            pushNewsMessage = newSetting;
        } else if (index == 4) {
            pushRecommendMessage = newSetting;
        }


        Map<String, String> params = new HashMap<>();
        // Locale.US keeps %d output in ASCII digits whatever the device locale is. For example,
        // fields 2,0,1,1,0 produce {"reflush":2, "color":0, "notify":1, "newsnotify":1,
        // "recommendnotify":0}.
        params.put("meta", String.format(Locale.US,
                "{\"reflush\":%d, \"color\":%d, \"notify\":%d, \"newsnotify\":%d, \"recommendnotify\":%d}",
                refreshInterval, upDownShow, pushIrmMessage, pushNewsMessage, pushRecommendMessage));

        // The second argument is the MD5 of the request URL, so every settings upload passes the
        // same value.
        NetClient.getInstance().doRequest("syncUserSettings", StringUtil.toMd5(url), true, url, params, new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(String token, String opCode, String key, Map<String, String> params, String str) {
                // Writes all five fields to preferences, then reloadSettings redraws them and
                // applies the push subscriptions. Rows are re-enabled only after both steps.
                saveCurrentSettings(index);
                reloadSettings();
                setClickable(true);
            }

            @Override
            public void onSuccess(Map<String, String> tokens, String opCode, Map<String, String> keys, Map<String, String> params, Map<String, String> result) {

            }

            @Override
            public void onFailed(String token, String opCode, String key, Map<String, String> params, int code, String msg) {
                // Re-reading preferences replaces the field changed in syncUserSetting with the
                // last saved value, so the screen goes back to what was stored before the choice.
                reloadSettings();
                setClickable(true);

                // Shown after the rows are re-enabled, so the user can retry at once.
                showToast("设置上传失败,请稍后重试", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailed(Map<String, String> tokens, String opCode, Map<String, String> keys, Map<String, String> params, int code, String msg) {

            }
        });
    }


    /**
     * 绘制各个设置选项，提供初次启动时的当前选择功能
     */
    private void drawSettings() {
        // Missing keys default to index 1, and to 0 for up/down. These defaults must match
        // reloadSettings so both methods show the same value for a fresh user.
        refreshInterval = KApplication.sharedPreferences.getInt(getSPRefreshKey(), 1);
        upDownShow = KApplication.sharedPreferences.getInt(getSPUpdownKey(), 0);
        pushIrmMessage = KApplication.sharedPreferences.getInt(getSPIrmPushMessageKey(), 1);
        pushNewsMessage = KApplication.sharedPreferences.getInt(getSPNewsPushMessageKey(), 1);
        pushRecommendMessage = KApplication.sharedPreferences.getInt(getSPRecommendPushMessageKey(), 1);

        // The range check stops an out-of-range stored value, such as one written from the server,
        // from indexing past the label array; the old label is kept instead.
        if (refreshInterval >= 0 && refreshInterval < mRefreshInterval.length) {
            mRefreshContent.setText(mRefreshInterval[refreshInterval]);
        }
        // The same range check applies to each of the other four settings.
        if (upDownShow >= 0 && upDownShow < mUpDownShow.length) {
            mUpDownContent.setText(mUpDownShow[upDownShow]);
        }
        if (pushIrmMessage >= 0 && pushIrmMessage < mPushIrmMessage.length) {
            mPushMessageIrmContent.setText(mPushIrmMessage[pushIrmMessage]);
        }
        if (pushNewsMessage >= 0 && pushNewsMessage < mPushNewsMessage.length) {
            mPushMessageNewsContent.setText(mPushNewsMessage[pushNewsMessage]);
        }
        if (pushRecommendMessage >= 0 && pushRecommendMessage < mPushRecommendMessage.length) {
            mPushMessageRecommendContent.setText(mPushRecommendMessage[pushRecommendMessage]);
        }
    }

    /**
     * 设置所有的菜单项可点击或不可点击
     */
    private void setClickable(boolean clickable) {
        // Both enabled and clickable are set for each of the five rows. Only the refresh row's
        // enabled state is read back, as the in-flight flag in requestUserSetting.
        findViewById(R.id.sec_refresh_interval).setEnabled(clickable);
        findViewById(R.id.sec_refresh_interval).setClickable(clickable);
        findViewById(R.id.sec_updown_show).setEnabled(clickable);
        findViewById(R.id.sec_updown_show).setClickable(clickable);
        findViewById(R.id.sec_receive_irm_push).setEnabled(clickable);
        findViewById(R.id.sec_receive_irm_push).setClickable(clickable);
        findViewById(R.id.sec_receive_news_push).setEnabled(clickable);
        findViewById(R.id.sec_receive_news_push).setClickable(clickable);
        findViewById(R.id.sec_receive_recommend_push).setEnabled(clickable);
        findViewById(R.id.sec_receive_recommend_push).setClickable(clickable);
    }

    /**
     * 保存各个设置的选择项目
     *
     * @param index 设置的组件序列号
     */
    private void saveCurrentSettings(final int index) {
        // Writes all five values even though only one changed. The other four were loaded from
        // these same keys, so writing them again leaves them the same.
        KApplication.sharedPreferences.edit().putInt(getSPRefreshKey(), refreshInterval).apply();
        KApplication.sharedPreferences.edit().putInt(getSPUpdownKey(), upDownShow).apply();
        KApplication.sharedPreferences.edit().putInt(getSPIrmPushMessageKey(), pushIrmMessage).apply();
        KApplication.sharedPreferences.edit().putInt(getSPNewsPushMessageKey(), pushNewsMessage).apply();
        KApplication.sharedPreferences.edit().putInt(getSPRecommendPushMessageKey(), pushRecommendMessage).apply();

        // Only an up/down change notifies receivers; other settings change silently.
        if (index == 1) {
            LocalBroadcastManager.getInstance(UserSettingsActivity.this).sendBroadcast(new Intent(ACTION_UPDOWN_CHANGED));
        }
    }

    /**
     * 重新加载当前设置的设置
     */
    private void reloadSettings() {
        // Loads the same values with the same defaults as drawSettings, and then also applies push
        // topic subscriptions.
        refreshInterval = KApplication.sharedPreferences.getInt(getSPRefreshKey(), 1);
        upDownShow = KApplication.sharedPreferences.getInt(getSPUpdownKey(), 0);
        pushIrmMessage = KApplication.sharedPreferences.getInt(getSPIrmPushMessageKey(), 1);
        pushNewsMessage = KApplication.sharedPreferences.getInt(getSPNewsPushMessageKey(), 1);
        pushRecommendMessage = KApplication.sharedPreferences.getInt(getSPRecommendPushMessageKey(), 1);

        if (refreshInterval >= 0 && refreshInterval < mRefreshInterval.length) {
            mRefreshContent.setText(mRefreshInterval[refreshInterval]);
        }
        if (upDownShow >= 0 && upDownShow < mUpDownShow.length) {
            mUpDownContent.setText(mUpDownShow[upDownShow]);
        }
        // The interaction-platform push only updates its label here; no topic is subscribed or
        // unsubscribed for it.
        if (pushIrmMessage >= 0 && pushIrmMessage < mPushIrmMessage.length) {
            mPushMessageIrmContent.setText(mPushIrmMessage[pushIrmMessage]);
        }
        if (pushNewsMessage >= 0 && pushNewsMessage < mPushNewsMessage.length) {
            mPushMessageNewsContent.setText(mPushNewsMessage[pushNewsMessage]);
            // Index 0 unsubscribes the app from the "news_subscribed" topic, and any other
            // in-range index subscribes it. An out-of-range value changes neither the label nor
            // the subscription.
            if (pushNewsMessage == 0) {
                MiPushClient.unsubscribe(KApplication.getApplication(), "news_subscribed", null);
            } else {
                MiPushClient.subscribe(KApplication.getApplication(), "news_subscribed", null);
            }
        }
        if (pushRecommendMessage >= 0 && pushRecommendMessage < mPushRecommendMessage.length) {
            mPushMessageRecommendContent.setText(mPushRecommendMessage[pushRecommendMessage]);
            // Applies the same index-0 rule to the "smart_stocks_subscribed" topic.
            if (pushRecommendMessage == 0) {
                MiPushClient.unsubscribe(KApplication.getApplication(), "smart_stocks_subscribed", null);
            } else {
                MiPushClient.subscribe(KApplication.getApplication(), "smart_stocks_subscribed", null);
            }
        }
    }


    /**
     * 获取当前用户在服务端的设置，保存到本地后刷新显示
     */
    private void requestUserSetting() {
        // Logged-out users make no request and keep their locally stored values under the "0"
        // prefix.
        if (UserBaseModel.getLocalUserInfo().isLogin()) {
            // The request body is this fixed JSON string, sent through the url argument. Its MD5
            // gives the request a constant key.
            String url = "{\"setting\":[\"user.settings\",{}]}";

            NetClient.getInstance().sendRequest("requestUserSettings", StringUtil.toMd5(url), true, url, null, new NetClient.NetResponseListener() {
                @Override
                public void onSuccess(String token, String opCode, String key, Map<String, String> params, String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // If "setting" is missing or not an object, getJSONObject throws. The
                        // catch then logs the error and nothing is written.
                        JSONObject settingObj = jsonObject.getJSONObject("setting");

                        // The -1 fallback marks a missing or non-numeric key, so a preference is
                        // only overwritten when the server sends a value of 0 or more. Values too
                        // large for the label arrays are still stored.
                        int refresh = settingObj.optInt("reflush", -1);
                        int upDown = settingObj.optInt("color", -1);
                        int irmPush = settingObj.optInt("notify", -1);
                        int newsPush = settingObj.optInt("newsnotify", -1);
                        int recommendPush = settingObj.optInt("recommendnotify", -1);

                        if (refresh >= 0) {
                            KApplication.sharedPreferences.edit().putInt(getSPRefreshKey(), refresh).apply();
                        }
                        if (upDown >= 0) {
                            KApplication.sharedPreferences.edit().putInt(getSPUpdownKey(), upDown).apply();
                        }
                        if (irmPush >= 0) {
                            KApplication.sharedPreferences.edit().putInt(getSPIrmPushMessageKey(), irmPush).apply();
                        }
                        if (newsPush >= 0) {
                            KApplication.sharedPreferences.edit().putInt(getSPNewsPushMessageKey(), newsPush).apply();
                        }
                        if (recommendPush >= 0) {
                            KApplication.sharedPreferences.edit().putInt(getSPRecommendPushMessageKey(), recommendPush).apply();
                        }
                        // Redraws the text only; push subscriptions are left as they were until
                        // the next reloadSettings. While an upload is in flight the fields hold the
                        // user's pending choice, so they are not re-read here.
                        if (findViewById(R.id.sec_refresh_interval).isEnabled()) {
                            drawSettings();
                        }

                    } catch (JSONException e) {
                        // A parse failure leaves the local preferences and the screen as they
                        // were.
                        Loger.e("load user setting: ", e);
                    }
                }

                @Override
                public void onSuccess(Map<String, String> tokens, String opCode, Map<String, String> keys, Map<String, String> params, Map<String, String> result) {

                }

                @Override
                public void onFailed(String token, String opCode, String key, Map<String, String> params, int code, String msg) {

                }

                @Override
                public void onFailed(Map<String, String> tokens, String opCode, Map<String, String> keys, Map<String, String> params, int code, String msg) {

                }
            });
        }
    }


}
