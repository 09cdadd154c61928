/*
 * Tests keyword management for Q&A with a new user. It checks the five hot keywords and the
 * empty-state text. Adding a keyword by typing refuses empty and duplicate input, and a hot
 * keyword can be added with a tap. Removing a keyword returns it to the hot list. The test then
 * opens My subscribed Q&A and checks that it lists the one question matching the remaining
 * keyword, and that its manage button leads back.
 */
package com.welvarel.android.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
 * My Q&A keywords: my and the hot keywords, adding by typing (empty and duplicate refused) or
 * from the hot ones, removing one; then my subscribed Q&A lists what the keywords match.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteManageActivityTest {

    @Test
    public void manageKeywordsThenReadMyQuestions() throws Exception {
        QuoteFragmentTest.signUp();
        QuoteManageActivity manage = Robolectric.buildActivity(QuoteManageActivity.class).setup().get();
        final ViewGroup mine = (ViewGroup) manage.findViewById(R.id.selected_tag_list);
        final ViewGroup hot = (ViewGroup) manage.findViewById(R.id.hot_tag_list);
        EditText input = (EditText) manage.findViewById(R.id.keywords_input_edit);
        View add = manage.findViewById(R.id.add_subscriber_btn);
        // A new user has no keywords, so the empty-state text shows while the five hot keywords
        // load.
        TestServer.waitUntil(() -> hot.getChildCount() == 5);
        assertEquals(View.VISIBLE, manage.findViewById(R.id.no_keyword_text).getVisibility());

        // Empty input is refused locally with a toast, without waiting for the server.
        add.performClick();
        assertEquals(manage.getString(R.string.error_input_empty), ShadowToast.getTextOfLatestToast());
        input.setText("分红");
        add.performClick();
        TestServer.waitUntil(() -> "订阅成功".equals(ShadowToast.getTextOfLatestToast()));
        // The subscribed 分红 leaves the hot list, which drops from five entries to four.
        assertEquals("[分红] [回购, 新能源, 出口, 产能]", titles(mine) + " " + titles(hot));
        assertEquals(View.GONE, manage.findViewById(R.id.no_keyword_text).getVisibility());
        // The input is cleared after a successful add.
        assertEquals("", input.getText().toString());
        input.setText("分红");
        add.performClick();
        // A keyword already in my list is refused with the duplicate toast.
        assertEquals(manage.getString(R.string.error_input_duplicate), ShadowToast.getTextOfLatestToast());

        // Tapping the first hot keyword, 回购, appends it to my list, giving [分红, 回购]. Tapping index
        // 0 then removes 分红, which goes back to the front of the hot list.
        hot.getChildAt(0).performClick();
        TestServer.waitUntil(() -> mine.getChildCount() == 2);
        mine.getChildAt(0).performClick();
        TestServer.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[回购] [分红, 新能源, 出口, 产能]", titles(mine) + " " + titles(hot));

        MyQuoteListActivity my = Robolectric.buildActivity(MyQuoteListActivity.class).setup().get();
        final ListView list = (ListView) my.findViewById(R.id.quote_list_view);
        // Only one question matches the remaining keyword 回购.
        TestServer.waitUntil(() -> list.getCount() == 1);
        assertTrue(QuoteFragmentTest.question(list, 0).toString().startsWith("@平安银行(000001): 公司是否有股份回购计划"));
        my.findViewById(R.id.quote_manage_btn).performClick();
        Intent next = shadowOf(my).getNextStartedActivity();
        assertEquals(QuoteManageActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Joins the tag texts as "[a, b]", or "[]" for no children, so a whole list can be compared in
     * one assertion.
     */
    static String titles(ViewGroup tags) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tags.getChildCount(); i++) {
            s.append(i == 0 ? "" : ", ").append(((TextView) tags.getChildAt(i)).getText());
        }
        return "[" + s + "]";
    }
}
