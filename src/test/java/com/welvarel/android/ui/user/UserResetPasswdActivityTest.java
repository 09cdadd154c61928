/*
 * Drives the reset screen end to end against the server that TestServer starts. It registers an
 * account, asks for a fresh code, and first submits a wrong code, which must leave the activity
 * open. It then submits the real code and checks the success toast, the token test, and a login
 * with the new password.
 */
package com.welvarel.android.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Reset a forgotten password by SMS code: the user is logged in and the new password works.
 */
@RunWith(RobolectricTestRunner.class)
public class UserResetPasswdActivityTest {

    @Test
    public void resetsPasswordBySmsCode() throws Exception {
        final StubServer server = TestServer.start();
        final String mobile = Accounts.newMobile();
        Accounts.register(mobile, "secret1");
        // The registration code is kept so the wait below can tell when the reset request has
        // produced a newer code for the same number.
        final String registerCode = server.getLastSmsCode(mobile);

        final UserResetPasswdActivity reset = Robolectric.buildActivity(UserResetPasswdActivity.class).setup().get();
        ((EditText) reset.findViewById(R.id.user_reset_mobile)).setText(mobile);
        reset.findViewById(R.id.user_reset_send_code).performClick();
        // Without this wait, the later getLastSmsCode call could still return the registration
        // code, and the real-code step would submit the wrong value.
        TestServer.waitUntil(() -> !registerCode.equals(server.getLastSmsCode(mobile)));
        ((EditText) reset.findViewById(R.id.user_reset_password)).setText("newpass1");
        ((EditText) reset.findViewById(R.id.user_reset_code)).setText("x");
        reset.findViewById(R.id.user_reset_confirm_button).performClick();
        TestServer.waitUntil(() -> ShadowToast.showedToast("验证码错误或已过期"));
        assertFalse(reset.isFinishing());

        // This is the stored user's token before the successful reset; Accounts.newLogin compares
        // against it afterwards.
        String before = UserBaseModel.getLocalUserInfo().token;
        ((EditText) reset.findViewById(R.id.user_reset_code)).setText(server.getLastSmsCode(mobile));
        reset.findViewById(R.id.user_reset_confirm_button).performClick();
        TestServer.waitUntil(() -> reset.isFinishing());
        assertTrue(ShadowToast.showedToast(reset.getString(R.string.toast_reset_success)));
        assertTrue(Accounts.newLogin(before));

        // A fresh login screen finishing with the new password shows that the reset changed the
        // credentials on the server.
        final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_login_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.user_login_password)).setText("newpass1");
        login.findViewById(R.id.user_login_confirm_button).performClick();
        TestServer.waitUntil(() -> login.isFinishing());
    }
}
