/*
 * Tests the discovery tab end to end against the test server. A push extra opens MainActivity on
 * the tab, and the tab's three child pages are collected in manager order: the full message list,
 * the 短线精灵 list and the hot blocks web page. The test checks the index header, a stock message and
 * a notice, then follows clicks into stock detail and a publisher's own page. On that page, a
 * scroll to the end asks for older messages. The test also checks that 短线精灵 rows open nothing and
 * that the hot blocks template is filled.
 */
package com.welvarel.android.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.MainActivity;
import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.ui.msgcenter.MessageCenterNativeActivity;
import com.welvarel.android.ui.stock.StockDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The discovery tab: the message center with its index header, a publisher's own page, the 短线精灵
 * page and the hot blocks page.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverMainFragmentTest {

    @Test
    public void messageCenterAndHotBlocksShowTheServersData() throws Exception {
        TestServer.start();
        // The push payload with action 8005 selects the main tab and sub tab; maintab 3 with
        // subtab 0 brings up the discovery hub.
        Intent push = new Intent().putExtra("PUSH_MESSAGE_INTENT_KEY", "{\"action\":8005,\"params\":{\"maintab\":3,\"subtab\":0}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        ShadowActivity shadow = shadowOf(main);
        List<View> pages = new ArrayList<View>();
        // The child pages are gathered in the order the hub's child manager returns them; indexes
        // 0, 1 and 2 below depend on that order.
        for (Fragment hub : main.getSupportFragmentManager().getFragments()) {
            if (hub instanceof DiscoverMainFragment) {
                for (Fragment page : hub.getChildFragmentManager().getFragments()) {
                    pages.add(page.getView());
                }
            }
        }
        final ListView all = (ListView) pages.get(0).findViewById(R.id.msg_native_list_view);
        final ListView elf = (ListView) pages.get(1).findViewById(R.id.msg_native_list_view);
        final ShadowWebView blocks = shadowOf((WebView) pages.get(2).findViewById(R.id.market_web_webview));
        // All three loads run concurrently, so one wait covers them. The counts include the index
        // header row at position 0 of the full list.
        TestServer.waitUntil(() -> all.getCount() == 7 && elf.getCount() == 5 && blocks.getLastLoadDataWithBaseURL() != null);

        View header = all.getAdapter().getView(0, null, all);
        assertEquals("上证指数", text(header, R.id.header_name));
        assertEquals("深证成指", text(header, R.id.header_name2));
        assertEquals("创业板指", text(header, R.id.header_name3));
        // The price must be digits with exactly two decimals, for example 3300.12; the value
        // itself depends on the server.
        assertTrue(text(header, R.id.header_price).matches("\\d+\\.\\d\\d"));

        View stocks = all.getAdapter().getView(1, null, all);
        assertEquals("短线精灵", text(stocks, R.id.message_target));
        // The change field holds both the signed change and the signed percent, separated by two
        // spaces. The flow is shown in 万 units with two decimals.
        assertEquals("贵州茅台 600519 +1677.19  +0.31% 3256.00万", text(stocks, R.id.stock_name) + " " + text(stocks, R.id.stock_code)
                + " " + text(stocks, R.id.stock_past) + " " + text(stocks, R.id.stock_flow));
        assertEquals("五粮液", text(stocks, R.id.stock_name2));
        // This message carries only two stocks, so the third stock block is hidden.
        assertEquals(View.GONE, stocks.findViewById(R.id.stock_message_area3).getVisibility());
        View notice = all.getAdapter().getView(3, null, all);
        assertEquals("宁德时代发布回购进展公告：累计回购股份占总股本的0.12%。", text(notice, R.id.viewstub_discover_text));
        // A text notice shows its body and hides the stock block.
        assertEquals(View.GONE, notice.findViewById(R.id.viewstub_discover_stock).getVisibility());

        // Clicking the second block opens detail for that block's stock, not for the message's
        // first stock.
        stocks.findViewById(R.id.stock_message_area2).performClick();
        Intent detail = shadow.getNextStartedActivity();
        assertEquals(StockDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("sz000858", ((ArrayList<LocalFocusStock>) detail.getSerializableExtra("INTENT_PARAM_STOCKS")).get(0).code);
        // Clicking a notice's header opens the publisher's own page, keyed by the publisher name.
        notice.findViewById(R.id.message_header).performClick();
        Intent publisher = shadow.getNextStartedActivity();
        assertEquals(MessageCenterNativeActivity.class.getName(), publisher.getComponent().getClassName());
        assertEquals("公告提醒", publisher.getStringExtra("MESSAGE_CENTER_TARGET"));

        // The publisher's page lists its messages and, scrolled to the last, asks for older ones.
        MessageCenterNativeActivity page = Robolectric.buildActivity(MessageCenterNativeActivity.class, publisher).setup().get();
        assertEquals("公告提醒", ((TextView) page.findViewById(R.id.message_center_title)).getText().toString());
        final ListView own = (ListView) page.findViewById(R.id.msg_native_list_view);
        TestServer.waitUntil(() -> own.getCount() == 3);
        assertEquals("公告提醒", text(own.getAdapter().getView(2, null, own), R.id.message_target));
        // Selecting the last row and idling the main looper lays the list out, so the last visible
        // position is 2.
        own.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, own.getLastVisiblePosition());
        // The list's scroll listener is read by reflection and told the scroll went idle at the
        // end; this is what starts the request for older messages.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(own, "mOnScrollListener")
                .onScrollStateChanged(own, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // isLoading is set at once when the request starts and cleared when the answer is handled.
        assertTrue(ReflectionHelpers.<Boolean>getField(page, "isLoading"));
        TestServer.waitUntil(() -> !ReflectionHelpers.<Boolean>getField(page, "isLoading"));
        // Nothing is older than the last message, so the list is neither cleared nor repeated.
        assertEquals(3, own.getCount());

        // The 短线精灵 page lists that publisher only, and its rows do not open the publisher page.
        View elfRow = elf.getAdapter().getView(1, null, elf);
        assertEquals("短线精灵", text(elfRow, R.id.message_target));
        elfRow.findViewById(R.id.message_header).performClick();
        // Null means the header click on a 短线精灵 row started no activity.
        assertNull(shadow.getNextStartedActivity());

        String hot = blocks.getLastLoadDataWithBaseURL().data;
        // The %initData% placeholder must have been replaced by the hot blocks data.
        assertTrue(hot.contains("新能源汽车") && hot.contains("白酒") && !hot.contains("%initData%"));
    }

    /**
     * Reads the text of a TextView found by id inside a row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
