/*
 * Drives the "me" tab of MainActivity, reached by a local broadcast, and checks which screen each
 * entry opens, first logged out and then after registering. assertOpens clicks an entry and takes
 * the next started activity from the shadow's queue. Each check therefore sees only the screen its
 * own click opened.
 */
package com.welvarel.android.ui.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.welvarel.android.MainActivity;
import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.ui.common.CommonWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The "me" tab: login/register while logged out, then profile, password, settings and about.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMainFragmentTest {

    @Test
    public void opensUserScreens() throws Exception {
        TestServer.start();
        UserManager.getInstance().logout();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Intent tab = new Intent("INTENT_ACTION_CHANGE_TAB");
        // Tab index 4 is the "me" tab.
        tab.putExtra("INTENT_PARAMS_MAIN_TAB", 4);
        LocalBroadcastManager.getInstance(main).sendBroadcast(tab);
        // Idling the main looper delivers the broadcast and lets the tab switch happen before the
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.user_login_area).getVisibility());
        assertOpens(main, R.id.user_login_confirm_button, UserLoginActivity.class);
        assertOpens(main, R.id.user_register_confirm_button, UserRegisterActivity.class);
        // While logged out, the name and change-password entries also lead to login.
        assertOpens(main, R.id.user_name_text, UserLoginActivity.class);
        assertOpens(main, R.id.user_change_password_text, UserLoginActivity.class);

        Accounts.register(Accounts.newMobile(), "secret1");
        // Pausing and resuming makes the tab pick up the new login, after which the login area is
        // hidden.
        controller.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.user_login_area).getVisibility());
        assertOpens(main, R.id.user_name_text, UserProfileActivity.class);
        assertOpens(main, R.id.user_change_password_text, ChangePasswordActivity.class);
        assertOpens(main, R.id.user_preference_text, UserSettingsActivity.class);
        Intent about = assertOpens(main, R.id.user_about_us_text, CommonWebActivity.class);
        assertEquals("http://app.example/about-cdx.html", about.getStringExtra("target_url"));
    }

    private static Intent assertOpens(MainActivity main, int button, Class<?> screen) {
        main.findViewById(button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }
}
