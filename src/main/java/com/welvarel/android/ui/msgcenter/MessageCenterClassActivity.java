package com.welvarel.android.ui.msgcenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.stock.StockDetailController;
import com.welvarel.android.ui.common.CommonWebActivity;
import com.welvarel.android.ui.news.NewsWebActivity;
import com.welvarel.android.ui.stock.StockDetailActivity;
import com.welvarel.android.ui.stock.StockSearchActivity;
import com.welvarel.android.ui.user.UserSettingsActivity;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.utils.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so that a pull-down on the SwipeRefreshLayout re-requests the first
 * page in refresh mode.
 */
public class MessageCenterClassActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center_class);
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so that the getIntent call below reads the new extras rather than
        // those the activity first started with. hasFillData stays true, so the response for the
        // new class reaches the page as a data call and does not reload the template.
        setIntent(intent);
        mClassName = getIntent().getStringExtra(ARG_ACTIVITY_CLASS);
        mTitle.setText(mClassName);
        requestWebData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler is static and shared by every instance, so only the runnables posted with
        // this activity as their token are removed.
        mHandler.removeCallbacksAndMessages(this);
        mWebView.loadUrl("");
    }

    /**
     * Intent extra holding the class name, which is used both as the title and as the pub value of
     * every query.
     */
    public static final String ARG_ACTIVITY_CLASS = "ARG_ACTIVITY_CLASS";
    /**
     * Created lazily in initData and shared across instances; delayed requests are posted with the
     * activity as their token so onDestroy can cancel them.
     */
    private static Handler mHandler;
    private String mTempName, mClassName;
    private WebView mWebView;
    private TextView mTitle;
    private SwipeRefreshLayout mRefreshLayout;
    private View mErrorView;
    /**
     * Set once the template has been loaded with a non-empty response. Until then a normal success
     * loads the page and a failure shows the error view.
     */
    private boolean hasFillData;
    /**
     * mHtmlData is the template text after the $mtime substitution; mHtmlRequestUrl is a JSON
     * query string, not a URL, and pull-to-refresh and refresh-mc-data reuse it.
     */
    private String mHtmlData,mHtmlRequestUrl;

    public static void gotoMessageCenterClassActivity(Context context, String clazz) {
        Intent intent = new Intent(context, MessageCenterClassActivity.class);
        intent.putExtra(ARG_ACTIVITY_CLASS, clazz);
        context.startActivity(intent);
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.mc_template_web_title);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mc_web_ptr_frame);
        mRefreshLayout.setOnRefreshListener(this);
        mWebView = (WebView) findViewById(R.id.mc_web_webview);
        // Colour 0 is fully transparent, so the layout background shows behind the page.
        mWebView.setBackgroundColor(0);
        mErrorView = findViewById(R.id.error_view);
    }

    private void initData() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // Asset path read by getDataByTemplate each time requestWebData runs.
        mTempName = "stock/template/message_center.html";
        mClassName = getIntent().getStringExtra(ARG_ACTIVITY_CLASS);
        mTitle.setText(mClassName);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setLoadsImagesAutomatically(true);

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Only http and https downloads are handed to an ACTION_VIEW intent; any other
                // scheme is ignored.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output is logged with its source line number under the [KCONSOLE]
                // tag.
                Loger.d("[KCONSOLE]" + consoleMessage.lineNumber() + ":" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        // setWebContentsDebuggingEnabled exists only from API 19, and remote debugging is enabled
        // only when the app carries the debuggable flag.
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Bridge commands from the page are handled natively instead of being loaded
                boolean isBridgeCommand = false;
                if (url != null && url.toLowerCase().startsWith(COMMAND_PREFIX)) {

                    isBridgeCommand = true;
                    try {
                        // The whole URL is decoded so that %XX escapes in the JSON payload become
                        // characters again; URLDecoder also turns '+' into a space.
                        url = URLDecoder.decode(url, "UTF-8");
                        doCommand(url);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                return isBridgeCommand;
            }
        });
        requestWebData();
    }

    /**
     * Compared against the lowercased URL, so the prefix matches in any letter case, and its
     * length is later used to cut off the JSON payload.
     */
    private static final String COMMAND_PREFIX = "kpb://bridge/?a=";
    private void initListener() {
         findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 finish();
             }
         });

        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MessageCenterClassActivity.this, StockSearchActivity.class));
            }
        });

        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the error view repeats the full first load, rebuilding both the template
                // and the query.
                requestWebData();
            }
        });
    }

    private void requestWebData(){
        // The template and query are rebuilt on every call so that a class name delivered by
        // onNewIntent takes effect.
        mHtmlData = getDataByTemplate(mTempName);
        mHtmlRequestUrl = getHtmlRequestUrl(mClassName);
        // Parallel arrays: each token is matched as $token and replaced by the value at the same
        // index, so $mtime becomes 0 in both strings.
        String tokens[] = {"mtime"};
        String mtimes[] = {"0"};

        mHtmlData = replaceSymbols(mHtmlData, tokens, mtimes);
        mHtmlRequestUrl = replaceSymbols(mHtmlRequestUrl, tokens, mtimes);
        requestData(mHtmlRequestUrl,0);
    }
    @Override
    public void onRefresh() {
        // Special code 0 makes a successful response reach the page as a refreshData call.
        requestData(mHtmlRequestUrl, 0, 0);
    }

    private String getDataByTemplate(String temp) {
        // readAssetsFile returns raw bytes, which are decoded here with the platform default
        // charset.
        return new String(SystemUtil.readAssetsFile(temp));
    }

    private String getHtmlRequestUrl(String clazz) {
        // For a class name of abc this yields {"mc_list":["mc",{"pub":"abc"}]}.
        return String.format(Locale.getDefault(),
                "{\"mc_list\":[\"mc\",{\"pub\":\"%s\"}]}", clazz);
    }

    private String replaceSymbols(String data, String tokens[], String values[]) {

        // Null or empty text is returned unchanged.
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        if (tokens != null && tokens.length > 0) {
            for (int i = 0; i < tokens.length; i++) {
                // Tokens beyond the length of values are left in the text unreplaced.
                if (i < values.length) {
                    // replaceAll treats the pattern as a regex, hence the escaped dollar sign, and
                    // the value as a replacement string, in which '$' and '\' have special
                    // meaning.
                    data = data.replaceAll("\\$"+tokens[i], values[i]);
                }
            }
        }
        return data;
    }

    /**
     * Fills three placeholders: %initData% with the first response, %config% with display
     * settings, and %loading% with an asset URL. %initData% is kept when either string is empty.
     */
    private String replaceStockData(String sourceHtmlData, String initData) {

        String htmlData = sourceHtmlData;
        if (!TextUtils.isEmpty(htmlData) && !TextUtils.isEmpty(initData)) {
            htmlData = htmlData.replace("%initData%", initData);
        }
        JSONObject jObject = new JSONObject();
        try {
            // Preference defaults are 0 for the colour mode and 1 for the refresh-mode position.
            int updownModeIndex = KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPUpdownKey(), 0);
            jObject.put("color", updownModeIndex);
            int refreshModeIndex = KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPRefreshKey(), 1);
            long refreshInterval = UserSettingsActivity.getIntervalByPosition(refreshModeIndex);
            // getIntervalByPosition's value is scaled by 1000, so a value of 3 becomes 3000 in the
            // config.
            jObject.put("refreshInterval", refreshInterval * 1000L);

            htmlData = htmlData.replace("%config%", jObject.toString());
        } catch (JSONException e) {
            // If building the JSON fails, a fixed config with colour 0 and a 3000 interval is
            // inserted instead.
            htmlData = htmlData.replace("%config%", "{\"color\": 0, \"refreshInterval\": 3000}");
        }
        return htmlData.replace("%loading%", "file:///android_asset/" + "images/loading.gif");
    }

    private void doCommand(String url) {

        // Everything after the prefix must be a JSON object with a cmd string and an optional args
        // object.
        String cmd = url.substring(COMMAND_PREFIX.length());

        try {
            JSONObject jsonObject = new JSONObject(cmd);

            JSONObject args = jsonObject.optJSONObject("args");
            String command = jsonObject.optString("cmd", "");
            // The data and datas commands are accepted and do nothing.
            if (command.equalsIgnoreCase("data") || command.equalsIgnoreCase("datas")) {

            } else if (command.equalsIgnoreCase("view-news")) {

                if (args != null) {
                    String hashid, title;
                    // getString throws JSONException when a key is absent; it is caught below and
                    // logged, and no screen opens.
                    url = args.getString("url");
                    hashid = args.getString("hashid");
                    title = args.getString("title");
                    viewNews(url, hashid, title);
                }
            } else if (command.equalsIgnoreCase("view-symbol")) {

                String symbol, name, template;
                if (args != null) {
                    symbol = args.optString("symbol");
                    name = args.optString("name", "");
                    template = args.optString("tpl");
                }  else {
                    return;
                }
                // Both symbol and tpl must be non-empty; the name may be empty.
                if (!TextUtils.isEmpty(symbol) && !TextUtils.isEmpty(template))
                    StockDetailActivity.openStackDetailActivity(this, symbol, name, template);
            } else if (command.equalsIgnoreCase("open-url")) {

                if (args != null) {
                    url = args.getString("url");
                    CommonWebActivity.gotoCommonWebActivity(this, url);
                }
            } else if (command.equalsIgnoreCase("refresh-mc-data")) {
                // Re-sends the first-page query with special code 0, so the page receives
                // refreshData.
                requestData(mHtmlRequestUrl, 0, 0);
            } else if (command.equalsIgnoreCase("request-more-mc")) {

                // The last value from the page is added to the query to fetch the next page, which
                // arrives with special code 1 as appendData.
                String lastIdStr = args.getString("last");
                String requestUrl = String.format(Locale.getDefault(),
                        "{\"mc_list\":[\"mc\",{\"pub\":\"%s\", \"last\":\"%s\"}]}", mClassName, lastIdStr);
                requestData(requestUrl, 0, 1);
            }
        } catch (JSONException e) {

            Loger.e("doCommand()", e.getLocalizedMessage());
        }
    }

    private void requestData(String url, int delay) {
        requestData(url, delay, -1);
    }

    /**
     * special selects how a success reaches the page: -1 for a normal load, 0 for refreshData and
     * 1 for appendData. Every caller passes a delay of 0.
     */
    private void requestData(final String url, int delay, final int special){
        final NetClient.NetResponseListener netListener = (new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(String path, String ex, String requestUrl, Map<String, String> options, String result) {
                Loger.e("result.mRequestUrl: " + requestUrl);
                String flag = "";
                Loger.e("[KCONSOLE]" + "DONE");
                // Adds a backslash before each escaped quote, so \" becomes \\", keeping the
                // escapes intact once the text is placed into the HTML template.
                String data = result.replace("\\\"", "\\\\\"").replace("\\'", "\\\\'");
                // Escaped for embedding inside the single-quoted string given to KB.call, where
                // JavaScript turns it back into the raw response text.
                String jsData = toJsStringContent(result);

                if (special >= 0) {
                    if (special == 0) {
                        flag = "KB.call('{\"cmd\": \"refreshData\", \"args\": %s}');";
                    } else if (special == 1) {
                        flag = "KB.call('{\"cmd\": \"appendData\", \"args\": %s}');";
                    }
                    callJSMethod(String.format(flag, jsData));
                } else if (!hasFillData) {
                    // An empty response leaves the page unloaded and hasFillData false, so the
                    // next success tries the template again.
                    if (!data.equals("")) {
                        hasFillData = true;
                        // The asset base URL lets relative paths in the template resolve to files
                        // in assets; init is sent to the page only after this load call.
                        mWebView.loadDataWithBaseURL("file:///android_asset", replaceStockData(mHtmlData, data), "text/html", "UTF-8", null);
                        callJSMethod("KB.call('{\"cmd\": \"init\"}');");
                    }
                } else {
                    // When ex is immediately_request, the data call carries flag true.
                    if (ex.equals("immediately_request")) {
                        flag = "KB.call('{\"cmd\": \"data\", \"args\": %s, \"flag\": true}');";
                    } else {
                        flag = "KB.call('{\"cmd\": \"data\", \"args\": %s}');";
                    }
                    callJSMethod(String.format(flag, jsData));
                }
                // Any handled success stops the refresh spinner and hides the error view.
                mRefreshLayout.setRefreshing(false);
                mErrorView.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(String cacheKey, String ex, String requestUrl, Map<String, String> options, int responseCode, String info) {
                // The error view is shown only while no page has been loaded; after that the
                // loaded page stays visible.
                if (!hasFillData) {
                    mErrorView.setVisibility(View.VISIBLE);
                } else {
                    mErrorView.setVisibility(View.GONE);
                }
                // The page is told with a recall command carrying false that the request failed.
                callJSMethod("KB.call('{\"cmd\": \"recall\", \"args\": false}');");
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(Map<String, String> keys, String ex, Map<String, String> kql, Map<String, String> options, Map<String, String> data) {

            }

            @Override
            public void onFailed(Map<String, String> cacheKeys, String ex, Map<String, String> kql, Map<String, String> options, int responseCode, String info) {

            }
        });

        // A delay of 0 requests at once; otherwise the request is posted at uptime plus delay with
        // this activity as the token.
        if (delay == 0) {
            StockDetailController.getInstance().requestMarketDetailWebData(url,"immediately_request",netListener);
        } else {
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    StockDetailController.getInstance().requestMarketDetailWebData(url,"immediately_request",netListener);
                }
            }, this, SystemClock.uptimeMillis() + delay);
        }
    }

    private void viewNews(String url, String hashid, String title) {
        NewsWebActivity.openStockNewsWebActivity(this, url, hashid, title);
    }

    private void callJSMethod(String method) {
        // The script runs in the current page through a javascript: URL.
        mWebView.loadUrl("javascript:" + method);
    }

    /**
     * Escapes text for a JavaScript string literal; for example a"b%c followed by a newline
     * becomes a\"b\x25c\n.
     */
    private static String toJsStringContent(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                // Written as \x25 so the script passed through loadUrl contains no literal percent
                // sign.
                case '%': sb.append("\\x25"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

}
