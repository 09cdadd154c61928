/*
 * Tests one publisher's messages shown in the web template. The activity is started with the
 * publisher name and loads HTML that carries only that publisher's messages, with the placeholders
 * filled. A request-more-mc bridge command then gets the messages after a given id, and they are
 * appended through an appendData call that leaves out what is already shown.
 */
package com.welvarel.android.ui.msgcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * One publisher's messages in the web template, and the page asking for more after a message.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterClassActivityTest {

    @Test
    public void templateShowsThePublishersMessagesAndAppendsMore() throws Exception {
        TestServer.start();
        // The publisher name in this extra selects both the title and which messages are loaded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageCenterClassActivity.class)
                .putExtra(MessageCenterClassActivity.ARG_ACTIVITY_CLASS, "公告提醒");
        MessageCenterClassActivity activity = Robolectric.buildActivity(MessageCenterClassActivity.class, intent).setup().get();
        assertEquals("公告提醒", ((TextView) activity.findViewById(R.id.mc_template_web_title)).getText().toString());
        final ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.mc_web_webview));
        TestServer.waitUntil(() -> page.getLastLoadDataWithBaseURL() != null);
        String html = page.getLastLoadDataWithBaseURL().data;
        // Messages from another publisher, 短线精灵, must not be in the page.
        assertTrue(html.contains("宁德时代发布回购") && html.contains("比亚迪发布11月") && !html.contains("短线精灵"));
        assertTrue(html.contains("{\"color\":0,\"refreshInterval\":") && !html.contains("%initData%"));

        // last names the id of the oldest message shown; the answer must hold only messages after
        // it.
        String more = "{\"cmd\":\"request-more-mc\",\"args\":{\"last\":\"m3004\"}}";
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(null, "kpb://bridge/?a=" + URLEncoder.encode(more, "UTF-8")));
        // The answer is pushed into the page by loading a URL that calls appendData.
        TestServer.waitUntil(() -> page.getLastLoadedUrl().contains("appendData"));
        assertTrue(page.getLastLoadedUrl().contains("比亚迪发布11月"));
        assertFalse(page.getLastLoadedUrl().contains("宁德时代发布回购"));
    }
}
