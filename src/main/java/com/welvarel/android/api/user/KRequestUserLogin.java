/*
 * POSTs login form fields to the user/login/check path and parses the reply into UserLoginResult.
 * There is no listener parameter: KResponseUserLogin reports the outcome only as a local
 * broadcast. The constructor adds one fixed field to every login request.
 */
package com.welvarel.android.api.user;

import com.android.volley.AuthFailureError;
import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.model.user.UserLoginResult;

import java.util.Map;

public class KRequestUserLogin<S> extends KBaseRequest {
    public static final String PARAM_UK = "uk";
    public static final String PARAM_PASSWORD = "passwd";
    private Map<String, String> mPostParams;

    private KRequestUserLogin(String url, KResponseUserLogin instance, Map<String, String> postParams) {
        super(UserLoginResult.class, NetworkCommon.API_METHOD_POST, url, false, instance);
        this.mPostParams = postParams;
        // Writes sms=1 into the caller's own map, so the map must be non-null and modifiable, and
        // the caller sees the extra entry afterwards.
        this.mPostParams.put("sms", "1");
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }

    private static final String PATH = "user/login/check";
    /**
     * Callers need a receiver for the login broadcast to learn the result.
     */
    public static KRequestUserLogin getInstance(Map<String, String> postParams) {
        return new KRequestUserLogin(PATH, KResponseUserLogin.getInstance(), postParams);
    }
}
