/*
 * Opens the news hub on tab 2 through NewsCLSFragmentTest.openNews and waits for the three report
 * rows. It checks a row's title, source, date and summary prefix. It then scrolls to the end to
 * send the next-page request and checks that the empty answer leaves the list unchanged. A tap
 * must open PDFWebViewActivity with the report's url. The time zone is set for the run so the date
 * is stable, and it is restored in finally.
 */
package com.welvarel.android.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.model.news.NewsFocusModel;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Research reports (tab 2 of the news hub): the report rows with source and date, the next page
 * asked from the end of the list, and a tap opening the report's PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsRPTFragmentTest {

    @Test
    public void listsPagesAndOpensReports() throws Exception {
        TestServer.start();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            List<String> urls = NewsCLSFragmentTest.recordRequests();
            View root = NewsCLSFragmentTest.openNews(2);
            ListView list = root.findViewById(R.id.report_news_list_view);
            TestServer.waitUntil(() -> list.getAdapter().getCount() == 3);
            // The loading view sits beside the list under its grandparent, and it must be hidden
            // once the rows are shown.
            assertEquals(View.GONE, ((View) list.getParent().getParent()).findViewById(R.id.loading_content).getVisibility());
            NewsFocusModel first = (NewsFocusModel) list.getAdapter().getItem(0);
            assertEquals("RPT", first.type);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("白酒行业深度：春节旺季备货启动，龙头渠道库存健康", text(row, R.id.more_news_title));
            assertEquals("华泰证券", text(row, R.id.more_news_stocks));
            assertEquals("2024年12月13日", text(row, R.id.more_news_date));
            assertTrue(text(row, R.id.more_news_summary).startsWith("高端白酒批价企稳"));

            // Selecting the last row and idling puts the list at its end before the scroll
            // listener is called by hand.
            list.setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // The reports request sends only an offset, 3, with no limit, unlike the index news
            // request.
            TestServer.waitUntil(() -> NewsCLSFragmentTest.last(urls).contains("{\"news\":[\"news.reports\",{\"offset\":3}]}"));
            // The count staying at 3 shows that the next page came back empty.
            assertEquals(3, list.getAdapter().getCount());

            list.performItemClick(row, 0, 0);
            // openNews hosts the hub in a FragmentActivity, which is the root view's context, so
            // the started intent is read from that activity.
            Intent open = shadowOf((android.app.Activity) root.getContext()).getNextStartedActivity();
            assertEquals(PDFWebViewActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(first.url, open.getStringExtra("target_url"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
