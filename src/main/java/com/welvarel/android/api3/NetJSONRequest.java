/*
 * A Volley request that sends form params and a host header, plus a cookie with the stored user id
 * and token when auth is required and the user is logged in. It parses the response body into a
 * JSONObject for NetClient's handlers. Bodies that are not valid JSON become a VolleyError, so
 * they reach the error listener instead of the response listener.
 */
package com.welvarel.android.api3;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.utils.Loger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetJSONRequest extends Request<JSONObject> {
    private static final String TAG = NetJSONRequest.class.getName();

    /**
     * Read in getHeaders when the request is dispatched, where it decides whether the cookie is
     * attached.
     */
    public boolean mNeedAuth = true;
    private Map<String, String> mParams = null;
    private Response.Listener<JSONObject> mListener;

    public NetJSONRequest(int method, boolean needAuth, String url, Map<String, String> params,
                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mNeedAuth = needAuth;
        // An empty map is kept as null, so getParams returns null and Volley sends no form body.
        if (params != null && params.size() > 0) {
            mParams = params;
        }
        this.mListener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("host", NetworkCommon.HOST_ADDRESS);

        // Without auth or a logged-in user, only the host header is sent. Both cookie values are
        // URL-encoded, e.g. a token containing + is sent with %2B in its place.
        if (mNeedAuth && UserBaseModel.getLocalUserInfo().isLogin()) {
            StringBuilder cookieBuilder = new StringBuilder();
            cookieBuilder.append(NetworkCommon.HTTP_HEADER_UID).append("=").
                    append(URLEncoder.encode(UserBaseModel.getLocalUserInfo().id)).append(";");
            cookieBuilder.append(NetworkCommon.HTTP_HEADER_UKEY).append("=").
                    append(URLEncoder.encode(UserBaseModel.getLocalUserInfo().token));
            String cookL = cookieBuilder.toString();
            headers.put("Cookie", cookL);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String json;
        try {
            // The charset comes from the Content-Type header; if it is unsupported, the platform
            // default is used.
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            json = new String(response.data);
        }
        Response<JSONObject> res;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Cache headers are parsed so Volley's own response cache can store the reply.
            res = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            Loger.e(TAG, e.getLocalizedMessage());
            // Invalid JSON becomes a VolleyError carrying the raw response, which NetClient
            // reports as COMMON_ERROR_CODE.
            res = Response.error(new VolleyError(response));
        }
        return res;
    }

    @Override
    protected void deliverResponse(JSONObject jsonObject) {
        if (mListener != null) {
            mListener.onResponse(jsonObject);
        }
    }
}
