/*
 * Checks UserLoginResult's parse of the login answer and the stored user it writes. It covers a
 * failed answer, a successful one, an answer without data, and removing the user from shared
 * preferences.
 */
package com.welvarel.android.model.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvarel.android.KApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's login answer as the app reads it, and the stored user.
 */
@RunWith(RobolectricTestRunner.class)
public class UserLoginResultTest {

    @Test
    public void loginAnswerStoresTheUser() throws Exception {
        UserLoginResult failed = new UserLoginResult();
        // A failed answer sets only the code and message.
        failed.parseJson("{\"code\":-1,\"msg\":\"用户名或密码错误\"}", null);
        assertEquals(-1, failed.errorCode);
        assertEquals("用户名或密码错误", failed.errorMsg);

        // The stored user is removed first, so the success case starts from nothing.
        UserBaseModel.getLocalUserInfo().remove();
        UserLoginResult ok = new UserLoginResult();
        // uid becomes id and ukey becomes token, and the user is saved as JSON whose token field
        // holds the key.
        ok.parseJson("{\"code\":0,\"msg\":\"\",\"data\":{\"uid\":\"u1\",\"ukey\":\"k1\"}}", null);
        assertEquals(0, ok.errorCode);
        UserBaseModel user = UserBaseModel.getLocalUserInfo();
        assertEquals("u1", user.id);
        assertEquals("k1", user.token);
        assertTrue(user.isLogin());
        JSONObject saved = new JSONObject(KApplication.sharedPreferences.getString("SP_LOCAL_USER_INFO_JSON", ""));
        assertEquals("k1", saved.getString("token"));

        // An answer with code 0 but no data leaves the stored user as it was.
        new UserLoginResult().parseJson("{\"code\":0}", null);
        assertEquals("k1", UserBaseModel.getLocalUserInfo().token);
        // An empty token means not logged in.
        user.token = "";
        assertFalse(user.isLogin());

        // Removing the user deletes the preference key, so a fresh read is logged out.
        user.remove();
        assertFalse(UserBaseModel.getLocalUserInfo().isLogin());
        assertFalse(KApplication.sharedPreferences.contains("SP_LOCAL_USER_INFO_JSON"));
    }
}
