/*
 * Starts MoreNewsListActivity directly with the ARG_STOCK_CODE and ARG_STOCK_NAME extras, then
 * moves the pager to page 3 for the investor Q&A list. Every question must be prefixed with the
 * stock name and the bare code. The share button on a row copies the question and its answer,
 * joined by a newline, to the clipboard and shows a toast.
 */
package com.welvarel.android.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * One stock's investor Q&A, the last page of its related news, and copying one Q&A.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsIrmFragmentTest {

    @Test
    public void listsTheStocksQuestionsAndCopiesOne() throws Exception {
        TestServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreNewsListActivity.class)
                .putExtra("ARG_STOCK_CODE", "sz300750").putExtra("ARG_STOCK_NAME", "宁德时代");
        MoreNewsListActivity activity = Robolectric.buildActivity(MoreNewsListActivity.class, intent).setup().get();
        ((ViewPager) activity.findViewById(R.id.news_more_view_pager)).setCurrentItem(3);
        final ListView list = (ListView) activity.findViewById(R.id.news_irm_list_view);
        // Two Q&A items are expected from the server.
        TestServer.waitUntil(() -> list.getCount() == 2);
        for (int i = 0; i < 2; i++) {
            String q = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.quote_question_text)).getText().toString();
            assertTrue(q, q.startsWith("@宁德时代(300750): "));
        }

        // The share button is taken from a fresh view of row 0, so the copied text must be that
        // row's question and answer.
        list.getAdapter().getView(0, null, list).findViewById(R.id.share_btn).performClick();
        assertEquals("内容已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        String copied = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals("@宁德时代(300750): 请问公司钠离子电池的产能规划如何？\n您好，公司钠离子电池已实现量产，产能将根据市场需求逐步释放。", copied);
    }
}
