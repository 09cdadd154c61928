/*
 * Registers through UserRegisterActivity against the test server. It requests an SMS code for a
 * fresh mobile, tries a wrong code, then the code the stub server reports. It checks that the
 * screen closes with a new login.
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
 * Register with mobile, SMS code and password: the new user is logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserRegisterActivityTest {

    @Test
    public void registersWithSmsCode() throws Exception {
        final StubServer server = TestServer.start();
        final String mobile = Accounts.newMobile();
        final UserRegisterActivity activity = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        String before = UserBaseModel.getLocalUserInfo().token;
        ((EditText) activity.findViewById(R.id.user_register_mobile)).setText(mobile);
        activity.findViewById(R.id.user_register_send_code).performClick();
        TestServer.waitUntil(() -> ShadowToast.showedToast(activity.getString(R.string.toast_sms_send_success)));
        // Once a code has been sent, the send button is disabled.
        assertFalse(activity.findViewById(R.id.user_register_send_code).isEnabled());

        ((EditText) activity.findViewById(R.id.user_register_password)).setText("secret1");
        ((EditText) activity.findViewById(R.id.user_register_code)).setText("x");
        activity.findViewById(R.id.user_register_confirm_button).performClick();
        // The server refuses a bad code, and the screen stays open.
        TestServer.waitUntil(() -> ShadowToast.showedToast("验证码错误或已过期"));
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.user_register_code)).setText(server.getLastSmsCode(mobile));
        activity.findViewById(R.id.user_register_confirm_button).performClick();
        // The code the stub server last sent to this mobile completes registration, closes the
        // screen and logs in under a new token.
        TestServer.waitUntil(() -> activity.isFinishing());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_register_success)));
        assertTrue(Accounts.newLogin(before));
    }
}
