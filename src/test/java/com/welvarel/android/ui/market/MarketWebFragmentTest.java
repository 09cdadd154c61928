/*
 * Tests the market tab's three template pages and the bridge through which a page calls the app.
 * The test opens the tab through a push extra and waits for each page's HTML, which must carry its
 * ranking and the injected config. It then sends bridge URLs to the first page: a data query,
 * which is answered by a javascript: call back into the page, a stock to open and the all-blocks
 * page to open.
 */
package com.welvarel.android.ui.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.welvarel.android.MainActivity;
import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.ui.discovery.CommonTemplateWebActivity;
import com.welvarel.android.ui.stock.StockDetailActivity;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The market tab: its three template pages load the server's ranking, and the page's bridge
 * commands fetch data and open the stock and block screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketWebFragmentTest {

    @Test
    public void marketPagesLoadRankingsAndAnswerBridgeCommands() throws Exception {
        TestServer.start();
        // maintab 1 selects the market hub.
        Intent push = new Intent().putExtra("PUSH_MESSAGE_INTENT_KEY", "{\"action\":8005,\"params\":{\"maintab\":1,\"subtab\":0}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        Fragment hub = null;
        // Keeps the MarketGroupFragment among the top-level fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            hub = f instanceof MarketGroupFragment ? f : hub;
        }
        ArrayList<ShadowWebView> pages = new ArrayList<ShadowWebView>();
        for (Fragment f : hub.getChildFragmentManager().getFragments()) {
            pages.add(shadowOf((WebView) f.getView().findViewById(R.id.market_web_webview)));
        }
        // The three pages follow the hub's child order: the first carries A-share indices and
        // stocks, the second US indices such as 道琼斯, and the third exchange rates.
        assertEquals(3, pages.size());
        for (final ShadowWebView page : pages) {
            TestServer.waitUntil(() -> page.getLastLoadDataWithBaseURL() != null);
        }
        String hssz = pages.get(0).getLastLoadDataWithBaseURL().data;
        assertTrue(hssz.contains("\"name\":\"上证指数\"") && hssz.contains("\"symbol\":\"sh600519\""));
        // The %config% placeholder must have been replaced by a config object that starts with
        // colour 0 and a refresh interval.
        assertTrue(hssz.contains("{\"color\":0,\"refreshInterval\":") && !hssz.contains("%config%"));
        assertTrue(pages.get(1).getLastLoadDataWithBaseURL().data.contains("道琼斯"));
        assertTrue(pages.get(2).getLastLoadDataWithBaseURL().data.contains("美元人民币"));

        final ShadowWebView hs = pages.get(0);
        // A data command asks for one symbol's quote fields. The app answers by loading a
        // javascript:KB.call( URL with the result, so the test waits for that URL and the stock
        // name in it.
        bridge(hs, "{\"cmd\":\"data\",\"args\":{\"q\":[\"quote\",{\"symbols\":[\"sz300750\"],\"fields\":\"nmla\"}]}}");
        TestServer.waitUntil(() -> hs.getLastLoadedUrl().startsWith("javascript:KB.call(")
                && hs.getLastLoadedUrl().contains("宁德时代"));
        // The flag appears with escaped quotes because the answer JSON is embedded as a string
        // inside the JavaScript call.
        assertTrue(hs.getLastLoadedUrl().contains("\\\"flag\\\": true"));

        // view-symbol opens stock detail with the symbol, name and template given in its args.
        bridge(hs, "{\"cmd\":\"view-symbol\",\"args\":{\"symbol\":\"sh600519\",\"name\":\"贵州茅台\",\"tpl\":\"STK_CN_A\"}}");
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(StockDetailActivity.class.getName(), detail.getComponent().getClassName());
        LocalFocusStock stock = ((ArrayList<LocalFocusStock>) detail.getSerializableExtra("INTENT_PARAM_STOCKS")).get(0);
        assertEquals("sh600519 贵州茅台 STK_CN_A", stock.code + " " + stock.name + " " + stock.template);

        // view-all-blocks opens the template activity on the all_blocks template.
        bridge(hs, "{\"cmd\":\"view-all-blocks\"}");
        Intent blocks = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonTemplateWebActivity.class.getName(), blocks.getComponent().getClassName());
        assertEquals("market/template/all_blocks", blocks.getStringExtra("ARG_TEMPLATE_NAME"));
    }

    /** The page's way of calling the app: it navigates to kpb://bridge/?a=<url-encoded JSON>. */
    static void bridge(ShadowWebView page, String json) throws Exception {
        // The JSON is URL-encoded as UTF-8 so that quotes and Chinese text survive the query
        // string. The client must return true, taking the URL itself instead of letting the
        // WebView navigate.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(null, "kpb://bridge/?a=" + URLEncoder.encode(json, "UTF-8")));
    }
}
