/*
 * Drives UserLoginActivity against the test server. The password path registers a fresh mobile
 * through Accounts, then tries a wrong password and a right one. The SMS path asks for a login
 * code and types it into the password field. The third-party path taps the QQ, Weibo and WeChat
 * buttons in turn, and each must close the screen with RESULT_CODE_OK and a new token.
 */
package com.welvarel.android.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.cdx.wxapi.WXEntryActivity;
import com.welvarel.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in with mobile and password or SMS code, and with QQ, Weibo and WeChat.
 */
@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

    @Test
    public void logsInWithPasswordOrSmsCode() throws Exception {
        final StubServer server = TestServer.start();
        final String mobile = Accounts.newMobile();
        Accounts.register(mobile, "secret1");

        UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        login(activity, mobile, "wrong12");
        TestServer.waitUntil(() -> ShadowToast.showedToast("用户名或密码错误"));
        assertFalse(activity.isFinishing());
        login(activity, mobile, "secret1");
        // login has already waited for the screen to close, so the toast can be checked directly.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_login_success)));

        activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user_login_mobile)).setText(mobile);
        // The code left from registration is kept so the wait below can tell when a new login code
        // has been issued.
        final String registerCode = server.getLastSmsCode(mobile);
        activity.findViewById(R.id.user_sms_login_code).performClick();
        TestServer.waitUntil(() -> !registerCode.equals(server.getLastSmsCode(mobile)));
        // The SMS code goes in the password field.
        login(activity, mobile, server.getLastSmsCode(mobile));
    }

    @Test
    public void logsInWithQqWeiboAndWeixin() throws Exception {
        TestServer.start();
        for (int button : new int[] {R.id.user_login_tpl_qq, R.id.user_login_tpl_weibo, R.id.user_login_tpl_weixin}) {
            // The token is read before each tap, so each provider must produce a login of its own.
            String before = UserBaseModel.getLocalUserInfo().token;
            final UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
            activity.findViewById(button).performClick();
            if (button == R.id.user_login_tpl_weixin) {
                // The WeChat button starts WXEntryActivity from the application context, so the
                // intent is read from the application's shadow. Built with that intent,
                // WXEntryActivity finishes at once.
                Intent wx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
                assertTrue(Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get().isFinishing());
            }
            TestServer.waitUntil(() -> activity.isFinishing());
            assertEquals(UserLoginActivity.RESULT_CODE_OK, shadowOf(activity).getResultCode());
            assertTrue(Accounts.newLogin(before));
        }
    }

    /** Types mobile and password, taps login; a right one closes the screen logged in anew. */
    private static void login(final UserLoginActivity activity, String mobile, String passwd) throws Exception {
        String before = UserBaseModel.getLocalUserInfo().token;
        ((EditText) activity.findViewById(R.id.user_login_mobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.user_login_password)).setText(passwd);
        activity.findViewById(R.id.user_login_confirm_button).performClick();
        // A wrong password keeps the screen open, so there is nothing to wait for; callers wait
        // for the error toast themselves.
        if (!passwd.startsWith("wrong")) {
            TestServer.waitUntil(() -> activity.isFinishing());
            assertEquals(UserLoginActivity.RESULT_CODE_OK, shadowOf(activity).getResultCode());
            assertTrue(Accounts.newLogin(before));
        }
    }
}
