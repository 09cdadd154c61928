/*
 * Builds a user profile from a server answer by having Gson map the fields of its data object onto
 * a new UserProfileResult. The field names match JSON keys such as qq_name or openid_wx.
 */
package com.welvarel.android.model.user;

import com.google.gson.Gson;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.utils.Loger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileResult extends BaseModelTransport {

    public String id;

    public String name;

    public String mobile;

    public String cc;

    public String email;

    public String qq_name;

    public String wx_name;

    public String wb_name;

    public String openid_qq;

    public String openid_wx;

    public String openid_wb;

    public UserProfileResult() {

    }

    /**
     * On a JSONException, e.g. an answer without "data", only the server's code is returned.
     */
    public static UserProfileResult parseJsonToResult(String resultJson) {
        UserProfileResult result=new UserProfileResult();
        try {
            JSONObject jsonObject = new JSONObject(resultJson);
            result.errorCode = jsonObject.optInt("code", -1);
            result.mTime = 0;
            Gson gson=new Gson();
            // From here the returned object is the one Gson builds. Its errorCode and mTime
            // therefore come from data or the field defaults, not from the values set just above.
            result = gson.fromJson(jsonObject.getJSONObject("data").toString(), UserProfileResult.class);
        } catch (JSONException e) {
            Loger.d(TAG, e.getLocalizedMessage());
        }
        return result;
    }
}
