package com.welvarel.android.ui.stock;

import com.welvarel.android.ui.user.Accounts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.model.stock.StockSearchModel;
import com.welvarel.android.ui.news.MoreNewsListActivity;
import com.welvarel.android.ui.news.NewsWebActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * A stock's detail screen: title and market state, the filled page template and its bridge
 * commands, swiping between stocks, adding and removing the stock from focus via the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StockDetailActivityTest {

    @Test
    public void opensStockWithStateAndFilledPage() throws Exception {
        TestServer.start();
        // The static launcher starts the screen on the application context, so the started intent
        // is taken from the application's shadow.
        StockDetailActivity.openStackDetailActivity(RuntimeEnvironment.getApplication(), "sh600000", "浦发银行", "STK_CN_A");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final StockDetailActivity activity = Robolectric.buildActivity(StockDetailActivity.class, started).setup().get();
        // The title shows the name and the code without its market prefix: "sh600000" becomes
        // "600000".
        assertEquals("浦发银行(600000)", text(activity, R.id.stock_detail_title));
        final String state = priceAndChange("sh600000");
        // The quote arrives asynchronously, so the subtitle is polled until it ends with the
        // server's formatted price and change.
        TestServer.waitUntil(() -> text(activity, R.id.stock_detail_sub_title).endsWith(state));

        final WebView web = webView(activity, 0);
        TestServer.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset", page.baseUrl);
        // Every placeholder in the template must have been replaced.
        assertFalse(page.data.contains("%initData%") || page.data.contains("$symbol"));
        // The stock data is embedded as JSON whose quotes are backslash-escaped, so it sits inside
        // a string literal in the page.
        assertTrue(page.data.contains("\\\"sh600000\\\":{\\\"symbol\\\":\\\"sh600000\\\",\\\"name\\\":\\\"浦发银行\\\""));
        assertTrue(page.data.contains("\\\"market\\\":{\\\"_ny\\\""));
        assertTrue(page.data.contains("\\\"mline\\\":{\\\"data\\\":{\\\"date\\\""));

        ShadowActivity shadow = shadowOf(activity);
        // An open_chart command of type wline starts the chart screen on page position 3, carrying
        // the code and name.
        bridge(web, "{\"cmd\":\"open_chart\",\"args\":{\"symbol\":\"sh600000\",\"type\":\"wline\"}}");
        Intent chart = shadow.getNextStartedActivity();
        assertEquals(StockGraphicDetailActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals("sh600000", chart.getStringExtra(StockGraphicDetailActivity.INTENT_PARAMETER_CODE));
        assertEquals("浦发银行", chart.getStringExtra(StockGraphicDetailActivity.INTENT_PARAMETER_NAME));
        assertEquals(3, chart.getIntExtra(StockGraphicDetailActivity.INTENT_PARAMETER_POSITION, -1));

        // view-news opens the news web screen with the command's url as target_url.
        bridge(web, "{\"cmd\":\"view-news\",\"args\":{\"url\":\"http://n.example/1.html\",\"hashid\":\"h1\",\"title\":\"公告\"}}");
        Intent news = shadow.getNextStartedActivity();
        assertEquals(NewsWebActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("http://n.example/1.html", news.getStringExtra("target_url"));

        bridge(web, "{\"cmd\":\"view-more-news\",\"args\":{\"symbol\":\"sh600000\"}}");
        Intent more = shadow.getNextStartedActivity();
        assertEquals(MoreNewsListActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("sh600000", more.getStringExtra("ARG_STOCK_CODE"));

        // view-symbol opens another detail screen whose stock list holds one entry built from the
        // symbol, name and tpl arguments.
        bridge(web, "{\"cmd\":\"view-symbol\",\"args\":{\"symbol\":\"sh600036\",\"name\":\"招商银行\",\"tpl\":\"STK_CN_A\"}}");
        Intent other = shadow.getNextStartedActivity();
        LocalFocusStock stock = ((ArrayList<LocalFocusStock>) other.getSerializableExtra(StockDetailActivity.INTENT_PARAM_STOCKS)).get(0);
        assertEquals("sh600036 招商银行 STK_CN_A", stock.code + " " + stock.name + " " + stock.template);
    }

    @Test
    public void swipeRequestsStateOfNextStock() throws Exception {
        TestServer.start();
        ArrayList<LocalFocusStock> stocks = new ArrayList<LocalFocusStock>();
        stocks.add(stock("sh600000", "浦发银行"));
        stocks.add(stock("sz000858", "五粮液"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockDetailActivity.class);
        intent.putExtra(StockDetailActivity.INTENT_PARAM_STOCKS, stocks);
        final StockDetailActivity activity = Robolectric.buildActivity(StockDetailActivity.class, intent).setup().get();
        // The second pager page's fragment already exists before the swipe. Both its page load and
        // the first stock's subtitle are awaited, so the swipe starts from a settled screen.
        final WebView second = webView(activity, 1);
        final String first = priceAndChange("sh600000");
        TestServer.waitUntil(() -> shadowOf(second).getLastLoadDataWithBaseURL() != null
                && text(activity, R.id.stock_detail_sub_title).endsWith(first));

        ((ViewPager) activity.findViewById(R.id.stock_view_pager)).setCurrentItem(1);
        // The title switches as soon as the page changes, while the subtitle waits for the second
        // stock's quote.
        assertEquals("五粮液(000858)", text(activity, R.id.stock_detail_title));
        final String state = priceAndChange("sz000858");
        TestServer.waitUntil(() -> text(activity, R.id.stock_detail_sub_title).endsWith(state));
    }

    @Test
    public void addsAndRemovesFocusFromMenu() throws Exception {
        // The new account is logged in after registering.
        Accounts.register(Accounts.newMobile(), "secret1");
        // With a null listener the group list is only stored locally, so the wait polls the local
        // store until the default group holds sh000001.
        KApplication.getApplication().queue.add(StockGroupController.getInstance().getFocusGroupRequest(null));
        final LocalFocusStockManager focus = LocalFocusStockManager.getInstance();
        TestServer.waitUntil(() -> focus.getStockContainsGroupNames("sh000001").contains("自选股"));
        assertFalse(focus.isFocusStock("sh600519"));

        StockDetailActivity.openStackDetailActivity(RuntimeEnvironment.getApplication(), "sh600519", "贵州茅台", "STK_CN_A");
        StockDetailActivity activity = Robolectric.buildActivity(StockDetailActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ListView menu = openMenu(activity);
        // Menu item 1 shows the add label while the stock is in no group, and the delete label
        // once it is.
        assertEquals("加自选", menu.getAdapter().getItem(1));
        menu.performItemClick(null, 1, 1);
        // Adding starts the group picker for a result, passing the stock as a StockSearchModel
        // extra.
        ShadowActivity.IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StockGroupSelectActivity.class.getName(), select.intent.getComponent().getClassName());
        StockSearchModel model = (StockSearchModel) select.intent.getSerializableExtra("INTENT_PARA_STOCK_MODEL");
        assertEquals("sh600519", model.symbol);

        // The picker's answer is built by hand: the chosen group name plus the same model,
        // returned with result code 8496.
        Intent chosen = new Intent().putExtra("INTENT_PARA_GROUP_NAME", "自选股").putExtra("INTENT_PARA_STOCK_MODEL", model);
        shadowOf(activity).receiveResult(select.intent, 8496, chosen);
        TestServer.waitUntil(() -> "添加自选成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(focus.getStockContainsGroupNames("sh600519").contains("自选股"));

        menu = openMenu(activity);
        assertEquals("删自选", menu.getAdapter().getItem(1));
        menu.performItemClick(null, 1, 1);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names the group that holds the stock.
        assertEquals("确认删除 \"自选股\"  分组中的该股票？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitUntil(() -> "自选删除成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(focus.isFocusStock("sh600519"));
        // This class has no @After step, so the test logs out itself.
        UserManager.getInstance().logout();
    }

    private static ListView openMenu(StockDetailActivity activity) {
        // The menu is a PopupWindow whose content view is the ListView of entries.
        activity.findViewById(R.id.menu_btn).performClick();
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void bridge(WebView web, String command) throws Exception {
        // The command JSON is URL-encoded into the a parameter of the bridge URL.
        String url = "kpb://bridge/?a=" + URLEncoder.encode(command, "UTF-8");
        // The client must claim the URL (return true) rather than let the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    private static WebView webView(StockDetailActivity activity, int page) {
        // Fragments are indexed in page order, and the requested page must already have been
        // created.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(page);
        return (WebView) fragment.getView().findViewById(R.id.stock_detail_webview);
    }

    private static String text(StockDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static LocalFocusStock stock(String code, String name) {
        LocalFocusStock stock = new LocalFocusStock();
        stock.code = code;
        stock.name = name;
        // Both stocks use the STK_CN_A template, matching what the launcher passes in the first
        // test.
        stock.template = "STK_CN_A";
        return stock;
    }

    /** "last  ±change%" of the symbol as the server quotes it now. */
    static String priceAndChange(String symbol) throws Exception {
        JSONArray a = quote(symbol, "last,change,diff");
        // The fields come back in request order: 0 last, 1 change, 2 diff. A "+" is added only for
        // a positive diff, and a negative change keeps its own minus. For example, last 10.5,
        // change 1.234 and diff 0.13 give "10.50  +1.23%".
        return String.format(Locale.ROOT, "%.2f  %s%.2f%%", a.getDouble(0), a.getDouble(2) > 0 ? "+" : "", a.getDouble(1));
    }

    /** The server's current quote of the symbol, fields by long name. */
    static JSONArray quote(String symbol, String fields) throws Exception {
        String q = "{\"q\":[\"quote\",{\"symbols\":[\"" + symbol + "\"],\"fields\":\"" + fields + "\"}]}";
        // The answer is keyed by the query's name q, then data, then the symbol, holding an array
        // of the requested fields in order.
        return new JSONObject(TestServer.kql(q)).getJSONObject("data").getJSONObject("q").getJSONObject("data").getJSONArray(symbol);
    }
}
