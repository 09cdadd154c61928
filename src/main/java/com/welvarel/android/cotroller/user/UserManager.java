/*
 * Holds the signed-in user's info and builds the account calls: login, registration, phone
 * binding, SMS codes, profile and passwords. The single instance loads the stored user info when
 * it is created. setLoginKey refreshes that info from a login response, persists it and broadcasts
 * ACTION_USER_LOGIN locally with the success extra that UserLoginReceiver reads. logout clears the
 * stored user, the focus stock data and the disk cache before broadcasting ACTION_USER_LOGOUT.
 * Profile and password calls go through the shared NetClient with a tag and token per call, while
 * register, bind and SMS-code only return a request for the caller to send.
 */
package com.welvarel.android.cotroller.user;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.welvarel.android.KApplication;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.api.user.KRequestSmsCode;
import com.welvarel.android.api.user.KRequestUserBind;
import com.welvarel.android.api.user.KRequestUserLogin;
import com.welvarel.android.api.user.KRequestUserRegister;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.model.user.UserProfileResult;
import com.welvarel.android.storage.DiskLocalCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    /**
     * Each key is lowercased at class initialization, and getUserProfile passes all three to
     * NetClient.doRequest.
     */
    public static final String USERP_ROFILE_REQUEST_TAG          = "USERP_ROFILE_REQUEST_TAG".toLowerCase();
    public static final String USERP_ROFILE_CACHE_KEY            = "USERP_ROFILE_CACHE_KEY".toLowerCase();
    public static final String TOKEN_STOCK_USERP_ROFILE          = "TOKEN_STOCK_USERP_ROFILE".toLowerCase();

    /**
     * Both checkUserHasOldPwd and checkUserPwdState use this tag with TOKEN_CHECK_OLD_PWD, so the
     * two calls share the same tag and token.
     */
    public static final String TAG_CHECK_OLD_PWD = "TAG_CHECK_OLD_PWD";

    public static final String TOKEN_CHECK_OLD_PWD = "TOKEN_CHECK_OLD_PWD";

    public static final String TAG_RESET_PWD = "TAG_RESET_PWD";

    public static final String TOKEN_RESET_PWD = "TOKEN_RESET_PWD";

    public static final String TAG_CHANGE_PWD = "TAG_CHANGE_PWD";

    public static final String TOKEN_CHANGE_PWD = "TOKEN_CHANGE_PWD";


    public static final int API_TAG_USER_REGISTER = 2;
    public static final int API_TAG_USER_BIND_MOBILE = 3;
    public static final int API_TAG_USER_RENAME = 4;
    public static final int API_TAG_USER_SEND_CODE = 5;
    public static final int API_TAG_USER_CHANGE_PWD = 7;
    public static final int API_TAG_USER_GET_INFO =8;

    /**
     * setLoginKey sends ACTION_USER_LOGIN and logout sends ACTION_USER_LOGOUT, both through
     * LocalBroadcastManager.
     */
    public static final String ACTION_USER_LOGIN = "ACTION_USER_LOGIN";
    public static final String ACTION_USER_LOGOUT= "ACTION_USER_LOGOUT";

    public static final String ACTION_USER_TOKEN_INVALIDATE = "ACTION_USER_TOKEN_INVALIDATE";

    /**
     * setLoginKey only puts IK_LOGIN_SUCCESS, so UserLoginReceiver falls back to -1 and a generic
     * message whenever the two failure keys are absent.
     */
    public static final String IK_LOGIN_FAILED_CODE = "IK_LOGIN_FAILED_CODE";
    public static final String IK_LOGIN_FAILED_MSG = "IK_LOGIN_FAILED_MSG";
    public static final String IK_LOGIN_SUCCESS = "IK_LOGIN_SUCCESS";

    public static final String SP_USER_LOCAL_AVATAR_KEY = "SP_USER_LOCAL_AVATAR_KEY";

    /**
     * JSON keys that setLoginKey and setUserBasicInfo read from the login response.
     */
    public static final String HTTP_RESPONSE_UKEY = "ukey";
    public static final String HTTP_RESPONSE_UID = "uid";
    public static final String HTTP_RESPONSE_OPENIDS = "openIds";
    public static final String HTTP_RESPONSE_PHONE = "phone";
    public static final String HTTP_RESPONSE_NAME = "name";


    /**
     * Replaced by a fresh copy of the stored info on every setLoginKey; logout calls remove on it.
     */
    private UserBaseModel mUserInfo;

    /**
     * Created eagerly during class initialization, so the constructor reads the stored user info
     * once, on first use of UserManager.
     */
    private static UserManager ourInstance = new UserManager();

    public static UserManager getInstance() {
        return ourInstance;
    }

    private UserManager() {
        mUserInfo=UserBaseModel.getLocalUserInfo();
    }

    /**
     * Nothing is returned; the request is only added to the application's queue, so any outcome
     * has to arrive outside this method.
     */
    public void login(String userName, String passwd) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uk", userName);
        params.put("passwd", passwd);
        KRequestUserLogin request = KRequestUserLogin.getInstance(params);
        KApplication.getApplication().queue.add(request);
    }

    /**
     * The stored user, the focus stock data and the disk cache are all cleared before
     * ACTION_USER_LOGOUT is sent, so that clearing is already done when receivers get the
     * broadcast.
     */
    public void logout(){
        mUserInfo.remove();
        LocalFocusStockManager.getInstance().truncateData();
        DiskLocalCache localCache = new DiskLocalCache(KApplication.getApplication());
        localCache.clearCache();
        LocalBroadcastManager lbm;
        lbm=LocalBroadcastManager.getInstance(KApplication.getApplication());
        lbm.sendBroadcast(new Intent(UserManager. ACTION_USER_LOGOUT));
    }

    /**
     * Reloads the stored user info, then overwrites id and token, and the basic info too when
     * isUpdateUserInfo is true. optString gives "" for a
     * missing key, so absent uid or ukey are stored as empty strings instead of throwing.
     */
    public void setLoginKey(JSONObject data, boolean isUpdateUserInfo) throws JSONException {
        // Reloading first means that fields not overwritten below keep their stored values.
        mUserInfo = UserBaseModel.getLocalUserInfo();
        mUserInfo.id=String.valueOf(data.optString(HTTP_RESPONSE_UID));
        mUserInfo.token=data.optString(HTTP_RESPONSE_UKEY);
        // With isUpdateUserInfo true, a missing openIds, qq, weibo, weixin, phone or name key
        // makes setUserBasicInfo throw JSONException, so both persist and the broadcast below are
        // skipped.
        if (isUpdateUserInfo) {
            setUserBasicInfo(data);
        }
        mUserInfo.persist();
        // Only success is broadcast here; this method never sets the failure code or message
        // extras.
        Intent intent = new Intent(ACTION_USER_LOGIN);
        intent.putExtra(IK_LOGIN_SUCCESS, true);
        LocalBroadcastManager lbm= LocalBroadcastManager.getInstance(KApplication.getApplication());
        lbm.sendBroadcast(intent);
    }

    /**
     * A null or empty string from doRequest gives null. This is the only method here that passes a
     * cache key; the password calls pass null.
     */
    public UserProfileResult getUserProfile(NetClient.NetResponseListener listener) {
        String url = NetworkCommon.mergeUrl("user/profile/");
        String temp = NetClient.getInstance().doRequest(USERP_ROFILE_REQUEST_TAG,
                USERP_ROFILE_CACHE_KEY, TOKEN_STOCK_USERP_ROFILE, true, url, null, listener);
        return !TextUtils.isEmpty(temp) ? UserProfileResult.parseJsonToResult(temp) : null;
    }
    
    /**
     * The country code is fixed to +86, and the request is built but not queued, so sending it is
     * left to the caller.
     */
    public KRequestUserRegister getRegisterRequest(String mobileNo, String passwd,
            String userName, String code, UserActionListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("cc", "+86");
        params.put("mobile", mobileNo);
        params.put("passwd", passwd);
        params.put("name", userName);
        params.put("code", code);
        return KRequestUserRegister.getInstance(params, listener);
    }

    /**
     * Reuses the registration field names: number is sent as passwd and type is sent as name.
     */
    public KRequestUserBind getBindRequest(String mobileNo, String number,
            String type, String code, UserActionListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("cc", "+86");
        params.put("mobile", mobileNo);
        params.put("passwd", number);
        params.put("name", type);
        params.put("code", code);
        return KRequestUserBind.getInstance(params, listener);
    }

    /**
     * type is sent under the key reg, with the country code fixed to +86.
     */
    public KRequestSmsCode getSmsCodeRequest(String mobileNo, String type, UserActionListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("cc", "+86");
        params.put("mobile", mobileNo);
        params.put("reg", type);
        return KRequestSmsCode.getInstance(params, listener);
    }

    /**
     * This call and checkUserPwdState send no parameters and differ only in the URL path.
     */
    public void checkUserHasOldPwd(NetClient.NetResponseListener listener){
        String url = NetworkCommon.mergeUrl("user/passwd/needold");
        NetClient.getInstance().doRequest(TAG_CHECK_OLD_PWD, null,
                TOKEN_CHECK_OLD_PWD, true, url, null, listener);
    }

    public void checkUserPwdState(NetClient.NetResponseListener listener){
        String url = NetworkCommon.mergeUrl("user/passwd/pre");
        NetClient.getInstance().doRequest(TAG_CHECK_OLD_PWD, null,
                TOKEN_CHECK_OLD_PWD, true, url, null, listener);
    }

    /**
     * Passes true as doRequest's fourth argument, like the profile and check calls.
     */
    public void changePassword(String oldPassword, String newPassword,NetClient.NetResponseListener listener){
        String url = NetworkCommon.mergeUrl("user/passwd/change");
        Map<String,String> parameters = new HashMap<String,String>();
        parameters.put("old_passwd",oldPassword);
        parameters.put("new_passwd",newPassword);
        NetClient.getInstance().doRequest(TAG_CHANGE_PWD, null,
                TOKEN_CHANGE_PWD, true, url, parameters, listener);
    }

    /**
     * Identifies the user by +86 mobile number and SMS code instead of the old password. It is the
     * only call here that passes false as doRequest's fourth argument.
     */
    public void resetPassword(String mobileNumber,String code,String newPassword,NetClient.NetResponseListener listener){
        String url = NetworkCommon.mergeUrl("user/passwd/reset");
        Map<String,String> parameters = new HashMap<String,String>();
        parameters.put("cc","+86");
        parameters.put("mobile",mobileNumber);
        parameters.put("code",code);
        parameters.put("new_passwd",newPassword);
        NetClient.getInstance().doRequest(TAG_RESET_PWD, null,
                TOKEN_RESET_PWD, false, url, parameters, listener);
    }

    /**
     * Uses the throwing getters, so each of these keys must be present or JSONException propagates
     * to setLoginKey.
     */
    private void setUserBasicInfo(JSONObject data) throws JSONException {
        JSONObject openIdsJson = data.getJSONObject(HTTP_RESPONSE_OPENIDS);
        mUserInfo.bindQQ = openIdsJson.getString("qq");
        mUserInfo.bindWeibo = openIdsJson.getString("weibo");
        mUserInfo.bindWeixin = openIdsJson.getString("weixin");
        mUserInfo.phone = data.getString(HTTP_RESPONSE_PHONE);
        mUserInfo.name = data.getString(HTTP_RESPONSE_NAME);
    }

    /**
     * Callbacks carry only integer tags and codes, while UserActionListener also carries a result
     * object or a message.
     */
    public interface Listener {
        public void onSuccess(int apiTag);

        public void onFail(int apiTag, int failCode);
    }

    public interface UserActionListener {
        public void onSuccess(int taskCode, Object obj);

        public void onFail(int taskCode, int code, String msg);
    }
}
