/*
 * Shows a PDF named by a URL from the launching intent, reading it from a cached file or
 * downloading it first, and lets the user share its title and URL to the Weixin, pyq, QQ and Weibo
 * targets in a popup menu. onCreate sets up the views and loads a local HTML page into the
 * WebView. When that page finishes loading, the WebViewClient looks for the cached file, so the
 * page's setPDF script function exists before anything calls it. On ARM or AArch devices the file
 * goes to the native PdfRenderView; on other devices, or when a PDFNATIVECRASH broadcast arrives,
 * the WebView page renders it instead. Download callbacks switch to the UI thread before touching
 * views, and pdfPath is the state shared between the loading paths and the crash receiver.
 */
package com.welvarel.android.ui.news;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.ThirdpartyAuthManager;
import com.welvarel.android.download.core.DownloadManagerPro;
import com.welvarel.android.download.report.listener.DownloadManagerListener;
import com.welvarel.android.ui.pdf.PdfRenderView;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.utils.SystemUtil;
import com.welvarel.android.utils.text.StringUtil;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class PDFWebViewActivity extends BaseActivity implements IWeiboHandler.Response, DownloadManagerListener {

    private WebView webView;
    private PdfRenderView nativeView;
    private TextView mViewTitle;
    private View mProgressContent;
    private AnimationDrawable loadingDrawable;

    /**
     * Remote PDF address from the "target_url" extra; it also names the cache file and becomes the
     * shared URL.
     */
    private String mPdfUrl;
    private String mHashId;
    private String newsTitle;
    private long startLoadTime;
    private DownloadManagerPro mDownloadManager;
    /**
     * Id returned by addTask and passed to startDownload for the single download this screen
     * starts.
     */
    private int mDownloadTaskId;
    /**
     * Created only when first needed, by the Weibo menu item or by onNewIntent.
     */
    private IWeiboShareAPI mWeiboShareAPI;

    private String mShareLogo = "http://news-share.example/images/cdx_120.png";
    /**
     * These three are refreshed by showShareMenu each time the menu opens and read by the menu
     * item handlers.
     */
    private String mShareTitle = "";
    private String mShareDesc = "";
    private String mShareUrl = "";
    private PopupWindow mSharePopup;
    private View mShareMenuView;
    /**
     * Absolute path of the cached PDF, set once the file is found or downloaded; the crash
     * receiver hands it to the WebView page.
     */
    private String pdfPath;
    private PDFCrashReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfweb_view);

        // initView must run first, because initData writes the title into mViewTitle and loads
        // pages into webView.
        initView();

        initData();

        initListener();

        // Registered for the whole life of the activity and unregistered in onDestroy, so a native
        // renderer crash can switch the display to the WebView at any time.
        receiver = new PDFCrashReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welvarel.action.PDFNATIVECRASH");
        registerReceiver(receiver, filter);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void initView() {
        mViewTitle = (TextView) findViewById(R.id.pdf_viewer_title);

        mProgressContent = findViewById(R.id.loading_content);
        ImageView img = (ImageView) findViewById(R.id.loading_progress);
        // The spinner starts right away and keeps running until one of the loading paths hides
        // mProgressContent.
        loadingDrawable = SystemUtil.getRefreshDrawable(this);
        img.setBackgroundDrawable(loadingDrawable);
        loadingDrawable.setVisible(true, true);
        loadingDrawable.start();
        mProgressContent.setVisibility(View.VISIBLE);

        nativeView = (PdfRenderView) findViewById(R.id.pdf_viewer_native);
        webView = (WebView) findViewById(R.id.pdf_viewer_webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed because the PDF is passed to the local page by calling its setPDF
        // function through javascript: URLs.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Loger.e("[KCONSOLE]" + consoleMessage.message());
                return true;
            }
        });
        // These two settings exist only from Jelly Bean on, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // The share popup is built once here and reused by showShareMenu.
        initPopupWindow();
    }

    private void initData() {
        mPdfUrl = getIntent().getStringExtra("target_url");
        mHashId = getIntent().getStringExtra("target_hash_id");
        newsTitle = getIntent().getStringExtra("target_title");
        mViewTitle.setText(newsTitle);

        webView.loadUrl("file:///android_asset/pdf/pdf.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The cache path is the external storage root plus welvarel/pdf_file/ plus the
                // lower-case MD5 of mPdfUrl plus ".PDF", so the same URL always maps to the same
                // file.
                File file = getTempFile(mPdfUrl);
                if (file.exists()) {
                    /**
                     * 如果pdf文件存在，直接加载pdf
                     */
                    Loger.e("[kdownload]" + file);
                    pdfPath = file.getAbsolutePath();
                    String abi = System.getProperty("os.arch");
                    // Uppercasing makes the test case-blind: "aarch64" becomes "AARCH64" and
                    // "armv7l" becomes "ARMV7L", so both go to the native view, while "x86_64"
                    // matches neither and falls to the WebView.
                    if (abi.toUpperCase().contains("ARM") || abi.toUpperCase().contains("AARCH")) {
                        nativeView.setPath(file.getAbsolutePath());
                    } else {
                        nativeView.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        // The path is placed inside single quotes in the script call, so the page
                        // receives it as a string argument.
                        webView.loadUrl(String.format(Locale.getDefault(), "javascript:setPDF('%s')", file.getAbsolutePath()));
                    }

                    // The spinner is hidden here only in the cached branch; in the download branch
                    // OnDownloadCompleted hides it.
                    loadingDrawable.stop();
                    mProgressContent.setVisibility(View.GONE);
                } else {
                    /**
                     * 如果pdf不存在，启动下载
                     */
                    mDownloadManager = new DownloadManagerPro(getApplicationContext());
                    // The folder and the MD5 task name match the pieces getTempFile joins, and
                    // OnDownloadCompleted relies on the finished file being at that path.
                    mDownloadManager.init("welvarel/pdf_file/", 12, PDFWebViewActivity.this);
                    mDownloadTaskId = mDownloadManager.addTask(StringUtil.toMd5(mPdfUrl).toLowerCase(),
                            mPdfUrl, true, true);
                    try {
                        mDownloadManager.startDownload(mDownloadTaskId);
                    } catch (IOException e) {
                        // An IOException only shows a toast; the spinner keeps running and no
                        // retry is made.
                        showToast(getString(R.string.io_error), Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    private void initListener() {
        //返回按钮
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //分享按钮
        findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = mViewTitle.getText().toString();
                // Sharing is refused when the title is empty or equals the "my focus" title
                // string; otherwise the popup opens.
                if (TextUtils.isEmpty(title) || title.equals(getString(R.string.news_title_my_focus))) {
                    showToast(getString(R.string.cannot_share_news), Toast.LENGTH_SHORT);
                } else {
                    showShareMenu();
                }
            }
        });

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // mWeiboShareAPI is assigned in the Weibo menu handler, or here when the activity was
        // created again before the Weibo result came back.
        if (mWeiboShareAPI == null) {
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
            mWeiboShareAPI.registerApp();
        }
        // The Weibo result arrives as a new intent, and handleWeiboResponse reports it to
        // onResponse in this activity.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ分享的请求码
        if (requestCode == 10103) {
            if (resultCode == Activity.RESULT_OK) {
                Tencent.handleResultData(data, mQqShareListener);
            }
        }
    }

    /**
     * Static launcher; the three extra keys must match the ones initData reads.
     */
    public static void startPDFWebViewActivity(Context context, String targetUrl, String targetHashId, String title) {
        Intent intent = new Intent(context, PDFWebViewActivity.class);
        intent.putExtra("target_url", targetUrl);
        intent.putExtra("target_hash_id", targetHashId);
        intent.putExtra("target_title", title);
        context.startActivity(intent);
    }

    private void initPopupWindow() {
        mShareMenuView = getLayoutInflater().inflate(R.layout.view_share_menu, null);
        // The popup spans the full width and is as tall as its content.
        mSharePopup = new PopupWindow(mShareMenuView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mSharePopup.setOutsideTouchable(true);
        mSharePopup.setFocusable(true);
        // Outside touches, focus and a background drawable together let a tap outside the popup
        // dismiss it.
        mSharePopup.setBackgroundDrawable(new BitmapDrawable());
        mShareMenuView.findViewById(R.id.share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdpartyAuthManager.startWeixinShare(PDFWebViewActivity.this,
                        KApplication.getApplication().mWXApi,
                        false,
                        mShareTitle, mShareDesc, mShareUrl);

                mSharePopup.dismiss();

            }
        });
        mShareMenuView.findViewById(R.id.share_pyq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two Weixin entries differ only in the boolean passed to startWeixinShare.
                ThirdpartyAuthManager.startWeixinShare(PDFWebViewActivity.this,
                        KApplication.getApplication().mWXApi,
                        true,
                        mShareTitle, mShareDesc, mShareUrl);

                mSharePopup.dismiss();
            }
        });
        mShareMenuView.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdpartyAuthManager.startQQShare(PDFWebViewActivity.this,
                        KApplication.getApplication().mTencent,
                        mQqShareListener,
                        mShareLogo,
                        mShareTitle, mShareDesc, mShareUrl);

                mSharePopup.dismiss();
            }
        });
        mShareMenuView.findViewById(R.id.share_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWeiboShareAPI = WeiboShareSDK
                        .createWeiboAPI(PDFWebViewActivity.this, "YOUR_WEIBO_APP_KEY");
                mWeiboShareAPI.registerApp();
                // The Weibo API is created, registered and given the activity's launch intent
                // before the share starts.
                mWeiboShareAPI.handleWeiboResponse(getIntent(), PDFWebViewActivity.this);
                ThirdpartyAuthManager.startWeiboShare(mWeiboShareAPI, PDFWebViewActivity.this,
                        mShareTitle, mShareDesc, mShareUrl);
                mSharePopup.dismiss();
            }
        });

    }

    private void showShareMenu() {
        // Tapping the share button toggles the popup: it opens if hidden and closes if already
        // showing.
        if (mSharePopup.isShowing() == false) {
            mShareTitle = "分享股票公告";
            // The description is whatever title is on screen when the menu opens, and the share
            // URL is the remote PDF address rather than the local file.
            mShareDesc = mViewTitle.getText().toString();
            mShareUrl = mPdfUrl;
            mSharePopup.showAtLocation((View) findViewById(R.id.main_content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            mSharePopup.dismiss();
        }
    }

    /**
     * Gives the result of a QQ share as a toast: success, the error message with a failure note,
     * or cancelled.
     */
    private IUiListener mQqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            showToast("分享成功", Toast.LENGTH_LONG);
        }

        @Override
        public void onError(UiError uiError) {
            showToast(uiError.errorMessage + "分享失败", Toast.LENGTH_LONG);
        }

        @Override
        public void onCancel() {
            showToast("取消分享", Toast.LENGTH_LONG);
        }
    };

    /**
     * 微博分享反馈
     *
     * @param baseResponse
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Codes 0, 1 and 2 show success, cancelled and failed toasts; any other code shows
        // nothing.
        switch (baseResponse.errCode) {
            case 0:
                showToast("分享成功", Toast.LENGTH_LONG);
                break;
            case 1:
                showToast("取消分享", Toast.LENGTH_LONG);
                break;
            case 2:
                showToast(baseResponse.errMsg + "分享失败，请关闭页面后重试", Toast.LENGTH_LONG);
                break;
        }
    }

    @Override
    public void OnDownloadFailed(long taskId, int errorCode) {
        // Only error codes of 400 or more produce a toast, so 404 shows the message while 0 to 399
        // pass silently; the spinner stays either way.
        if (errorCode >= 400) {
            //show message
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PDFWebViewActivity.this.showToast(getString(R.string.error_common), Toast.LENGTH_SHORT);
                }
            });
        }
    }

    @Override
    public void OnDownloadStarted(long taskId) {
    }

    @Override
    public void OnDownloadPaused(long taskId) {
    }

    @Override
    public void onDownloadProcess(long taskId, final double percent, final long downloadedLength) {
        // Progress is only logged; this screen shows no percentage.
        Loger.e("[kdownload]percent: " + percent + ", length: " + downloadedLength);
    }

    @Override
    public void OnDownloadFinished(long taskId) {
        Loger.e("[kdownload]finish download");
    }

    @Override
    public void OnDownloadRebuildStart(long taskId) {

    }

    @Override
    public void OnDownloadRebuildFinished(long taskId) {

    }

    @Override
    public void OnDownloadCompleted(long taskId) {
        // Views may only be touched on the UI thread, so the display work is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                File file = getTempFile(mPdfUrl);
                String file_path = file.toString();
                Loger.e("[kdownload]" + file_path);
                String abi = System.getProperty("os.arch");
                // pdfPath is set before the branch so the crash receiver can still send this file
                // to the WebView if the native view fails later.
                pdfPath = file_path;
                if(abi.toUpperCase().contains("ARM") || abi.toUpperCase().contains("AARCH")) {
                    nativeView.setPath(file_path);
                } else {
                    nativeView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.loadUrl(String.format(Locale.getDefault(), "javascript:setPDF('%s')", file_path));
                }

                loadingDrawable.stop();
                mProgressContent.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void connectionLost(long taskId) {
        // A lost connection only shows a toast; the spinner keeps running.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PDFWebViewActivity.this.showToast(getString(R.string.error_common), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Builds the cache path: external storage root, then "/welvarel/pdf_file/", then the
     * lower-case MD5 of the URL, then ".PDF". Keep it identical to
     * PdfDocumentActivity.getTempFile, which shares this cache.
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

    /**
     * Inner class so it can reach the views: on the crash action it hides the native view and has
     * the WebView page render pdfPath instead.
     */
    private class PDFCrashReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.welvarel.action.PDFNATIVECRASH")) {
                nativeView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(String.format(Locale.getDefault(), "javascript:setPDF('%s')", pdfPath));
            }
        }
    }
}
