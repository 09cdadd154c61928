/*
 * A Volley request that hands the reply body, decoded as a string, to its listener. Headers come
 * from KBaseRequest.buildHeaders, so with needAuth a logged-in user's cookie is sent.
 * KBaseRequest.parseBody decodes the body with the reply's charset.
 */
package com.welvarel.android.api3;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welvarel.android.api.KBaseRequest;

import java.util.Map;

/**
 * The String twin of NetJSONRequest: the raw reply body goes to the listener.
 */
public class NetStringRequest extends Request<String> {

    private boolean mNeedAuth;
    /**
     * Stays null for a null or empty map, and Volley then sends no form body.
     */
    private Map<String, String> mParams = null;
    private Response.Listener<String> mListener;

    public NetStringRequest(int method, boolean needAuth, String url, Map<String, String> params,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mNeedAuth = needAuth;
        if (params != null && params.size() > 0) {
            mParams = params;
        }
        mListener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return KBaseRequest.buildHeaders(mNeedAuth);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Parsing never fails here, so any reply Volley treats as a success reaches the listener
        // as text. Cache headers are taken from the reply.
        return Response.success(KBaseRequest.parseBody(response), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // With a null listener the reply is dropped without notice.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
