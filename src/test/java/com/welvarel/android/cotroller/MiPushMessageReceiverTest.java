/*
 * Robolectric test of the push receiver's click handling. click sends the receiver a clicked
 * message with a JSON payload and returns the activity start it caused, and setForeground fakes
 * the process list that the app consults. In the foreground each action opens its screen directly
 * or, for a tab change, sends a local broadcast. In the background the stock screen is opened
 * above a fresh MainActivity, and a tab change launches MainActivity carrying the payload.
 */
package com.welvarel.android.cotroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welvarel.android.MainActivity;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.ui.discovery.MyQuoteListActivity;
import com.welvarel.android.ui.news.NewsWebActivity;
import com.welvarel.android.ui.news.PDFWebViewActivity;
import com.welvarel.android.ui.stock.StockDetailActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A tap on a push notification opens the screen its action names, with its parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class MiPushMessageReceiverTest {

    /**
     * Robolectric's application: broadcasts, started activities and the activity manager shadow
     * all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void clicksOpenScreensInForeground() {
        // Foreground first, so each click starts only the screen it names.
        setForeground(true);
        Intent detail = click("{\"action\":8001,\"params\":{\"code\":\"sh600000\",\"name\":\"浦发银行\",\"tpl\":\"stock\"}}");
        assertEquals(StockDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Action 8001 turns its params into a one-item stock list: code, name and tpl become the
        // item's code, name and template, at position 0.
        List<LocalFocusStock> stocks = (List<LocalFocusStock>) detail.getSerializableExtra("INTENT_PARAM_STOCKS");
        assertEquals("sh600000", stocks.get(0).code);
        assertEquals("浦发银行", stocks.get(0).name);
        assertEquals("stock", stocks.get(0).template);
        assertEquals(0, detail.getIntExtra("INTENT_PARAM_STOCK_POSITION", -1));

        // Action 8003 picks its screen by the URL: one ending in .PDF, in upper case here, opens
        // the PDF screen, while the .html one below opens the news web screen.
        Intent pdf = click("{\"action\":8003,\"params\":{\"url\":\"http://x/a.PDF\",\"hashId\":\"h1\",\"title\":\"公告\"}}");
        assertEquals(PDFWebViewActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("http://x/a.PDF", pdf.getStringExtra("target_url"));
        assertEquals("h1", pdf.getStringExtra("target_hash_id"));
        assertEquals("公告", pdf.getStringExtra("target_title"));
        Intent news = click("{\"action\":8003,\"params\":{\"url\":\"http://x/a.html\",\"hashId\":\"h2\",\"title\":\"要闻\"}}");
        assertEquals(NewsWebActivity.class.getName(), news.getComponent().getClassName());

        final List<Intent> tabs = new ArrayList<Intent>();
        // Tab changes arrive as local broadcasts, and this receiver collects them for the checks
        // after the click.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tabs.add(intent);
            }
        }, new IntentFilter("INTENT_ACTION_CHANGE_TAB"));
        // Action 8005 in the foreground starts no activity, so click returns null, and the tab
        // indices travel in the broadcast instead.
        assertNull(click("{\"action\":8005,\"params\":{\"maintab\":2,\"subtab\":1}}"));
        assertEquals(2, tabs.get(0).getIntExtra("INTENT_PARAMS_MAIN_TAB", -1));
        assertEquals(1, tabs.get(0).getIntExtra("INTENT_PARAMS_SUB_TAB", -1));
        // The Q&A list reads no params, so a payload without them opens it too.
        assertEquals(MyQuoteListActivity.class.getName(), click("{\"action\":8002}").getComponent().getClassName());
        // Action 8001 without params opens nothing.
        assertNull(click("{\"action\":8001}"));
    }

    @Test
    public void clicksStartAppInBackground() {
        setForeground(false);
        Intent top = click("{\"action\":8001,\"params\":{\"code\":\"sz000001\",\"name\":\"平安银行\",\"tpl\":\"stock\"}}");
        assertEquals(StockDetailActivity.class.getName(), top.getComponent().getClassName());
        // getNextStartedActivity hands out each recorded start once, so after click has taken the
        // stock screen, this call yields the MainActivity started beneath it.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        String payload = "{\"action\":8005,\"params\":{\"maintab\":1,\"subtab\":2}}";
        // In the background a tab change launches MainActivity with the raw payload unchanged
        // under PUSH_MESSAGE_INTENT_KEY, the same extra that MainActivityTest feeds it at launch.
        Intent launch = click(payload);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(payload, launch.getStringExtra("PUSH_MESSAGE_INTENT_KEY"));
    }

    /** Delivers a notification click as the push SDK does; returns the screen on top. */
    private Intent click(String payload) {
        Intent push = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE");
        // The receiver gets the message type and the JSON payload as extras.
        push.putExtra("message_type", "clicked");
        push.putExtra("content", payload);
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(push.setPackage(app.getPackageName()));
        // Receivers run on the main looper, so it is drained before the started activities are
        // read; the result is null when the click started none.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Replaces the activity manager's process list with a single entry for this app, so the app's
     * foreground check sees only that entry.
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[] {app.getPackageName()});
        // Foreground importance, or cached importance, which counts as background.
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }
}
