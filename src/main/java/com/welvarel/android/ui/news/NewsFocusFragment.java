/*
 * Shows a pull-to-refresh list of focus news for the logged-in user, where each row has a title,
 * summary, publish time and up to two colored stock quote labels. Becoming visible, swiping down
 * or tapping the error view asks requestData for a fresh page, and a scroll that stops on the last
 * row asks for a further page. Responses land in mNewsItems, which the adapter reads directly: a
 * successful fresh page replaces it and is saved as cache, and a further page is appended to it.
 * Login and logout broadcasts empty the rows, and a logged-out user sees a login prompt instead of
 * the loading animation.
 */
package com.welvarel.android.ui.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.cotroller.news.StockNewsController;
import com.welvarel.android.cotroller.stock.StockStatusHelper;
import com.welvarel.android.model.news.NewsFocusListResult;
import com.welvarel.android.model.news.NewsFocusModel;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.ui.user.UserLoginActivity;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.utils.SystemUtil;
import com.welvarel.android.utils.text.DateUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

public class NewsFocusFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mRefreshLayout;

    private ListView mNewsList;

    private NewsFocusAdapter mAdapter;

    private InnerMessageReceiver mReceiver;
    private LocalBroadcastManager lbm;

    /**
     * Shared state of the fragment: the adapter reads its newsList, requestData takes the offset
     * and mTime from it, and the receiver clears it.
     */
    private NewsFocusListResult mNewsItems;

    /**
     * Becomes true after the first fresh page with errorCode 0; from then on a cached result
     * returned by requestData no longer replaces the rows.
     */
    private boolean mHasInit;

    /**
     * Set once a request has been issued and cleared in both single-response callbacks; the scroll
     * listener only asks for a further page while it is false.
     */
    private boolean mIsLoading = false;

    private View mLoadingView;

    private View mErrorView;

    private AnimationDrawable loadingDrawable;

    private View mUnLoginContent;

    public static NewsFocusFragment newInstance() {
        NewsFocusFragment fragment = new NewsFocusFragment();
        return fragment;
    }

    public NewsFocusFragment() {

    }

    /**
     * Set when a row opens its web page, so that leaving and coming back neither scrolls the list
     * to the top nor refetches; onVisible clears it again.
     */
    private boolean mIsOpenDetail = false;
    protected boolean isVisible;

    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser,
                                       boolean invokeInResumeOrPause) {
        if (isVisibleToUser) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            // Hiding the fragment puts the list back to its first row, except while a detail page
            // is open, so the reader returns to the same spot.
            if (!mIsOpenDetail) {
                mNewsList.setSelection(0);
            }
        }
    }

    protected void onVisible() {
        if (UserBaseModel.getLocalUserInfo().isLogin()) {
            // Coming back from a detail page only clears the flag and keeps the loaded rows; any
            // other showing asks for a fresh page.
            if (mIsOpenDetail) {
                mIsOpenDetail = false;
            } else {
                requestData(false);
            }
        }


        if (!UserBaseModel.getLocalUserInfo().isLogin()) {
            loadingDrawable.stop();
            mUnLoginContent.setVisibility(View.VISIBLE);
        } else {
            loadingDrawable.setVisible(true, true);
            loadingDrawable.start();
            mUnLoginContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The init steps run in this order because initData needs mNewsList from initView, and the
        // click listener from initListener reads mAdapter created in initData.
        View view = inflater.inflate(R.layout.fragment_news_focus, container, false);
        initView(view);
        initData();
        initListener(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // lbm is assigned in initData, so this relies on onCreateView having run for this
        // instance.
        lbm.unregisterReceiver(mReceiver);
    }

    private void initView(View view) {
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.news_focus_ptr_frame);
        mRefreshLayout.setOnRefreshListener(this);
        mUnLoginContent = view.findViewById(R.id.unlogin_content);
        mErrorView = view.findViewById(R.id.error_view);
        mLoadingView = view.findViewById(R.id.loading_content);

        ImageView loadingImage = (ImageView) view.findViewById(R.id.loading_progress);
        loadingDrawable = SystemUtil.getRefreshDrawable(getActivity());
        loadingImage.setImageDrawable(loadingDrawable);

        // Logged-out users get no loading view here; the login prompt itself is switched on from
        // onVisible.
        if (!UserBaseModel.getLocalUserInfo().isLogin()) {
            loadingDrawable.stop();
            mLoadingView.setVisibility(View.GONE);
        } else {
            loadingDrawable.start();
            mLoadingView.setVisibility(View.VISIBLE);
        }

        mNewsList = (ListView) view.findViewById(R.id.news_focus_list_view);
        // The empty view shows whenever the adapter count is zero, such as before the first
        // response or after a login broadcast clears the rows.
        mNewsList.setEmptyView(view.findViewById(R.id.list_empty_view));
    }

    private void initData() {
        mAdapter = new NewsFocusAdapter();
        mNewsList.setAdapter(mAdapter);

        // A receiver left from an earlier view is unregistered first. The last one registered here
        // is unregistered in onDestroy, not in onDestroyView.
        if (mReceiver != null) {
            lbm.unregisterReceiver(mReceiver);
        }
        mReceiver = new InnerMessageReceiver();
        IntentFilter myIntentFilter = new IntentFilter();
        // 添加其它动作
        myIntentFilter.addAction("ACTION_USER_LOGIN");
        myIntentFilter.addAction("ACTION_USER_LOGOUT");

        myIntentFilter.setPriority(100);
        lbm = LocalBroadcastManager.getInstance(getActivity());
        // LocalBroadcastManager delivers only broadcasts sent within this app's process; login and
        // logout are handled the same way by InnerMessageReceiver.
        lbm.registerReceiver(mReceiver, myIntentFilter);
    }

    private void initListener(View view) {
        mNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                NewsFocusModel item = mAdapter.getItem(position);
                // getItem yields null while no result is held, and rows without a url open
                // nothing.
                if (item != null && !TextUtils.isEmpty(item.url)) {
                    mIsOpenDetail = true;
                    NewsWebActivity.openStockNewsWebActivity(getActivity(), item.url, item.hashid, item.title);
                }
            }
        });
        mNewsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Fires when scrolling comes to rest with the last row in view, and only if no
                    // request is still running.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (!mIsLoading) {
                            requestData(true);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        view.findViewById(R.id.user_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), UserLoginActivity.class));
            }
        });


        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestData(false);
            }
        });
    }

    // 下拉刷新后，加载数据
    @Override
    public void onRefresh() {
        requestData(false);
    }

    private void requestData(final boolean isLoadMore) {
        long mtime = 0L;
        int offset = 0;
        if (null != mNewsItems) {
            if (null != mNewsItems.newsList) {
                if (!isLoadMore) {
                    mtime = mNewsItems.mTime;
                }
                // Both kinds of request send the number of rows held as the offset; only a fresh
                // request also sends the held mTime, and both stay 0 when nothing is held.
                // Example: with 20 rows, a load-more sends offset 20 and mtime 0.
                offset = mNewsItems.newsList.size();
            }
        }
        // The controller answers later through this listener and may also return a cached result
        // at once; only the two single-response callbacks do any work.
        NewsFocusListResult cache = StockNewsController.getInstance().getFocusNewsList(isLoadMore, offset, mtime, new NetClient.NetResponseListener() {
            @Override
            public void onSuccess(String cacheKey, String token, String url, Map<String, String> params, String response) {
                NewsFocusListResult temp = NewsFocusListResult.parseJsonToResult(response);
                if (null != temp) {
                    if (null != temp.newsList) {
                        if (isLoadMore) {
                            if (mNewsItems == null) {
                                // A further page that arrives before any first page starts from an
                                // empty result object.
                                mNewsItems = new NewsFocusListResult();
                            }
                            // An empty page leaves the rows unchanged, so the next stop at the
                            // bottom asks for the same offset again.
                            if (temp.newsList.size() > 0) {
                                mNewsItems.newsList.addAll(temp.newsList);
                            }
                        } else {
                            // 缓存
                            if (temp.errorCode == 0) {
                                // Only a successful fresh page replaces the rows; with a non-zero
                                // errorCode the old rows stay and mHasInit is unchanged. The raw
                                // response bytes are stored under a fixed key together with their
                                // mTime.
                                mNewsItems = temp;
                                NetClient.getInstance().saveNetCacheData("news_focus_cache_key", 0L, mNewsItems.mTime, response.getBytes());
                                mHasInit = true;
                                mErrorView.setVisibility(View.GONE);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Whatever the parse result, the refresh indicator, loading view and loading flag
                // are reset so that another request can start.
                mRefreshLayout.setRefreshing(false);
                loadingDrawable.stop();
                mLoadingView.setVisibility(View.GONE);
                mIsLoading = false;
            }

            @Override
            public void onSuccess(Map<String, String> cacheKeys, String token, Map<String, String> protocolKeys, Map<String, String> urls, Map<String, String> responses) {

            }

            @Override
            public void onFailed(String cacheKey, String token, String url, Map<String, String> params, int errorCode, String result) {
                if (token.equals("0x001101") && TextUtils.isEmpty(result)) {
                }
                mRefreshLayout.setRefreshing(false);
                // The error view only covers an empty list; when rows are already on screen, a
                // failure leaves them in place.
                if (null == mNewsItems || null == mNewsItems.newsList || mNewsItems.newsList.size() == 0) {
                    mErrorView.setVisibility(View.VISIBLE);
                } else {
                    mErrorView.setVisibility(View.GONE);
                }
                loadingDrawable.stop();
                mLoadingView.setVisibility(View.GONE);
                mIsLoading = false;
            }

            @Override
            public void onFailed(Map<String, String> cacheKeys, String token, Map<String, String> protocolKeys, Map<String, String> responses, int errorCode, String result) {

            }
        });
        // Cached data fills the list only until the first successful fresh page; after that the
        // cache returned here is ignored.
        if (!mHasInit && cache != null) {
            Loger.d("mHasInit: " + mHasInit);
            mNewsItems = cache;
            mAdapter.notifyDataSetChanged();
            mRefreshLayout.setRefreshing(false);
        }
        // Marks a request in flight until one of the callbacks resets it.
        mIsLoading = true;
    }

    private class NewsFocusAdapter extends BaseAdapter {

        public NewsFocusAdapter() {

        }

        @Override
        public int getCount() {
            // The count follows newsList directly, so newsList must be non-null whenever
            // mNewsItems is set.
            return mNewsItems != null ? mNewsItems.newsList.size() : 0;
        }

        @Override
        public NewsFocusModel getItem(int i) {
            return mNewsItems != null ? mNewsItems.newsList.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // ListView hands back recycled rows; the holder kept in the tag saves the findViewById
            // lookups when a row is reused.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_news_focus_list_item, null);
                viewHolder.title = (TextView) view.findViewById(R.id.focus_news_title);
                viewHolder.summary = (TextView) view.findViewById(R.id.focus_news_summary);
                viewHolder.stocks = (TextView) view.findViewById(R.id.focus_news_stocks);
                viewHolder.date = (TextView) view.findViewById(R.id.focus_news_date);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            NewsFocusModel item = getItem(i);
            if (item != null) {
                viewHolder.title.setText(item.title);
                viewHolder.summary.setText(item.summary);
                if (item.quotes != null && item.quotes.size() > 0) {
                    // An exception while building the quote labels is caught and ignored, so the
                    // label keeps whatever text it already had.
                    try {
                        setAttributeText(viewHolder.stocks, item.quotes);
                    } catch (Exception e) {
                    }
                } else {
                    viewHolder.stocks.setText("");
                }
                // ptime is multiplied by 1000 before formatting, treating it as seconds since the
                // epoch.
                viewHolder.date.setText(DateUtil.getStringFromPubTime(DateUtil.getStringDateTime(item.ptime * 1000L), "yyyy-MM-dd HH:mm:ss"));
                return view;
            }
            return view;
        }

        /**
         * Builds one line from at most two quotes, each as name, change and separator, and then
         * colors only the change part. In each quote array index 1 is the name, 4 the percent
         * change and 5 a state code; code "L" shows the percent, while other codes show the text
         * from StockStatusHelper.
         */
        private void setAttributeText(TextView labels, ArrayList<String[]> quotes) {
            StringBuilder labelsString = new StringBuilder();

            // States 0, 1 and 2 give the colors used for a positive change, a negative change, and
            // zero change or a non-percent state.
            int upColor = StockStatusHelper.getColorIntValueByState(getActivity(), 0);
            int downColor = StockStatusHelper.getColorIntValueByState(getActivity(), 1);
            int drawColor = StockStatusHelper.getColorIntValueByState(getActivity(), 2);
            DecimalFormat decimalFormat = new DecimalFormat("0.00");

            // Only the first two quotes are shown; a single quote stops the loop early.
            for (int x = 0; x < 2; x++) {
                if (x >= quotes.size()) {
                    break;
                }
                String[] symbol = quotes.get(x);

                // A missing name is shown as "--" so that the second pass can count it as two
                // characters.
                if (symbol[1] != null) {
                    labelsString.append(symbol[1]).append(" ");
                } else {
                    labelsString.append("--").append(" ");
                }

                if (symbol[5] != null && symbol[5].equals("L")) {
                    if (symbol[4] != null) {
                        Double value = Double.valueOf(symbol[4]);
                        String valueString = String.valueOf(value);
                        try {
                            // pad to two decimals when fewer are present
                            if (valueString.split("\\.").length <= 1 || valueString.split("\\.")[1].length() < 2) {
                                // Example: 1.5 becomes the string "1.5", which has one decimal, so
                                // it is reformatted as "1.50"; 1.234 keeps its three decimals.
                                valueString = decimalFormat.format(value);
                            }
                        } catch (Exception r_e) {
                        }

                        // Positive values get a leading plus; negative ones already carry their
                        // minus sign from the number text.
                        if (value > 0) {
                            labelsString.append("+").append(valueString).append("% ");
                        } else {
                            labelsString.append(valueString).append("% ");
                        }
                    } else {
                        // A missing percent shows "0.00%" followed by a space, six characters that
                        // the second pass skips with a fixed width.
                        labelsString.append("0.00%").append(" ");
                    }
                } else if (symbol[5] != null) {
                    labelsString.append(StockStatusHelper.getStockStateString(symbol[5])).append(" ");
                } else {
                    labelsString.append("--").append(" ");
                }
                // Each quote therefore ends in two spaces, which is what separates it from the
                // next one.
                labelsString.append(" ");
            }

            SpannableString content = new SpannableString(labelsString.toString());
            int length = 0;
            int startArcher = 0;
            int value = 0;
            // colour each quote's change part, skipping over the stock name
            for (int x = 0; x < 2; x++) {
                // The second pass must advance startArcher by exactly the characters the first
                // pass appended, or the colors land on the wrong text.
                if (x >= quotes.size()) {
                    break;
                }
                String[] symbol = quotes.get(x);
                if (symbol[1] != null) {
                    length = symbol[1].length();
                    // Skips the name and the space after it.
                    startArcher += (length + 1);
                } else {
                    startArcher += (2 + 1);
                }

                if (symbol[5] != null && symbol[5].equals("L")) {
                    if (symbol[4] != null) {
                        Float percent = Float.valueOf(symbol[4]);
                        String percentString = String.valueOf(percent);
                        try {
                            if (percentString.split("\\.").length <= 1 || percentString.split("\\.")[1].length() < 2) {
                                percentString = decimalFormat.format(percent);
                            }
                        } catch (Exception r_e) {
                        }

                        // length counts the digits plus the percent sign, and value adds the plus
                        // sign (if any) and the trailing space. Example: "ABC" at 1.5 gives "ABC
                        // +1.50%  "; startArcher is 4 after the name, length is 5 and value is 2,
                        // so the span covers 4 to 11, the seven characters "+1.50% ", and
                        // startArcher then moves to 11 and, after the final step, to 12.
                        length = percentString.length() + 1;
                        if (percent > 0) {
                            value = 2;
                            content.setSpan(new ForegroundColorSpan(upColor), startArcher, startArcher + length + value, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (percent < 0) {
                            // A negative value already holds its minus in length, so only the
                            // trailing space is added; "-2.30" gives length 6 and a span of seven
                            // characters.
                            value = 1;
                            content.setSpan(new ForegroundColorSpan(downColor), startArcher, startArcher + length + value, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            value = 1;
                            content.setSpan(new ForegroundColorSpan(drawColor), startArcher, startArcher + length + value, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        startArcher += (length + value);

                    } else {
                        // Colors the five characters "0.00%" and then also steps over the space
                        // after them.
                        content.setSpan(new ForegroundColorSpan(drawColor), startArcher, startArcher + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        startArcher += 6;
                    }
                } else if (symbol[5] != null) {
                    String state = StockStatusHelper.getStockStateString(symbol[5]);
                    // Colors the state text and then steps over it and its space.
                    content.setSpan(new ForegroundColorSpan(drawColor), startArcher, state.length() + startArcher, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    startArcher += (state.length() + 1);
                } else {
                    // Colors the two-character "--" and steps over it and its space.
                    content.setSpan(new ForegroundColorSpan(drawColor), startArcher, startArcher + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    startArcher += (2 + 1);
                }

                // Steps over the extra separator space appended at the end of each quote.
                startArcher += 1;
            }
            labels.setText(content);
        }
    }

    private class ViewHolder {
        public TextView title;
        public TextView summary;
        public TextView stocks;
        public TextView date;
    }

    private class InnerMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched ignoring case, and login and logout are treated alike.
            if (intent.getAction().equalsIgnoreCase("ACTION_USER_LOGOUT") || intent.getAction()
                    .equalsIgnoreCase("ACTION_USER_LOGIN")) {
                if (mNewsItems != null && mNewsItems.newsList != null) {
                    // The rows are emptied in place, so the held mTime stays and the next fresh
                    // request sends offset 0; nothing is fetched here.
                    mNewsItems.newsList.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
