/*
 * Shows a PDF in the layout's PdfRenderView, giving it the path of sample.pdf at the root of
 * external storage when the screen is created.
 */
package com.welvarel.android.ui.pdf;

import android.os.Bundle;
import android.os.Environment;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;

public class PDFViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfview);

        PdfRenderView pdfRenderView = (PdfRenderView) findViewById(R.id.pdf_view);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        pdfRenderView.setPath(path + "/sample.pdf");
    }

}
