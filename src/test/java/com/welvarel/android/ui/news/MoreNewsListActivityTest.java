/*
 * Starts MoreNewsListActivity through its static starter with a stock code and a name. It checks
 * the title and the four tab titles, then collects the list of each MoreNewsListFragment, keyed by
 * the fragment's ARG_NEWS_TYPE argument. Once the server's answers fill the lists, it checks that
 * each type tab holds only items of that type. A tap on an announcement must open
 * PDFWebViewActivity, and a tap on a plain news item must open NewsWebActivity.
 */
package com.welvarel.android.ui.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.model.news.NewsFocusModel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One stock's news by type: MoreNewsListActivity's ALL / ANN / RPT tabs list that stock's news
 * of each type, and a tap opens an announcement's PDF or a news page.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreNewsListActivityTest {

    @Test
    public void listsStockNewsByType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start();
        // The stock name passed here is the one the title text must begin with.
        MoreNewsListActivity.startMoreNewsListActivity(app, "sz300750", "宁德时代");
        MoreNewsListActivity activity = Robolectric.buildActivity(MoreNewsListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("宁德时代相关新闻", ((TextView) activity.findViewById(R.id.stock_more_news_title)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.news_more_view_pager);
        // All four page titles are joined with spaces, so a single comparison checks both their
        // order and their text.
        assertEquals("全部 公告 研报 互动平台", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1)
                + " " + pager.getAdapter().getPageTitle(2) + " " + pager.getAdapter().getPageTitle(3));

        // Only MoreNewsListFragment pages are collected. Each list is taken from the fragment's
        // own view, so a fragment must have its view created before this loop runs.
        Map<String, ListView> lists = new HashMap<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MoreNewsListFragment) {
                lists.put(f.getArguments().getString("ARG_NEWS_TYPE"), (ListView) f.getView().findViewById(R.id.more_news_list_view));
            }
        }
        // Each type waits for its own count from the server: three items across all types, and one
        // each for announcements and reports.
        TestServer.waitUntil(() -> lists.get("ALL").getCount() == 3 && lists.get("ANN").getCount() == 1
                && lists.get("RPT").getCount() == 1);
        // The single announcement and the single report must keep their hash id and their type.
        // This shows that each tab lists only its own type.
        assertEquals("n1004 ANN", item(lists.get("ANN"), 0).hashid + " " + item(lists.get("ANN"), 0).type);
        assertEquals("n1005 RPT", item(lists.get("RPT"), 0).hashid + " " + item(lists.get("RPT"), 0).type);

        ListView ann = lists.get("ANN");
        // The tap uses a fresh row view from the adapter. For an announcement it must open the PDF
        // screen with the item's url.
        ann.performItemClick(ann.getAdapter().getView(0, null, ann), 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(item(ann, 0).url, open.getStringExtra("target_url"));

        ListView all = lists.get("ALL");
        // The position of the first NEWS item among the first three rows is found. If neither row
        // 0 nor row 1 is NEWS, row 2 is assumed: for rows ANN, NEWS, RPT the position is 1.
        int news = item(all, 0).type.equals("NEWS") ? 0 : item(all, 1).type.equals("NEWS") ? 1 : 2;
        all.performItemClick(all.getAdapter().getView(news, null, all), news, news);
        open = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsWebActivity.class.getName(), open.getComponent().getClassName());
        // News items open by hash id, so the extra checked here is target_hash_id rather than the
        // url.
        assertEquals("n1011", open.getStringExtra("target_hash_id"));
    }

    private static NewsFocusModel item(ListView list, int position) {
        return (NewsFocusModel) list.getAdapter().getItem(position);
    }
}
