/*
 * Shows a scrollable list of question-and-answer quote items loaded over the network, with a
 * search box that switches the list to keyword results, paging when scrolled to the bottom,
 * keyword subscription and copy-to-clipboard per item. requestData and queryData each build a JSON
 * position string, send it through NetClient and, on reply, either replace or append to the shared
 * result field that QuoteListAdapter reads, then hide the loading and error views and clear
 * isLoading. The text watcher, the editor action, swipe refresh and the error view all choose
 * between those two loaders by whether the search box is empty. Visibility callbacks reload the
 * list when the fragment is shown and reset it when hidden, except around a stock detail page
 * opened from a list item. A share popup with four targets is built when the view is created.
 */
package com.welvarel.android.ui.discovery;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.cotroller.ThirdpartyAuthManager;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.model2.discovery.QuoteItem;
import com.welvarel.android.model2.discovery.QuoteResult;
import com.welvarel.android.ui.stock.StockDetailActivity;
import com.welvarel.android.ui.user.UserLoginActivity;
import com.welvarel.android.utils.SystemUtil;
import com.welvarel.android.utils.text.DateUtil;
import com.welvarel.android.utils.text.StringUtil;
import com.welvarel.android.widget.ClearableEditText;
import com.welvarel.android.widget.CustomColorClickableSpan;
import com.welvarel.android.widget.CustomColorLinkMovementMethod;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own swipe refresh listener and as the Weibo share response handler, so both kinds
 * of callback arrive on this instance.
 */
public class QuoteFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, IWeiboHandler.Response {
    private View rootView;
    private Button mSubButton;
    private ClearableEditText mSubText;
    private TextView mUnReadText;
    private Button mMyListButton;
    private SwipeRefreshLayout mRefreshLayout;
    private ListView mQuoteList;
    private QuoteListAdapter mAdapter;
    /**
     * List data read directly by the adapter; null until the first successful load, replaced by a
     * fresh load and extended in place by a paged load.
     */
    private QuoteResult result;

    /**
     * Search text captured just before each edit; afterTextChanged compares against it so an edit
     * that leaves the text the same sends no request.
     */
    private String mOldString;
    /**
     * Set after a list request is sent and cleared by either of its callbacks; the scroll listener
     * checks it so a next page is not asked for while one is pending.
     */
    private boolean isLoading;
    private View mShareMenuView;
    private PopupWindow mSharePopup;
    public IWeiboShareAPI mWeiboShareAPI;
    private ClipboardManager myClipboard;
    private View mLoadingView;
    private View mErrorView;
    private View mEmptyView;
    private AnimationDrawable loadingDrawable;
    protected boolean isVisible;
    private boolean hasInit;
    /**
     * Set when a stock name in a row is tapped; the next hide then keeps the list position and
     * search text, and the next show skips the reload and resets this flag.
     */
    private boolean mIsOpenDetail = false;

    public QuoteFragment() {
    }

    public static QuoteFragment newInstance() {
        return new QuoteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run first because initData and initListener use the views it looks up;
        // initView also builds the share popup.
        rootView = inflater.inflate(R.layout.fragment_quote, container, false);
        initView(rootView);
        initData();
        initListener();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tag matches the one each NetClient call in this class passes, so it targets this
        // fragment's pending requests.
        cancelAllRequest("QuoteFragment");
    }

    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {
        if (isVisibleToUser) {
            isVisible = true;
            onVisible();
            // The loading animation only runs while the fragment is visible and is stopped again
            // on hide or when a reply arrives.
            loadingDrawable.start();
        } else {
            isVisible = false;
            loadingDrawable.stop();
            onInVisible();
        }
    }

    protected void onVisible() {
        if(mIsOpenDetail) {
            mIsOpenDetail = false;
        } else {
            requestData(false);
        }
    }

