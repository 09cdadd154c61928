/*
 * Shows a paged news list for one stock code, filtered by a news type unless that type is "ALL".
 * onCreateView inflates the layout, binds an adapter over mData and sends the first-page request.
 * An idle scroll that rests on the last row asks for the next page, and a pull asks for the first
 * page again. Every reply, failed ones included, ends in onResponse. It replaces or extends mData
 * according to mIsLoadMore, then clears the loading state and runs any refresh that was waiting.
 * The adapter reads mData directly, so any new list must be stored there before
 * notifyDataSetChanged.
 */
package com.welvarel.android.ui.news;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.R;
import com.welvarel.android.api2.KBaseDataListener;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.cotroller.news.StockNewsController;
import com.welvarel.android.model.news.NewsFocusModel;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.model2.news.MoreNewsResult;
import com.welvarel.android.storage.LocalCache;
import com.welvarel.android.utils.text.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MoreNewsListFragment extends BaseFragment implements Response.Listener<BaseModelTransport>,
        Response.ErrorListener, BaseModelTransport.TransportCacheHitListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private final static String ARG_NEWS_TYPE = "ARG_NEWS_TYPE";
    private final static String ARG_STOCK_CODE = "ARG_STOCK_CODE";

    /**
     * Read by requestData: "ALL" leaves the type out of the query, and any other value is sent as
     * its "type" field.
     */
    private String mNewsType;
    private String mStockCode;

    private SwipeRefreshLayout mRefreshLayout;
    private ListView mNewsList;
    private MoreNewsAdapter mAdapter;
    /**
     * The adapter's backing list. A first-page reply replaces it and a load-more reply appends to
     * it; its size is the offset sent for the next page.
     */
    private List<NewsFocusModel> mData;
    /**
     * Shown by the layout until the first reply of any kind hides it.
     */
    private View mLoadingView;

    private boolean mIsLoadMore;
    private boolean mIsLoading = false;
    /**
     * A pull made while a load-more is in flight. It runs when that request ends.
     */
    private boolean mRefreshPending;

    public MoreNewsListFragment() {
    }

    /**
     * The arguments go into a Bundle, so a fragment the system recreates gets them back in
     * onCreate.
     */
    public static MoreNewsListFragment newInstance(String newsType, String stockCode) {
        MoreNewsListFragment fragment = new MoreNewsListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NEWS_TYPE, newsType);
        args.putString(ARG_STOCK_CODE, stockCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNewsType = getArguments().getString(ARG_NEWS_TYPE);
            mStockCode = getArguments().getString(ARG_STOCK_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_news_list, container, false);
        // Order matters: initData needs the list view found by initView, and it sends the first
        // request before the listeners are attached.
        initView(view);
        initData();
        initListener();
        return view;
    }

    private void initView(View view) {
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.more_news_ptr_frame);
        mRefreshLayout.setOnRefreshListener(this);
        mNewsList = (ListView) view.findViewById(R.id.more_news_list_view);
        mNewsList.setEmptyView(view.findViewById(R.id.list_empty_view));
        mLoadingView = view.findViewById(R.id.loading_content);
    }

    private void initData() {
        // An existing list is kept, so a recreated view over the same fragment instance still
        // shows the items already loaded.
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mAdapter = new MoreNewsAdapter();
        mNewsList.setAdapter(mAdapter);
        requestData(false);
    }

    private void initListener() {
        mNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes mData directly. Only rows with a non-empty url open the
                // web page.
                NewsFocusModel model = mAdapter.getItem(i);
                if (model != null && !TextUtils.isEmpty(model.url)) {
                    NewsWebActivity.openStockNewsWebActivity(getActivity(), model.url, model.hashid, model.title);
                }
            }
        });
        mNewsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Runs only once scrolling stops. For example, with 20 rows and row 19
                    // visible, this asks for the page at offset 20, unless a request is already
                    // running.
                    if (view.getLastVisiblePosition() == view.getCount() - 1 && !mIsLoading) {
                        requestData(true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onRefresh() {
        if (mIsLoading && mIsLoadMore) {
            // The load-more reply is told apart only by mIsLoadMore, so the refresh waits for it.
            mRefreshPending = true;
            return;
        }
        requestData(false);
    }

    /**
     * Stores the mode in mIsLoadMore because onResponse reads it to choose between replacing and
     * appending. onRefresh waits while a load-more is in flight, so the mode stays that of the
     * request in flight.
     */
    private void requestData(boolean isLoadMore) {
        mIsLoadMore = isLoadMore;
        String kql = null;

        // There are four query shapes: with or without "type", and with or without "offset". Only
        // load-more adds an offset, equal to the current row count.
        if (mNewsType.equals("ALL")) {
            if (!mIsLoadMore) {
                kql = String.format(Locale.getDefault(), "{\"news\":[\"news.symbols\",{\"symbols\":[\"%s\"]}]}",
                        mStockCode);
            } else {
                kql = String.format(Locale.US,
                        "{\"news\":[\"news.symbols\",{\"symbols\":[\"%s\"], \"offset\":%d}]}", mStockCode,
                        mData.size());
            }
        } else {
            if (!mIsLoadMore) {
                kql = String.format(Locale.getDefault(),
                        "{\"news\":[\"news.symbols\",{\"symbols\":[\"%s\"], \"type\":\"%s\"}]}", mStockCode, mNewsType);
            } else {
                kql = String.format(Locale.US,
                        "{\"news\":[\"news.symbols\",{\"symbols\":[\"%s\"], \"type\":\"%s\", \"offset\":%d}]}",
                        mStockCode, mNewsType, mData.size());
            }
        }

        // Passes an empty first argument and this fragment as the cache-hit listener;
        // onTransportCacheHit does nothing with a hit.
        BaseModelTransport modelTransport = StockNewsController.getInstance().buildMoreNewsRequestModel("", kql, this);
        doRequest(true, modelTransport, new KBaseDataListener<BaseModelTransport>(this, this));
        // The scroll listener checks this flag so it does not ask for the next page twice. Only
        // onResponse clears it; a failure also calls it.
        mIsLoading = true;
    }

    @Override
    public void onTransportCacheHit(LocalCache.CacheEntry cache) {

    }

    @Override
    public void onResponse(BaseModelTransport baseModelTransport) {
        if (baseModelTransport != null && baseModelTransport.resultData != null) {
            MoreNewsResult result = MoreNewsResult.parseJsonToResult(baseModelTransport.resultData);
            if (result != null) {
                List<NewsFocusModel> temp = result.newsList;
                // A missing or empty list leaves mData as it is. A refresh that returns nothing
                // keeps the old rows, and an empty last page adds none.
                if (temp != null && temp.size() > 0) {
                    if (!mIsLoadMore) {
                        mData = temp;
                    } else {
                        mData.addAll(temp);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        // Runs whatever the reply held, so the spinner and the loading view always end.
        mRefreshLayout.setRefreshing(false);
        mLoadingView.setVisibility(View.GONE);
        mIsLoading = false;
        // This runs after mIsLoading is cleared, so onRefresh now goes on to requestData(false)
        // instead of waiting again. setRefreshing(true) shows the spinner for that second request.
        if (mRefreshPending) {
            mRefreshPending = false;
            mRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    /**
     * A failure ends the load as an empty reply does, so later pages and a waiting refresh can run.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        onResponse(null);
    }

    private class MoreNewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The null checks let the adapter answer before any list exists.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public NewsFocusModel getItem(int i) {
            return mData != null ? mData.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated without a parent, then cached with its views in a ViewHolder tag for
                // recycled rows.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_news_more_list_item, null);
                viewHolder.title = (TextView) convertView.findViewById(R.id.more_news_title);
                viewHolder.summary = (TextView) convertView.findViewById(R.id.more_news_summary);
                viewHolder.stocks = (TextView) convertView.findViewById(R.id.more_news_stocks);
                viewHolder.date = (TextView) convertView.findViewById(R.id.more_news_date);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            NewsFocusModel model = getItem(position);
            if (model != null) {
                viewHolder.title.setText(model.title);
                viewHolder.summary.setText(model.summary);
                viewHolder.stocks.setText(model.source);
                // ptime is turned into a date-time string by DateUtil, along with the pattern the
                // row displays.
                viewHolder.date.setText(DateUtil.getStringFromPubTime(DateUtil.getStringDateTime(model.ptime), "yyyy-MM-dd HH:mm:ss"));
            }

            return convertView;
        }
    }

    /**
     * Holds the four text views of one row, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public TextView title;
        public TextView summary;
        public TextView stocks;
        public TextView date;
    }
}
