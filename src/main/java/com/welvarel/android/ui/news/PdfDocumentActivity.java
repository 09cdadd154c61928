/*
 * Downloads a PDF named by a URL and opens it, in the app's PDFViewActivity when the platform
 * PdfRenderer classes exist or otherwise in an external viewer through ACTION_VIEW.
 * startPDFDocumentActivity is the entry point: if the cached file for the URL exists it is opened
 * directly and this screen never appears; otherwise this activity starts with the URL. The
 * download button adds and starts a DownloadManagerPro task, and the listener callbacks show
 * progress and re-enable the button after a failure. On completion the callbacks open the file and
 * turn the button into an open button. The failure, completion and connection-lost callbacks act
 * only for the task id stored in mDownloadTaskId.
 */
package com.welvarel.android.ui.news;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.download.core.DownloadManagerPro;
import com.welvarel.android.download.report.listener.DownloadManagerListener;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.utils.text.StringUtil;
import com.welvarel.android.widget.pdfview.PDFViewActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class PdfDocumentActivity extends BaseActivity implements DownloadManagerListener {

    /**
     * Intent extra key shared by startPDFDocumentActivity, which writes it, and initData, which
     * reads it.
     */
    public static final String INTENT_PARAMETER_PDF_FILE_URL = "INTENT_PARAMETER_PDF_FILE_URL";
    private DownloadManagerPro mDownloadManager;
    private int mDownloadTaskId;
    private TextView mProgress;
    private Button mDownLoadBtn;
    private DecimalFormat mDecimalFormat;
    /**
     * Last percent reported by the download manager, kept so the UI-thread runnable formats the
     * latest value.
     */
    private double mDownloadPercent;
    private String mPdfUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_document);

        initView();

        initData();

        initListener();
    }

    private void initView() {
        mProgress = (TextView) findViewById(R.id.pdf_download_progress);
        mDownLoadBtn = (Button) findViewById(R.id.pdf_download_btn);
    }

    private void initData() {
        mPdfUrl = getIntent().getStringExtra(INTENT_PARAMETER_PDF_FILE_URL);
        mDownloadManager = new DownloadManagerPro(getApplicationContext());
        // The folder matches the one getTempFile builds, which is where the completion and
        // connection-lost callbacks look for the file.
        mDownloadManager.init("welvarel/pdf_file/", 12, this);
        // Two fixed decimals, so 37.5 shows as "37.50".
        mDecimalFormat = new DecimalFormat("0.00");
    }

    private void initListener() {
        //返回按钮
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //下载按钮
        mDownLoadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开始下载
                mDownLoadBtn.setEnabled(false);
                mDownLoadBtn.setClickable(false);
                if (TextUtils.isEmpty(mPdfUrl)) {
                    PdfDocumentActivity.this.showToast(getString(R.string.url_incorrect_error), Toast.LENGTH_SHORT);
                } else {
                    mDownloadTaskId = mDownloadManager.addTask(StringUtil.toMd5(mPdfUrl).toLowerCase(),
                            mPdfUrl, true, true);
                    try {
                        mDownloadManager.startDownload(mDownloadTaskId);
                    } catch (IOException e) {
                        PdfDocumentActivity.this.showToast(getString(R.string.io_error), Toast.LENGTH_SHORT);
                        mDownLoadBtn.setEnabled(true);
                        mDownLoadBtn.setClickable(true);
                    }
                }
            }
        });
    }

    public static void startPDFDocumentActivity(Context context, String pdfUrl) {
        File file = getTempFile(pdfUrl);
        if (file.exists()) {
            // The renderer check is repeated on each open rather than cached.
            openDetailPDFView(context, checkPDFRender(), file);
        } else {
            Intent intent = new Intent(context, PdfDocumentActivity.class);
            intent.putExtra(INTENT_PARAMETER_PDF_FILE_URL, pdfUrl);
            context.startActivity(intent);
        }
    }

    @Override
    public void OnDownloadFailed(long taskId, int errorCode) {
        // The button is re-enabled so the user can retry.
        if (taskId == mDownloadTaskId) {
            mProgress.setVisibility(View.INVISIBLE);
            mDownLoadBtn.setEnabled(true);
            mDownLoadBtn.setClickable(true);
        }
    }

    @Override
    public void OnDownloadStarted(long taskId) {
        //handle connect start
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.VISIBLE);
                mProgress.setText(R.string.laberl_start_download);
            }
        });
    }

    @Override
    public void OnDownloadPaused(long taskId) {
    }

    @Override
    public void onDownloadProcess(long taskId, final double percent, final long downloadedLength) {
        // Percent 0 never reaches the label, so the "start download" text from OnDownloadStarted
        // stays until real progress arrives.
        if (mDownloadPercent != percent) {
            mDownloadPercent = percent;
        }
        if (mDownloadPercent > 0) {
            // handle not finished task: taskId
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgress.setText(getString(R.string.label_current_download_percent) + mDecimalFormat.format(mDownloadPercent) + "%");
                }
            });
        }
    }

    @Override
    public void OnDownloadFinished(long taskId) {
    }

    @Override
    public void OnDownloadRebuildStart(long taskId) {
    }

    @Override
    public void OnDownloadRebuildFinished(long taskId) {
    }

    @Override
    public void OnDownloadCompleted(long taskId) {
        if (taskId == mDownloadTaskId) {
            // The file opens as soon as the download completes; the runnable then resets the views
            // and swaps the click listener, so later taps reopen the file instead of downloading
            // again.
            openDetailPDFView(this, checkPDFRender(), getTempFile(mPdfUrl));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgress.setVisibility(View.INVISIBLE);
                    mDownLoadBtn.setEnabled(true);
                    mDownLoadBtn.setClickable(true);
                    mDownLoadBtn.setText(R.string.click_open);
                    mDownLoadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openDetailPDFView(PdfDocumentActivity.this, checkPDFRender(), getTempFile(mPdfUrl));
                        }
                    });
                }
            });
        }
    }

    @Override
    public void connectionLost(long taskId) {
        if (taskId == mDownloadTaskId) {
            // The partial file is deleted so that a later startPDFDocumentActivity call doesn't
            // find it and treat it as complete.
            File file = getTempFile(mPdfUrl);
            if (file != null && file.exists()) {
                file.delete();
            }
            mProgress.setVisibility(View.INVISIBLE);
            mDownLoadBtn.setEnabled(true);
            mDownLoadBtn.setClickable(true);
        }
    }

    private static void openDetailPDFView(Context context, boolean exitRender, File file) {
        // True opens the in-app viewer with the absolute path; false hands a file Uri with the PDF
        // MIME type to whichever app handles ACTION_VIEW.
        if (exitRender) {
            PDFViewActivity.openPDFViewActivity(context, file.getAbsolutePath());
        } else {
            //使用本地PDF阅读器打开
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/pdf"); //file是保存pdf的地址

            // NO_HISTORY keeps the external viewer's activity out of the back stack once the user
            // leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intent);
        }
    }

    /**
     * Looks up both platform classes by name; PdfRenderer exists from API 21, so older devices get
     * false and fall back to an external viewer.
     */
    private static boolean checkPDFRender() {
        boolean checkPDFRender;
        try {
            Class.forName("android.graphics.pdf.PdfRenderer");
            Class.forName("android.graphics.pdf.PdfDocument");
            checkPDFRender = true;
        } catch (ClassNotFoundException ex) {
            Loger.e(ex.toString());
            checkPDFRender = false;
        }
        return checkPDFRender;
    }

    /**
     * Same path rule as PDFWebViewActivity.getTempFile: storage root, welvarel/pdf_file/,
     * lower-case MD5 of the URL, ".PDF".
     */
    private static File getTempFile(String url) {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        StringBuilder fileStringBuilder = new StringBuilder();
        fileStringBuilder.append(filePath)
                .append("/")
                .append("welvarel/pdf_file/")
                .append(StringUtil.toMd5(url).toLowerCase())
                .append(".PDF");
        return new File(fileStringBuilder.toString());
    }

}
