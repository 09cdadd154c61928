/*
 * GET request that parses the server's JSON reply into the resultData of a caller-supplied
 * BaseModelTransport and delivers that model to the success listener. getHeaders sends the host
 * header and, when login is required and a local user is logged in, a Cookie built from the
 * URL-encoded user id and token. parseNetworkResponse decodes the body with the header charset,
 * fails on code -11 after broadcasting the token-invalid action, and fails on malformed JSON. Only
 * the static getRequest overloads can build one, and each turns off Volley's cache, so cached
 * results come only from the disk cache that VolleyNetwork reads before sending.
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
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.utils.Loger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KTransportCacheRequest extends Request<BaseModelTransport> {
    private static final String TAG = KTransportCacheRequest.class.getName();
    /**
     * Shared with the caller: this same instance is filled in and delivered, so the caller reads
     * results from the model it passed.
     */
    private BaseModelTransport mRequestModel;
    private Response.Listener<BaseModelTransport> mListener;
    /**
     * Public and mutable, so it can still be changed after construction, up until Volley calls
     * getHeaders.
     */
    public boolean mNeedAuth = true;

    /**
     * 需要登陆
     */
    private KTransportCacheRequest(String url, BaseModelTransport requestModel, Response.Listener<BaseModelTransport> listener, Response.ErrorListener errorListener) {
        // Always GET, and no request body is built here.
        super(Method.GET, url, errorListener);
        mRequestModel = requestModel;
        mListener = listener;
    }

    /**
     * 根据是否需要登陆发送请求
     */
    private KTransportCacheRequest(boolean needAuth, String url, BaseModelTransport requestModel, Response.Listener<BaseModelTransport> listener, Response.ErrorListener errorListener) {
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
            // Both checks are needed: a request that needs auth still goes out without a Cookie
            // when no user is logged in.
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
    protected Response<BaseModelTransport> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // For example, a Content-Type of application/json; charset=UTF-8 decodes as UTF-8, and
            // a name the JVM does not support falls back to the default charset.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        Response<BaseModelTransport> result = null;
        try {
            JSONObject obj = new JSONObject(parsed);
            // Only exactly -11 is handled specially; every other value, including the -1 returned
            // when code is missing, reaches the success branch.
            int code = obj.optInt("code", -1);
            if (code == -11) { // token 无效
                Intent localIntent = new Intent("ACTION_USER_TOKEN_INVALIDATE");
                LocalBroadcastManager.getInstance(KApplication.getApplication()).sendBroadcast(localIntent);
                // The error carries the localized string resource, so the error listener gets
                // readable text rather than a network response.
                result = Response.error(new VolleyError(KApplication.getApplication().getString(R.string.error_token_invalidate)));
            } else {
                // Writing before Response.success means the model already holds the JSON when it
                // is delivered.
                mRequestModel.resultData = obj;
                result = Response.success(mRequestModel,
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (JSONException e) {
            Loger.e(TAG, e.getLocalizedMessage());
            result = Response.error(new VolleyError(response));
        }
        return result;
    }

    @Override
    protected void deliverResponse(BaseModelTransport result) {
        // A null success listener is allowed, and the parsed model is then dropped without notice.
        if (mListener != null) {
            mListener.onResponse(result);
        }
    }

    /**
     * 需要登陆，默认不缓存
     */
    public static KTransportCacheRequest getRequest(String url, BaseModelTransport requestModel, final KBaseDataListener<BaseModelTransport> listener) {
        return (KTransportCacheRequest)
                new KTransportCacheRequest(url, requestModel, listener.mListener, listener.mErrorListener).setShouldCache(false);
    }

    /**
     * 根据是否需要登陆，默认不缓存
     */
    public static KTransportCacheRequest getRequest(boolean needAuth, String url, BaseModelTransport requestModel, final KBaseDataListener<BaseModelTransport> listener) {
        // The parameter order here is url, then model.
        return (KTransportCacheRequest)
                new KTransportCacheRequest(needAuth, url, requestModel, listener.mListener, listener.mErrorListener).setShouldCache(false);
    }

    /**
     * 需要登陆，默认不缓存
     */
    public static KTransportCacheRequest getRequest(String url, BaseModelTransport requestModel, Response.Listener<BaseModelTransport> listener, Response.ErrorListener errorListener) {
        return (KTransportCacheRequest)
                new KTransportCacheRequest(url, requestModel, listener, errorListener).setShouldCache(false);
    }

    /**
     * 默认不缓存
     */
    public static KTransportCacheRequest getRequest(boolean needAuth, String url, BaseModelTransport requestModel, Response.Listener<BaseModelTransport> listener, Response.ErrorListener errorListener) {
        return (KTransportCacheRequest)
                new KTransportCacheRequest(needAuth, url, requestModel, listener, errorListener).setShouldCache(false);
    }
}
