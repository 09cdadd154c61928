/*
 * Lists research report news with pull-to-refresh and offset-based loading at the bottom of the
 * list. requestData records in mIsLoadMore whether it is a load-more, builds a request through
 * StockNewsController and sends it with doRequest, with this fragment as both success and error
 * listener. onResponse uses mIsLoadMore to replace or append mData, then ends the spinner and
 * loading view and clears mIsLoading; errors take the same path as an empty reply. Because one
 * flag describes the request in flight, a refresh pulled during a load-more is held in
 * mRefreshPending and started when that reply arrives.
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

public class NewsRPTFragment extends BaseFragment implements Response.Listener<BaseModelTransport>,
        Response.ErrorListener, BaseModelTransport.TransportCacheHitListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mRefreshLayout;
    private ListView mNewsList;
    private View mLoadingView;
    /**
     * Kept across view rebuilds, since initData creates it only when null; a refresh replaces it
     * with the parsed list and load-more appends to it.
     */
    private List<NewsFocusModel> mData;
    private MoreNewsAdapter mAdapter;
    /**
     * Describes the latest request sent and is read by onResponse to choose between replacing and
     * appending.
     */
    private boolean mIsLoadMore;
    /**
     * Blocks a new load-more while any request is running.
     */
    private boolean mIsLoading = false;
    /**
     * A pull made while a load-more is in flight. It runs when that request ends.
     */
    private boolean mRefreshPending;

    public static NewsRPTFragment newInstance() {
        return new NewsRPTFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_rpt, container, false);
        initView(view);
        initData();
        initListener();
        return view;
    }

    private void initView(View view) {
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.report_news_ptr_frame);
        mRefreshLayout.setOnRefreshListener(this);
        mNewsList = (ListView) view.findViewById(R.id.report_news_list_view);
        mNewsList.setEmptyView(view.findViewById(R.id.list_empty_view));

        mLoadingView = view.findViewById(R.id.loading_content);
    }

    private void initData() {
        // Each view build still requests the first page, which replaces mData when it returns
        // items.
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
                // Positions map straight to mData indices, as no header rows are added here; rows
                // without a url do nothing.
                NewsFocusModel item = mAdapter.getItem(i);
                if (item != null && !TextUtils.isEmpty(item.url)) {
                    NewsWebActivity.openStockNewsWebActivity(getActivity(), item.url, item.hashid, item.title);
                }
            }
        });
        mNewsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滚动到底部
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == (view.getCount() - 1) && !mIsLoading) {
                    requestData(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onRefresh() {
        // A refresh pulled during another refresh is not held back and sends a new first-page
        // request.
        if (mIsLoading && mIsLoadMore) {
            // The load-more reply is told apart only by mIsLoadMore, so the refresh waits for it.
            mRefreshPending = true;
            return;
        }
        requestData(false);
    }

    private void requestData(boolean isLoadMore) {
        // Set before the request is sent because the reply handler reads it.
        mIsLoadMore = isLoadMore;
        String requestModel;
        if (!mIsLoadMore) {
            requestModel = "{\"news\":[\"news.reports\",{}]}";
        } else {
            // The offset is the number of items held: with 20 rows shown the request asks from
            // offset 20. Locale.US keeps the digits ASCII inside the JSON.
            requestModel = String.format(Locale.US, "{\"news\":[\"news.reports\",{\"offset\":%d}]}", mData.size());
        }
        BaseModelTransport model = StockNewsController.getInstance().buildMoreNewsRequestModel("", requestModel, this);
        KBaseDataListener<BaseModelTransport> baseResponse =
                new KBaseDataListener<BaseModelTransport>(this, this);
        doRequest(true, model, baseResponse);
        // Only onResponse clears this flag; a failure also calls it.
        mIsLoading = true;
    }

    @Override
    public void onTransportCacheHit(LocalCache.CacheEntry cache) {

    }

    @Override
    public void onResponse(BaseModelTransport baseModelTransport) {
        if (null != baseModelTransport
                && null != baseModelTransport.resultData) {
            MoreNewsResult result = MoreNewsResult.parseJsonToResult(baseModelTransport.resultData);
            if (result != null) {
                List<NewsFocusModel> list = result.newsList;
                // An empty or missing list leaves mData as it was, so a refresh that returns
                // nothing keeps the old rows and a load-more past the end adds nothing.
                if (list != null && list.size() > 0) {
                    if (!mIsLoadMore) {
                        // The parsed list itself becomes mData, and later pages are added to it.
                        mData = list;
                    } else {
                        mData.addAll(list);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        // These resets run for every reply, including the null passed by onErrorResponse.
        mRefreshLayout.setRefreshing(false);
        mLoadingView.setVisibility(View.GONE);
        mIsLoading = false;
        if (mRefreshPending) {
            mRefreshPending = false;
            // The spinner is shown again because calling onRefresh directly does not display it;
            // mIsLoading is already false, so the refresh is sent at once.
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
            return mData != null ? mData.size() : 0;
        }

        @Override
        public NewsFocusModel getItem(int i) {
            return mData != null ? mData.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Rows are inflated once and reused through the ViewHolder stored as the view's
                // tag.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_news_more_list_item, null);
                viewHolder.title = (TextView) convertView.findViewById(R.id.more_news_title);
                viewHolder.summary = (TextView) convertView.findViewById(R.id.more_news_summary);
                viewHolder.stocks = (TextView) convertView.findViewById(R.id.more_news_stocks);
                viewHolder.date = (TextView) convertView.findViewById(R.id.more_news_date);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            NewsFocusModel item = getItem(position);
            if (null != item) {
                viewHolder.title.setText(item.title);
                viewHolder.summary.setText(item.summary);
                // The stocks view shows the item's source field.
                viewHolder.stocks.setText(item.source);
                // ptime goes through DateUtil.getStringDateTime before being formatted with the
                // date-time pattern.
                viewHolder.date.setText(DateUtil.getStringFromPubTime(
                        DateUtil.getStringDateTime(item.ptime), "yyyy-MM-dd HH:mm:ss"));
            }

            return convertView;
        }
    }

    /**
     * Holds one row's text views so a reused row skips findViewById.
     */
    private class ViewHolder {
        public TextView title;
        public TextView summary;
        public TextView stocks;
        public TextView date;
    }
}
