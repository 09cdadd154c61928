/*
 * Drives UserProfileActivity for a freshly registered user against the test server. It waits for
 * the server's profile to fill the phone field, then checks the masked mobile and the unbound QQ
 * and WeChat labels. It then logs out and checks that the user, its stored JSON and the local
 * focus groups are gone. A second profile screen, opened without a login, must finish and open
 * login.
 */
package com.welvarel.android.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.model.user.UserBaseModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The profile: the server's mobile (masked) and bound accounts; logout clears the user and the
 * local focus list; without a valid login the server's -11 sends the user to log in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    @Test
    public void showsProfileAndLogsOut() throws Exception {
        TestServer.start();
        String mobile = Accounts.newMobile();
        Accounts.register(mobile, "secret1");
        // Adds a local group "A" so the emptiness check after logout has something to clear.
        LocalFocusStockManager.getInstance().crudFocusGroup(LocalFocusStockManager.LFG_COMMAND_ADD, "A", null);

        final UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        final TextView phone = (TextView) profile.findViewById(R.id.user_phone);
        // The field holds a mask only once the server's profile has arrived.
        TestServer.waitUntil(() -> phone.getText().toString().contains("*"));
        // For 13900056789 the expected text is 139***56789: the first three digits, three stars,
        // then everything from index 6 on.
        assertEquals(mobile.substring(0, 3) + "***" + mobile.substring(6), phone.getText().toString());
        String unbound = profile.getString(R.string.label_user_profile_unbind);
        assertEquals(unbound, ((TextView) profile.findViewById(R.id.qq_bind_btn)).getText().toString());
        assertEquals(unbound, ((TextView) profile.findViewById(R.id.weixin_bind_btn)).getText().toString());

        profile.findViewById(R.id.user_logout).performClick();
        assertTrue(profile.isFinishing());
        assertFalse(UserBaseModel.getLocalUserInfo().isLogin());
        assertFalse(KApplication.sharedPreferences.contains("SP_LOCAL_USER_INFO_JSON"));
        assertTrue(LocalFocusStockManager.getInstance().loadLocalFocusStock().isEmpty());

        final UserProfileActivity stale = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        TestServer.waitUntil(() -> stale.isFinishing());
        assertEquals(UserLoginActivity.class.getName(), shadowOf(stale).getNextStartedActivity().getComponent().getClassName());
    }
}
