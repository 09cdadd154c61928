/*
 * POSTs a caller-built form map to the user/code/sms path and parses the reply into SmsCodeModel.
 * getInstance pairs each request with a fresh KResponseSmsCode bound to a UserActionListener,
 * which receives the outcome. The PARAM_ constants are the form keys the caller is expected to put
 * in the map.
 */
package com.welvarel.android.api.user;

import com.android.volley.AuthFailureError;
import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.user.SmsCodeModel;

import java.util.Map;

public class KRequestSmsCode<S> extends KBaseRequest {
    public static final String PARAM_MOBILE = "mobile";
    public static final String PARAM_AREA_CODE = "cc";
    public static final String PARAM_REG = "reg";
    /**
     * Held by reference, not copied, so entries the caller adds to the map before Volley builds
     * the body are still sent.
     */
    private Map<String, String> mPostParams;

    private KRequestSmsCode(String url, KResponseSmsCode instance, Map<String, String> postParams) {
        super(SmsCodeModel.class, NetworkCommon.API_METHOD_POST, url, true, instance);
        this.mPostParams = postParams;
    }

    /**
     * Volley reads this when it builds the POST body; a null or empty map sends no form fields.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mPostParams;
    }

    private static final String PATH = "user/code/sms";
    /**
     * The listener may be null; the response callbacks check for it and then drop the result.
     */
    public static KRequestSmsCode getInstance(Map<String, String> postParams, UserManager.UserActionListener listener) {
        return new KRequestSmsCode(PATH, KResponseSmsCode.getInstance(listener), postParams);
    }
}
