/*
 * Starts PdfDocumentActivity through its static starter for a PDF that is not yet cached. A tap on
 * the download button fetches the file from the test server. When the download is done, the button
 * reads as an open button, stays enabled and hides the progress bar, and PDFViewActivity is
 * started with the local .PDF path. A second tap reopens the same path, and the starter itself
 * later opens the viewer directly with that path.
 */
package com.welvarel.android.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.welvarel.android.R;
import com.welvarel.android.TestServer;
import com.welvarel.android.widget.pdfview.PDFViewActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Download-then-open: PdfDocumentActivity downloads a PDF on a tap and opens it in
 * widget.pdfview.PDFViewActivity; once cached, the starter opens the viewer directly.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfDocumentActivityTest {

    @Test
    public void downloadsThenOpensViewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = TestServer.start().getBaseUrl() + "pdf/n1002.pdf";
        // The file is not cached yet, so the starter must open the download screen rather than the
        // viewer.
        PdfDocumentActivity.startPDFDocumentActivity(app, url);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PdfDocumentActivity.class.getName(), intent.getComponent().getClassName());

        PdfDocumentActivity activity = Robolectric.buildActivity(PdfDocumentActivity.class, intent).setup().get();
        Button button = activity.findViewById(R.id.pdf_download_btn);
        button.performClick();
        // The button text changing to the click_open string is the sign that the download
        // finished.
        TestServer.waitUntil(() -> button.getText().toString().equals(activity.getString(R.string.click_open)));
        assertTrue(button.isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pdf_download_progress).getVisibility());
        // Finishing the download opens the viewer by itself, without another tap.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFViewActivity.class.getName(), viewer.getComponent().getClassName());
        String path = viewer.getStringExtra(PDFViewActivity.INTENT_PARAMETER_PDF_FILE_PATH);
        // The path must end in .PDF and the file must have content, so a file of zero bytes fails.
        assertTrue(path.endsWith(".PDF") && new File(path).length() > 0);
        // The button now says open, and a tap opens the file again.
        button.performClick();
        assertEquals(path, shadowOf(activity).getNextStartedActivity().getStringExtra(PDFViewActivity.INTENT_PARAMETER_PDF_FILE_PATH));

        // The file is cached now, so the same starter call must lead straight to the viewer with
        // the same path.
        PdfDocumentActivity.startPDFDocumentActivity(app, url);
        assertEquals(path, shadowOf(app).getNextStartedActivity().getStringExtra(PDFViewActivity.INTENT_PARAMETER_PDF_FILE_PATH));
    }
}
