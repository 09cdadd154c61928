package com.welvarel.android.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.ui.stock.StockDetailActivity;
import com.welvarel.android.widget.ProgressWebView;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading an article: NewsWebActivity loads target_url, takes the page title as its header, opens
 * a stock from the page's view-symbol bridge command and shares through the SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsWebActivityTest {

    @Test
    public void readsOpensStockAndShares() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = TestServer.start().getBaseUrl() + "news/n1003.html";
        // For an html url the starter targets NewsWebActivity and carries the hash id.
        NewsWebActivity.openStockNewsWebActivity(app, url, "n1003", "指数收盘");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("n1003", intent.getStringExtra("target_hash_id"));
        ActivityController<NewsWebActivity> controller = Robolectric.buildActivity(NewsWebActivity.class, intent).setup();
        NewsWebActivity activity = controller.get();
        ProgressWebView web = activity.findViewById(R.id.stock_news_webview);
        TextView title = activity.findViewById(R.id.stock_news_title);
        // The activity loads target_url on creation and shows the title passed in until the page
        // reports its own.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("指数收盘", title.getText().toString());
        // The page's <title>, as the WebView reports it once loaded.
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The 7 skips the length of "<title>". For "<title>X</title>", the substring starts at X
        // and ends before "</title>".
        String pageTitle = page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
        // Robolectric does not render pages, so the title report is made by calling the chrome
        // client directly.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, pageTitle);
        assertEquals(pageTitle, title.getText().toString());

        String command = "{\"cmd\":\"view-symbol\",\"args\":{\"symbol\":\"sh000001\",\"name\":\"上证指数\",\"tpl\":\"IDX_CN_SH_000001\"}}";
        // The command is JSON, URL-encoded into parameter a. A true result means the client
        // consumed the url instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "kpb://bridge/?a=" + URLEncoder.encode(command, "UTF-8")));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(StockDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives a list of stocks, and the first holds the symbol, name and
        // tpl from the command's args.
        LocalFocusStock stock = ((ArrayList<LocalFocusStock>) detail.getSerializableExtra(StockDetailActivity.INTENT_PARAM_STOCKS)).get(0);
        assertEquals("sh000001 上证指数 IDX_CN_SH_000001", stock.code + " " + stock.name + " " + stock.template);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));

        PopupWindow menu = openShareMenu(activity);
        menu.getContentView().findViewById(R.id.share_qq).performClick();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The count is noted after the share_qq toast, so the share_weibo result can be shown to
        // add exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        openShareMenu(activity).getContentView().findViewById(R.id.share_weibo).performClick();
        Intent weiboBack = shadowOf(activity).getNextStartedActivity();
        // The intent the share_weibo button started is delivered back as a new intent, which is
        // what triggers its success toast.
        controller.newIntent(weiboBack);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        openShareMenu(activity).getContentView().findViewById(R.id.share_weixin).performClick();
        assertEquals("com.welvarel.cdx.wxapi.WXEntryActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An empty title makes the same button toast that the news cannot be shared, instead of
        // opening the menu.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "");
        activity.findViewById(R.id.refresh_btn).performClick();
        assertEquals(activity.getString(R.string.cannot_share_news), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the share menu by clicking the refresh button. It returns the latest popup window,
     * which must be showing.
     */
    private static PopupWindow openShareMenu(NewsWebActivity activity) {
        activity.findViewById(R.id.refresh_btn).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }
}
