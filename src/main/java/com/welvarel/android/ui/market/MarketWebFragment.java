package com.welvarel.android.ui.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.cotroller.stock.StockDetailController;
import com.welvarel.android.storage.DiskLocalCache;
import com.welvarel.android.storage.LocalCache;
import com.welvarel.android.ui.discovery.CommonTemplateWebActivity;
import com.welvarel.android.ui.news.NewsWebActivity;
import com.welvarel.android.ui.stock.StockDetailActivity;
import com.welvarel.android.ui.user.UserSettingsActivity;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.utils.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行情webview子节点Fragment
 */
public class MarketWebFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String CACHE_TAG = "market_cache_tag";
    private static final String ARG_TEMPLATE_NAME = "ARG_TEMPLATE_NAME";
    /**
     * Page navigations that start with this prefix (compared case-insensitively) are intercepted
     * and passed to doCommand instead of loading.
     */
    private static final String COMMAND_PREFIX = "kpb://bridge/?a=";

    /***
     * 网络缓存
     */
    private LocalCache mCache;

    private SwipeRefreshLayout mRefreshLayout;
    private WebView mWebView;
    private View mErrorView;

    private String mTempName;           //所需模板名称
    private String mHtmlData;           //填充好的Html源码
    private String mHtmlRequestUrl;     //Html源码初始请求URL，若无则为空

    private LocalBroadcastManager lbm;
    private InnerMessageReceiver mReceiver;
    /**
     * This stays false until a non-empty response has filled and loaded the template. While it is
     * false, a success reloads the page and a failure shows the error view.
     */
    private boolean hasFillData;

    private AnimationDrawable loadingDrawable;
    private View mProgressContent;

    /**
     * The handler is static and shared by every instance. Delayed requests are posted with the
     * fragment as their token, so onDestroy removes only that fragment's callbacks.
     */
    private static Handler mHandler;
    /**
     * Set on the first visibility. InnerMessageReceiver clears it again.
     */
    private boolean mNOTFIRST;
    /**
     * Holds the escaped response that arrives while the page is hidden, instead of pushing it into
     * the page.
     */
    private String mTempResult;
    /**
     * requestData checks this flag: later responses are pushed into the page only while it is
     * true.
     */
    protected boolean isVisible;

    public static MarketWebFragment newInstance(String templateName) {
        MarketWebFragment fragment = new MarketWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEMPLATE_NAME, templateName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {
        // Only becoming visible sends a JavaScript call; hiding just logs.
        if (isVisibleToUser) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            Loger.w("MarketWebFragment.onInVisible()----callUrl: " + mTempName);
        }
    }

    protected void onVisible() {
        // Both branches send the same non-forced "recall"; the first visit also sets the flag.
        if (mNOTFIRST) {
            String callUrl = "KB.call('{\"cmd\": \"recall\", \"args\": false}');";
            callJSMethod(callUrl);
        } else {
            mNOTFIRST = true;
            String callUrl = "KB.call('{\"cmd\": \"recall\", \"args\": false}');";
            callJSMethod(callUrl);
        }

        Loger.w("MarketWebFragment.onVisible()----callUrl: " + mTempName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The "hssz" default applies only when arguments exist but lack the key; with no
            // arguments at all, mTempName stays null.
            mTempName = getArguments().getString(ARG_TEMPLATE_NAME, "hssz");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_web, container, false);

        initView(view);
        initData();
        initListener();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels delayed requests posted with this fragment as token; callbacks that other
        // instances posted on the shared handler are left in place.
        mHandler.removeCallbacksAndMessages(this);
        mWebView.loadUrl("");
        lbm.unregisterReceiver(mReceiver);
    }

    private void initView(View view) {
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.market_web_ptr_frame);
        mRefreshLayout.setOnRefreshListener(this);

        mWebView = (WebView) view.findViewById(R.id.market_web_webview);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        mErrorView = view.findViewById(R.id.error_view);
        mProgressContent = view.findViewById(R.id.loading_content);

        ImageView img = (ImageView) view.findViewById(R.id.loading_progress);
        loadingDrawable = SystemUtil.getRefreshDrawable(getActivity());
        img.setBackgroundDrawable(loadingDrawable);
        // Calling setVisible(true, true) restarts the animation from its first frame before start
        // runs it.
        loadingDrawable.setVisible(true, true);
        loadingDrawable.start();

        mProgressContent.setVisibility(View.VISIBLE);
    }

    private void initData() {
        // If initData runs again on the same instance, the previous receiver is unregistered
        // first, so the fragment never holds two registrations.
        if (lbm != null && mReceiver != null) {
            lbm.unregisterReceiver(mReceiver);
        }
        mReceiver = new InnerMessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDOWN_CHANGED");
        filter.setPriority(100);
        lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(mReceiver, filter);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only http and https downloads are handed to an external viewer; any other scheme
                // is ignored.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Loger.d("[KCONSOLE]" + consoleMessage.lineNumber() + ":" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Remote WebView debugging is turned on only on API 19 or later and only in debuggable
        // builds.
        if (Build.VERSION.SDK_INT >= 19
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView webView, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                // Returning true stops the WebView from navigating to bridge URLs; every other URL
                // loads normally.
                if (url != null && url.toLowerCase().startsWith(COMMAND_PREFIX)) {
                    try {
                        // Decoding restores the JSON's quotes and braces. doCommand cuts the
                        // prefix off by its length, and the prefix contains no percent escapes, so
                        // decoding leaves that length unchanged.
                        url = URLDecoder.decode(url, "UTF-8");
                        doCommand(url);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    ret = true;
                }

                return ret;
            }
        });

        mCache = new DiskLocalCache(KApplication.getApplication());

        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the error view retries the whole sequence: template, request key and
                // first fill.
                requestWebData();
            }
        });

        //请求市场页面
        if (mHandler == null) {
            // Created on the first instance's thread that runs initData, then reused by all later
            // instances.
            mHandler = new Handler();
        }
        requestWebData();
        // The loader is hidden after 500 ms whether or not data has arrived; a "load-finish"
        // command can hide it sooner.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDrawable.stop();
                mProgressContent.setVisibility(View.GONE);
            }
        }, 500);
    }

    /**
     * 初始化数据请求，请求拼装之后的过程请求由客户端完成
     */
    private void requestWebData() {
        // The template is reread on every call, so a retry always starts from unfilled text.
        mHtmlData = getDataByTemplate(mTempName);

        // This must run on the raw template. The key is the text between the first "<!--" and the
        // first "-->", so "<!--q?t=$mtime-->" yields "q?t=$mtime".
        mHtmlRequestUrl = getHtmlRequestUrl(mHtmlData);

        String[] symbols = new String[]{"mtime"};
        String[] contents = new String[]{"0"};
        // "$mtime" becomes "0" in both the template and the key.
        mHtmlData = replaceSymbols(mHtmlData, symbols, contents);
        mHtmlRequestUrl = replaceSymbols(mHtmlRequestUrl, symbols, contents);

        // A delay of 0 sends the request at once with the token "immediately_request".
        requestData(mHtmlRequestUrl, 0);
    }

    private void initListener() {

    }

    @Override
    public void onRefresh() {
        // A swipe asks the page to re-request with args true. The spinner stops when requestData's
        // listener reports success or failure.
        callJSMethod("KB.call('{\"cmd\": \"recall\", \"args\": true}');");
    }

    /**
     * 根据模板名称获取模板代码
     */
    private String getDataByTemplate(String tempName) {
        String tempHtml;

        // The path is market/template/<name>.html under assets, so "world" reads
        // market/template/world.html. The bytes are decoded with the platform's default charset.
        tempHtml = new String(SystemUtil.readAssetsFile(String.format(Locale.getDefault(), "market/template/%s.html", tempName)));

        return tempHtml;
    }

    /**
     * 获取RequestUrl
     */
    private String getHtmlRequestUrl(String htmlStr) {
        String requestUrl = "";
        int pin1 = htmlStr.indexOf("<!--");
        int pin2 = htmlStr.indexOf("-->");
        // If either marker is missing, or "-->" comes first, the key is "" and that empty key is
        // what gets requested.
        if (pin1 >= 0 && pin2 > 0 && pin1 < pin2)
            requestUrl = htmlStr.substring(pin1 + 4, pin2);

        return requestUrl;
    }

    /**
     * 替换以$开头的占位符
     */
    private String replaceSymbols(String tempHtml, String[] replaceTags, String[] replaceResults) {
        String tmpHtml = tempHtml;

        if (!TextUtils.isEmpty(tmpHtml) && replaceTags != null && replaceTags.length > 0) {
            for (int i = 0; i < replaceTags.length; i++) {
                // A tag without a matching result is skipped. Results are regex replacement
                // strings, where "$" and "\" have special meaning.
                if (i < replaceResults.length) {
                    tmpHtml = tmpHtml.replaceAll("\\$" + replaceTags[i], replaceResults[i]);
                }
            }
        }
        return tmpHtml;
    }

    /**
     * Fills three placeholders. %initData% gets the response, %config% gets JSON with the up/down
     * colour setting and the refresh interval in milliseconds, and %loading% gets a loader image
     * path. For example, a stored refresh index of 1 gives getIntervalByPosition(1) × 1000 ms.
     */
    private String replaceStockData(String tempHtml, String initData) {
        String tmpHtml = tempHtml;

        if (!TextUtils.isEmpty(tmpHtml) && !TextUtils.isEmpty(initData)) {
            // A literal replace, not a regex, so special characters in the response are inserted
            // as they are.
            tmpHtml = tmpHtml.replace("%initData%", initData);
        }

        JSONObject cfg = new JSONObject();
        try {
            int color = KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPUpdownKey(), 0);
            cfg.put("color", color);
            int idx = KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPRefreshKey(), 1);
            long interval = UserSettingsActivity.getIntervalByPosition(idx) * 1000L;
            cfg.put("refreshInterval", interval);
            tmpHtml = tmpHtml.replace("%config%", cfg.toString());
        } catch (JSONException e) {
            // If building the JSON fails, the defaults are colour 0 and a 3000 ms interval.
            tmpHtml = tmpHtml.replace("%config%", "{\"color\": 0, \"refreshInterval\": 3000}");
        }

        tmpHtml = tmpHtml.replace("%loading%", "file:///android_asset/images/loading.gif");

        return tmpHtml;
    }

    private void doCommand(String url) {
        Loger.d(mTempName + " --doCommand()-url: " + url);
        // The text after the prefix is JSON shaped like {"cmd":…, "args":{…}, "delay":n}. cmd is
        // matched without regard to case, unknown commands are ignored, and malformed JSON is only
        // logged.
        String cmd = url.substring(COMMAND_PREFIX.length());
        try {
            JSONObject object = new JSONObject(cmd);
            JSONObject content = object.optJSONObject("args");
            String ctrlCmd = object.optString("cmd", "");
            if (ctrlCmd.equalsIgnoreCase("data")) {
                if (content != null && !TextUtils.isEmpty(content.toString())) {
                    // For "data", the serialized args object itself becomes the request key, sent
                    // after the top-level delay in milliseconds.
                    int delay = object.optInt("delay", 0);
                    requestData(content.toString(), delay);
                }
            } else if (ctrlCmd.equalsIgnoreCase("datas")) {
                if (content != null && !TextUtils.isEmpty(content.toString())) {
                    // For "datas", each element of args.data carries its own "data" key and
                    // "delay", and each is requested separately.
                    JSONArray array = content.optJSONArray("data");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject data = array.optJSONObject(i);
                            int delay = data.optInt("delay", 0);
                            requestData(data.optString("data"), delay);
                        }
                    }
                }
            } else if (ctrlCmd.equalsIgnoreCase("view-news")) {
                if (content != null) {
                    // getString throws if "url", "hashid" or "title" is missing; the catch below
                    // then logs it, and no news screen opens.
                    String uri = content.getString("url");
                    String hashId = content.getString("hashid");
                    String title = content.getString("title");
                    viewNews(uri, hashId, title);
                }
            } else if (ctrlCmd.equalsIgnoreCase("view-symbol")) {
                if (content != null) {
                    String symbol = content.optString("symbol");
                    String name = content.optString("name", "");
                    String tpl = content.optString("tpl");

                    // Both symbol and tpl are required; name may be empty.
                    if (!TextUtils.isEmpty(symbol) && !TextUtils.isEmpty(tpl))
                        StockDetailActivity.openStackDetailActivity(getActivity(), symbol, name, tpl);
                }
            } else if (ctrlCmd.equalsIgnoreCase("view-all-blocks")) {
                CommonTemplateWebActivity.gotoCommonTemplateWebActivity(getActivity(), "market/template/all_blocks", "热门概念");
            } else if (ctrlCmd.equalsIgnoreCase("view-all-hy")) {
                CommonTemplateWebActivity.gotoCommonTemplateWebActivity(getActivity(), "market/template/all_hy", "热门行业");
            } else if (ctrlCmd.equalsIgnoreCase("load-finish")) {
                // The page reports it has loaded, so the loader is hidden and a non-forced recall
                // is sent.
                loadingDrawable.stop();
                mProgressContent.setVisibility(View.GONE);
                String callUrl = "KB.call('{\"cmd\": \"recall\", \"args\": false}');";
                callJSMethod(callUrl);
            }
        } catch (JSONException e) {
            Loger.e("doCommand()", e.getLocalizedMessage());
        }
    }

    private void requestData(String content, int delay) {

        final String keyString = content;

        final NetClient.NetResponseListener netResponseListener = new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(String cacheKey, String token, String uri, Map<String, String> params, String response) {
                Loger.e("result.mRequestUrl: " + uri);

                String callUrl;

                // Each backslash-quote pair gains a backslash (\" becomes \\"). This escaped copy
                // is used for the first fill and the hidden-page store; the push below uses the
                // raw response.
                String data = response.replace("\\\"", "\\\\\"");

                if (!hasFillData) {
                    // An empty first response loads nothing and leaves hasFillData false, so the
                    // next response tries again.
                    if (!data.equals("")) {
                        hasFillData = true;
                        mWebView.loadDataWithBaseURL("file:///android_asset", replaceStockData(mHtmlData, data), "text/html", "UTF-8", null);
                        callUrl = "KB.call('{\"cmd\": \"init\"}');";
                        callJSMethod(callUrl);
                    }
                } else {
                    if (isVisible) {
                        // Requests sent without delay carry this token and add "flag": true.
                        // JSONObject.quote turns the whole command into a JavaScript string
                        // literal for KB.call.
                        if (token.equals("immediately_request"))
                            callUrl = "{\"cmd\": \"data\", \"args\": %s, \"flag\": true}";
                        else
                            callUrl = "{\"cmd\": \"data\", \"args\": %s}";
                        callJSMethod("KB.call(" + JSONObject.quote(String.format(callUrl, response)) + ");");
                    } else {
                        mTempResult = data;
                    }
                }

                mRefreshLayout.setRefreshing(false);
                mErrorView.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(String cacheKey, String token, String uri, Map<String, String> params, int code, String msg) {
                // Before the first fill a failure shows the error view and stops the loader;
                // afterwards the page stays. In both cases the page is asked for a non-forced
                // recall.
                if (!hasFillData) {
                    mErrorView.setVisibility(View.VISIBLE);
                    loadingDrawable.stop();
                    mProgressContent.setVisibility(View.GONE);
                } else
                    mErrorView.setVisibility(View.GONE);

                String callUrl = "KB.call('{\"cmd\": \"recall\", \"args\": false}');";
                callJSMethod(callUrl);
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, Map<String, String> response) {

            }

            @Override
            public void onFailed(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, int code, String msg) {

            }

        };

        if (delay == 0) {
            StockDetailController.getInstance().requestMarketDetailWebData(keyString, "immediately_request", netResponseListener);
        } else {
            // The run time is the uptime plus the delay in milliseconds, with this fragment as
            // token so onDestroy can cancel it. The empty token makes a success use the form
            // without "flag".
            mHandler.postAtTime(
                    new Runnable() {
                        @Override
                        public void run() {
                            StockDetailController.getInstance().requestMarketDetailWebData(keyString, "", netResponseListener);
                        }
                    },
                    this,
                    SystemClock.uptimeMillis() + delay);
        }
    }

    private void viewNews(String uri, String hashId, String title) {
        NewsWebActivity.openStockNewsWebActivity(getActivity(), uri, hashId, title);
    }

    private void viewTargetDetail(String symbol, String template) {

    }

    private void dataCallbackMethod(String content) {

    }

    private void configCallbackMethod() {

    }

    private void callJSMethod(String url) {
        // A "javascript:" URL runs the snippet in the currently loaded page without navigating
        // away.
        mWebView.loadUrl("javascript:" + url);
        Loger.w("javascript:" + url);
    }

    private class InnerMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing both flags makes the next response reload the full template with fresh
            // %config% values, and routes the next visibility through onVisible's first branch.
            if (intent.getAction().equalsIgnoreCase("ACTION_UPDOWN_CHANGED")) {
                hasFillData = false;
                mNOTFIRST = false;
            }
        }
    }
}
