/*
 * Shows one security's detail page in a WebView, built from an HTML template in the app assets,
 * and runs a two-way bridge with that page. The template is chosen from the security's template
 * code. Its first HTML comment gives the detail request URL, and the response to that request is
 * written into the template before it loads. The page talks back by navigating to kpb bridge URLs,
 * which doCommand turns into data requests, screen launches and title changes; the fragment talks
 * to the page by running KB.call scripts. Quote responses are also parsed to set the host
 * activity's subtitle, and delayed requests run on one handler shared by all instances.
 */
package com.welvarel.android.ui.stock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.cotroller.stock.StockDetailController;
import com.welvarel.android.cotroller.stock.StockStatusHelper;
import com.welvarel.android.storage.DiskLocalCache;
import com.welvarel.android.storage.LocalCache;
import com.welvarel.android.ui.common.CommonWebActivity;
import com.welvarel.android.ui.news.IndexMoreNewsActivity;
import com.welvarel.android.ui.news.MoreNewsListActivity;
import com.welvarel.android.ui.news.NewsWebActivity;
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
 * Acts as its own listener for pull-to-refresh and for the main detail request; data requests made
 * by page commands use separate listeners created in requestData.
 */
public class StockDetailWebFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,NetClient.NetResponseListener {

    private static final String ARG_STOCK_CODE = "ARG_STOCK_CODE";
    private static final String ARG_STOCK_NAME = "ARG_STOCK_NAME";
    private static final String ARG_STOCK_TEMP = "ARG_STOCK_TEMP";


    /**
     * True while the fragment is shown to the user; results of page-driven data requests reach the
     * page only while this is set.
     */
    protected boolean isVisible;

    private WebView mWebView;

    private String mStockCode;

    private String mStockName;

    /**
     * Template code such as STK_CN_A; it picks the HTML asset, and together with the code it
     * decides market-specific formatting.
     */
    private String mStockTemplate;

    /**
     * Detail request URL taken from the template's first HTML comment, with $symbol and $mtime
     * already filled in; reused when the error view is tapped.
     */
    private String mHtmlRequestUrl;

    /**
     * Template HTML after $-token substitution; its %-placeholders are filled only when the detail
     * response arrives.
     */
    private String mHtmlData;

    private SwipeRefreshLayout mRefreshLayout;
    private View mLoadingContent;
    private AnimationDrawable loadingDrawable;

    private View mErrorView;

    private LocalCache mCache;

    /**
     * Set by the first successful detail response; after that, a failed retry keeps the error view
     * hidden so loaded content stays in view.
     */
    private boolean mHasDataRecent;

    /**
     * False until the fragment first becomes visible, so the page gets one init command and later
     * visits get recall.
     */
    private boolean mNOTFIRST;

    /**
     * Static, so every instance shares one handler; each instance posts with itself as the token,
     * and onDestroy removes only that instance's pending requests.
     */
    private static Handler mHandler;


    /**
     * A navigation whose lowercased URL starts with this is a bridge command; after URL decoding,
     * the rest is a JSON command.
     */
    private static final String COMMAND_PREFIX = "kpb://bridge/?a=";

