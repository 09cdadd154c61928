package com.welvarel.android.ui.discovery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.ThirdpartyAuthManager;
import com.welvarel.android.cotroller.stock.StockDetailController;
import com.welvarel.android.ui.news.NewsWebActivity;
import com.welvarel.android.ui.stock.StockDetailActivity;
import com.welvarel.android.ui.user.UserSettingsActivity;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.utils.SystemUtil;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the template WebView, answers pull-to-refresh by delegating to the page, and receives
 * Weibo share results through onResponse.
 */
public class CommonTemplateWebActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, IWeiboHandler.Response {
	private static final String ARG_TEMPLATE_NAME = "ARG_TEMPLATE_NAME";
	private static final String ARG_ACTIVITY_TITLE = "ARG_ACTIVITY_TITLE";

	/**
	 * A URL starting with this prefix is a bridge command, not a page to load. The check
	 * lowercases the URL first. Everything after the prefix, once URL-decoded, must be a JSON
	 * command object.
	 */
	private static final String COMMAND_PREFIX = "kpb://bridge/?a=";
	/**
	 * Shared by every instance and created lazily in initData. Delayed requests are posted with
	 * the activity as token, so each instance can cancel only its own.
	 */
	private static Handler mHandler;

	// ui
	private TextView mTitle;
	private ImageView mShareBtn;
	private SwipeRefreshLayout mRefreshLayout;
	private WebView mWebView;
	private View mErrorView;
	// popupwindow
	private View mShareMenuView;
	private PopupWindow mSharePopup;
	// data
	private String mTempName;
	private String mHtmlData;
	private String mHtmlRequestUrl;
	/**
	 * False until the first non-empty response has been loaded into the WebView. After that,
	 * responses go to the page's JavaScript instead of reloading it, and failures no longer show
	 * the error view.
	 */
	private boolean hasFillData;
	/**
	 * The title, description and URL start empty and are filled by showShareMenu just before the
	 * popup opens.
	 */
	private String mShareLogo = "http://app.example/images/cdx_120.png";
	private String mShareTitle = "";
	private String mShareDesc = "";
	private String mShareUrl = "";
	/**
	 * Created lazily, either on a Weibo share tap or in onNewIntent.
	 */
	private IWeiboShareAPI mWeiboShareAPI;

	/**
	 * Used both by startQQShare and by Tencent.handleResultData in onActivityResult, so either
	 * route reports the result through these same toasts.
	 */
	private IUiListener mQqShareListener = new IUiListener() {

		@Override
		public void onComplete(Object o) {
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
	 * initView must run first, because initData and initListener use the views it looks up.
	 * initData also starts the first network request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_template_web);
		initView();
		initData();
		initListener();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops delayed requests posted with this activity as token, so they cannot call back into
		// a destroyed screen.
		mHandler.removeCallbacksAndMessages(this);
		mWebView.loadUrl("");
	}

