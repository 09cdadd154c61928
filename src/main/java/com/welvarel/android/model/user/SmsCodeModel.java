/*
 * Reads the server's code from an SMS code answer: a negative or missing code copies code and msg,
 * otherwise errorCode becomes 0 and errorMsg becomes empty.
 */
package com.welvarel.android.model.user;

import com.welvarel.android.model.BaseModel;
import com.welvarel.android.utils.Loger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsCodeModel extends BaseModel {

    public int errorCode;
    public String errorMsg;

    public SmsCodeModel() {

    }

    @Override
    public void parseJson(String resultJson, Map<String, String> headers) {
        try {
            JSONObject jsonObject = new JSONObject(resultJson);
            if (jsonObject.optInt("code", -1) < 0) {
                errorCode = jsonObject.optInt("code");
                errorMsg = jsonObject.optString("msg");
            } else {
                errorCode = 0;
                errorMsg = "";
            }
            // These fields hide BaseModel's fields of the same names, so the values are copied up
            // for code that reads them through the base type.
            super.errorCode = errorCode;
            super.errorMsg = errorMsg;
        } catch (JSONException e) {
            Loger.d(TAG, e.getLocalizedMessage());
        }
    }
}
