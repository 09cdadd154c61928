/*
 * Lists index news twenty at a time, with pull-to-refresh reloading from offset zero and scrolling
 * to the end loading the next page at an offset equal to the rows already held. `requestData`
 * records the mode in `mIsLoadMore` and sends the request. `onResponse`, reached on success and,
 * through `onErrorResponse`, on failure, uses that flag to replace or append rows, then releases
 * `mIsLoading` and runs any queued refresh. Tapping a row opens its link in `NewsWebActivity`.
 */
package com.welvarel.android.ui.news;

import android.content.Context;
import android.content.Intent;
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
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.news.StockNewsController;
import com.welvarel.android.model.news.NewsIndexModel;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.model2.news.IndexNewsResult;
import com.welvarel.android.storage.LocalCache;
import com.welvarel.android.utils.text.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IndexMoreNewsActivity extends BaseActivity implements Response.Listener<BaseModelTransport>,
        Response.ErrorListener, BaseModelTransport.TransportCacheHitListener, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout mRefreshLayout;
    private ListView mNewsList;
    private MoreNewsAdapter mAdapter;
    private List<NewsIndexModel> mData;
    private View mLoadingView;

    /**
     * Turned off when a reply brings no rows, which stops scroll paging. It is turned back on by
     * each pull-to-refresh.
     */
    private boolean mHasMoreData = true;
    private boolean mIsLoading = false;
    /**
     * Describes the request most recently sent. `onResponse` reads it to decide between replacing
     * and appending, so a new request must not start while a load-more is pending.
     */
    private boolean mIsLoadMore;
    /**
     * A pull made while a load-more is in flight. It runs when that request ends.
     */
    private boolean mRefreshPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_more_news);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.index_news_ptr_frame);
        mRefreshLayout.setOnRefreshListener(this);
        mNewsList = (ListView) findViewById(R.id.index_more_news_view);
        mNewsList.setEmptyView(findViewById(R.id.list_empty_view));
        mLoadingView = findViewById(R.id.loading_content);
    }

    private void initData() {
        if (mData == null) {
            mData = new ArrayList<NewsIndexModel>();
        }
        mAdapter = new MoreNewsAdapter();
        mNewsList.setAdapter(mAdapter);
        // The first load is a refresh from offset zero. The loading view stays until the first
        // reply, success or failure.
        requestData(false);
    }

    private void initListener() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NewsIndexModel item = mAdapter.getItem(position);
                if (item != null) {
                    if (!TextUtils.isEmpty(item.url)) {
                        NewsWebActivity.openStockNewsWebActivity(IndexMoreNewsActivity.this, item.url, "", item.title);
                    }
                }
            }
        });
        mNewsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging needs the scroll to be idle on the last row and `mHasMoreData` still set.
                // `mIsLoading` keeps a second page request out while one is pending.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        view.getLastVisiblePosition() == view.getCount() - 1 && mHasMoreData) {
                    if (!mIsLoading) {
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
        // A refresh may be sent while another refresh is pending, since both replace the list and
        // cannot be mixed up with an append.
        mHasMoreData = true;
        requestData(false);
    }

    private void requestData(boolean isLoadMore) {
        mIsLoadMore = isLoadMore;
        String request;
        if (!mIsLoadMore) {
            request = "{\"news\":[\"news.cnidx\",{\"limit\":20, \"offset\":0}]}";
        } else {
            // The offset is the count already shown. For example, after two full pages the list
            // holds 40 rows, so the next request asks for 20 from offset 40.
            long size = mData.size();
            request = String.format(Locale.US, "{\"news\":[\"news.cnidx\",{\"limit\":20, \"offset\":%d}]}", size);
        }
        // `this` serves as the listener for the request, and `KBaseDataListener` is built with
        // this activity as both the success and the error listener.
        BaseModelTransport modelTransport = StockNewsController.getInstance().buildMoreNewsRequestModel("", request, this);
        doRequest(true, modelTransport, new KBaseDataListener<BaseModelTransport>(this, this));
        // Cleared in onResponse, which a failure also calls.
        mIsLoading = true;
    }

    @Override
    public void onTransportCacheHit(LocalCache.CacheEntry cache) {
    }

    @Override
    public void onResponse(BaseModelTransport response) {
        if (response != null) {
            if (response.resultData != null) {
                // A null response, null result data or unparsable body changes no rows and does
                // not touch `mHasMoreData`. Only a parsed but empty list ends paging.
                IndexNewsResult modelResult = IndexNewsResult.parseJsonToResult(response.resultData);
                if (modelResult != null) {
                    List<NewsIndexModel> data = modelResult.newsList;
                    if (data != null && data.size() > 0) {
                        if (!mIsLoadMore) {
                            // A refresh swaps in the reply's list object. The adapter reads the
                            // `mData` field on each call, so it sees the new list after the
                            // notify.
                            mData = data;
                        } else {
                            mData.addAll(data);
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mHasMoreData = false;
                    }
                }
            }
        }
        mRefreshLayout.setRefreshing(false);
        mLoadingView.setVisibility(View.GONE);
        mIsLoading = false;
        // `mIsLoading` was cleared just above, so the replayed `onRefresh` passes its check and
        // reloads from offset zero.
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
            // Rows map one-to-one to `mData` with no header, so a click position indexes the list
            // directly.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public NewsIndexModel getItem(int position) {
            return mData != null ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(IndexMoreNewsActivity.this)
                        .inflate(R.layout.layout_news_more_list_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.more_news_title);
                holder.summary = (TextView) convertView.findViewById(R.id.more_news_summary);
                holder.stocks = (TextView) convertView.findViewById(R.id.more_news_stocks);
                holder.date = (TextView) convertView.findViewById(R.id.more_news_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NewsIndexModel model = getItem(position);
            if (model != null) {
                holder.title.setText(model.title);
                holder.stocks.setText(model.src);
                // `ptime` is in seconds and is scaled to milliseconds before formatting. For
                // example, 1500 becomes 1500000 ms.
                String timeStr = DateUtil.getStringFromPubTime(DateUtil.getStringDateTime(model.ptime * 1000L), "yyyy-MM-dd HH:mm:ss");
                holder.date.setText(timeStr);
            }
            return convertView;
        }
    }

    private class ViewHolder {
        public TextView title;
        public TextView summary;
        public TextView stocks;
        public TextView date;
    }

    public static void startIndexMoreNewsActivity(Context context) {
        Intent intent = new Intent(context, IndexMoreNewsActivity.class);
        context.startActivity(intent);
    }
}
