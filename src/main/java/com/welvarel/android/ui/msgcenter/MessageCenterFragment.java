package com.welvarel.android.ui.msgcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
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
import com.welvarel.android.ui.common.CommonWebActivity;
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

public class MessageCenterFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {


    public static final String MESSAGE_CENTER_CACHE_KEY = "message_center_cache_key";


    public final static String ACTION_MESSAGE_CENTER_GOTO_TOP = "ACTION_MESSAGE_CENTER_GOTO_TOP";
    public final static String ACTION_MESSAGE_CENTER_CANCEL_TIPS = "ACTION_MESSAGE_CENTER_CANCEL_TIPS";

    public final static String SPKEY_MESSAGE_CENTER_FIRST_ID = "SPKEY_MESSAGE_CENTER_FIRST_ID";

    /**
     * Prefix of the URLs the page uses as commands; doCommand strips exactly this many characters
     * and parses the rest as JSON.
     */
    private static final String COMMAND_PREFIX = "kpb://bridge/?a=";
    private static final String ARG_TARGET_NAME = "ARG_TARGET_NAME";

    private static final String CACHE_TAG = "msgcenter_cache_tag";

    /**
     * Set from onVisibleToUserChanged; incremental data pushes and the go-to-top broadcast only
     * act while it is true.
     */
    protected boolean isVisible;

    /**
     * False until the first non-empty response has rendered the full page; while false, results
     * load the whole template, and afterwards they are sent to the already loaded page.
     */
    private boolean hasFillData;

    /**
     * Cleared when the page opens another screen (commands starting with view- or open-), so the
     * next onVisible only sends a recall instead of reloading; onVisible sets it back to true.
     */
    private boolean mRefresh = true;

    private WebView mWebView;

    private View mErrorView;

    private View mProgressContent;

    private SwipeRefreshLayout mRefreshLayout;

    private AnimationDrawable loadingDrawable;
    /**
     * Static, so every instance shares one handler; delayed requests are posted with the fragment
     * as token so onDestroy can remove just this instance's callbacks.
     */
    private static Handler mHandler;
    private String mHtmlData;
    private String mHtmlRequestUrl;

    private String mTarget;
    /**
     * False until the first onVisible has run; the updown broadcast resets it so that the rebuilt
     * page is treated as a first showing again.
     */
    private boolean mNOTFIRST;

    private InnerMessageReceiver mReceiver;
    private LocalBroadcastManager lbm;

    public static MessageCenterFragment newInstance() {
        return new MessageCenterFragment();
    }

