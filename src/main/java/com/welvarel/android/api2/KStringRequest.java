package com.welvarel.android.api2;

import com.android.volley.Response;
import com.welvarel.android.api3.NetStringRequest;

import java.util.Map;

/**
 * String request of the third-party logins: the raw reply body goes to the listener. Callers
 * give the form fields by overriding getParams.
 */
public class KStringRequest extends NetStringRequest {

    public KStringRequest(int method, String url, boolean needAuth, boolean shouldCache, Map<String, String> params,
                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, needAuth, url, params, listener, errorListener);
        setShouldCache(shouldCache);
    }
}
