package com.welvarel.android.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.utils.text.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reading a PDF announcement: PDFWebViewActivity downloads the file from the server into the
 * cache, shows it in the web viewer (non-ARM), and on ARM falls back to the web viewer when the
 * native view cannot render (PdfRenderer does not work under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class PDFWebViewActivityTest {

    @Test
    public void downloadsAndShowsAnnouncement() throws Exception {
        String url = TestServer.start().getBaseUrl() + "pdf/n1001.pdf";
        NewsWebActivity.openStockNewsWebActivity(RuntimeEnvironment.getApplication(), url, "n1001", "浦发银行公告");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PDFWebViewActivity.class.getName(), intent.getComponent().getClassName());
        File file = new File(Environment.getExternalStorageDirectory(),
                "welvarel/pdf_file/" + StringUtil.toMd5(url).toLowerCase() + ".PDF");
        String arch = System.getProperty("os.arch");
        try {
            System.setProperty("os.arch", "x86_64");
            PDFWebViewActivity activity = open(intent);
            assertEquals("浦发银行公告", ((TextView) activity.findViewById(R.id.pdf_viewer_title)).getText().toString());
            TestServer.waitUntil(() -> activity.findViewById(R.id.loading_content).getVisibility() == View.GONE);
            assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF-"));
            WebView web = activity.findViewById(R.id.pdf_viewer_webview);
            assertEquals("javascript:setPDF('" + file.getAbsolutePath() + "')", shadowOf(web).getLastLoadedUrl());
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.pdf_viewer_native).getVisibility());
            // The scripts pdf.html names (pdf.js, unpacked from its webjar by the build) are packed beside it.
            String page = new String(activity.getAssets().open("pdf/pdf.html").readAllBytes(), StandardCharsets.UTF_8);
            Matcher script = Pattern.compile("[\"']([\\w.]+\\.js)[\"']").matcher(page);
            int scripts = 0;
            while (script.find()) {
                assertTrue(script.group(1), activity.getAssets().open("pdf/" + script.group(1)).readAllBytes().length > 0);
                scripts++;
            }
            assertEquals(2, scripts);

            // Cached now; on ARM the native view gets it, fails, and the crash broadcast hands over.
            System.setProperty("os.arch", "aarch64");
            PDFWebViewActivity arm = open(intent);
            shadowOf(Looper.getMainLooper()).idle();
            WebView armWeb = arm.findViewById(R.id.pdf_viewer_webview);
            assertEquals(View.GONE, arm.findViewById(R.id.pdf_viewer_native).getVisibility());
            assertEquals(View.VISIBLE, armWeb.getVisibility());
            assertEquals("javascript:setPDF('" + file.getAbsolutePath() + "')", shadowOf(armWeb).getLastLoadedUrl());
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    /** Starts the screen and lets its asset page finish loading (the WebView does not run here). */
    private static PDFWebViewActivity open(Intent intent) {
        PDFWebViewActivity activity = Robolectric.buildActivity(PDFWebViewActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.pdf_viewer_webview);
        assertEquals("file:///android_asset/pdf/pdf.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/pdf/pdf.html");
        return activity;
    }
}
