/*
 * Shows a list of quote question-and-answer items with pull-to-refresh, scroll-to-end paging and a
 * bottom share menu. requestData builds a JSON query and sends it through NetClient. Its callback
 * either replaces or appends to result, which QuoteListAdapter reads for every row, and the
 * loading, error and refresh indicators are reset on both success and failure. Each row colours
 * text wrapped in <em> tags through addEMTagSpannable and turns the stock prefix into a link to
 * the stock detail screen. The share popup sends mShareDesc to WeChat, QQ or Weibo, whose results
 * come back through mQqShareListener and onResponse.
 */
package com.welvarel.android.ui.discovery;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.ThirdpartyAuthManager;
import com.welvarel.android.model2.discovery.QuoteItem;
import com.welvarel.android.model2.discovery.QuoteResult;
import com.welvarel.android.ui.stock.StockDetailActivity;
import com.welvarel.android.utils.SystemUtil;
import com.welvarel.android.utils.text.DateUtil;
import com.welvarel.android.utils.text.StringUtil;
import com.welvarel.android.widget.CustomColorClickableSpan;
import com.welvarel.android.widget.CustomColorLinkMovementMethod;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Locale;
import java.util.Map;

/**
 * 我的推荐列表；
 *
 */

public class MyQuoteListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
		IWeiboHandler.Response {

	/**
	 * Passed to NetClient as the request source for every request this screen sends.
	 */
	private static final String REQEST_SOURCE = "MyQuoteListActivity";

	private ListView mQuoteList;
	private SwipeRefreshLayout mRefreshLayout;
	private QuoteListAdapter mAdapter;
	/**
	 * Read by the adapter and written by requestData's callback; it is null until the first
	 * successful load, replaced by a full refresh and extended by paging.
	 */
	private QuoteResult result;
	private View mEmptyView;

	private ClipboardManager myClipboard;

	private TextView mSubManageBtn;

	private View mShareMenuView;
	private PopupWindow mSharePopup;

	private View mErrorView;
	private View mLoadingView;
	private AnimationDrawable loadingDrawable;
	/**
	 * Raised once a request is sent and cleared in either single-request callback; the scroll
	 * listener checks it so scrolling does not start a second page request while one is pending.
	 */
	private boolean isLoading;

	/**
	 * Text sent by each share target in the popup.
	 */
	private String mShareDesc = "";
	public IWeiboShareAPI mWeiboShareAPI;
	/**
	 * Used both by the QQ share call and by onActivityResult, which routes QQ results back to it.
	 */
	public IUiListener mQqShareListener = new IUiListener() {
		@Override
		public void onCancel() {
			showToast("取消分享", Toast.LENGTH_LONG);
		}

		@Override
		public void onComplete(Object response) {
			showToast("分享成功", Toast.LENGTH_LONG);
		}

		@Override
		public void onError(UiError e) {
			showToast(e.errorMessage + "分享失败", Toast.LENGTH_LONG);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_quote_list);

		initView();
		initData();
		initListener();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reloads the first page each time the screen becomes visible, so returning from the
		// manage screen shows current data.
		requestData(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		requestData(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// QQ 分享回调
		if (requestCode == 10103) {
			// Only this request code with RESULT_OK is handed to the Tencent SDK; other results
			// are ignored.
			if(resultCode == RESULT_OK){
				Tencent.handleResultData(intent, mQqShareListener);
			}
		}
	}

	private void initView() {
		mSubManageBtn = (TextView) findViewById(R.id.quote_manage_btn);

		mQuoteList = (ListView) findViewById(R.id.quote_list_view);
		mEmptyView = (View) findViewById(R.id.list_empty_view);
		// The list shows mEmptyView whenever the adapter count is 0, so the subscribe prompt
		// appears both before the first load and after an empty result.
		mQuoteList.setEmptyView(mEmptyView);

		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.quote_list_ptr_frame);
		
		
		mErrorView = findViewById(R.id.error_view);
		mLoadingView = findViewById(R.id.loading_content);
		ImageView img = (ImageView) findViewById(R.id.loading_progress);
		loadingDrawable = SystemUtil.getRefreshDrawable(this);
		img.setBackgroundDrawable(loadingDrawable);
		loadingDrawable.setVisible(true, true);
		// The loading view stays visible from creation until the first request callback hides it.
		mLoadingView.setVisibility(View.VISIBLE);

		
		initPopupWindow();
	}

	private void initData() {
		mAdapter = new QuoteListAdapter();
		mQuoteList.setAdapter(mAdapter);

		myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	}

	private void initListener() {
		mRefreshLayout.setOnRefreshListener(this);
		mQuoteList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Pages only when scrolling stops with the last row visible; count > 0 keeps an
				// empty list from paging, and isLoading blocks a second request.
				if (scrollState == SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (view.getCount() > 0 && !isLoading) {
							requestData(true);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		mErrorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData(false);
			}
		});
		
		// 订阅问股按钮
		mEmptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyQuoteListActivity.this,
						QuoteManageActivity.class));
			}
		});
		mSubManageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyQuoteListActivity.this,
						QuoteManageActivity.class));
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
	
	@Override
	public void onRefresh() {
		requestData(false);
	}

	private boolean hasInit;

	/**
	 * With isAppend false the first page is fetched with an empty "last" value; with true the id
	 * of the last loaded quote is passed, so a last id of 42 yields
	 * {"quote":["irm.my",{"last":"42"}]}. Appending requires result to hold at least one quote,
	 * which the scroll listener ensures through its count check.
	 */
	private void requestData(final boolean isAppend) {
		String request_text = "{\"quote\":[\"irm.my\",{\"last\":\"%s\"}]}";
		String request = "";
		if (isAppend) {
			long lastId = result.quotes.get(result.quotes.size() - 1).id;
			request = String.format(Locale.getDefault(), request_text, lastId);
		} else {
			request = String.format(Locale.getDefault(), request_text, "");
		}

		// The MD5 of the request text serves as the token, so identical requests carry the same
		// token.
		String token = StringUtil.toMd5(request);
		NetClient.getInstance().sendRequest(REQEST_SOURCE, token, true, request,
				null, new NetClient.NetResponseListener() {
					@Override
					public void onSuccess(String cacheKey, String token,
							String uri, Map<String, String> params,
							String content) {
						// An unparsable response, or one without a quotes list, leaves result
						// untouched, but the indicators below are still reset.
						QuoteResult temp = QuoteResult.parseJsonToResult(content);
						if (temp != null && temp.quotes != null) {
							if (isAppend) {
								if (result == null) {
									result = new QuoteResult();
								}
								result.quotes.addAll(temp.quotes);
							} else {
								result = temp;
								hasInit = true;
							}

							mAdapter.notifyDataSetChanged();
						}

						mRefreshLayout.setRefreshing(false);
						loadingDrawable.stop();
						mLoadingView.setVisibility(View.GONE);
						mErrorView.setVisibility(View.GONE);
						isLoading = false;
					}

					// The map-based callbacks do nothing; this screen only reacts to the
					// single-request callbacks.
					@Override
					public void onSuccess(
							Map<String, String> cacheKeys,
							String token,
							Map<String, String> kql,
							Map<String, String> params,
							Map<String, String> response) {
					}

					@Override
					public void onFailed(Map<String, String> cacheKeys,
							String token,
							Map<String, String> kql,
							Map<String, String> params, int errorNo,
							String errorMsg) {
					}

					@Override
					public void onFailed(String cacheKey, String token,
							String uri, Map<String, String> params,
							int errorCode, String errorMsg) {
						// The full-screen error view appears only when nothing has been loaded
						// yet; if rows are already shown, a failure keeps them visible.
						if (result == null || result.quotes == null
								|| result.quotes.size() == 0) {
							mErrorView.setVisibility(View.VISIBLE);
						} else {
							mErrorView.setVisibility(View.GONE);
						}

						mRefreshLayout.setRefreshing(false);
						loadingDrawable.stop();
						mLoadingView.setVisibility(View.GONE);
						isLoading = false;
					}
				});

		// isLoading is raised after sendRequest returns, not before.
		isLoading = true;
	}

	/**
	 * 分享按钮点击方法.
	 */
	private void doShare() {
		showShareMenu();
	}

	/**
	 * 实例化底部分享菜单;
	 */
	private void initPopupWindow() {

		// Built once from initView and reused by each showShareMenu call.
		mShareMenuView = getLayoutInflater().inflate(R.layout.view_share_menu,
				null);
		mSharePopup = new PopupWindow(mShareMenuView,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		mSharePopup.setOutsideTouchable(true);
		mSharePopup.setFocusable(true);
		// A background drawable is set so that, together with setOutsideTouchable, touches outside
		// the popup dismiss it.
		mSharePopup.setBackgroundDrawable(new BitmapDrawable());

		// 分享到微信
		mShareMenuView.findViewById(R.id.share_weixin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ThirdpartyAuthManager.startWeixinShareText(
								MyQuoteListActivity.this, KApplication.getApplication().mWXApi, false, mShareDesc);
						mSharePopup.dismiss();
					}
				});

		// 分享到朋友圈
		mShareMenuView.findViewById(R.id.share_pyq).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ThirdpartyAuthManager.startWeixinShareText(
								MyQuoteListActivity.this, KApplication.getApplication().mWXApi, true, mShareDesc);
						mSharePopup.dismiss();
					}
				});

		// 分享到QQ
		mShareMenuView.findViewById(R.id.share_qq).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ThirdpartyAuthManager
								.startQQShareText(MyQuoteListActivity.this, KApplication.getApplication().mTencent,
										mQqShareListener, mShareDesc);
						mSharePopup.dismiss();
					}
				});

		// 分享到微博
		mShareMenuView.findViewById(R.id.share_weibo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The Weibo API is created and registered on each tap. handleWeiboResponse
						// is then given the activity's intent with this activity as the response
						// handler, so onResponse receives the result.
						mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(
								MyQuoteListActivity.this,
								"YOUR_WEIBO_APP_KEY");
						mWeiboShareAPI.registerApp();
						mWeiboShareAPI.handleWeiboResponse(getIntent(),
								MyQuoteListActivity.this);
						ThirdpartyAuthManager
								.startWeiboShareText(
										mWeiboShareAPI,
										MyQuoteListActivity.this, mShareDesc);
						mSharePopup.dismiss();
					}
				});
	}

	/**
	 * 弹出分享菜单.
	 */
	private void showShareMenu() {
		// Works as a toggle: calling it while the popup is shown dismisses the popup.
		if (!mSharePopup.isShowing()) {
			mSharePopup.showAtLocation((View) findViewById(R.id.main_content),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else {
			mSharePopup.dismiss();
		}
	}

	@Override
    public void onResponse(BaseResponse baseResponse) {
        // Codes 0, 1 and 2 show success, cancel and failure toasts; any other code shows nothing.
        switch (baseResponse.errCode) {
        case 0:
            showToast("分享成功" , Toast.LENGTH_LONG);
            break;
        case 1:
            showToast("取消分享" , Toast.LENGTH_LONG);
            break;
        case 2:
            showToast(baseResponse.errMsg
                    + "分享失败，请关闭页面后重试" , Toast.LENGTH_LONG);            
            break;
        }
    }

	private class QuoteListAdapter extends BaseAdapter {

		/**
		 * Colour of the clickable stock prefix in the question text.
		 */
		private int spanColor;

		public QuoteListAdapter() {
			// 点击StockDetailActivity字体颜色
			spanColor = Color.parseColor("#C7000A");
		}

		@Override
		public int getCount() {
			// result or its quotes list may be null before the first load, in which case the count
			// is 0 and the empty view shows.
			return result != null && result.quotes != null ? result.quotes
					.size() : 0;
		}

		@Override
		public QuoteItem getItem(int i) {
			return result != null && result.quotes != null ? result.quotes
					.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return result != null && result.quotes != null ? result.quotes
					.get(i).id : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;
			// Rows are inflated once and then recycled; the ViewHolder stored in the tag avoids
			// repeating the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MyQuoteListActivity.this)
						.inflate(R.layout.layout_quote_list_item, null);

				holder.questionText = (TextView) convertView
						.findViewById(R.id.quote_question_text);
				holder.answerText = (TextView) convertView
						.findViewById(R.id.quote_answer_text);
				holder.answerTime = (TextView) convertView
						.findViewById(R.id.quote_answer_date);
				holder.shareButton = (ImageView) convertView
						.findViewById(R.id.share_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final QuoteItem item = getItem(position);

			if (item != null) {
				// The prefix drops the first two characters of the symbol, so name ABC with symbol
				// xx1234 gives "@ABC(1234): ".
				final String prefix = String.format(Locale.getDefault(), "@%s(%s): ",
						item.name, item.symbol.substring(2));

				SpannableString ss = new SpannableString(prefix + item.q);
				CustomColorClickableSpan span = new CustomColorClickableSpan(
						spanColor, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								StockDetailActivity.openStackDetailActivity(
										MyQuoteListActivity.this, item.symbol,
										item.name, item.tpl);
							}
						});
				SpannableString spanString = addEMTagSpannable(ss);
				// The link span is set after tag stripping; because the prefix comes first, its
				// length still marks the right range as long as the name and symbol contain no
				// <em> tags.
				spanString.setSpan(span, 0, prefix.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.questionText.setText(spanString);
				holder.questionText
						.setMovementMethod(CustomColorLinkMovementMethod
								.getInstance());
				// A transparent highlight hides the default tap highlight on the link.
				holder.questionText.setHighlightColor(getResources().getColor(
						android.R.color.transparent));

				SpannableString spanContent = new SpannableString(item.a);
				holder.answerText.setText(addEMTagSpannable(spanContent));
				holder.answerTime.setText(DateUtil.getStringFromPubTime(
						item.atime, "yyyy-MM-dd HH:mm:ss"));

				// The listener is replaced on every bind, because a recycled row would otherwise
				// copy the previous item's text.
				holder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Copies the prefix, the raw question and the raw answer, with any <em>
						// tags still in place.
						String content = prefix + item.q + "\n" + item.a;
						ClipData myClip = ClipData.newPlainText("text", content);
						myClipboard.setPrimaryClip(myClip);
						showToast("内容已复制到剪贴板", Toast.LENGTH_SHORT);
					}
				});
			}

			return convertView;
		}

		private class ViewHolder {
			TextView questionText;
			TextView answerText;
			TextView answerTime;
			ImageView shareButton;
		}
	}

	/**
	 * Strips the <em> and </em> tags and colours each enclosed run, counting offsets in the
	 * stripped text. For "a<em>b</em>c" the pieces are "a<em>b" and "c". The first piece sets flag
	 * to 1, colours 1 to 2 and moves flag to 2. The second has no <em>, so strs[1] throws and the
	 * catch skips it, leaving "abc" with only "b" coloured.
	 */
	private SpannableString addEMTagSpannable(SpannableString spannableString) {
		String str = spannableString.toString();
		String[] arrays = str.split("</em>");

		SpannableString spanContent = new SpannableString(spannableString
				.toString().replaceAll("<em>", "").replaceAll("</em>", ""));

		int flag = 0;
		for (String string : arrays) {
			try {
				String[] strs = string.split("<em>");
				flag += strs[0].length();
				ForegroundColorSpan span = new ForegroundColorSpan(
						Color.parseColor("#931905"));
				spanContent.setSpan(span, flag, strs[1].length() + flag,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				flag += strs[1].length();

			} catch (Exception e) {
			}
		}
		return spanContent;
	}

}
