/*
 * Volley request that delivers the reply body as a raw JSON object. getHeaders sends a host header
 * and, when login is required and a local user is logged in, a Cookie made from the URL-encoded
 * user id and token. parseNetworkResponse decodes the body, turns a reply code of -11 into a local
 * broadcast plus an error, and passes every other parsed object through; deliverResponse hands it
 * to the listener. The static getRequest overloads only wrap the constructors, taking either a
 * KBaseDataListener's two fields or the two listeners directly.
 */
package com.welvarel.android.api2;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.utils.Loger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KJsonRequest extends Request<JSONObject> {
    private static final String TAG = KJsonRequest.class.getName();
    private Response.Listener<JSONObject> mListener;
    /**
     * Starts true, so the four-argument constructor sends the login Cookie; only the needAuth
     * constructor can turn it off.
     */
    public boolean mNeedAuth = true;

    /**
     * 需要登陆
     */
    public KJsonRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * 根据是否需要登陆发送请求
     */
    public KJsonRequest(int method, boolean needAuth, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mNeedAuth = needAuth;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map on every call; nothing from the superclass headers is merged in.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("host", NetworkCommon.HOST_ADDRESS);

        // 已登录时附带身份 Cookie
        if (mNeedAuth) {
            if (UserBaseModel.getLocalUserInfo().isLogin()) {
                StringBuilder sb = new StringBuilder();
                // The value has the form <uid name>=<encoded id>;<key name>=<encoded token>, so a
                // token containing a space is sent with a '+' in its place.
                sb.append(NetworkCommon.HTTP_HEADER_UID).append("=").append(URLEncoder.encode(UserBaseModel.getLocalUserInfo().id)).append(";");
                sb.append(NetworkCommon.HTTP_HEADER_UKEY).append("=").append(URLEncoder.encode(UserBaseModel.getLocalUserInfo().token));
                headers.put("Cookie", sb.toString());
            }
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Falls back to the platform default charset when the header names one the JVM cannot
            // decode.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        Response<JSONObject> result = null;
        try {
            JSONObject obj = new JSONObject(parsed);
            // A missing or non-numeric code yields -1, so a reply with no code field takes the
            // success branch.
            int code = obj.optInt("code", -1);
            if (code == -11) { // token 无效
                Intent localIntent = new Intent("ACTION_USER_TOKEN_INVALIDATE");
                // The broadcast lets the rest of the app react to the invalid token, while this
                // request still fails through the error listener with the localized message.
                LocalBroadcastManager.getInstance(KApplication.getApplication()).sendBroadcast(localIntent);
                result = Response.error(new VolleyError(KApplication.getApplication().getString(R.string.error_token_invalidate)));
            } else {
                result = Response.success(obj,
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (JSONException e) {
            // A body that is not a JSON object becomes a VolleyError wrapping the raw network
            // response.
            Loger.e(TAG, e.getLocalizedMessage());
            result = Response.error(new VolleyError(response));
        }
        return result;
    }

    @Override
    protected void deliverResponse(JSONObject result) {
        if (mListener != null) {
            mListener.onResponse(result);
        }
    }

    /**
     * 需要登陆，默认缓存
     */
    public static KJsonRequest getRequest(int method, String url, final KBaseDataListener<JSONObject> listener) {
        return (KJsonRequest)
                new KJsonRequest(method, url, listener.mListener, listener.mErrorListener);
    }

    /**
     * 根据是否需要登陆，默认缓存
     */
    public static KJsonRequest getRequest(int method, boolean needAuth, String url, final KBaseDataListener<JSONObject> listener) {
        return (KJsonRequest)
                new KJsonRequest(method, needAuth, url, listener.mListener, listener.mErrorListener);
    }

    /**
     * 需要登陆，默认缓存
     */
    public static KJsonRequest getRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return (KJsonRequest)
                new KJsonRequest(method, url, listener, errorListener);
    }

    /**
     * 根据是否需要登陆，默认缓存
     */
    public static KJsonRequest getRequest(int method, boolean needAuth, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return (KJsonRequest)
                new KJsonRequest(method, needAuth, url, listener, errorListener);
    }
}