    /**
     * Stores the target as an argument; with a target the sub-page template is used and the query
     * asks for that publisher's messages.
     */
    public static MessageCenterFragment newInstance(String target) {
        MessageCenterFragment fragment = new MessageCenterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TARGET_NAME, target);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {
        if (isVisibleToUser) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            Loger.w("MessageCenterFragment.onInVisible()----callUrl");
        }
    }

    /**
     * The first showing only sends a recall to the page, because initData has already started
     * loading. Later showings reload with special 0 (refreshData) and scroll to the top, unless
     * the user just came back from a screen the page opened, in which case only a recall is sent.
     */
    protected void onVisible() {
        if (mNOTFIRST) {
            if (mRefresh) {
                requestData(mHtmlRequestUrl, 0, 0);
                mWebView.scrollTo(0, 0);
            } else {
                callJSMethod("KB.call('{\"cmd\": \"recall\", \"args\": false}');");
                mRefresh = true;
            }
        } else {
            mNOTFIRST = true;
            callJSMethod("KB.call('{\"cmd\": \"recall\", \"args\": false}');");
        }

        Loger.w("MarketWebFragment.onVisible()----callUrl");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // mTarget stays null when no arguments were set, which makes requestWebData use the
            // full message-center template and the URL embedded in it.
            mTarget = getArguments().getString(ARG_TARGET_NAME, "短线精灵");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_center, container, false);
        initView(view);
        initData();
        initListener(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the delayed requests posted with this fragment as token; the listeners of those
        // requests refer to this fragment's views.
        mHandler.removeCallbacksAndMessages(this);
        mWebView.loadUrl("");
        lbm.unregisterReceiver(mReceiver);
    }

    private void initView(View view) {
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.msg_web_ptr_frame);
        mRefreshLayout.setOnRefreshListener(this);
        mWebView = (WebView) view.findViewById(R.id.msg_web_webview);
        // A colour of 0 is fully transparent, letting the layout behind the WebView show through.
        mWebView.setBackgroundColor(0);

        mErrorView = view.findViewById(R.id.error_view);
        mProgressContent = view.findViewById(R.id.loading_content);
        ImageView img = (ImageView) view.findViewById(R.id.loading_progress);
        loadingDrawable = SystemUtil.getRefreshDrawable(getActivity());
        img.setBackgroundDrawable(loadingDrawable);
        loadingDrawable.setVisible(true, true);
        loadingDrawable.start();
        mProgressContent.setVisibility(View.VISIBLE);
    }

    private void initData() {

        // A receiver from an earlier onCreateView is unregistered first, so a recreated view never
        // leaves two receivers delivering the same broadcasts.
        if (mReceiver != null) {
            lbm.unregisterReceiver(mReceiver);
        }
        mReceiver = new InnerMessageReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_MESSAGE_CENTER_GOTO_TOP);
        intentFilter.addAction("ACTION_UPDOWN_CHANGED");
        intentFilter.setPriority(100);

        lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(mReceiver, intentFilter);

        // 设置webView的设置
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        // Only http and https download links are handed to the system as ACTION_VIEW intents; any
        // other scheme is ignored.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Forwards page console output into the app log with the script line number.
                Loger.d("[KCONSOLE]" + consoleMessage.lineNumber() + ":" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging exists from API 19 and is switched on here only when the
            // application is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean result = true;
                // The prefix check is case-insensitive, but doCommand cuts off a fixed number of
                // characters, so any casing of the prefix works. The whole URL is UTF-8 decoded
                // first, so the JSON after the prefix may be percent-encoded. Returning true stops
                // the WebView from navigating to a command URL; every other URL returns false and
                // loads normally.
                if (null != url && url.toLowerCase().startsWith(COMMAND_PREFIX)) {
                    try {
                        doCommand(URLDecoder.decode(url, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    result = false;
                }
                return result;
            }

        });


        // The first load starts before the overlay timer is set up, so data returned at once
        // appears while the spinner still runs.
        requestWebData();

        // The loading overlay hides after 500 ms whether or not data has arrived. The shared
        // static handler is made once.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDrawable.stop();
                mProgressContent.setVisibility(View.GONE);
            }
        }, 500);
    }

    private void initListener(View view) {
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the error view repeats the whole initial load, including re-reading the
                // template.
                requestWebData();
            }
        });
    }

    private void requestWebData() {

        // The template must be read before the URL is derived, because without a target the
        // request query is taken from a comment inside the template itself.
        mHtmlData = getDataByTemplate();

        if (TextUtils.isEmpty(mTarget)) {
            mHtmlRequestUrl = getHtmlRequestUrl(mHtmlData);
        } else {
            mHtmlRequestUrl = getTargetHtmlRequestUrl(mTarget);
        }

        String[] symbols = {"mtime"};
        String[] contents = {"0"};
        // Both the page and the query have the literal $mtime placeholder replaced by 0.
        mHtmlData = replaceSymbols(mHtmlData, symbols, contents);
        mHtmlRequestUrl = replaceSymbols(mHtmlRequestUrl, symbols, contents);

        // Delay 0 makes the request immediate and returns whatever the controller hands back at
        // once; when that is non-empty it is rendered straight away, before the network answer
        // arrives through the listener.
        String cachedData = requestData(mHtmlRequestUrl, 0);
        if (!TextUtils.isEmpty(cachedData)) {
            mWebView.loadDataWithBaseURL("file:///android_asset", replaceStockData(mHtmlData, cachedData), "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh resends the stored query with special 0, so the page receives
        // refreshData and the response is saved under MESSAGE_CENTER_CACHE_KEY.
        requestData(mHtmlRequestUrl, 0, 0);
    }

    private String getDataByTemplate() {
        return TextUtils.isEmpty(mTarget) ? new String(SystemUtil.readAssetsFile("stock/template/message_center.html")) :
                new String(SystemUtil.readAssetsFile("stock/template/message_center_sub.html"));
    }

    /**
     * Returns the text between the first "<!--" and the first "-->"; for "<!--{\"q\":1}-->" it
     * returns {"q":1}, the 4 skipping the opening marker. With either marker absent, or the
     * closing one first, it returns an empty string.
     */
    private String getHtmlRequestUrl(String htmlData) {
        int sIndex = htmlData.indexOf("<!--");
        int eIndex = htmlData.indexOf("-->");

        if (sIndex >= 0 && eIndex > 0 && sIndex < eIndex) {
            return htmlData.substring(sIndex + 4, eIndex);
        } else {
            return "";
        }
    }

    private String getTargetHtmlRequestUrl(String target) {
        // For target "A" this yields {"mc_list":["mc",{"pub":"A"}]}, a query for a single
        // publisher's messages.
        return String.format(Locale.getDefault(), "{\"mc_list\":[\"mc\",{\"pub\":\"%s\"}]}", target);
    }

    /**
     * Each symbol is matched as a regular expression with an escaped dollar sign, so "mtime"
     * replaces every literal "$mtime". Symbols without a value at the same index are skipped, and
     * an empty text or a null or empty symbol array returns the text unchanged. The values go in
     * as regex replacement strings, so "$" or "\" inside them would be treated specially.
     */
    private String replaceSymbols(String htmldata, String[] symbols, String[] values) {

        if (!TextUtils.isEmpty(htmldata)
                && symbols != null && symbols.length > 0) {

            for (int i = 0; i < symbols.length; i++) {
                if (i < values.length) {
                    htmldata = htmldata.replaceAll("\\$" + symbols[i], values[i]);
                }
            }

        }
        return htmldata;
    }

    /**
     * Fills three placeholders: %initData% with the response (only when both strings are
     * non-empty), %config% with the colour setting and refresh interval, and %loading% with an
     * asset image path.
     */
    private String replaceStockData(String htmlData, String data) {
        if (!TextUtils.isEmpty(htmlData) && !TextUtils.isEmpty(data)) {
            htmlData = htmlData.replace("%initData%", data);
        }
        JSONObject configObj = new JSONObject();
        try {
            int updown = KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPUpdownKey(), 0);
            configObj.put("color", updown);

            int position = KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPRefreshKey(), 1);
            long interval = UserSettingsActivity.getIntervalByPosition(position);


            configObj.put("refreshInterval", interval * 1000L);
            htmlData = htmlData.replace("%config%", configObj.toString());
        } catch (JSONException e) {
            htmlData = htmlData.replace("%config%", "{\"color\": 0, \"refreshInterval\": 3000}");
        }

        htmlData = htmlData.replace("%loading%", "file:///android_asset/images/loading.gif");
        return htmlData;
    }

    private void doCommand(String url) {

        Loger.e("MessageCenterFragment --doCommand()-url: " + url);

        // The url here is already decoded, so the remainder is plain JSON such as
        // {"cmd":"data","args":{...},"delay":0}.
        String commandString = url.substring(COMMAND_PREFIX.length());
        try {
            JSONObject cmdObj = new JSONObject(commandString);

            JSONObject args = cmdObj.optJSONObject("args");
            String command = cmdObj.optString("cmd", "");

            // Runs before dispatch, so every view- and open- command, including ones not handled
            // below, makes the next onVisible skip the reload.
            if (command.startsWith("view-") || command.startsWith("open-")) {
                mRefresh = false;
            }

            if (command.equalsIgnoreCase("data")) {

                if (args != null && !TextUtils.isEmpty(args.toString())) {
                    // For "data", delay is read from the command object next to args; a non-zero
                    // value defers the request through the shared handler.
                    int delay = cmdObj.optInt("delay", 0);
                    requestData(args.toString(), delay);
                }

            } else if (command.equalsIgnoreCase("datas")) {

                if (args != null && !TextUtils.isEmpty(args.toString())) {
                    // For "datas", args.data is an array of query objects, each with its own data
                    // string and delay; each entry becomes a separate request.
                    JSONArray dataJson = args.optJSONArray("data");
                    if (dataJson != null && dataJson.length() > 0) {
                        for (int i = 0; i < dataJson.length(); i++) {
                            JSONObject queryJson = dataJson.optJSONObject(i);
                            int delay = queryJson.optInt("delay", 0);
                            requestData(queryJson.optString("data"), delay);
                        }
                    }
                }


            } else if (command.equalsIgnoreCase("view-news")) {

                if (args != null) {
                    // getString throws JSONException when a key is missing; the catch at the end
                    // logs it and the command is dropped.
                    String url1 = args.getString("url");
                    String hashId = args.getString("hashid");
                    String subject = args.getString("title");
                    viewNews(url1, hashId, subject);
                }

            } else if (command.equalsIgnoreCase("view-symbol")) {

                if (args != null) {
                    String symbol = args.optString("symbol");
                    String name = args.optString("name", "");
                    String templete = args.optString("tpl");
                    // The detail screen opens only when both symbol and tpl are present; name may
                    // be empty.
                    if (!TextUtils.isEmpty(symbol) && !TextUtils.isEmpty(templete)) {
                        StockDetailActivity.openStackDetailActivity(getActivity(), symbol, name, templete);
                    }
                }

            } else if (command.equalsIgnoreCase("view-all-blocks")) {

                CommonTemplateWebActivity.gotoCommonTemplateWebActivity(getActivity(), "market/template/all_blocks", "热门概念");

            } else if (command.equalsIgnoreCase("view-all-hy")) {

                CommonTemplateWebActivity.gotoCommonTemplateWebActivity(getActivity(), "market/template/all_hy", "热门行业");

            } else if (command.equalsIgnoreCase("load-finish")) {

                // load-finish is answered with the same recall call used on visibility changes.
                callJSMethod("KB.call('{\"cmd\": \"recall\", \"args\": false}');");

            } else if (command.equalsIgnoreCase("open-url")) {

                if (args != null) {
                    String targetUrl = args.getString("url");
                    CommonWebActivity.gotoCommonWebActivity(getActivity(), targetUrl);
                }
            } else if (command.equalsIgnoreCase("view-mc-cells")) {

                String publisher = args.getString("publisher");
                MessageCenterClassActivity.gotoMessageCenterClassActivity(getActivity(), publisher);

            } else if (command.equalsIgnoreCase("refresh-mc-data")) {

                // Reloads the stored query with special 0, so the page receives refreshData just
                // as with a pull-to-refresh.
                requestData(mHtmlRequestUrl, 0, 0);

            } else if (command.equalsIgnoreCase("request-more-mc")) {

                String lastId = args.getString("last");
                // For last "123" the query is {"mc_list":["mc",{"last":"123"}]}; special 1 makes
                // the response reach the page through appendData.
                String query = String.format(Locale.getDefault(), "{\"mc_list\":[\"mc\",{\"last\":\"%s\"}]}", lastId);
                requestData(query, 0, 1);

            } else if (command.equalsIgnoreCase("save-mc-first")) {

                String firstId = args.getString("first");
                if (!TextUtils.isEmpty(firstId)) {
                    // The newest message id is stored and a CANCEL_TIPS broadcast follows; an
                    // empty id changes nothing.
                    KApplication.sharedPreferences.edit().putString(SPKEY_MESSAGE_CENTER_FIRST_ID, firstId).apply();
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(ACTION_MESSAGE_CENTER_CANCEL_TIPS));
                }

            }
        } catch (JSONException e) {
            Loger.e("doCommand()", e.getLocalizedMessage());
        }
    }

    private String requestData(final String query, int delay) {
        return requestData(query, delay, -1);
    }

    /**
     * special picks how a success is delivered: 0 sends refreshData and saves the response, 1
     * sends appendData, and -1 (the two-argument overload) uses the first-fill or data path.
     * Immediate requests use the message-center cache key and the token "immediately_request";
     * delayed ones send an empty key and token, so their data call carries no flag.
     */
    private String requestData(final String query, int delay, final int special) {

        final NetClient.NetResponseListener listener = new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(String cacheKey, String token, String url, Map<String, String> params, String response) {
                Loger.e("result.mRequestUrl: " + url);

                // 转义反斜杠、引号和换行符，以便将返回数据嵌入 JS 调用字符串
                String newResult = escapeJsString(response);

                if (special >= 0) {
                    String callUrl = "";
                    if (special == 0) {
                        callUrl = "KB.call('{\"cmd\": \"refreshData\", \"args\": %s}');";
                        NetClient.getInstance().saveNetCacheData(MESSAGE_CENTER_CACHE_KEY, 0, 0, newResult.getBytes());
                    } else if (special == 1) {
                        callUrl = "KB.call('{\"cmd\": \"appendData\", \"args\": %s}');";
                    }
                    callJSMethod(String.format(callUrl, newResult));
                } else {

                    if (!hasFillData) {
                        // An empty response leaves hasFillData false, so the next response tries
                        // the full page load again.
                        if(!newResult.equals("")){
                            hasFillData = true;
                            mWebView.loadDataWithBaseURL("file:///android_asset", replaceStockData(mHtmlData, newResult), "text/html", "UTF-8", null);
                            // Right after loading the page, init is sent and the response is
                            // cached; the splash broadcast goes out 1200 ms later.
                            callJSMethod("KB.call('{\"cmd\": \"init\"}');");
                            NetClient.getInstance().saveNetCacheData(MESSAGE_CENTER_CACHE_KEY, 0, 0, newResult.getBytes());
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    lbm.sendBroadcast(new Intent("cancel_splash_view"));
                                }
                            }, 1200);
                        }
                    } else {
                        // Once the page is filled, responses arriving while the fragment is hidden
                        // are dropped.
                        if (isVisible) {
                            String callUrl;
                            // Only the immediate request carries this token, so the page gets flag
                            // true only for answers that were not deferred.
                            if (token.equals("immediately_request")) {
                                callUrl = "KB.call('{\"cmd\": \"data\", \"args\": %s, \"flag\": true}');";
                            } else {
                                callUrl = "KB.call('{\"cmd\": \"data\", \"args\": %s}');";
                            }
                            callJSMethod(String.format(callUrl, newResult));
                        }
                    }
                }
                // Any successful single response stops the refresh spinner and hides the error
                // view.
                mRefreshLayout.setRefreshing(false);
                mErrorView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, Map<String, String> response) {

            }

            @Override
            public void onFailed(String cacheKey, String token, String uri, Map<String, String> params, int code, String msg) {
                // The error view is shown only when no page has been filled yet; with content
                // already shown a failure keeps it and only tells the page to recall.
                if (!hasFillData) {
                    mErrorView.setVisibility(View.VISIBLE);
                } else {
                    mErrorView.setVisibility(View.GONE);
                }

                callJSMethod("KB.call('{\"cmd\": \"recall\", \"args\": false}');");
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailed(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, int code, String msg) {

            }
        };

        if (delay == 0) {
            return StockDetailController.getInstance().requestMessageCenterDetailWebData(query, MESSAGE_CENTER_CACHE_KEY, "immediately_request", listener);
        } else {
            // The runnable is posted with the fragment as token at an uptime-based time, delay
            // milliseconds from now; delayed requests always return an empty string.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    StockDetailController.getInstance().requestMessageCenterDetailWebData(query, "", "", listener);
                }
            }, this, SystemClock.uptimeMillis() + delay);
            return "";
        }
    }

    private void viewNews(String url, String hashId, String subject) {
        NewsWebActivity.openStockNewsWebActivity(getActivity(), url, hashId, subject);
    }

    private void viewTargetDetail(String code, String codeName) {

    }

    private void dataCallbackMethod(String params) {

    }

    private void configCallbackMethod() {

    }


    private void callJSMethod(String url) {
        // Runs script in the loaded page by navigating to a javascript: URL.
        mWebView.loadUrl("javascript:" + url);
    }

    /**
     * Backslashes are escaped first; done later, the backslashes added before quotes and newlines
     * would be doubled again. For example it's becomes it\'s and a newline becomes \n. U+2028 and
     * U+2029 are escaped because older JavaScript engines end a string literal at them, and "</"
     * is written as "<\/".
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029")
                .replace("</", "<\\/");
    }

    private class InnerMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A colour-direction change resets the first-fill and first-showing flags and rebuilds
            // the page, so the new colour setting is written into %config% on the next full load.
            if (intent.getAction().equalsIgnoreCase("ACTION_UPDOWN_CHANGED")) {
                hasFillData = false;
                mNOTFIRST = false;
                requestWebData();
            } else if (intent.getAction().equalsIgnoreCase(ACTION_MESSAGE_CENTER_GOTO_TOP)) {
                // Scrolling to the top is ignored while the fragment is hidden.
                if (isVisible) {
                    mWebView.scrollTo(0, 0);
                }
            }
        }
    }

}
