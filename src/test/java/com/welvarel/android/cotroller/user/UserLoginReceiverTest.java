/*
 * Checks that UserLoginReceiver reads the login broadcast's extras and calls its listener once per
 * broadcast. It reports success or failure, and on failure it passes a code and a message.
 */
package com.welvarel.android.cotroller.user;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.welvarel.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Login result broadcasts reach the listener as success, or as failure with a code and a text.
 */
@RunWith(RobolectricTestRunner.class)
public class UserLoginReceiverTest {

    @Test
    public void forwardsSuccessAndFailure() {
        Context app = RuntimeEnvironment.getApplication();
        // The listener records each call, so the four broadcasts can be checked in order.
        final List<String> heard = new ArrayList<String>();
        UserLoginReceiver receiver = new UserLoginReceiver(new UserLoginReceiver.UserLoginListener() {
            @Override
            public void onLoginSuccess() {
                heard.add("ok");
            }

            @Override
            public void onLoginFailed(int code, String failureMsg) {
                heard.add(code + " " + failureMsg);
            }
        });
        // A true success flag calls onLoginSuccess.
        receiver.onReceive(app, new Intent(UserManager.ACTION_USER_LOGIN).putExtra(UserManager.IK_LOGIN_SUCCESS, true));
        // A false flag passes the given code and message through unchanged.
        receiver.onReceive(app, new Intent(UserManager.ACTION_USER_LOGIN).putExtra(UserManager.IK_LOGIN_SUCCESS, false)
                .putExtra(UserManager.IK_LOGIN_FAILED_CODE, -3).putExtra(UserManager.IK_LOGIN_FAILED_MSG, "用户名或密码错误"));
        // With no extras, the receiver reports failure with code -1 and the app's common login
        // error text. An empty message gives the same pair.
        receiver.onReceive(app, new Intent(UserManager.ACTION_USER_LOGIN));
        receiver.onReceive(app, new Intent(UserManager.ACTION_USER_LOGIN).putExtra(UserManager.IK_LOGIN_FAILED_MSG, ""));
        String common = "-1 " + app.getString(R.string.error_login_common);
        assertEquals(Arrays.asList("ok", "-3 用户名或密码错误", common, common), heard);
    }
}