    /**
     * Code, name and template go into the argument bundle, which onCreate reads back; the system
     * keeps arguments when it recreates the fragment.
     */
    public static StockDetailWebFragment newInstance(String code, String name, String template) {
        StockDetailWebFragment fragment = new StockDetailWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STOCK_CODE, code);
        args.putString(ARG_STOCK_NAME, name);
        args.putString(ARG_STOCK_TEMP, template);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean viewCreated) {
        Loger.w("StockDetailWebFragment.setUserVisibleHint()----isVisible: " + isVisible + " mStockCode: " + mStockCode);
        // Hiding only clears the flag, while every show runs onVisible, so the page gets a bridge
        // call each time the user returns.
        if (isVisibleToUser) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
        }
    }

    protected void onVisible() {
        // The first show sends init; later shows send recall with false, the same call that
        // load-finish and failed data requests send, while pull-to-refresh sends true.
        if (mNOTFIRST) {
            callJSMethod("KB.call('{\"cmd\": \"recall\", \"args\": " + false + "}');");
        } else {
            mNOTFIRST=true;
            callJSMethod("KB.call('{\"cmd\": \"init\"}');");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, all three fields stay null; getDataByTemplate then falls back to the
        // simple_stock template.
        if (getArguments() != null) {
            mStockCode = getArguments().getString(ARG_STOCK_CODE);
            mStockName = getArguments().getString(ARG_STOCK_NAME);
            mStockTemplate = getArguments().getString(ARG_STOCK_TEMP);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stock_detail_web, container, false);
        // Order matters: initData configures the WebView found in initView, and initListener needs
        // mErrorView.
        initView(view);
        Loger.e("tracer222 StockDetailWebFragment initView end " + (System.currentTimeMillis() - KApplication.getApplication().tempTime));
        initData();
        Loger.e("tracer222 StockDetailWebFragment initData end " + (System.currentTimeMillis() - KApplication.getApplication().tempTime));
        initListener();
        Loger.e("tracer222 StockDetailWebFragment initListener end " + (System.currentTimeMillis() - KApplication.getApplication().tempTime));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result){

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The handler is static and outlives this fragment, so runnables posted with this as the
        // token are removed before the WebView they would use is destroyed.
        mHandler.removeCallbacksAndMessages(this);
        // Blanks the page and takes the WebView out of its parent before destroy; destroy is meant
        // for a WebView no longer in the view hierarchy.
        mWebView.loadUrl("");
        if (mWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        mWebView.destroy();
    }

    private void initView(View view) {
        long nnnow = System.currentTimeMillis();


        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.stock_detail_ptr_frame);
        mRefreshLayout.setOnRefreshListener(this);

        Loger.e("tracer666 111 initListener end " + (System.currentTimeMillis() - nnnow));
        Loger.e("tracer666 222 initListener end " + (System.currentTimeMillis() - nnnow));
        Loger.e("tracer666 333 initListener end " + (System.currentTimeMillis() - nnnow));

        mWebView = (WebView) view.findViewById(R.id.stock_detail_webview);
        // Transparent so the layout behind it shows until the page paints.
        mWebView.setBackgroundColor(Color.TRANSPARENT);


        mLoadingContent = view.findViewById(R.id.loading_content);

        // The loading overlay stays up until the page sends load-finish or the first detail
        // request fails; both of those also stop this animation.
        mLoadingContent.setVisibility(View.VISIBLE);

        ImageView img = (ImageView) view.findViewById(R.id.loading_progress);

        loadingDrawable = SystemUtil.getRefreshDrawable(getActivity());
        img.setBackgroundDrawable(loadingDrawable);
        loadingDrawable.setVisible(true, true);
        loadingDrawable.start();
        mErrorView = view.findViewById(R.id.error_view);


        Loger.e("tracer666 444 initListener end " + (System.currentTimeMillis() - nnnow));

        StringBuilder title = new StringBuilder();
        // US symbols put the code first, as CODE(Name); other markets put the name first.
        if (StockStatusHelper.isUSMarket(mStockCode, mStockTemplate)) {
            title.append(mStockCode).append("(");
            title.append(mStockName).append(")");
        } else {
            title.append(mStockName).append("(");
            title.append(mStockCode).append(")");
        }

        Loger.e("tracer666 555 initListener end " + (System.currentTimeMillis() - nnnow));

    }

    private void initData() {
        // The bridge needs JavaScript, both for scripts run through callJSMethod and for the
        // page's own code.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setLoadsImagesAutomatically(true);

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // A download is handed to another app through ACTION_VIEW, and only for http or
                // https URLs; other schemes are ignored.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean flag = false;

                // Returning true keeps the WebView from navigating to a bridge URL, while any
                // other URL returns false and loads as usual. The match ignores case because the
                // prefix is lowercase, and the URL is decoded as UTF-8 before dispatch.
                if (url != null && url.toLowerCase().startsWith(COMMAND_PREFIX)) {
                    try {
                        doCommand(URLDecoder.decode(url, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    flag = true;
                }
                return flag;
            }


            @Override
            public void onPageFinished(WebView view, String url) {

                Loger.e("tracer222 onPageFinished end " + (System.currentTimeMillis() - KApplication.getApplication().tempTime));

            }
        });

        mCache = new DiskLocalCache(KApplication.getApplication());

        // mHandler is static and is created once, then shared by every instance.
        if (mHandler == null) mHandler = new Handler();
        //获取模板数据
        mHtmlData = getDataByTemplate(mStockTemplate);

        //获取模板接口
        mHtmlRequestUrl = getHtmlRequestUrl(mHtmlData);

        // Every $symbol in both the template and the URL becomes the stock code, and every $mtime
        // becomes 0; the URL was read before substitution, so it gets the same replacements.
        String[] symbols = {"symbol", "mtime"};
        String[] contents = {mStockCode, "0"};
        mHtmlData = replaceSymbols(mHtmlData, symbols, contents);
        mHtmlRequestUrl = replaceSymbols(mHtmlRequestUrl, symbols, contents);

        //获取详情数据，展示即可
        StockDetailController.getInstance().requestStockDetailWebData(mHtmlRequestUrl,"",this);

    }

    private void initListener() {
        // Repeats the detail request with the same URL and the fragment as listener; a success
        // hides the error view again.
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新请求数据，失败或成功
                StockDetailController.getInstance().requestStockDetailWebData(mHtmlRequestUrl,"",StockDetailWebFragment.this);
            }
        });
    }

    @Override
    public void onRefresh() {


        // Pull-to-refresh sends recall with true; the spinner stops when a request result comes
        // back through a listener.
        callJSMethod("KB.call('{\"cmd\": \"recall\", \"args\": " + true + "}');");
    }


    /**
     * Maps the template code to an asset name under stock/template. A null or empty code, or one
     * matching no prefix, gives simple_stock; for example, STK_HK gives hk_stock.
     */
    private String getDataByTemplate(String temp) {

        String template = "simple_stock";

        if (!TextUtils.isEmpty(temp)) {
            // Checks run in order and ignore case, so the three listed index codes map to cn_index
            // before the wider IDX_CN prefix sends every other index to simple_index.
            if (temp.toUpperCase().startsWith("STK_CN_A") || temp.toUpperCase().startsWith("STK_CN_B"))
                template = "cn_stock";
            else if (temp.toUpperCase().startsWith("STK_US"))
                template = "us_stock";
            else if (temp.toUpperCase().startsWith("STK_HK"))
                template = "hk_stock";
            else if (temp.toUpperCase().startsWith("IDX_CN_SH_000001") || temp.toUpperCase().startsWith("IDX_CN_SZ_399001") || temp.toUpperCase().startsWith("IDX_CN_SZ_399006"))
                template = "cn_index";
            else if (temp.toUpperCase().startsWith("IDX_CN"))
                template = "simple_index";
            else if (temp.toUpperCase().startsWith("QF_CN"))
                template = "cn_exchange_fund";
            else if (temp.toUpperCase().startsWith("BK_CN"))
                template = "cn_block";
        }


        // If that asset is missing or empty, simple_stock.html is read instead; the bytes are
        // decoded with the platform default charset.
        String filePath = String.format(Locale.getDefault(), "stock/template/%s.html", template);
        byte[] templateBytes = SystemUtil.readAssetsFile(filePath);

        String htmlTemplate = "";
        if (templateBytes == null || templateBytes.length <= 0)
            htmlTemplate = new String(SystemUtil.readAssetsFile("stock/template/simple_stock.html"));
        else
            htmlTemplate = new String(templateBytes);

        return htmlTemplate;

    }

    /**
     * Returns the raw text of the first HTML comment, untrimmed; for example, "<!--abc-->rest"
     * gives "abc", since pin1 + 4 skips the opening marker.
     */
    private String getHtmlRequestUrl(String html) {

        String htmlRequestUrl = "";
        int pin1 = html.indexOf("<!--");
        int pin2 = html.indexOf("-->");
        // The first "-->" must come after the first "<!--"; if it doesn't, or either marker is
        // missing, the result is empty.
        if (pin1 >= 0 && pin2 > 0 && (pin1 < pin2)) {
            htmlRequestUrl = html.substring(pin1 + 4, pin2);
        }
        return htmlRequestUrl;

    }

    /**
     * Replaces each "$" + symbol with the replacement at the same index. The dollar is escaped so
     * it matches literally, but replaceAll still treats '$' or '\' inside a replacement as
     * special. An empty html string or empty symbol list is returned unchanged.
     */
    private String replaceSymbols(String html, String[] symbols, String[] replaces) {

        String htmlData = html;
        if (!TextUtils.isEmpty(html) && (null != symbols) && (symbols.length > 0)) {
            for (int i = 0; i < symbols.length; ++i) {
                // Symbols without a matching replacement are skipped.
                if (i < replaces.length)
                    htmlData = htmlData.replaceAll("\\$" + symbols[i], replaces[i]);
            }
        }

        return htmlData;
    }

    /**
     * Fills the template's %-placeholders, but only when both the template and the response are
     * non-empty; otherwise the template is returned as is. String.replace swaps every occurrence
     * literally.
     */
    private String replaceStockData(String html, String stockData) {
        String htmlData = html;
        if (!TextUtils.isEmpty(htmlData) && !TextUtils.isEmpty(stockData)) {
            // The response is escaped with escapeJsString, the same escaping used for data pushed
            // through callJSMethod. Because '%' is escaped too, the inserted text can't contain
            // the %config% or %symbol% tokens that the later replacements rewrite.
            htmlData = htmlData.replace("%initData%", escapeJsString(stockData));
            JSONObject jsonObject = new JSONObject();
            try {
                // The stored color setting defaults to 0.
                int updown = KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPUpdownKey(), 0);
                jsonObject.put("color", updown);

                // The stored refresh setting is a position (default 1), which is turned into an
                // interval and then multiplied by 1000; an interval of 5 gives 5000.
                long interval = UserSettingsActivity.getIntervalByPosition(KApplication.sharedPreferences.getInt(UserSettingsActivity.getSPRefreshKey(),1));
                jsonObject.put("refreshInterval", interval * 1000);

                htmlData = htmlData.replace("%config%", jsonObject.toString());
            } catch (JSONException e) {
                // If building the JSON fails, a fixed config with color 0 and 3000 is used
                // instead.
                htmlData = htmlData.replace("%config%", "{\"color\": 0, \"refreshInterval\": 3000}");
            }

            // The loading image path is absolute, so it resolves regardless of the base URL.
            htmlData = htmlData.replace("%symbol%", mStockCode).replace("%loading%", "file:///android_asset/images/loading.gif");
        }
        return htmlData;
    }

    /**
     * Dispatches one decoded bridge URL by its cmd field. Any cmd that matches no branch is
     * ignored.
     */
    private void doCommand(String command) {
        // Cutting by the prefix length works after decoding because the prefix contains no percent
        // escapes and no '+'.
        String cmd = command.substring(COMMAND_PREFIX.length());
        Loger.dump(mStockCode + " --doCommand()-url: " + command, "MarketWebFragment", "D");
        try {
            // Malformed JSON, or a getString below for a missing key, ends up in the catch and
            // only logs, so that command is dropped.
            JSONObject json = new JSONObject(cmd);
            JSONObject args = json.optJSONObject("args");
            String action = json.optString("cmd", "");
            if (action.equalsIgnoreCase("open_chart")) {//K线
                openChart(args);
            } else if (action.equalsIgnoreCase("datas")) {//相关联的批量数据接口回调
                if (null != args && !TextUtils.isEmpty(args.toString())) {
                    JSONArray datas = args.optJSONArray("data");
                    if (datas != null && datas.length() > 0) {
                        int datasLen = datas.length();
                        for (int i = 0; i < datasLen; ++i) {
                            JSONObject dataJson = datas.optJSONObject(i);
                            int delay = dataJson.optInt("delay", 0);
                            String request = dataJson.optString("data");
                            requestData(request, delay);
                        }
                    }
                }
            } else if (action.equalsIgnoreCase("data")) {//相关联的单个数据接口回调
                if (null != args && !TextUtils.isEmpty(args.toString())) {
                    // Unlike datas, the delay here is read from the top-level command rather than
                    // from args, and the whole args object, serialized, is the request.
                    int delay = json.optInt("delay", 0);
                    String request = args.toString();

                    requestData(request, delay);
                }
            } else if (action.equalsIgnoreCase("view-news")) {//点击新闻详情
                if (args != null) {
                    // url, hashid and title are all required; if one is missing, getString throws
                    // and no screen opens.
                    String newsUrl = args.getString("url");
                    String hashid = args.getString("hashid");
                    String title = args.getString("title");
                    viewNews(newsUrl, hashid, title);
                }
            } else if (action.equalsIgnoreCase("view-more-news")) {//点击更多新闻
                if (args != null) {
                    String code = args.optString("symbol");
                    // The symbol cnindex opens the index news list; any other symbol opens this
                    // stock's news list.
                    if (code.equalsIgnoreCase("cnindex"))
                        viewIndexNewsList();
                    else
                        viewNewsList();
                }
            } else if (action.equalsIgnoreCase("view-f10")) {//click event between F10 info
            } else if (action.equalsIgnoreCase("view-symbol")) {

                if (args != null) {//"{"cmd": "view-symbol", "args":{"symbol": "STK_CN_SH_600104", "name": "上汽集团", "tpl": "STK_CN_A"}}
                    String symbol = args.optString("symbol");
                    String name = args.optString("name", "");
                    String template = args.optString("tpl");

                    // Another detail screen opens only when both symbol and tpl are non-empty;
                    // name may be empty.
                    if (!TextUtils.isEmpty(symbol) && !TextUtils.isEmpty(template)) {
                        StockDetailActivity.openStackDetailActivity(getActivity(), symbol, name, template);
                    }
                }
            } else if (action.equalsIgnoreCase("set-title")) {
                Loger.e("set-title + param: " + args);
                // The title is handed to the host activity with color value 0.
                if (null != args) {
                    String title = args.getString("title");
                    Loger.e("set-title()", "title: " + title);
                    ((StockDetailActivity) getActivity()).setSubTitle(title, mStockCode, 0);
                }
            } else if (action.equalsIgnoreCase("scroll-change")) {

                if (null != args) {
                    // A missing state counts as false.
                    boolean state = args.optBoolean("state", false);
                    ((StockDetailActivity) getActivity()).setShowTitle(state, mStockCode);
                }

            } else if (action.equalsIgnoreCase("load-finish")) {


                // The page reports it has rendered: the overlay goes away, and recall with false
                // starts the page's first data round.
                loadingDrawable.stop();
                mLoadingContent.setVisibility(View.GONE);


                callJSMethod("KB.call('{\"cmd\": \"recall\", \"args\": " + false + "}');");


            } else if (action.equals("open-url")) {
                // Unlike the other commands, open-url is matched with case-sensitive equals.
                String url = args.getString("url");
                Intent intent = new Intent(getContext(), CommonWebActivity.class);
                intent.putExtra("target_url", url);
                startActivity(intent);
            }


        } catch (JSONException e) {
            Loger.e("doCommand()", e.getLocalizedMessage());
        }

    }

    /**
     * Chart types map to flags mline_1 0, mline_5 1, dline 2, wline 3 and mline 4; any other type
     * also gives 0.
     */
    private void openChart(JSONObject args) {
        String code = args.optString("symbol");
        String type = args.optString("type");
        int flag = 0;
        if (type.equals("mline_1"))
            flag = 0;
        else if (type.equals("mline_5"))
            flag = 1;
        else if (type.equals("dline"))
            flag = 2;
        else if (type.equals("wline"))
            flag = 3;
        else if (type.equals("mline"))
            flag = 4;
        // The symbol comes from the page, but the name shown is always this fragment's stock name.
        StockGraphicDetailActivity.openGraphicDetail(getActivity(), code, mStockName, flag);
    }

    /**
     * 请求接口，获取实时数据
     */
    private void requestData(final String request, int time) {

        // Each request gets its own listener, so its result goes back to the page as a data
        // command rather than reloading the template.
        final NetClient.NetResponseListener listener = new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(String tag, String token, String url, Map<String, String> params, String json) {
                if (isVisible) {
                    String format = "KB.call('{\"cmd\": \"data\", \"args\": %s}');";
                    // Immediate requests carry the immediately_request token, so the page receives
                    // "flag": true for them; delayed ones carry an empty token and no flag.
                    if (token.equals("immediately_request")) {
                        format = "KB.call('{\"cmd\": \"data\", \"args\": %s, \"flag\": true}');";
                        mRefreshLayout.setRefreshing(false);
                    }
                    // Escaping once means that after JavaScript parses the single-quoted literal,
                    // KB.call receives the JSON unchanged: {"a":1} is written as {\"a\":1} and
                    // read back as {"a":1}.
                    String data = escapeJsString(json);
                    callJSMethod(String.format(format, data));

                    // Every pushed result also updates the subtitle.
                    processMarketTime(json);
                    Loger.w("StockDetailWebFragment.onResponse()----resultData: " + json);
                }
                // The spinner stops even when the result was not pushed because the fragment is
                // hidden.
                mRefreshLayout.setRefreshing(false);

            }

            @Override
            public void onSuccess(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, Map<String, String> response) {

            }

            @Override
            public void onFailed(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, int errorCode, String errorMessage) {

            }

            @Override
            public void onFailed(String tag, String token, String url, Map<String, String> params, int errorCode, String errorMessage) {

                // On failure the page gets recall with false.
                callJSMethod("KB.call('{\"cmd\": \"recall\", \"args\": " + false + "}');");
                mRefreshLayout.setRefreshing(false);
            }
        };
        // The delay is in milliseconds; 0 sends the request now, and anything else is scheduled on
        // the shared handler.
        if (time == 0) {
            StockDetailController.getInstance().requestStockDetailWebData(request, "immediately_request",listener);
        } else {
            // Uses this fragment as the token so onDestroy can cancel it; uptimeMillis does not
            // advance while the device is in deep sleep.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    StockDetailController.getInstance().requestStockDetailWebData(request,"",listener);
                }
            }, this, SystemClock.uptimeMillis() + time);
        }
    }

    /**
     * Builds a subtitle from a quote response and sends it to the host activity. Missing
     * intermediate objects raise NullPointerException, which is caught along with JSON errors, so
     * in that case nothing changes.
     */
    private void processMarketTime(String data) {
        String date = "";
        String marketString = "";
        String serialTime = "";
        float serial = 0f;
        float serialStatus = 0f;
        float cnSerial = 0f;
        boolean hasSerial = false;

        StringBuilder sb = new StringBuilder();

        try {
            JSONObject json = new JSONObject(data);

            JSONObject quoteJson = json.optJSONObject("data");

            if (quoteJson != null) {

                // The quote object sits under data.quote.data, keyed by this stock's code.
                JSONObject jarray = quoteJson.optJSONObject("quote").optJSONObject("data").optJSONObject(mStockCode);

                if (jarray != null) {
                    // {"time":"1475655002","open":8.85,"high":8.91,"low":8.73,"last":8.83,"status":"T","volume":12229375,"value":107287.224,"vwap":8.774,"stime":"1475650201","ltime":"1475650229","trailingPE":"48.29","twab":"22.64","iptime":"1475650230","marketTime":"1475650200","eps":"0.1828","change":-0.66,"diff":-0.0059}
                    date = jarray.optString("time", "");
                    serialTime = jarray.optString("status", "");
                    hasSerial = jarray.has("diff");
                    // optDouble returns NaN for a missing key, and NaN > 0 is false, so no plus
                    // sign is added.
                    cnSerial = (float) jarray.optDouble("diff");
                    serial = (float) jarray.optDouble("change");
                    serialStatus = (float) jarray.optDouble("last");
                }

                JSONObject marketJSON = null;
                String marketDesc = "";
                // Picks the cn, hk or us market description by this stock's market, using us for
                // anything that is neither CN nor HK.
                if (null != (marketJSON = quoteJson.optJSONObject("market"))) {
                    if (StockStatusHelper.isCNMarket(mStockCode, mStockTemplate)) {
                        marketDesc = marketJSON.optJSONObject("cn").optString("desc", "");
                    } else if (StockStatusHelper.isHKMarket(mStockCode, mStockTemplate)) {
                        marketDesc = marketJSON.optJSONObject("hk").optString("desc", "");
                    } else {
                        marketDesc = marketJSON.optJSONObject("us").optString("desc", "");
                    }
                }

                // Any status other than L is shown as its state string; for L, the market
                // description is shown instead.
                if (!serialTime.equals("L"))
                    sb.append(StockStatusHelper.getStockStateString(serialTime)).append("  ");
                else if (StockStatusHelper.isUSMarket(mStockCode, mStockTemplate)) {
                    sb.append(marketDesc).append("  ");
                } else if (StockStatusHelper.isHKMarket(mStockCode, mStockTemplate)) {
                    sb.append(marketDesc).append("  ");
                } else if (StockStatusHelper.isCNMarket(mStockCode, mStockTemplate))
                    sb.append(marketDesc).append("  ");

                // Example: last 8.83, change -0.66, diff -0.0059 gives the state text, then the
                // formatted 8.83, then the formatted -0.66 with a "%" and no plus sign.
                sb.append(StockStatusHelper.formatStockPrice(serialStatus)).append("  ");
                String change = StockStatusHelper.formatStockPrice(serial) + "%";
                // The sign depends on diff, not on change.
                if (cnSerial > 0)
                    change = "+" + change;
                sb.append(change);

                // The subtitle is set only when the quote has a diff field, and its color comes
                // from diff.
                if (hasSerial) {

                    int colorid = StockStatusHelper.getColorIntValueByState(getActivity(), cnSerial);
                    ((StockDetailActivity) getActivity()).setSubTitle(sb.toString(), mStockCode, colorid);
                }

            }

        } catch (NullPointerException | JSONException ignored) {

        }
    }

    private void viewNews(String url, String hashId, String title) {

        NewsWebActivity.openStockNewsWebActivity(getActivity(),url,hashId,title);

    }

    private void viewNewsList() {

        MoreNewsListActivity.startMoreNewsListActivity( getActivity(),mStockCode,mStockName);

    }

    private void viewIndexNewsList() {
        IndexMoreNewsActivity.startIndexMoreNewsActivity(getActivity());
    }

    private void viewF10Detail(String symbol) {

    }

    private void viewTargetDetail(String symbol, String template) {

    }

    private void dataCallbackMethod(String tag) {

    }

    private void configCallbackMethod() {


    }

    /**
     * Escapes one level of JavaScript string syntax so the text fits inside a quoted literal. The
     * buffer gets 16 extra characters of room for escapes.
     */
    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '%' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Runs the script through a javascript: URL on the fragment's WebView.
     */
    private void callJSMethod(String method) {
        Loger.w("callJSMethod : " + method);
        mWebView.loadUrl("javascript:" + method);
    }

    /**
     * Success of the main detail request: the filled template is loaded with the asset folder as
     * base URL, so relative paths in the template resolve to bundled files.
     */
    @Override
    public void onSuccess(String cacheKey, String token, String url, Map<String, String> params, String response) {
        mHasDataRecent = true;
        mWebView.loadDataWithBaseURL("file:///android_asset", replaceStockData(mHtmlData, response), "text/html", "utf-8", null);
        mRefreshLayout.setRefreshing(false);
        mErrorView.setVisibility(View.GONE);
        Activity activity = getActivity();
        if (activity != null) {
            ((StockDetailActivity) activity).setShowTitle(false, mStockCode);
        }


        // The subtitle is also set from the same detail response.
        processMarketTime(response);
    }

    @Override
    public void onFailed(String cacheKey, String token, String url, Map<String, String> params, int errorCode, String errorMessage) {
        // Before any success, a failure swaps the loading overlay for the error view; after one, a
        // failed retry keeps the error view hidden.
        if (!mHasDataRecent) {
            mErrorView.setVisibility(View.VISIBLE);

            loadingDrawable.stop();
            mLoadingContent.setVisibility(View.GONE);

        } else {
            mErrorView.setVisibility(View.GONE);
        }
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onSuccess(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, Map<String, String> response) {

    }

    @Override
    public void onFailed(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, int errorCode, String errorMessage) {

    }

}
