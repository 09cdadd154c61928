/*
 * Parses a login answer. A negative or missing code fills errorCode and errorMsg; otherwise the
 * returned uid and ukey are written into the shared UserBaseModel, which is then saved, so the
 * login survives restarts.
 */
package com.welvarel.android.model.user;

import com.welvarel.android.model.BaseModel;
import com.welvarel.android.utils.Loger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginResult extends BaseModel {

    public int errorCode;
    public String errorMsg;

    private UserBaseModel userInfo;

    public UserLoginResult() {
    }

    @Override
    public void parseJson(String resultJson, Map<String, String> headers) {
        try {
            JSONObject jsonObject = new JSONObject(resultJson);
            if(jsonObject.optInt("code",-1)<0){
                errorCode=jsonObject.optInt("code");
                errorMsg=jsonObject.optString("msg");
            }else {
                this.userInfo = UserBaseModel.getLocalUserInfo();
                JSONObject data = jsonObject.getJSONObject("data");
                if(data!=null){
                    userInfo.id=data.optString("uid");
                    // optString gives "" for an absent ukey, which isLogin reads as signed out.
                    userInfo.token=data.optString("ukey");
                }
                userInfo.persist();
            }
        } catch (JSONException e) {
            Loger.d(TAG, e.getLocalizedMessage());
        }

    }
}