    protected void onInVisible() {
        if(!mIsOpenDetail) {
            // Scrolls back to the first row before the search box is cleared.
            mQuoteList.setSelection(0);
            // Clearing the box fires the text watcher; if it held text, that watcher requests the
            // plain list again.
            mSubText.setText("");
        }
        hiddenKeyBoard();
    }

    private void initView(View view) {
        mSubText = (ClearableEditText) view.findViewById(R.id.keywords_search_edit);
        mSubText.clearFocus();
        mSubButton = (Button) view.findViewById(R.id.add_subscriber_btn);
        mMyListButton = (Button) view.findViewById(R.id.my_subscriber_btn);
        mUnReadText = (TextView) view.findViewById(R.id.unread_text);
        mQuoteList = (ListView) view.findViewById(R.id.quote_list_view);
        mEmptyView = view.findViewById(R.id.list_empty_view);
        // The list shows the empty view whenever the adapter count is zero, including before the
        // first load.
        mQuoteList.setEmptyView(mEmptyView);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.quote_list_ptr_frame);
        mErrorView = view.findViewById(R.id.error_view);
        mLoadingView = view.findViewById(R.id.loading_content);
        ImageView img = (ImageView) view.findViewById(R.id.loading_progress);
        loadingDrawable = SystemUtil.getRefreshDrawable(getActivity());
        img.setBackgroundDrawable(loadingDrawable);
        loadingDrawable.setVisible(true, true);
        // The loading view stays up until the first reply, success or failure, hides it.
        mLoadingView.setVisibility(View.VISIBLE);
        initPopupWindow();
    }

    private void initData() {
        mAdapter = new QuoteListAdapter();
        mQuoteList.setAdapter(mAdapter);
        myClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void initListener() {
        mRefreshLayout.setOnRefreshListener(this);
        mQuoteList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Paging runs only once scrolling stops with the last row on screen, nothing is
                // loading and the current result holds at least 20 items; with 20 items and the
                // last one showing, it asks for the page after the last item's id.
                if (scrollState == SCROLL_STATE_IDLE && absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                    if (absListView.getCount() > 0 && !isLoading && result != null && result.quotes.size() >= 20) {
                        // The search box decides whether the next page comes from the search or
                        // from the plain list.
                        if(TextUtils.isEmpty(mSubText.getText().toString())) {
                            requestData(true);
                        } else {
                            queryData(mSubText.getText().toString(),true);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            }
        });
        mSubText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                mOldString = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String newQuery = mSubText.getText().toString();
                // Changed non-empty text starts a new first-page search, text changed to empty
                // reloads the plain list, and unchanged text does nothing; each keystroke thus
                // sends its own request, and queryData drops replies whose query no longer matches
                // the box.
                if(!newQuery.equals(mOldString) && !newQuery.equals("")) {
                    queryData(newQuery,false);
                } else if(!newQuery.equals(mOldString) && newQuery.equals("")) {
                    requestData(false);
                }
            }
        });
        mSubText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search action with non-empty text runs a query and hides the keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String newQuery = mSubText.getText().toString();
                    if(!TextUtils.isEmpty(newQuery)) {
                        queryData(newQuery,false);
                        hiddenKeyBoard();
                    }
                }
                // Returning true consumes every editor action, including ones other than search.
                return true;
            }
        });
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the error view retries through the same path as swipe refresh.
                onRefresh();
            }
        });
        mSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A guest is sent to the login screen, and an empty box shows an input error
                // instead of sending the keyword.
                if(UserBaseModel.getLocalUserInfo().isLogin()) {
                    if(!TextUtils.isEmpty(mSubText.getText().toString())) {
                        // The button stays disabled until a reply arrives, so repeated taps cannot
                        // send further subscriptions meanwhile; both callbacks enable it again.
                        mSubButton.setEnabled(false);
                        mSubButton.setClickable(false);
                        String uri = NetworkCommon.mergeUrl("/irm/kw/add");
                        Map<String, String> params = new HashMap<>();
                        params.put("word",mSubText.getText().toString());
                        // The cache key is the MD5 of the endpoint, and the keyword travels as the
                        // word parameter.
                        NetClient.getInstance().doRequest("QuoteFragment", StringUtil.toMd5(uri), true, uri, params, new NetClient.NetResponseListener() {
                            @Override
                            public void onSuccess(String key, String cacheKey, String uri, Map<String, String> params, String body) {
                                mSubButton.setEnabled(true);
                                mSubButton.setClickable(true);
                                String msg = "订阅成功";
                                try {
                                    JSONObject object = new JSONObject(body);
                                    // A missing code counts as 0 through the optInt default, so it
                                    // hides the button like a success; any other code shows the
                                    // server message, or a fixed failure text when msg is absent,
                                    // and an unparsable body also shows that failure text.
                                    if(object.optInt("code",0) == 0){
                                        mSubButton.setVisibility(View.GONE);
                                    } else {
                                        msg = object.optString("msg","订阅失败,请稍后重试");
                                    }
                                }catch (JSONException e){
                                    msg = "订阅失败,请稍后重试";
                                }
                                showToast(msg, Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onFailed(String key, String cacheKey, String uri, Map<String, String> params, int errorCode, String errorMsg) {
                                mSubButton.setEnabled(true);
                                mSubButton.setClickable(true);
                                showToast("订阅失败,请稍后重试", Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onSuccess(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, Map<String, String> response) {
                            }

                            @Override
                            public void onFailed(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, int code, String msg) {
                            }
                        });
                    } else {
                        showToast(getString(R.string.error_input_empty), Toast.LENGTH_SHORT);
                    }
                } else {
                    startActivity(new Intent(getActivity(), UserLoginActivity.class));
                }
            }
        });
        mMyListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the subscribed keyword list also requires a login.
                if(UserBaseModel.getLocalUserInfo().isLogin()) {
                    startActivity(new Intent(getActivity(), MyQuoteListActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), UserLoginActivity.class));
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        if(TextUtils.isEmpty(mSubText.getText().toString())) {
            requestData(false);
        } else {
            queryData(mSubText.getText().toString(),false);
        }
    }

    /**
     * The position string carries an empty last value for the first page and the current last
     * item's id for the next one; with a last id of 512 it becomes
     * {"quote":["irm.s",{"last":"512"}]}.
     */
    private void requestData(boolean more) {
        String positionJSON = "{\"quote\":[\"irm.s\",{\"last\":\"%s\"}]}";
        String uri;
        if (more) {
            // A paged call needs a non-empty result; the scroll listener only pages when the
            // result holds at least 20 items.
            long lastId = result.quotes.get(result.quotes.size() - 1).id;
            uri = String.format(Locale.getDefault(), positionJSON, lastId);
        } else {
            uri = String.format(Locale.getDefault(), positionJSON, "");
        }
        // Identical position strings give identical keys, so a repeated first-page request uses
        // the same key each time.
        String key = StringUtil.toMd5(uri);
        NetClient.getInstance().sendRequest("QuoteFragment", key, true, uri, null, new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(String key, String urlKey, String url, Map<String, String> params, String body) {
                // A feed reply that comes after the user typed a search is dropped.
                if(!TextUtils.isEmpty(mSubText.getText().toString())) {
                    return;
                }
                // This local result shadows the field; the field is reached through
                // QuoteFragment.this.result below.
                QuoteResult result = QuoteResult.parseJsonToResult(body);
                // The addkw flag of the reply decides whether the subscribe button is offered; a
                // reply that fails to parse hides it.
                if(result != null && result.addkw) {
                    mSubButton.setVisibility(View.VISIBLE);
                } else {
                    mSubButton.setVisibility(View.GONE);
                }
                if(result != null && !TextUtils.isEmpty(result.unread)) {
                    mUnReadText.setVisibility(View.VISIBLE);
                    mUnReadText.setText(result.unread);
                } else {
                    mUnReadText.setVisibility(View.GONE);
                }
                // A reply with no parsed result or no quote list leaves the shown rows as they
                // were, but the loading state is still cleared below.
                if(result != null && result.quotes != null) {
                    if(more) {
                        // A paged reply with no current result starts from a new QuoteResult
                        // before appending.
                        if(QuoteFragment.this.result == null) {
                            QuoteFragment.this.result = new QuoteResult();
                        }
                        QuoteFragment.this.result.quotes.addAll(result.quotes);
                    } else {
                        QuoteFragment.this.result = result;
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

            @Override
            public void onFailed(String key, String urlKey, String url, Map<String, String> params, int errorCode, String errorMsg) {
                mRefreshLayout.setRefreshing(false);
                // The error view appears only when no rows are shown; with rows on screen the list
                // stays and the error view is hidden.
                if(result == null || result.quotes == null || result.quotes.size() == 0) {
                    mErrorView.setVisibility(View.VISIBLE);
                } else {
                    mErrorView.setVisibility(View.GONE);
                }
                loadingDrawable.stop();
                mLoadingView.setVisibility(View.GONE);
                isLoading = false;
            }

            @Override
            public void onSuccess(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, Map<String, String> response) {
            }

            @Override
            public void onFailed(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, int code, String msg) {
            }
        });
        // isLoading is set after sending, and the callbacks set it back to false.
        isLoading = true;
    }

    private void queryData(String query, boolean more) {
        // The query is inserted through JSONObject.quote, which adds the surrounding quotes and
        // escapes inner ones; a first-page search for AB becomes {"quote":["irm.s",{"last":"",
        // "q":"AB"}]}.
        String positionJSON = "{\"quote\":[\"irm.s\",{\"last\":\"%s\", \"q\":%s}]}";
        String uri;
        if (more) {
            long lastId = result.quotes.get(result.quotes.size() - 1).id;
            uri = String.format(Locale.getDefault(), positionJSON, lastId, JSONObject.quote(query));
        } else {
            uri = String.format(Locale.getDefault(), positionJSON, "", JSONObject.quote(query));
        }
        String key = StringUtil.toMd5(uri);
        NetClient.getInstance().sendRequest("QuoteFragment", key, true, uri, null, new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(String key, String urlKey, String url, Map<String, String> params, String body) {
                // A reply for a query other than the current box text is discarded; after typing a
                // then ab, the reply for a is ignored and only the ab result reaches the list.
                if(!query.equals(mSubText.getText().toString())) {
                    return;
                }
                QuoteResult result = QuoteResult.parseJsonToResult(body);
                if(result != null && result.addkw) {
                    mSubButton.setVisibility(View.VISIBLE);
                } else {
                    mSubButton.setVisibility(View.GONE);
                }
                if(result != null && !TextUtils.isEmpty(result.unread)) {
                    mUnReadText.setVisibility(View.VISIBLE);
                    mUnReadText.setText(result.unread);
                } else {
                    mUnReadText.setVisibility(View.GONE);
                }
                if(result != null && result.quotes != null) {
                    if(more) {
                        if(QuoteFragment.this.result == null) {
                            QuoteFragment.this.result = new QuoteResult();
                        }
                        QuoteFragment.this.result.quotes.addAll(result.quotes);
                    } else {
                        QuoteFragment.this.result = result;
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

            @Override
            public void onFailed(String key, String urlKey, String url, Map<String, String> params, int errorCode, String errorMsg) {
                mRefreshLayout.setRefreshing(false);
                // Same rule as the plain list: the error view appears only when there are no rows
                // to show.
                if(result == null || result.quotes == null || result.quotes.size() == 0) {
                    mErrorView.setVisibility(View.VISIBLE);
                } else {
                    mErrorView.setVisibility(View.GONE);
                }
                loadingDrawable.stop();
                mLoadingView.setVisibility(View.GONE);
                isLoading = false;
            }

            @Override
            public void onSuccess(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, Map<String, String> response) {
            }

            @Override
            public void onFailed(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, int code, String msg) {
            }
        });
        isLoading = true;
    }

    private void doShare() {
        showShareMenu();
    }

    /**
     * Outside-touchable plus focusable with a background drawable set lets a tap outside the popup
     * close it; each target shares mShareDesc and then dismisses the popup.
     */
    private void initPopupWindow() {
        mShareMenuView = getActivity().getLayoutInflater().inflate(R.layout.view_share_menu, null);
        mSharePopup = new PopupWindow(mShareMenuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mSharePopup.setOutsideTouchable(true);
        mSharePopup.setFocusable(true);
        mSharePopup.setBackgroundDrawable(new BitmapDrawable());

        mShareMenuView.findViewById(R.id.share_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean argument is the only difference between the two WeChat targets.
                ThirdpartyAuthManager.startWeixinShareText(getActivity(), KApplication.getApplication().mWXApi, false, mShareDesc);
                mSharePopup.dismiss();
            }
        });
        mShareMenuView.findViewById(R.id.share_pyq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdpartyAuthManager.startWeixinShareText(getActivity(), KApplication.getApplication().mWXApi, true, mShareDesc);
                mSharePopup.dismiss();
            }
        });
        mShareMenuView.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdpartyAuthManager.startQQShareText(getActivity(), KApplication.getApplication().mTencent, mQqShareListener, mShareDesc);
                mSharePopup.dismiss();
            }
        });
        mShareMenuView.findViewById(R.id.share_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Weibo API is created and registered on each tap, and the activity's intent
                // is handed to handleWeiboResponse with this fragment as handler, so results
                // arrive in onResponse.
                mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(getActivity(), "YOUR_WEIBO_APP_KEY");
                mWeiboShareAPI.registerApp();
                mWeiboShareAPI.handleWeiboResponse(getActivity().getIntent(), QuoteFragment.this);
                ThirdpartyAuthManager.startWeiboShareText(mWeiboShareAPI, getActivity(), mShareDesc);
                mSharePopup.dismiss();
            }
        });
    }

    /**
     * Text passed to every share target; it starts empty.
     */
    private String mShareDesc = "";

    private void showShareMenu() {
        // Toggles the popup: shows it at the bottom of the main content view when hidden,
        // dismisses it when showing.
        if (!mSharePopup.isShowing()) {
            mSharePopup.showAtLocation((View) rootView.findViewById(R.id.main_content),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            mSharePopup.dismiss();
        }
    }

    private void hiddenKeyBoard() {
        InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search box's window token, so it works whichever view holds focus in that
        // window.
        inputmanger.hideSoftInputFromWindow(mSubText.getWindowToken(), 0);
    }

    /**
     * Toasts one message per QQ share outcome; on error the SDK's message text comes first.
     */
    public IUiListener mQqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            showToast("分享成功", Toast.LENGTH_LONG);
        }

        @Override
        public void onError(UiError uiError) {
            showToast(uiError.errorMessage +"分享失败", Toast.LENGTH_LONG);
        }

        @Override
        public void onCancel() {
            showToast("取消分享", Toast.LENGTH_LONG);
        }
    };

    /**
     * Codes other than the three handled show nothing.
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Weibo error codes: 0 ok, 1 cancelled, 2 failed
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

    /**
     * Reads the fragment's result field directly, so after that field is replaced or extended,
     * notifyDataSetChanged is enough to redraw.
     */
    private class QuoteListAdapter extends BaseAdapter {
        /**
         * Color of the clickable name prefix in each question.
         */
        private int spanColor = Color.parseColor("#C7000A");

        @Override
        public int getCount() {
            // A null result or quote list gives zero rows, which makes the list show its empty
            // view.
            return result != null && result.quotes != null ? result.quotes.size() : 0;
        }

        @Override
        public QuoteItem getItem(int i) {
            return result != null && result.quotes != null ? result.quotes.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return result != null && result.quotes != null ? result.quotes.get(i).id : 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // A recycled row reuses the holder stored in its tag instead of looking the views up
            // again.
            if(view == null){
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_quote_list_item,null);
                viewHolder.questionText = (TextView) view.findViewById(R.id.quote_question_text);
                viewHolder.answerText = (TextView) view.findViewById(R.id.quote_answer_text);
                viewHolder.answerTime =  (TextView) view.findViewById(R.id.quote_answer_date);
                viewHolder.shareButton = (ImageView) view.findViewById(R.id.share_btn);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final QuoteItem item = getItem(position);
            if(item != null) {
                // The prefix drops the first two characters of the symbol, so a name X with symbol
                // AB1234 gives @X(1234): ; the symbol must have at least two characters or
                // substring throws.
                final String name = String.format(Locale.getDefault(), "@%s(%s): ", item.name, item.symbol.substring(2));
                SpannableString questionSpanString = new SpannableString(name + item.q);
                CustomColorClickableSpan keySpan = new CustomColorClickableSpan(spanColor, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIsOpenDetail = true;
                        StockDetailActivity.openStackDetailActivity(getActivity(), item.symbol, item.name, item.tpl);
                    }
                });
                // The em markers are stripped before the click span is set; the span over the
                // prefix lines up only while the prefix itself holds no markers.
                SpannableString formatString = addEMTagSpannable(questionSpanString);
                formatString.setSpan(keySpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.questionText.setText(formatString);
                // The link movement method lets the clickable span receive taps, and the
                // transparent highlight hides the tap highlight.
                viewHolder.questionText.setMovementMethod(CustomColorLinkMovementMethod.getInstance());
                viewHolder.questionText.setHighlightColor(getResources().getColor(android.R.color.transparent));

                SpannableString answerSpanString = new SpannableString(item.a);
                viewHolder.answerText.setText(addEMTagSpannable(answerSpanString));
                // The answer time is shown in the given date pattern.
                viewHolder.answerTime.setText(DateUtil.getStringFromPubTime(item.atime,"yyyy-MM-dd HH:mm:ss"));
                viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The copied text uses the raw question and answer, so any em markers stay
                        // in it.
                        String text = name + item.q + "\n" + item.a;
                        ClipData myClip = ClipData.newPlainText("text", text);
                        myClipboard.setPrimaryClip(myClip);
                        showToast("内容已复制到剪贴板",Toast.LENGTH_SHORT);
                    }
                });

            }
            return view;
        }

        private class ViewHolder {
            TextView questionText;
            TextView answerText;
            TextView answerTime;
            ImageView shareButton;
        }
    }

    /**
     * Strips em markers and colors the text that was inside them; for ab<em>cd</em>ef the pieces
     * split on the closing tag are ab<em>cd and ef, the stripped text is abcdef, the first piece
     * moves flag to 2, colors 2 to 4 and moves flag to 4, and the second piece moves flag to 6 and
     * then throws on the missing split[1], which is swallowed.
     */
    private SpannableString addEMTagSpannable(SpannableString spannableString){
        // Splitting on the closing tag leaves each highlighted run at the end of a piece, preceded
        // by its opening tag.
        String [] arrays = spannableString.toString().split("</em>");
        SpannableString result = new SpannableString(spannableString.toString().replaceAll("<em>", "").replaceAll("</em>", ""));
        int flag = 0;
        for(String s:arrays){
            try {
                String[] split = s.split("<em>");
                // Offsets count in the stripped text, so the plain part before each opening tag is
                // added before the span is set.
                flag = flag + split[0].length();
                // A new span object is made for each run, since setting the same span again would
                // move it instead of adding a second one.
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#931905"));
                result.setSpan(colorSpan, flag, flag + split[1].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A piece without an opening tag throws at split[1] after flag has moved past its
                // plain text, which keeps later offsets right.
                flag = flag + split[1].length();
            }catch (Exception e){
            }
        }
        return result;
    }
}
