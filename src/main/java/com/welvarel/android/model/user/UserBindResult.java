/*
 * Parses a bind answer into this class's own errorCode and errorMsg, not BaseModel's, and only
 * when the code is negative or missing. On success both keep their earlier values, which are 0 and
 * null on a new object.
 */
package com.welvarel.android.model.user;

import com.welvarel.android.model.BaseModel;
import com.welvarel.android.utils.Loger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBindResult extends BaseModel {

    public int errorCode;
    public String errorMsg;

    public UserBindResult() {

    }

    @Override
    public void parseJson(String resultJson, Map<String, String> headers) {
        try {
            JSONObject jsonObject = new JSONObject(resultJson);
            if (jsonObject.optInt("code", -1) < 0) {
                errorCode = jsonObject.optInt("code");
                errorMsg = jsonObject.optString("msg");
            }
        } catch (JSONException e) {
            Loger.d(TAG, e.getLocalizedMessage());
        }
    }
}
