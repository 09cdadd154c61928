/*
 * Opens the news hub on tab 3 while logged out. It checks that the login prompt is visible and
 * that its button starts UserLoginActivity. It then registers an account, delivers the login
 * broadcast and pauses and resumes the host, which makes the tab load the news for the user's
 * stocks. A row must show the item's title, summary and date, and the stocks line must have one
 * coloured span per percent change. A tap must pass the url, hash id and title to NewsWebActivity.
 * The time zone is set for the test and restored in finally.
 */
package com.welvarel.android.ui.news;

import com.welvarel.android.ui.user.Accounts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.news.NewsFocusModel;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.ui.user.UserLoginActivity;
import com.welvarel.stubserver.StubServer;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * News about my stocks (tab 3 of the news hub): a login prompt when logged out; once logged in,
 * the news rows with title, summary, coloured quotes and date, and a tap opens the article.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFocusFragmentTest {

    @Test
    public void promptsLoginThenListsMyStockNews() throws Exception {
        StubServer server = TestServer.start();
        TimeZone zone = TimeZone.getDefault();
        // The expected date text is formatted in this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // Login state is shared across tests in the JVM, so it is cleared first; otherwise the
            // prompt would not show.
            if (UserBaseModel.getLocalUserInfo().isLogin()) {
                UserManager.getInstance().logout(); // a login from an earlier test in this JVM
            }
            // The controller is kept so the host can be paused and resumed after login.
            ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
            NewsMainFragment main = NewsMainFragment.newInstance(3);
            controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, main).commitNow();
            shadowOf(Looper.getMainLooper()).idle();
            View root = main.getView();
            assertEquals(View.VISIBLE, root.findViewById(R.id.unlogin_content).getVisibility());
            root.findViewById(R.id.user_login_button).performClick();
            assertEquals(UserLoginActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

            // A fresh mobile number makes each registration a new account, which also logs the
            // user in.
            Accounts.register(Accounts.newMobile(), "abc123");
            shadowOf(Looper.getMainLooper()).idle(); // the login broadcast
            // Pausing and resuming acts as the return from the login screen, which is when the tab
            // reloads with the new login.
            controller.pause().resume(); // back from the login screen
            ListView list = root.findViewById(R.id.news_focus_list_view);
            // Three items are expected once the logged-in request has been answered.
            TestServer.waitUntil(() -> list.getAdapter().getCount() == 3); // news of the default group's indices
            assertEquals(View.GONE, root.findViewById(R.id.unlogin_content).getVisibility());
            NewsFocusModel item = (NewsFocusModel) list.getAdapter().getItem(0);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(item.title, text(row, R.id.focus_news_title).getText().toString());
            assertEquals(item.summary, text(row, R.id.focus_news_summary).getText().toString());
            assertEquals("2024年12月13日", text(row, R.id.focus_news_date).getText().toString());
            // The stocks line begins with an index name followed by a space. Each of its two spans
            // must cover a percent change.
            Spanned stocks = (Spanned) text(row, R.id.focus_news_stocks).getText();
            assertTrue(stocks.toString().startsWith("上证指数 "));
            ForegroundColorSpan[] spans = stocks.getSpans(0, stocks.length(), ForegroundColorSpan.class);
            assertEquals(2, spans.length);
            for (ForegroundColorSpan span : spans) {
                String change = stocks.subSequence(stocks.getSpanStart(span), stocks.getSpanEnd(span)).toString();
                // The colour depends on the sign of the change: for example, "+1.2%" must be red,
                // "-0.5%" green, and a change with no sign gray.
                int color = change.startsWith("+") ? R.color.text_red_color
                        : change.startsWith("-") ? R.color.text_green_color : R.color.text_gray_color;
                assertTrue(change, change.trim().endsWith("%"));
                assertEquals(change, row.getResources().getColor(color), span.getForegroundColor());
            }

            list.performItemClick(row, 0, 0);
            Intent open = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(NewsWebActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(item.url, open.getStringExtra("target_url"));
            // The url must point at the article page served by the test server.
            assertTrue(item.url.endsWith("news/n1003.html"));
            assertEquals(item.hashid, open.getStringExtra("target_hash_id"));
            assertEquals(item.title, open.getStringExtra("target_title"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

}
