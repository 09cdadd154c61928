/*
 * Robolectric test of the main screen's tab switching. It launches the launcher activity with a
 * push payload, switches tabs by a local broadcast and by a new push intent, and finally recreates
 * the activity. After each step assertShown checks that exactly one fragment is visible, that it
 * is the expected tab's class, and that its inner pager shows the expected sub-tab.
 */
package com.welvarel.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.welvarel.android.ui.market.MarketGroupFragment;
import com.welvarel.android.ui.news.NewsMainFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher's five tabs, and tab switches by broadcast and by push payload.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromLauncherAndSwitchesTabs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry stops pointing at MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Action 8005 asks for main tab 1, sub-tab 2; the check below shows that tab 1 is the
        // market groups tab.
        launch.putExtra("PUSH_MESSAGE_INTENT_KEY", "{\"action\":8005,\"params\":{\"maintab\":1,\"subtab\":2}}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.main_tab_bar)).getChildCount());
        assertShown(activity, MarketGroupFragment.class, R.id.market_groups_view_pager, 2);

        Intent change = new Intent("INTENT_ACTION_CHANGE_TAB");
        change.putExtra("INTENT_PARAMS_MAIN_TAB", 2);
        change.putExtra("INTENT_PARAMS_SUB_TAB", 3);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(change);
        // Local broadcasts are delivered through the main looper, so it is drained before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(activity, NewsMainFragment.class, R.id.news_groups_view_pager, 3);

        Intent push = new Intent(app, MainActivity.class);
        push.putExtra("PUSH_MESSAGE_INTENT_KEY", "{\"action\":8005,\"params\":{\"maintab\":1,\"subtab\":0}}");
        // newIntent reaches the running activity, which has to apply this payload just as it does
        // at launch.
        controller.newIntent(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(activity, MarketGroupFragment.class, R.id.market_groups_view_pager, 0);

        // Made again, as after a rotation: the restored tabs stay hidden under the one the
        // launching push asks for.
        controller.recreate();
        // Drains tasks queued during recreation before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(controller.get(), MarketGroupFragment.class, R.id.market_groups_view_pager, 0);
    }

    /**
     * Collects the fragments of the support fragment manager that are not hidden; a switch that
     * shows the new tab without hiding the old one leaves two and fails the first assertion.
     */
    private static void assertShown(MainActivity activity, Class<?> tab, int pagerId, int subTab) {
        List<Fragment> shown = new ArrayList<Fragment>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                shown.add(fragment);
            }
        }
        assertEquals(1, shown.size());
        assertEquals(tab, shown.get(0).getClass());
        assertEquals(subTab, ((ViewPager) shown.get(0).getView().findViewById(pagerId)).getCurrentItem());
    }
}
