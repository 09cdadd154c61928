/*
 * Drives ChangePasswordActivity against the test server, where the screen first runs a server pre
 * check. Logged out, the screen finishes and opens login. After a QQ login it toasts and opens
 * UserBindActivity for a result, which binds a fresh mobile by SMS code. Once that result is
 * handed back, the form opens without the old-password field. The second test uses a registered
 * user, whose form shows that field, and checks mismatched and wrong entries before a good change.
 */
package com.welvarel.android.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Change password: the server's pre check (logged out, no mobile → bind one, no password yet)
 * and the change itself, with or without the old password.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void preCheckSendsToLoginOrBindThenChanges() throws Exception {
        final StubServer server = TestServer.start();
        UserManager.getInstance().logout();
        final ChangePasswordActivity loggedOut = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Logged out, the screen finishes itself and starts the login screen.
        TestServer.waitUntil(() -> loggedOut.isFinishing());
        assertEquals(UserLoginActivity.class.getName(),
                shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        Accounts.signInWithQq();
        final ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // A QQ user has no mobile, so the screen toasts and asks to bind one.
        TestServer.waitUntil(() -> ShadowToast.showedToast(change.getString(R.string.third_not_change_pwd)));
        Intent bindIntent = shadowOf(change).getNextStartedActivityForResult().intent;
        assertEquals(UserBindActivity.class.getName(), bindIntent.getComponent().getClassName());

        final UserBindActivity bind = Robolectric.buildActivity(UserBindActivity.class, bindIntent).setup().get();
        final String mobile = Accounts.newMobile();
        ((EditText) bind.findViewById(R.id.user_register_mobile)).setText(mobile);
        bind.findViewById(R.id.user_register_send_code).performClick();
        // The send-code request answers asynchronously, so the code is read from the stub server
        // once it has issued one.
        TestServer.waitUntil(() -> server.getLastSmsCode(mobile) != null);
        ((EditText) bind.findViewById(R.id.user_register_code)).setText(server.getLastSmsCode(mobile));
        bind.findViewById(R.id.user_register_confirm_button).performClick();
        TestServer.waitUntil(() -> bind.isFinishing());
        assertTrue(ShadowToast.showedToast(bind.getString(R.string.toast_bind_mobile_success)));
        // -100 is the result code the bind screen returns after binding, and the same value is
        // handed back to the change screen.
        assertEquals(-100, shadowOf(bind).getResultCode());

        shadowOf(change).receiveResult(bindIntent, -100, null);
        // After binding, the pre check answers again and the button is enabled. The hidden old
        // field shows that the account has no password yet, which is why the old value is empty.
        TestServer.waitUntil(() -> change.findViewById(R.id.user_repasswd_btn).isEnabled());
        assertEquals(View.GONE, change.findViewById(R.id.password_input_edit).getVisibility());
        String before = UserBaseModel.getLocalUserInfo().token;
        submit(change, "", "newpass1", "newpass1");
        TestServer.waitUntil(() -> change.isFinishing());
        assertTrue(ShadowToast.showedToast("密码修改成功！"));
        // A successful change leaves the user logged in under a new token.
        assertTrue(Accounts.newLogin(before));
    }

    @Test
    public void changesWithOldPassword() throws Exception {
        TestServer.start();
        Accounts.register(Accounts.newMobile(), "secret1");
        final ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        TestServer.waitUntil(() -> change.findViewById(R.id.user_repasswd_btn).isEnabled());
        assertEquals(View.VISIBLE, change.findViewById(R.id.password_input_edit).getVisibility());

        submit(change, "secret1", "newpass1", "newpass2");
        // Mismatched new and confirm values are rejected at once, with an error on the confirm
        // field, without any wait.
        assertEquals(change.getString(R.string.error_two_pwd_diff),
                ((EditText) change.findViewById(R.id.renew_password_input_edit)).getError().toString());
        submit(change, "wrong12", "newpass1", "newpass1");
        // The server refuses a wrong old password, and the screen stays open.
        TestServer.waitUntil(() -> ShadowToast.showedToast("原密码错误"));
        assertFalse(change.isFinishing());
        submit(change, "secret1", "newpass1", "newpass1");
        TestServer.waitUntil(() -> change.isFinishing());
        assertTrue(ShadowToast.showedToast("密码修改成功！"));
    }

    /**
     * Fields are set even when hidden, so callers pass "" as the old password in that case.
     */
    private static void submit(ChangePasswordActivity change, String old, String newPasswd, String confirm) {
        ((EditText) change.findViewById(R.id.password_input_edit)).setText(old);
        ((EditText) change.findViewById(R.id.new_password_input_edit)).setText(newPasswd);
        ((EditText) change.findViewById(R.id.renew_password_input_edit)).setText(confirm);
        change.findViewById(R.id.user_repasswd_btn).performClick();
    }
}