	/**
	 * tempName is an asset path without the ".html" suffix. A null or empty name falls back to the
	 * all_blocks template in initData.
	 */
	public static void gotoCommonTemplateWebActivity(Context context,
			String tempName, String title) {
		Intent intent = new Intent(context, CommonTemplateWebActivity.class);
		intent.putExtra(ARG_TEMPLATE_NAME, tempName);
		intent.putExtra(ARG_ACTIVITY_TITLE, title);
		context.startActivity(intent);
	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.common_template_web_title);
		mShareBtn = (ImageView) findViewById(R.id.share_btn);
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.market_web_ptr_frame);
		mRefreshLayout.setOnRefreshListener(this);
		mWebView = (WebView) findViewById(R.id.market_web_webview);
		// Transparent, so the layout behind shows through until the page paints.
		mWebView.setBackgroundColor(0);
		mErrorView = findViewById(R.id.error_view);
		initPopupWindow();
	}

	private void initData() {
		if (mHandler == null) {
			mHandler = new Handler();
		}
		mTempName = getIntent().getStringExtra(ARG_TEMPLATE_NAME);
		if (TextUtils.isEmpty(mTempName)) {
			mTempName = "market/template/all_blocks";
		}
		String title = getIntent().getStringExtra(ARG_ACTIVITY_TITLE);
		mTitle.setText(title);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		// Only http and https download links are handed to an external app through ACTION_VIEW.
		// Any other scheme is ignored.
		mWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(url)));
				}
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Loger.d("[KCONSOLE]" + consoleMessage.lineNumber() + ":"
						+ consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}
		});
		// Remote WebView debugging exists only from KitKat and is switched on only in debuggable
		// builds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from navigating to a bridge URL, and all other
				// URLs load normally. If decoding throws, the stack trace is printed but true is
				// still returned, so the command is dropped.
				boolean flag = false;
				if (url != null
						&& url.toLowerCase().startsWith(COMMAND_PREFIX)) {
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
			public void onLoadResource(WebView view, String url) {
			}
		});
		// Runs after the settings and clients are installed, so the loaded page can already reach
		// the bridge. The share button is shown only for the two templates that showShareMenu has
		// texts for.
		requestWebData();
		if (mTempName.equals("market/template/all_blocks")
				|| mTempName.equals("market/template/all_hy")) {
			mShareBtn.setVisibility(View.VISIBLE);
		}
	}

	private void initListener() {
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonTemplateWebActivity.this.finish();
			}
		});
		// Tapping the error view retries the whole template load from scratch.
		mErrorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestWebData();
			}
		});
		mShareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showShareMenu();
			}
		});
	}

	private void requestWebData() {
		mHtmlData = getDataByTemplate(mTempName);
		mHtmlRequestUrl = getHtmlRequestUrl(mHtmlData);
		String[] symbols = { "mtime" };
		String[] contents = { "0" };
		mHtmlData = replaceSymbols(mHtmlData, symbols, contents);
		mHtmlRequestUrl = replaceSymbols(mHtmlRequestUrl, symbols, contents);
		requestData(mHtmlRequestUrl, 0);
	}

	@Override
	public void onRefresh() {
		// Nothing is fetched natively here. The page is asked to re-issue its own requests, and
		// the response listener later clears the refresh spinner.
		callJSMethod("KB.call('{\"cmd\": \"recall\", \"args\": true}');");
	}

	/**
	 * The asset bytes become a String in the platform default charset.
	 */
	private String getDataByTemplate(String temp) {
		// 从本地读取网页模板
		String htmlString = new String(SystemUtil.readAssetsFile(String.format(
				Locale.getDefault(), "%s.html", temp)));
		return htmlString;
	}

	/**
	 * Returns the text between the first "<!--" and the first "-->", or "" when either is missing
	 * or they are out of order. For "<!--abc-->", pin1 is 0 and pin2 is 7, so substring(4, 7)
	 * gives "abc".
	 */
	private String getHtmlRequestUrl(final String html) {
		String requestUrl = "";
		int pin1 = html.indexOf("<!--");
		int pin2 = html.indexOf("-->");
		if (pin1 >= 0 && pin2 > 0 && pin1 < pin2) {
			requestUrl = html.substring(pin1 + 4, pin2);
		}
		return requestUrl;
	}

	/**
	 * Each symbol is prefixed with an escaped "$" and used as a regex, and every match is
	 * replaced. Symbols without a matching entry in contents are skipped, and a null or empty
	 * original is returned unchanged. Because replaceAll reads contents as a replacement pattern,
	 * a "$" or backslash in it is interpreted rather than copied.
	 */
	private String replaceSymbols(final String original,
			final String[] symbols, final String[] contents) {
		String retString = original;
		if (!TextUtils.isEmpty(retString) && symbols != null
				&& symbols.length > 0) {
			for (int i = 0; i < symbols.length; i++) {
				if (i < contents.length) {
					retString = retString.replaceAll("\\$" + symbols[i],
							contents[i]);
				}
			}
		}
		return retString;
	}

	/**
	 * Fills three placeholders in the template. %initData% takes the response body, and only when
	 * both strings are non-empty. %config% takes the stored color setting (default 0) and the
	 * refresh interval looked up from the stored position (default position 1), times 1000.
	 * %loading% takes an asset image path.
	 */
	private String replaceStockData(String original, String data) {
		String retString = original;
		if (!TextUtils.isEmpty(retString) && !TextUtils.isEmpty(data)) {
			retString = retString.replace("%initData%", data);
		}
		JSONObject config = new JSONObject();
		try {
			int updown = KApplication.sharedPreferences.getInt(
					UserSettingsActivity.getSPUpdownKey(), 0);
			config.put("color", updown);
			int refreshIndex = KApplication.sharedPreferences.getInt(
					UserSettingsActivity.getSPRefreshKey(), 1);
			long refreshInterval = UserSettingsActivity
					.getIntervalByPosition(refreshIndex);
			config.put("refreshInterval", 1000l * refreshInterval);
			retString = retString.replace("%config%", config.toString());
		} catch (JSONException e) {
			// If building the JSON fails, a fixed config is substituted so the page still gets
			// valid JSON.
			retString = retString.replace("%config%",
					"{\"color\": 0, \"refreshInterval\": 3000}");
		}
		retString = retString.replace("%loading%",
				"file:///android_asset/images/loading.gif");
		return retString;
	}

	/**
	 * Expects a body like {"cmd":"data","args":{...},"delay":500}. "data" sends the serialized
	 * args object as the request after the top-level delay. "datas" sends each element of
	 * args.data with its own delay. "view-news" needs url, hashid and title, and getString throws
	 * if any is missing, so the exception is logged and nothing opens. "view-symbol" opens only
	 * when both symbol and tpl are non-empty. Unknown commands are ignored.
	 */
	private void doCommand(final String commandUrl) {
		String cmd = commandUrl.substring(COMMAND_PREFIX.length());
		JSONObject command;
		try {
			command = new JSONObject(cmd);
			final JSONObject param = command.optJSONObject("args");
			String action = command.optString("cmd", "");
			if (action.equalsIgnoreCase("data")) {
				if (param == null || TextUtils.isEmpty(param.toString())) {
					return;
				}
				int delay = command.optInt("delay", 0);
				requestData(param.toString(), delay);
			} else if (action.equalsIgnoreCase("datas")) {
				if (param == null || TextUtils.isEmpty(param.toString())) {
					return;
				}
				JSONArray data = param.optJSONArray("data");
				if (data != null && data.length() > 0) {
					for (int x = 0; x < data.length(); x++) {
						JSONObject request = data.optJSONObject(x);
						int delay = request.optInt("delay", 0);
						requestData(request.optString("data"), delay);
					}
				}
			} else if (action.equalsIgnoreCase("view-news")) {
				if (param != null) {
					String url = param.getString("url");
					String hashId = param.getString("hashid");
					String title = param.getString("title");
					viewNews(url, hashId, title);
				}
			} else if (action.equalsIgnoreCase("view-symbol")) {
				if (param != null) {
					String symbol = param.optString("symbol");
					String name = param.optString("name", "");
					String template = param.optString("tpl");
					if (!TextUtils.isEmpty(symbol)
							&& !TextUtils.isEmpty(template)) {
						StockDetailActivity.openStackDetailActivity(this,
								symbol, name, template);
					}
				}
			}

		} catch (JSONException e) {
			Loger.e("doCommand()", e.getLocalizedMessage());
		}
	}

	/**
	 * A delay of 0 sends the request at once. Any other value posts it delay milliseconds ahead on
	 * the uptime clock, tagged with this activity for removal in onDestroy.
	 */
	private void requestData(final String request, int delay) {
		NetClient.NetResponseListener listener = new NetClient.NetResponseListener() {

			@Override
			public void onSuccess(String cacheKey, String token,
					String mRequestUrl, Map<String, String> mHeaderMap,
					String html) {
				Loger.e("result.mRequestUrl: " + mRequestUrl);
				Loger.e("[KCONSOLE]DONE");
				// The first success loads the filled template, but only for a non-empty body. An
				// empty body leaves hasFillData false, so the next response is tried as the first
				// fill. The asset base URL lets relative paths in the template, such as the
				// %loading% image, resolve to assets.
				if (!hasFillData) {
					if (!html.equals("")) {
						hasFillData = true;
						mWebView.loadDataWithBaseURL(
								"file:///android_asset", replaceStockData(
										mHtmlData, html), "text/html", "UTF-8",
								null);
						callJSMethod("KB.call('{\"cmd\": \"init\"}');");
					}
				} else {
					// The body is inserted unquoted as args, so it must already be JSON text. For
					// a body {"a":1} the call is KB.call("{\"cmd\": \"data\", \"args\": {\"a\":1},
					// \"flag\": true}"). Because the body is a format argument, any % signs in it
					// are not read as format codes.
					String callUrl;
					if (token.equals("immediately_request")) {
						callUrl = "{\"cmd\": \"data\", \"args\": %s, \"flag\": true}";
					} else {
						callUrl = "{\"cmd\": \"data\", \"args\": %s}";
					}
					callJSMethod("KB.call("
							+ toJsString(String.format(callUrl, html)) + ");");
				}
				mRefreshLayout.setRefreshing(false);
				mErrorView.setVisibility(View.GONE);
			}

			@Override
			public void onFailed(String cacheKey, String token,
					String mRequestUrl, Map<String, String> mHeaderMap,
					int errorNo, String errorMsg) {
				// The error view appears only while nothing has been loaded. The page is told that
				// the recall failed, and the spinner is stopped either way.
				if (!hasFillData) {
					mErrorView.setVisibility(View.VISIBLE);
				} else {
					mErrorView.setVisibility(View.GONE);
				}
				callJSMethod("KB.call('{\"cmd\": \"recall\", \"args\": false}');");
				mRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onSuccess(Map<String, String> cacheKeys, String token,
					Map<String, String> requests,
					Map<String, String> headerMaps,
					Map<String, String> content) {

			}

			@Override
			public void onFailed(Map<String, String> cacheKeys, String token,
					Map<String, String> requests,
					Map<String, String> headerMaps, int errorNo,
					String errorMsg) {

			}
		};
		if (delay == 0) {
			StockDetailController.getInstance().requestMarketDetailWebData(
					request, "immediately_request", listener);
		} else {
			mHandler.postAtTime(new Runnable() {

				@Override
				public void run() {
					StockDetailController.getInstance()
							.requestMarketDetailWebData(request,
									"immediately_request", listener);
				}
			}, this, SystemClock.uptimeMillis() + delay);
		}
	}

	private void viewTargetDetail(String stockCode, String template) {
	}

	private void viewNews(String url, String hashid, String title) {
		NewsWebActivity.openStockNewsWebActivity(this, url, hashid, title);
	}

	private void dataCallbackMethod(final String data) {
	}

	private void configCallbackMethod() {
	}

	private void callJSMethod(String methodUrl) {
		mWebView.loadUrl("javascript:" + methodUrl);
	}

	/**
	 * JSONObject.quote makes a double-quoted literal with quotes, backslashes and control
	 * characters escaped. U+2028 and U+2029 are legal inside JSON but end a line in older
	 * JavaScript, so they are escaped too. This keeps the javascript: call a single valid
	 * statement.
	 */
	private static String toJsString(String value) {
		return JSONObject.quote(value)
				.replace(String.valueOf((char) 0x2028), "\\u2028")
				.replace(String.valueOf((char) 0x2029), "\\u2029");
	}

	private void initPopupWindow() {
		mShareMenuView = getLayoutInflater().inflate(
				R.layout.view_share_menu, null);
		mSharePopup = new PopupWindow(mShareMenuView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mSharePopup.setOutsideTouchable(true);
		mSharePopup.setFocusable(true);
		// Together with focusable and outside touchable, a background lets taps outside the popup
		// or the back key dismiss it. Older platform versions ignore outside touches without one.
		mSharePopup.setBackgroundDrawable(new BitmapDrawable());

		mShareMenuView.findViewById(R.id.share_weixin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ThirdpartyAuthManager.startWeixinShare(
								CommonTemplateWebActivity.this,
								KApplication.getApplication().mWXApi, false,
								mShareTitle, mShareDesc, mShareUrl);
						mSharePopup.dismiss();
					}
				});

		// The same as the WeChat item above, except that it passes true as the boolean argument.
		mShareMenuView.findViewById(R.id.share_pyq).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ThirdpartyAuthManager.startWeixinShare(
								CommonTemplateWebActivity.this,
								KApplication.getApplication().mWXApi, true,
								mShareTitle, mShareDesc, mShareUrl);
						mSharePopup.dismiss();
					}
				});

		mShareMenuView.findViewById(R.id.share_qq).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ThirdpartyAuthManager.startQQShare(
								CommonTemplateWebActivity.this,
								KApplication.getApplication().mTencent,
								mQqShareListener, mShareLogo, mShareTitle,
								mShareDesc, mShareUrl);
						mSharePopup.dismiss();
					}
				});

		mShareMenuView.findViewById(R.id.share_weibo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The API is created and registered on each tap, and any Weibo response
						// already in the current intent is handled before the share starts. The
						// result of this share arrives later through onNewIntent.
						mWeiboShareAPI = WeiboShareSDK
								.createWeiboAPI(CommonTemplateWebActivity.this,
										"YOUR_WEIBO_APP_KEY");

						mWeiboShareAPI.registerApp();
						mWeiboShareAPI.handleWeiboResponse(getIntent(),
								CommonTemplateWebActivity.this);

						ThirdpartyAuthManager.startWeiboShare(mWeiboShareAPI,
								CommonTemplateWebActivity.this, mShareTitle,
								mShareDesc, mShareUrl);
						mSharePopup.dismiss();
					}
				});
	}

	/**
	 * Toggles the popup. The share title is the screen title plus a fixed suffix, and the URL and
	 * description are picked by template. Any other template keeps the previous, initially empty,
	 * values.
	 */
	private void showShareMenu() {
		if (!mSharePopup.isShowing()) {
			String name = mTitle.getText().toString();
			mShareTitle = name + "@超短线";
			if (mTempName.equals("market/template/all_blocks")) {
				mShareUrl = "http://m.app.example/blocks?app=cdx";
				mShareDesc = "第一时间掌握沪深热门概念，实时查看板块Lv2资金流向。";
			} else if (mTempName.equals("market/template/all_hy")) {
				mShareUrl = "http://m.app.example/blocks?t=hy&app=cdx";
				mShareDesc = "第一时间掌握沪深热门行业，实时查看板块Lv2资金流向。";
			}
			mSharePopup.showAtLocation((View) findViewById(R.id.main_content),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			mSharePopup.dismiss();
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// The Weibo result arrives as a new intent. An API is created and registered here if no
		// share tap made one earlier, and the response is then passed to onResponse.
		if (mWeiboShareAPI == null) {
			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
			mWeiboShareAPI.registerApp();
		}
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	@Override
	public void onResponse(final BaseResponse baseResponse) {

		// Weibo share result: 0 ok, 1 cancelled, 2 failed
		switch (baseResponse.errCode) {
		case 0:
			showToast("分享成功", Toast.LENGTH_LONG);
			break;
		case 1:
			showToast("取消分享", Toast.LENGTH_LONG);
			break;
		case 2:
			showToast(baseResponse.errMsg + "分享失败，请关闭页面后重试",
					Toast.LENGTH_LONG);
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 10103: QQ share request code
		if (requestCode == 10103
				&& resultCode == RESULT_OK) {
			// Only the QQ request code with an OK result is forwarded, and the QQ listener then
			// shows the matching toast.
			Tencent.handleResultData(data, mQqShareListener);
		}
	}

}
