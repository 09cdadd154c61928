/*
 * Tests the investor Q&A feed of the news tab with a newly registered user. The test opens the
 * feed through a push extra and checks the first page. It then types a keyword, which searches at
 * once, and checks that the hit word is coloured in the results. It subscribes the keyword,
 * refreshes to see the unread badge, copies a row to the clipboard and opens the stock named at
 * the start of a question.
 */
package com.welvarel.android.ui.discovery;

import com.welvarel.android.ui.user.Accounts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.MainActivity;
import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.ui.news.NewsMainFragment;
import com.welvarel.android.ui.stock.StockDetailActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The investor Q&A feed of the news tab: the latest Q&A, a keyword search with its hits marked,
 * subscribing the keyword, copying a Q&A and opening its stock.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteFragmentTest {

    @Test
    public void searchSubscribeCopyAndOpenStock() throws Exception {
        // A registered login is needed for the subscribe request later in the test.
        signUp();
        // maintab 2 with subtab 1 selects the news hub with the Q&A page.
        Intent push = new Intent().putExtra("PUSH_MESSAGE_INTENT_KEY", "{\"action\":8005,\"params\":{\"maintab\":2,\"subtab\":1}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        QuoteFragment quotes = null;
        // Scans every news child page and keeps the QuoteFragment; if more than one matched, the
        // last would win.
        for (Fragment hub : main.getSupportFragmentManager().getFragments()) {
            if (hub instanceof NewsMainFragment) {
                for (Fragment page : hub.getChildFragmentManager().getFragments()) {
                    quotes = page instanceof QuoteFragment ? (QuoteFragment) page : quotes;
                }
            }
        }
        View root = quotes.getView();
        final ListView list = (ListView) root.findViewById(R.id.quote_list_view);
        final View subscribe = root.findViewById(R.id.add_subscriber_btn);
        TestServer.waitUntil(() -> list.getCount() == 10);
        assertTrue(question(list, 0).toString().startsWith("@宁德时代(300750): 请问公司钠离子电池"));
        // Before a keyword is typed, the subscribe button is hidden.
        assertEquals(View.GONE, subscribe.getVisibility());

        ((EditText) root.findViewById(R.id.keywords_search_edit)).setText("分红");
        // Setting the text alone starts the search, with no submit step. Two hits come back, and
        // the subscribe button appears for the typed keyword.
        TestServer.waitUntil(() -> list.getCount() == 2 && subscribe.getVisibility() == View.VISIBLE);
        Spanned q = question(list, 0);
        assertEquals("@贵州茅台(600519): 公司今年是否还有特别分红的计划？", q.toString());
        // The first foreground colour span must cover exactly the matched word, coloured #931905.
        ForegroundColorSpan hit = q.getSpans(0, q.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.parseColor("#931905"), hit.getForegroundColor());
        assertEquals("分红", q.subSequence(q.getSpanStart(hit), q.getSpanEnd(hit)).toString());

        subscribe.performClick();
        TestServer.waitUntil(() -> "订阅成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful subscription the button hides again, since the keyword is now
        // subscribed.
        assertEquals(View.GONE, subscribe.getVisibility());
        // The unread badge is checked only after a refresh that follows the subscription; it must
        // read 2.
        quotes.onRefresh();
        final TextView unread = (TextView) root.findViewById(R.id.unread_text);
        TestServer.waitUntil(() -> unread.getVisibility() == View.VISIBLE);
        assertEquals("2", unread.getText().toString());

        View row = list.getAdapter().getView(0, null, list);
        // The share button copies the Q&A text to the clipboard and shows a toast; the clip must
        // start with the question text.
        row.findViewById(R.id.share_btn).performClick();
        assertEquals("内容已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().startsWith("@贵州茅台(600519): 公司今年"));

        TextView text = (TextView) row.findViewById(R.id.quote_question_text);
        ((Spanned) text.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(text);
        // The first clickable span sits on the leading "@name(code)" mention. Clicking it opens
        // stock detail, where the code gains its sh prefix and the template is STK_CN_A.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(StockDetailActivity.class.getName(), detail.getComponent().getClassName());
        LocalFocusStock stock = ((ArrayList<LocalFocusStock>) detail.getSerializableExtra("INTENT_PARAM_STOCKS")).get(0);
        assertEquals("sh600519 贵州茅台 STK_CN_A", stock.code + " " + stock.name + " " + stock.template);
    }

    /**
     * Builds a fresh row view for the position and returns its question text, keeping any spans.
     */
    static Spanned question(ListView list, int position) {
        return (Spanned) ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.quote_question_text)).getText();
    }

    /** Registers a new user on the server the way the app's register screen does, which logs it in. */
    static void signUp() throws Exception {
        Accounts.register(Accounts.newMobile(), "secret1");
    }
}
