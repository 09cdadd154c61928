/*
 * Walks the settings screen through three phases. Logged out, a choice lands in shared preferences
 * and fires the up/down broadcast. After registering, a new activity loads that account's
 * settings, and each choice is written back. After the keys are cleared, another new activity must
 * reload the stored choices. A counting local receiver and the choose and text helpers are shared
 * by all phases.
 */
package com.welvarel.android.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.user.UserManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings: refresh interval, up/down colours and push choices, kept locally when logged out and
 * synced with the server when logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {

    @Test
    public void storesChoicesAndSyncsThemWithServer() throws Exception {
        TestServer.start();
        // Counts ACTION_UPDOWN_CHANGED broadcasts: one after the logged-out choice and two after
        // the logged-in one.
        final AtomicInteger updown = new AtomicInteger();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updown.incrementAndGet();
            }
        }, new IntentFilter(UserSettingsActivity.ACTION_UPDOWN_CHANGED));

        // Starts logged out, so the preference read a few lines below is the logged-out entry
        // rather than an account's.
        UserManager.getInstance().logout();
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        choose(settings, R.id.sec_updown_show, 1);
        // LocalBroadcastManager delivers through a main-thread handler, so the looper is idled
        // before the receiver count and saved value are checked; nothing here waits on the server.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, KApplication.sharedPreferences.getInt("0_SYSTEM_CONFIG_KEY_UPDOWN_SHOW", -1));
        assertEquals("绿涨红跌", text(settings, R.id.updown_show_content));
        assertEquals(1, updown.get());

        Accounts.register(Accounts.newMobile(), "secret1");
        final UserSettingsActivity synced = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        // Waiting for the refresh key lets the new activity finish loading this account's
        // settings. The up/down text then shows the account's value, not the logged-out choice
        // made above.
        TestServer.waitUntil(() -> KApplication.sharedPreferences.contains(UserSettingsActivity.getSPRefreshKey()));
        assertEquals("红涨绿跌", text(synced, R.id.updown_show_content));
        choose(synced, R.id.sec_refresh_interval, 3);
        // Item 3 of the refresh dialog is stored as 3 and shown as the fifteen-second label
        // asserted next.
        TestServer.waitUntil(() -> KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPRefreshKey(), -1) == 3);
        assertEquals("15秒", text(synced, R.id.refresh_interval_content));
        choose(synced, R.id.sec_updown_show, 1);
        // The logged-in up/down choice is only observable through the broadcast count reaching 2.
        TestServer.waitUntil(() -> updown.get() == 2);
        choose(synced, R.id.sec_receive_news_push, 0);
        TestServer.waitUntil(() -> KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPNewsPushMessageKey(), -1) == 0);
        assertEquals("不接收", text(synced, R.id.receive_push_news_content));
        assertTrue(synced.findViewById(R.id.sec_refresh_interval).isEnabled());

        // Removing all three keys forces the next activity to fetch them again, so its labels
        // reflect what the server kept from the choices above.
        KApplication.sharedPreferences.edit().remove(UserSettingsActivity.getSPRefreshKey())
                .remove(UserSettingsActivity.getSPUpdownKey()).remove(UserSettingsActivity.getSPNewsPushMessageKey()).commit();
        final UserSettingsActivity fetched = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        TestServer.waitUntil(() -> "15秒".equals(text(fetched, R.id.refresh_interval_content)));
        assertEquals("绿涨红跌", text(fetched, R.id.updown_show_content));
        assertEquals("不接收", text(fetched, R.id.receive_push_news_content));
    }

    /**
     * Opens a row's choice dialog and clicks the item at position in the most recent AlertDialog
     * Robolectric has recorded.
     */
    private static void choose(UserSettingsActivity settings, int row, int position) {
        settings.findViewById(row).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
    }

    private static String text(UserSettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}
