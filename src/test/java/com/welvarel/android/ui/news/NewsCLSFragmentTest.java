/*
 * Opens the news hub on tab 0 in a bare FragmentActivity and checks the flash list. It checks the
 * day labels, which show only on the first row of each day, the hour labels, the text colours, the
 * tap that expands and collapses a summary, and the request for the next page. It then opens a
 * second screen inside a block synchronized on the server, to show that the saved first page is
 * displayed before any answer arrives. The helpers recordRequests, last and openNews are
 * package-visible and are used by the other news tests.
 */
package com.welvarel.android.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.stubserver.StubServer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Flash news (tab 0 of the news hub): the telegraph list with day labels and times, tap to
 * expand, load more at the end, and the cached first page shown before the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsCLSFragmentTest {

    @Test
    public void showsExpandsPagesAndCaches() throws Exception {
        StubServer server = TestServer.start();
        List<String> urls = recordRequests();
        ListView list = openNews(0).findViewById(R.id.news_cls_list_view);
        // The first page holds eight items, so a count of 8 means the first response has been
        // applied.
        TestServer.waitUntil(() -> list.getAdapter().getCount() == 8);
        ListAdapter adapter = list.getAdapter();
        // Row 0 is the first item of its day, so it shows a day label. Row 1 falls on the same
        // day, so its label is hidden (null means GONE). Row 4 starts the next day and shows a
        // label again.
        assertRow(adapter.getView(0, null, list), "12月13日", "15:02", "【A股收评】");
        assertEquals(list.getResources().getColor(R.color.text_red_color), text(adapter.getView(0, null, list), R.id.cls_news_summary).getCurrentTextColor());
        assertRow(adapter.getView(1, null, list), null, "13:45", "【新能源汽车板块午后回落】");
        assertEquals(Color.parseColor("#999999"), text(adapter.getView(1, null, list), R.id.cls_news_summary).getCurrentTextColor());
        assertRow(adapter.getView(4, null, list), "12月12日", "20:15", "【央行】");

        // Each tap on a row toggles its summary between 1000 lines and 3 lines. The view is
        // rebuilt from the adapter after each tap, so the expanded state is held outside the row
        // view.
        list.performItemClick(adapter.getView(1, null, list), 1, 1);
        assertEquals(1000, text(adapter.getView(1, null, list), R.id.cls_news_summary).getMaxLines());
        list.performItemClick(adapter.getView(1, null, list), 1, 1);
        assertEquals(3, text(adapter.getView(1, null, list), R.id.cls_news_summary).getMaxLines());

        // Selecting row 7 and idling brings the last of the eight rows into view. The listener
        // then sees the list at its end and asks for the next page.
        list.setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, list.getLastVisiblePosition());
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The offset 8 equals the rows already shown, and an empty answer leaves the count at 8.
        TestServer.waitUntil(() -> last(urls).contains("\"cailianshe.telegraph\",{\"limit\":20, \"offset\":8"));
        assertEquals(8, list.getAdapter().getCount()); // the server has no more

        // A new screen shows the saved first page while the server is held from answering.
        int sent = urls.size();
        ListView again;
        synchronized (server) {
            // The counts must already be 8 and the loading view hidden inside the lock, so those
            // rows came from the saved page and not from a new response.
            again = openNews(0).findViewById(R.id.news_cls_list_view);
            assertEquals(8, again.getAdapter().getCount());
            assertEquals(View.GONE, ((View) again.getParent().getParent()).findViewById(R.id.loading_content).getVisibility());
        }
        // After the lock is released, the new screen's requests can complete. The wait needs at
        // least two more finished requests than before.
        TestServer.waitUntil(() -> urls.size() > sent + 1);
    }

    /**
     * Adds a listener to the application's request queue that appends each finished request's URL,
     * decoded, to the returned list. Decoding lets tests match the quotes and braces of the JSON
     * query text. Each call adds a new listener that is never removed, so earlier lists keep
     * growing too. UTF-8 is always supported, so the checked exception is only rethrown as an
     * AssertionError.
     */
    static List<String> recordRequests() {
        List<String> urls = new ArrayList<>();
        KApplication.getApplication().queue.addRequestFinishedListener(r -> {
            try {
                urls.add(URLDecoder.decode(r.getUrl(), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        });
        return urls;
    }

    /**
     * Returns an empty string for an empty list, so a contains() check inside waitUntil is just
     * false instead of throwing.
     */
    static String last(List<String> urls) {
        return urls.isEmpty() ? "" : urls.get(urls.size() - 1);
    }

    /** The news hub opened on one tab, as the main screen hosts it. */
    static View openNews(int tab) {
        // The hub is hosted the way the main screen hosts it. commitNow attaches the fragment at
        // once, and the idle runs the work it posted, so the tab's view exists on return.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NewsMainFragment main = NewsMainFragment.newInstance(tab);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, main).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getView();
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /**
     * A null day means the day label must be GONE and its text is not checked. The summary is
     * matched only by its prefix.
     */
    private static void assertRow(View row, String day, String hour, String textStart) {
        assertEquals(day == null ? View.GONE : View.VISIBLE, text(row, R.id.time_label_day).getVisibility());
        if (day != null) {
            assertEquals(day, text(row, R.id.time_label_day).getText().toString());
        }
        assertEquals(hour, text(row, R.id.time_label_hour).getText().toString());
        assertTrue(text(row, R.id.cls_news_summary).getText().toString().startsWith(textStart));
    }
}
