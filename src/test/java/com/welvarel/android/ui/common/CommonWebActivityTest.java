/*
 * Tests the in-app browser: CommonWebActivity's static launcher builds an intent, the test starts
 * the activity from that intent, and checks that the web view loaded the given URL. It then feeds
 * a page title through the chrome client and checks that the title shows in the header.
 */
package com.welvarel.android.ui.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.widget.ProgressWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The in-app browser: CommonWebActivity opens target_url and shows the page title as its header.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonWebActivityTest {

    @Test
    public void opensTargetUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = TestServer.start().getBaseUrl() + "news/n1003.html";
        // The launcher only starts an activity on the application, so the intent is taken back
        // from the application's shadow. The test then builds the activity with exactly the extras
        // the launcher set.
        CommonWebActivity.gotoCommonWebActivity(app, url);
        Intent intent = shadowOf(app).getNextStartedActivity();
        CommonWebActivity activity = Robolectric.buildActivity(CommonWebActivity.class, intent).setup().get();
        ProgressWebView web = activity.findViewById(R.id.common_web_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Calls the chrome client's title callback directly, as a WebView does once a page reports
        // its title; the header must show the same text.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "指数收盘");
        assertEquals("指数收盘", ((TextView) activity.findViewById(R.id.common_web_title)).getText().toString());
    }
}
