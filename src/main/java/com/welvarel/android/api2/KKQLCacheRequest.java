/*
 * GET request that stores the server's JSON reply on a caller-supplied BaseModelKQL and delivers
 * that same model to the listener. Headers follow one rule: a host header always, plus a Cookie
 * with the encoded user id and token only when mNeedAuth is set and a user is logged in. A reply
 * code of -11 sends a local broadcast and fails the request; any other parsed reply goes into the
 * model's resultData. The constructors are private, so callers go through the getRequest
 * overloads, and each overload turns off Volley's response cache.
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
import com.welvarel.android.model2.BaseModelKQL;
import com.welvarel.android.utils.Loger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KKQLCacheRequest extends Request<BaseModelKQL> {
    private static final String TAG = KKQLCacheRequest.class.getName();
    /**
     * The caller's own model: parseNetworkResponse writes into it rather than building a new one,
     * so it must be non-null when a successful reply arrives.
     */
    private BaseModelKQL mRequestModel;
    private Response.Listener<BaseModelKQL> mListener;
    /**
     * True unless the needAuth constructor was given false.
     */
    public boolean mNeedAuth = true;

    /**
     * 需要登陆
     */
    private KKQLCacheRequest(String url, BaseModelKQL requestModel, Response.Listener<BaseModelKQL> listener, Response.ErrorListener errorListener) {
        // The method is fixed to GET, so any request parameters have to be in the url already.
        super(Method.GET, url, errorListener);
        mRequestModel = requestModel;
        mListener = listener;
    }

    /**
     * 根据是否需要登陆发送请求
     */
    private KKQLCacheRequest(boolean needAuth, String url, BaseModelKQL requestModel, Response.Listener<BaseModelKQL> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mRequestModel = requestModel;
        mListener = listener;
        mNeedAuth = needAuth;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("host", NetworkCommon.HOST_ADDRESS);

        // 已登录时附带身份 Cookie
        if (mNeedAuth) {
            if (UserBaseModel.getLocalUserInfo().isLogin()) {
                StringBuilder sb = new StringBuilder();
                sb.append(NetworkCommon.HTTP_HEADER_UID).append("=").append(URLEncoder.encode(UserBaseModel.getLocalUserInfo().id)).append(";");
                sb.append(NetworkCommon.HTTP_HEADER_UKEY).append("=").append(URLEncoder.encode(UserBaseModel.getLocalUserInfo().token));
                headers.put("Cookie", sb.toString());
            }
        }

        return headers;
    }

    @Override
    protected Response<BaseModelKQL> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the Content-Type header; if the JVM rejects it, the default
            // charset is used.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        Response<BaseModelKQL> result = null;
        try {
            JSONObject obj = new JSONObject(parsed);
            // optInt gives -1 when code is absent, so a body such as {"data":[]} takes the success
            // branch.
            int code = obj.optInt("code", -1);
            if (code == -11) { // token 无效
                Intent localIntent = new Intent("ACTION_USER_TOKEN_INVALIDATE");
                LocalBroadcastManager.getInstance(KApplication.getApplication()).sendBroadcast(localIntent);
                result = Response.error(new VolleyError(KApplication.getApplication().getString(R.string.error_token_invalidate)));
            } else {
                // This runs on Volley's network thread, so the model is filled in before
                // deliverResponse hands it over on the delivery thread.
                mRequestModel.resultData = obj;
                // Cache headers are still parsed, but the factories turn caching off, so Volley
                // does not store this entry.
                result = Response.success(mRequestModel,
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (JSONException e) {
            Loger.e(TAG, e.getLocalizedMessage());
            // Invalid JSON is logged and then fails with a VolleyError carrying the raw response.
            result = Response.error(new VolleyError(response));
        }
        return result;
    }

    @Override
    protected void deliverResponse(BaseModelKQL result) {
        if (mListener != null) {
            mListener.onResponse(result);
        }
    }

    /**
     * 需要登陆，默认不缓存
     */
    public static KKQLCacheRequest getRequest(String url, BaseModelKQL requestModel, final KBaseDataListener<BaseModelKQL> listener) {
        // setShouldCache returns the base Request type, hence the cast back to this class.
        return (KKQLCacheRequest)
                new KKQLCacheRequest(url, requestModel, listener.mListener, listener.mErrorListener).setShouldCache(false);
    }

    /**
     * 根据是否需要登陆，默认不缓存
     */
    public static KKQLCacheRequest getRequest(boolean needAuth, BaseModelKQL requestModel, String url, final KBaseDataListener<BaseModelKQL> listener) {
        // This overload takes the model before the url, unlike the Transport request's matching
        // overload.
        return (KKQLCacheRequest)
                new KKQLCacheRequest(needAuth, url, requestModel, listener.mListener, listener.mErrorListener).setShouldCache(false);
    }

    /**
     * 需要登陆，默认不缓存
     */
    public static KKQLCacheRequest getRequest(String url, BaseModelKQL requestModel, Response.Listener<BaseModelKQL> listener, Response.ErrorListener errorListener) {
        return (KKQLCacheRequest)
                new KKQLCacheRequest(url, requestModel, listener, errorListener).setShouldCache(false);
    }

    /**
     * 默认不缓存
     */
    public static KKQLCacheRequest getRequest(boolean needAuth, BaseModelKQL requestModel, String url, Response.Listener<BaseModelKQL> listener, Response.ErrorListener errorListener) {
        return (KKQLCacheRequest)
                new KKQLCacheRequest(needAuth, url, requestModel, listener, errorListener).setShouldCache(false);
    }
}
