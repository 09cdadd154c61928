/*
 * Tests the full industry ranking page. CommonTemplateWebActivity is started with a template name
 * and a title. The test checks the title and the visible share button, then waits for the template
 * HTML to be loaded with the ranking data in it, and for the page's init command.
 */
package com.welvarel.android.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The full industry ranking page opened from the market pages.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonTemplateWebActivityTest {

    @Test
    public void industryPageLoadsTheRanking() throws Exception {
        TestServer.start();
        // The activity is driven only by these two extras: the template path to load and the text
        // for the title bar.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonTemplateWebActivity.class)
                .putExtra("ARG_TEMPLATE_NAME", "market/template/all_hy").putExtra("ARG_ACTIVITY_TITLE", "热门行业");
        CommonTemplateWebActivity activity = Robolectric.buildActivity(CommonTemplateWebActivity.class, intent).setup().get();
        assertEquals("热门行业", ((TextView) activity.findViewById(R.id.common_template_web_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_btn).getVisibility());
        final ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.market_web_webview));
        // The template is filled after a server answer, so the HTML arrives later through
        // loadDataWithBaseURL.
        TestServer.waitUntil(() -> page.getLastLoadDataWithBaseURL() != null);
        String html = page.getLastLoadDataWithBaseURL().data;
        // Bank and liquor rows must be present, and a hot-block name must be absent, so this page
        // carries the industry ranking and not the hot blocks data.
        assertTrue(html.contains("\"name\":\"银行\"") && html.contains("\"name\":\"白酒\"") && !html.contains("新能源汽车"));
        // After the data, the page is sent a URL carrying an init command; the exact spacing of
        // the JSON key is part of what is checked.
        assertTrue(page.getLastLoadedUrl().contains("\"cmd\": \"init\""));
    }
}
