/*
 * Holds a user's name, avatar, linked social accounts and mobile number. Its parseJson reads
 * nothing, so every field keeps what callers assign.
 */
package com.welvarel.android.model.user;

import com.welvarel.android.model.BaseModel;

import java.util.Map;

public class UserInfoModel extends BaseModel {

    public String name;
    public String avatar;
    public String weixin;
    public String qq;
    public String weibo;
    public String mobile;

    public UserInfoModel() {

    }

    @Override
    public void parseJson(String resultJson, Map<String, String> headers) {

    }
}
