/*
 * Shows a news page in a WebView with a title bar that follows the page's own title, plus a bottom
 * popup that shares the page to WeChat, QQ or Weibo. openStockNewsWebActivity sends PDF links to
 * another screen and otherwise starts this activity with URL, id and title extras, which onCreate
 * reads, loads and wires to the buttons. Navigations that start with the bridge prefix are decoded
 * and run by doCommand instead of being loaded, so the page can open a stock detail screen. Share
 * results return through the QQ listener via onActivityResult, and through onNewIntent and
 * onResponse for Weibo.
 */
package com.welvarel.android.ui.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.ThirdpartyAuthManager;
import com.welvarel.android.ui.stock.StockDetailActivity;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.widget.ProgressWebView;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsWebActivity extends BaseActivity implements IWeiboHandler.Response {

    private ProgressWebView webview;
    private long startLoadTime;
    private String newsUrl;
    private String newsTitle;
    private String mHashId;
    private TextView mViewTitle;

    private View mShareMenuView;
    private PopupWindow mSharePopup;
    private String mShareLogo = "http://share-logo.example/images/cdx_120.png";
    /**
     * Refilled by showShareMenu each time the popup opens and read by the share buttons, so a
     * share uses the title and URL as they were when the menu was shown.
     */
    private String mShareTitle = "";
    private String mShareDesc = "";
    private String mShareUrl = "";

    // 新浪微博
    private IWeiboShareAPI mWeiboShareAPI;

    // 腾讯QQ分享
    private IUiListener mQqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            showToast("分享成功", Toast.LENGTH_LONG);
        }

        @Override
        public void onError(UiError uiError) {
            // The SDK's error text is put in front of the failure message.
            showToast(uiError.errorMessage + "分享失败", Toast.LENGTH_LONG);
        }

        @Override
        public void onCancel() {
            showToast("取消分享", Toast.LENGTH_LONG);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_web);

        // These keys must match the ones written in openStockNewsWebActivity; a missing extra
        // yields null.
        newsUrl = getIntent().getStringExtra("target_url");
        mHashId = getIntent().getStringExtra("target_hash_id");
        newsTitle = getIntent().getStringExtra("target_title");

        webview = (ProgressWebView) findViewById(R.id.stock_news_webview);
        //让WebView背景变透明
        webview.setBackgroundColor(0);

        mViewTitle = (TextView) findViewById(R.id.stock_news_title);
        // The intent title is only the starting text; onReceiveTitle replaces it with the page's
        // own title once that arrives.
        mViewTitle.setText(newsTitle);

        //设置取消按钮
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //设置转发按钮
        findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = mViewTitle.getText().toString();
                // This checks the title currently on screen, which may already be the page title,
                // not the intent title; an empty title or the "my focus" string blocks sharing.
                if (TextUtils.isEmpty(title) || title.equals(getString(R.string.news_title_my_focus))) {
                    showToast(getString(R.string.cannot_share_news), Toast.LENGTH_SHORT);
                } else {
                    showShareMenu();
                }
            }
        });

        webview.getSettings().setJavaScriptEnabled(true);
        String udString = System.getProperty("http.agent", "");
        // The system agent gets "/stockapp" appended, so every page request carries that marker;
        // if the property is absent the agent is just "/stockapp".
        webview.getSettings().setUserAgentString(udString + "/stockapp");
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only http and https downloads are handed to an external viewer through
                // ACTION_VIEW; any other scheme is ignored without feedback.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            //当webview加载失败时调用
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            //webview开始加载时调用
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                startLoadTime = System.currentTimeMillis();
            }

            //webview加载完成时调用
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            //当webview需要加载下一个url时调用，拦截网页发来的指令
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isOverride = false;
                if (url != null && url.toLowerCase().startsWith(COMMAND_PREFIX)) {
                    String mTitle = null;
                    try {
                        // URLDecoder also turns '+' into a space, and a bad % escape throws
                        // IllegalArgumentException, which is caught below.
                        mTitle = URLDecoder.decode(url, "UTF-8");
                        doCommand(mTitle);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (IllegalArgumentException e2) {
                        e2.printStackTrace();
                    }
                    // True is returned even when decoding failed, so a bridge link is never loaded
                    // as a page.
                    isOverride = true;
                }
                return isOverride;
            }
        });

        // Keeps the title bar in step with each page the WebView reports a title for, including
        // pages reached by following links.
        webview.mListener = new ProgressWebView.onReceiveTitleListener() {
            @Override
            public void onReceiveTitle(String title) {
                mViewTitle.setText(title);
            }
        };

        webview.loadUrl(newsUrl);

        // The popup is built after loading starts; the share button only touches mSharePopup when
        // clicked, so this order is safe for it.
        initPopupWindow();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        /**
         * 接收微客户端博请求的数据。 当微博客户端唤起当前应用并进行分享时，该方法被调用。
         *
         * @param intent 微博客户端请求的数据
         */
        if (mWeiboShareAPI == null) {
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
            mWeiboShareAPI.registerApp();
        }
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10103 with RESULT_OK goes to the Tencent SDK; other codes and non-OK
        // results are dropped here.
        if (requestCode == 10103) {
            if (resultCode == RESULT_OK) {
                Tencent.handleResultData(data, mQqShareListener);
            }
        }
    }

    private void initPopupWindow() {
        // 初始化分享界面
        mShareMenuView = getLayoutInflater().inflate(R.layout.view_share_menu, null);
        // Full width and content height; with outside touch, focus and a background drawable set,
        // touching outside or pressing back dismisses it.
        mSharePopup = new PopupWindow(mShareMenuView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mSharePopup.setOutsideTouchable(true);
        mSharePopup.setFocusable(true);
        mSharePopup.setBackgroundDrawable(new BitmapDrawable());

        mShareMenuView.findViewById(R.id.share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdpartyAuthManager.startWeixinShare(NewsWebActivity.this, KApplication.getApplication().mWXApi,
                        false,
                        mShareTitle,
                        mShareDesc,
                        mShareUrl);
                mSharePopup.dismiss();
            }
        });

        mShareMenuView.findViewById(R.id.share_pyq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same call as the button above, differing only in the true flag.
                ThirdpartyAuthManager.startWeixinShare(NewsWebActivity.this, KApplication.getApplication().mWXApi,
                        true,
                        mShareTitle,
                        mShareDesc,
                        mShareUrl);
                mSharePopup.dismiss();
            }
        });

        mShareMenuView.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdpartyAuthManager.startQQShare(NewsWebActivity.this, KApplication.getApplication().mTencent, mQqShareListener,
                        mShareLogo,
                        mShareTitle,
                        mShareDesc,
                        mShareUrl);
                mSharePopup.dismiss();
            }
        });

        mShareMenuView.findViewById(R.id.share_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //生成微博分享的实例
                mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(NewsWebActivity.this, "YOUR_WEIBO_APP_KEY");
                mWeiboShareAPI.registerApp();
                mWeiboShareAPI.handleWeiboResponse(getIntent(), NewsWebActivity.this);
                ThirdpartyAuthManager.startWeiboShare(mWeiboShareAPI,
                        NewsWebActivity.this,
                        mShareTitle,
                        mShareDesc,
                        mShareUrl);
                mSharePopup.dismiss();

            }
        });
    }

    private void showShareMenu() {
        // The share button toggles the popup: a tap while it is showing just closes it.
        if (!mSharePopup.isShowing()) {
            // 设置内容
            mShareTitle = "分享超短线新闻";
            // The description is the visible title, while the link is the URL from the intent, not
            // the page reached by later navigation.
            mShareDesc = mViewTitle.getText().toString();
            mShareUrl = newsUrl;

            // Anchored to the root content view at the bottom, centred horizontally.
            mSharePopup.showAtLocation((View) findViewById(R.id.main_content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            mSharePopup.dismiss();
        }
    }

    //网页调用本地功能的指令前缀
    private static final String COMMAND_PREFIX = "kpb://bridge/?a=";

    public static void openStockNewsWebActivity(Context context,
                                                String newsUrl, String newsId, String newsTitle) {
        // The check ignores case but needs ".pdf" at the very end, so a PDF URL with a query
        // string opens here; a null newsUrl throws NullPointerException.
        if (newsUrl.toLowerCase().endsWith(".pdf")) {
            PDFWebViewActivity.startPDFWebViewActivity(context, newsUrl, newsId, newsTitle);
        } else {
            Intent webView = new Intent(context, NewsWebActivity.class);
            webView.putExtra("target_url", newsUrl);
            webView.putExtra("target_hash_id", newsId);
            webView.putExtra("target_title", newsTitle);
            context.startActivity(webView);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Any code other than 0, 1 or 2 shows nothing.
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

    private void doCommand(String command) {
        // The caller only passes strings that started with the prefix, so cutting by its length
        // leaves the JSON text.
        String commandJson = command.substring(COMMAND_PREFIX.length());
        try {
            JSONObject jobj = new JSONObject(commandJson);
            JSONObject args = null;
            // The opt getters return null or a default instead of throwing, so only malformed JSON
            // reaches the catch.
            args = jobj.optJSONObject("args");
            String cmd = jobj.optString("cmd", "");
            if (cmd.equalsIgnoreCase("view-symbol") && args != null) {
                String symbol = args.optString("symbol");
                String name = args.optString("name", "");
                String tpl = args.optString("tpl");
                // Symbol and tpl are required, and optString gives "" when they are missing; name
                // may stay empty.
                if (TextUtils.isEmpty(symbol) || TextUtils.isEmpty(tpl)) {
                    return;
                }
                StockDetailActivity.openStackDetailActivity(this, symbol, name, tpl);
            }
        } catch (JSONException e) {
            // Bad command JSON is only logged; the page gets no response.
            Loger.e("doCommand()", e.getLocalizedMessage());
        }
    }

}
