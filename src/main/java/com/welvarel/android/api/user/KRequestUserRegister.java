/*
 * POSTs registration fields to the user/reg/create path and parses the reply into UserLoginResult,
 * the same model the login request uses. getInstance wires in a KResponseUserRegister, which both
 * calls the given UserActionListener and sends the login broadcast. The PARAM_ constants name the
 * form keys the caller fills in.
 */
package com.welvarel.android.api.user;

import com.android.volley.AuthFailureError;
import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.user.UserLoginResult;

import java.util.Map;

public class KRequestUserRegister<S> extends KBaseRequest {
    public static final String PARAM_MOBILE = "mobile";
    public static final String PARAM_CODE = "code";
    public static final String PARAM_PASSWORD = "passwd";
    public static final String PARAM_AREA_CODE = "cc";
    public static final String PARAM_NAME = "name";
    /**
     * Held by reference; the map is not copied or modified here, unlike in the login request.
     */
    private Map<String, String> mPostParams;

    private KRequestUserRegister(String url, KResponseUserRegister instance, Map<String, String> mPostParams) {
        // Passes false as the fourth base-class argument, as the login request does.
        super(UserLoginResult.class, NetworkCommon.API_METHOD_POST, url, false, instance);
        this.mPostParams = mPostParams;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }

    private static final String PATH = "user/reg/create";
    /**
     * The listener may be null; the broadcast on a server reply is still sent.
     */
    public static KRequestUserRegister getInstance(Map<String, String> postParams, UserManager.UserActionListener listener) {
        return new KRequestUserRegister(PATH, KResponseUserRegister.getInstance(listener), postParams);
    }
}
