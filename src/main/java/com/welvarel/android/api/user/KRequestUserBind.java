/*
 * POSTs a caller-built form map to the user/mobile/bind path and parses the reply into
 * UserBindResult. getInstance pairs each request with a fresh KResponseUserBind, which reports the
 * outcome to a UserActionListener. Like KRequestSmsCode it passes true as the fourth base-class
 * argument, while login and register pass false.
 */
package com.welvarel.android.api.user;

import com.android.volley.AuthFailureError;
import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.user.UserBindResult;

import java.util.Map;

public class KRequestUserBind<S> extends KBaseRequest {
    public static final String PARAM_MOBILE = "mobile";
    public static final String PARAM_CODE = "code";
    public static final String PARAM_PASSWORD = "passwd";
    public static final String PARAM_AREA_CODE = "cc";
    public static final String PARAM_NAME = "name";
    /**
     * Kept by reference, so the caller's map is the one Volley later encodes as the body.
     */
    private Map<String, String> mPostParams;

    private KRequestUserBind(String url, KResponseUserBind instance, Map<String, String> postParams) {
        super(UserBindResult.class, NetworkCommon.API_METHOD_POST, url, true, instance);
        this.mPostParams = postParams;
    }

    /**
     * Returns the stored map unchanged; Volley calls this while building the POST body.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }

    private static final String PATH = "user/mobile/bind";
    /**
     * Builds a new response wrapper per call, so each request reports only to its own listener.
     */
    public static KRequestUserBind getInstance(Map<String, String> postParams, UserManager.UserActionListener listener) {
        return new KRequestUserBind(PATH, KResponseUserBind.getInstance(listener), postParams);
    }
}
