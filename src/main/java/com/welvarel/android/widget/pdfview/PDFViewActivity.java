/*
 * Shows a PDF file: the file path arrives as an intent extra, a PDFViewPager built from that path
 * becomes the content view, and the pager's adapter is closed when the activity is destroyed.
 * openPDFViewActivity builds that intent and starts the activity.
 */
package com.welvarel.android.widget.pdfview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvarel.android.base.BaseActivity;

/**
 * @ClassName: PDFViewActivity
 * @Description: PDF浏览器
 */

public class PDFViewActivity extends BaseActivity {

    /**
     * Extra key shared by openPDFViewActivity and onCreate; both must use it for the path to reach
     * the pager.
     */
    public static final String INTENT_PARAMETER_PDF_FILE_PATH = "INTENT_PARAMETER_PDF_FILE_PATH";

    //加载显示的内容
    private PDFViewPager pdfViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null if the extra was not set; the value goes to PDFViewPager unchecked.
        String fileName = getIntent().getStringExtra(INTENT_PARAMETER_PDF_FILE_PATH);

        pdfViewPager = new PDFViewPager(this,fileName);
        setContentView(pdfViewPager);
    }

    @Override
    protected void onDestroy() {
        // onDestroy relies on onCreate having set pdfViewPager, whose adapter must be a
        // PDFPagerAdapter for the cast below to succeed.
        super.onDestroy();
        //调用PDFPagerAdapter中的close方法去释放资源
        ((PDFPagerAdapter)pdfViewPager.getAdapter()).close();
    }

    /**
     * 打开PDF浏览器
     * @param context 上下文
     * @param fileName pdf文件路径
     */
    public static void openPDFViewActivity(Context context, String fileName) {
        Intent intent = new Intent(context, PDFViewActivity.class);
        intent.putExtra(INTENT_PARAMETER_PDF_FILE_PATH, fileName);
        context.startActivity(intent);
    }
}
