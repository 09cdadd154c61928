/*
 * Runs IndexMoreNewsActivity against the local test server and checks its list, its paging and its
 * item tap. The static starter builds the launch intent, Robolectric creates the activity from
 * that intent, and the test waits on the list count because rows arrive from server responses
 * rather than at once. Requests are captured through the shared recorder in NewsCLSFragmentTest,
 * so paging is checked by the decoded request text. The default time zone is swapped for the run
 * and restored in finally, so the date column formats the same on any machine.
 */
package com.welvarel.android.ui.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.model.news.NewsIndexModel;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Index news: IndexMoreNewsActivity lists the market-index news with source and date, asks for
 * the next page at the end until an empty page comes, and opens an item's page on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexMoreNewsActivityTest {

    @Test
    public void listsPagesToTheEndAndOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start();
        TimeZone zone = TimeZone.getDefault();
        // The expected date text depends on the zone the timestamp is formatted in, so the zone
        // must be set before the activity builds its first row.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // The recorder is registered before the activity starts so that the first page request
            // is captured as well.
            List<String> urls = NewsCLSFragmentTest.recordRequests();
            IndexMoreNewsActivity.startIndexMoreNewsActivity(app);
            IndexMoreNewsActivity activity = Robolectric.buildActivity(IndexMoreNewsActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            ListView list = activity.findViewById(R.id.index_more_news_view);
            // The first page holds three items, so a count of 3 means the first response has been
            // applied to the adapter.
            TestServer.waitUntil(() -> list.getCount() == 3);
            NewsIndexModel first = (NewsIndexModel) list.getAdapter().getItem(0);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("A股三大指数收盘涨跌互现 成交额维持万亿以上", text(row, R.id.more_news_title));
            assertEquals("证券时报", text(row, R.id.more_news_stocks));
            assertEquals("2024年12月13日", text(row, R.id.more_news_date));

            AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
            // Selecting the last row and then idling the main looper makes the list lay out at its
            // end. The scroll listener is then called by hand, because Robolectric does not
            // scroll.
            list.setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // The offset of 3 equals the rows already shown, so the next page starts right after
            // them, and 20 is the page size asked for.
            TestServer.waitUntil(() -> NewsCLSFragmentTest.last(urls).contains("\"news.cnidx\",{\"limit\":20, \"offset\":3}"));
            // The request count is noted after the empty page. Another idle scroll must then send
            // nothing, which proves that paging stopped.
            int sent = urls.size();
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sent, urls.size()); // the empty page ended the list
            assertEquals(View.GONE, activity.findViewById(R.id.loading_content).getVisibility());

            // Row 0 was built from adapter item 0, so the opened page must carry that item's url
            // and title.
            list.performItemClick(row, 0, 0);
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(NewsWebActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(first.url, open.getStringExtra("target_url"));
            assertEquals(first.title, open.getStringExtra("target_title"));
        } finally {
            // This restores the zone even when an assertion fails, so later tests in the same JVM
            // format dates in the machine's zone.
            TimeZone.setDefault(zone);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
