/*
 * Shows a feed of short news rows, grouped under a day label, where a tap expands or collapses a
 * row. Each request goes through StockNewsController.getCLSNews, which returns a cached result at
 * once and reports the network reply later through a NetResponseListener. That cached result fills
 * the list only until a first-page reply succeeds and sets mHasInit. Requests are sent whenever
 * the fragment becomes visible, on a pull, on a tap of the error view, and when scrolling rests on
 * the last row. Whenever mNewsItems changes, setTitleLabels must run before notifyDataSetChanged,
 * since getView reads the labels by position.
 */
package com.welvarel.android.ui.news;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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
import com.welvarel.android.model.news.NewsCLSListResult;
import com.welvarel.android.model.news.NewsCLSModel;
import com.welvarel.android.utils.SystemUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NewsCLSFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the rows and their mTime. A successful refresh, or the cache before init, replaces it;
     * load-more appends to its list.
     */
    private NewsCLSListResult mNewsItems;
    private NewsCLSAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private ListView mNewsList;
    private View mLoadingView;
    /**
     * Started when the fragment becomes visible, and stopped when it is hidden or when a reply or
     * cached result arrives.
     */
    private AnimationDrawable loadingDrawable;
    private View mErrorView;

    private boolean mIsLoading = false;
    /**
     * Set only by a non-empty first-page reply. After that, the cached value returned by
     * getCLSNews is ignored.
     */
    private boolean mHasInit;

    public NewsCLSFragment() {

    }

    /**
     * Takes no arguments; the feed is not tied to a stock.
     */
    public static NewsCLSFragment newInstance() {
        NewsCLSFragment fragment = new NewsCLSFragment();
        return fragment;
    }

    protected boolean isVisible;

    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser,
                                       boolean invokeInResumeOrPause) {
        // Each time the fragment becomes visible it sends a first-page request. Hiding it stops
        // the animation and scrolls back to the top.
        if (isVisibleToUser) {
            isVisible = true;
            onVisible();
            loadingDrawable.start();
        } else {
            isVisible = false;
            loadingDrawable.stop();
            mNewsList.setSelection(0);
        }
    }

    protected void onVisible() {
        requestData(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_cls, container,
                false);
        initView(view);
        initData();
        initListener();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes the tag under which this feed's requests are filed to cancelAllRequest when the
        // fragment is destroyed.
        cancelAllRequest("CLS_NEWS_REQUEST_TAG");
    }

    private void initView(View view) {
        mRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.news_cls_ptr_frame);
        mRefreshLayout.setOnRefreshListener(this);
        mNewsList = (ListView) view.findViewById(R.id.news_cls_list_view);
        mNewsList.setEmptyView(view.findViewById(R.id.list_empty_view));
        mErrorView = view.findViewById(R.id.error_view);
        mLoadingView = view.findViewById(R.id.loading_content);

        // The loading animation becomes the image's background. setVisible(true, true) restarts it
        // from its first frame.
        ImageView img = (ImageView) view.findViewById(R.id.loading_progress);
        loadingDrawable = SystemUtil.getRefreshDrawable(getActivity());
        img.setBackgroundDrawable(loadingDrawable);
        loadingDrawable.setVisible(true, true);
        // Stays visible until either the cached result or a reply hides it.
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void initData() {
        mAdapter = new NewsCLSAdapter();
        mNewsList.setAdapter(mAdapter);
        // Starts from an empty result rather than null; requestData and the adapter still check
        // its list for null.
        mNewsItems = new NewsCLSListResult();
    }

    private void initListener() {
        mNewsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The count check keeps an empty list from asking for a next page when it
                    // settles.
                    if (view.getLastVisiblePosition() == view.getCount() - 1
                            && view.getCount() > 0 && !mIsLoading) {
                        requestData(true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        mNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                // isExpand is stored on the model itself. It survives row recycling, but a refresh
                // that replaces the list resets it.
                NewsCLSModel model = (NewsCLSModel) adapterView.getAdapter().getItem(i);
                if (model != null) {
                    model.isExpand = !model.isExpand;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // A tap on the error view retries the first page.
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestData(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        requestData(false);
    }

    private void requestData(boolean isLoadMore) {
        // Offset is the current row count in both modes, and only a refresh sends the stored
        // mTime. For example, with 30 rows loaded, a load-more sends offset 30 and mtime 0, and a
        // refresh sends offset 30 and the saved mTime.
        long mtime = 0;
        int offset = 0;
        if (mNewsItems != null && mNewsItems.newsList != null) {
            if (!isLoadMore) {
                mtime = mNewsItems.mTime;
            }
            offset = mNewsItems.newsList.size();
        }
        // The return value is the cached result, which may be null. The network reply comes later
        // through one of the single-key callbacks below.
        NewsCLSListResult cache = StockNewsController
                .getInstance().getCLSNews(isLoadMore, offset, mtime,
                        new NetClient.NetResponseListener() {
                            @Override
                            public void onFailed(String cacheKey, String token,
                                                 String uri, Map<String, String> params, int code,
                                                 String msg) {
                                if (TextUtils.isEmpty(msg)) {
                                }
                                // The error view appears only when there are no rows to show;
                                // otherwise the existing rows stay and the view is hidden.
                                if (mNewsItems == null
                                        || mNewsItems.newsList == null
                                        || mNewsItems.newsList.size() == 0) {
                                    mErrorView.setVisibility(View.VISIBLE);
                                } else {
                                    mErrorView.setVisibility(View.GONE);
                                }

                                // Ends the loading state so that scrolling and pulls can send new
                                // requests.
                                mRefreshLayout.setRefreshing(false);
                                loadingDrawable.stop();
                                mLoadingView.setVisibility(View.GONE);
                                mIsLoading = false;
                            }

                            @Override
                            public void onFailed(
                                    Map<String, String> cacheKeys,
                                    String token,
                                    Map<String, String> kql,
                                    Map<String, String> params, int code,
                                    String msg) {
                            }

                            @Override
                            public void onSuccess(String cacheKey,
                                                  String originUrl, String targetUrl,
                                                  Map<String, String> params, String cacheData) {
                                // A reply that cannot be parsed, or that is empty, leaves the list
                                // untouched but still ends the load below.
                                NewsCLSListResult temp = NewsCLSListResult.parseJsonToResult(cacheData);
                                if (temp != null && temp.newsList != null
                                        && temp.newsList.size() > 0) {
                                    if (isLoadMore) {
                                        if (mNewsItems == null) {
                                            mNewsItems = new NewsCLSListResult();
                                        }
                                        mNewsItems.newsList.addAll(temp.newsList);
                                    } else {
                                        if (temp.newsList.size() > 0) {
                                            mNewsItems = temp;
                                            // The raw reply text is stored under
                                            // "news_cls_cache_key", with 0 and the reply's mTime,
                                            // as bytes in the platform default charset.
                                            NetClient
                                                    .getInstance()
                                                    .saveNetCacheData(
                                                            "news_cls_cache_key",
                                                            0, mNewsItems.mTime,
                                                            cacheData.getBytes());
                                            mHasInit = true;
                                        }
                                    }
                                    // Labels are rebuilt before the refresh of the view, because
                                    // getView looks them up by position.
                                    mAdapter.setTitleLabels();
                                    mAdapter.notifyDataSetChanged();
                                }
                                mRefreshLayout
                                        .setRefreshing(false);
                                loadingDrawable.stop();
                                mLoadingView.setVisibility(View.GONE);
                                mIsLoading = false;
                            }

                            @Override
                            public void onSuccess(Map<String, String> cacheKeys,
                                                  String token, Map<String, String> kql,
                                                  Map<String, String> params,
                                                  Map<String, String> response) {
                            }
                        });
        // Before the first successful refresh, the cached result fills the list at once.
        // mIsLoading is not cleared here, so the list end does not send a new request while the
        // network reply is still awaited.
        if (!mHasInit && cache != null) {
            mNewsItems = cache;
            mAdapter.setTitleLabels();
            mAdapter.notifyDataSetChanged();
            mRefreshLayout.setRefreshing(false);
            loadingDrawable.stop();
            mLoadingView.setVisibility(View.GONE);
        }
        // Cleared only by the single-key onFailed and onSuccess callbacks.
        mIsLoading = true;
    }

    private class NewsCLSAdapter extends BaseAdapter {

        /**
         * Positions of the first row of each day, filled by setTitleLabels.
         */
        private List<Integer> mTitleLabels = new ArrayList<>();

        /**
         * sdf parses ptime, and daySDF and hourSDF turn the parsed time into the day and time
         * labels. All three use the device locale.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        private SimpleDateFormat daySDF = new SimpleDateFormat("M月d日",
                Locale.getDefault());
        private SimpleDateFormat hourSDF = new SimpleDateFormat("HH:mm",
                Locale.getDefault());

        @Override
        public int getCount() {
            return mNewsItems != null && mNewsItems.newsList != null ? mNewsItems.newsList
                    .size() : 0;
        }

        @Override
        public NewsCLSModel getItem(int i) {
            return mNewsItems != null && mNewsItems.newsList != null ? mNewsItems.newsList
                    .get(i) : null;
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
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.layout_news_cls_list_item, null);
                viewHolder.summary = (TextView) convertView
                        .findViewById(R.id.cls_news_summary);
                viewHolder.timeDay = (TextView) convertView
                        .findViewById(R.id.time_label_day);
                viewHolder.timeHour = (TextView) convertView
                        .findViewById(R.id.time_label_hour);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            NewsCLSModel model = getItem(position);
            if (model != null) {
                String hour = "";
                String day = "";
                // If ptime does not match the pattern, both labels stay empty strings.
                try {
                    Date date = sdf.parse(model.ptime);
                    hour = hourSDF.format(date);
                    day = daySDF.format(date);
                } catch (ParseException e) {
                }
                if (!TextUtils.isEmpty(model.content)) {
                    viewHolder.summary.setText(model.content);
                } else {
                    viewHolder.summary.setText("");
                }

                // Expanded rows get a limit of 1000 lines; collapsed rows show 3.
                if (model.isExpand) {
                    viewHolder.summary.setMaxLines(1000);
                } else {
                    viewHolder.summary.setMaxLines(3);
                }

                // Rows with recommended equal to 1 are drawn in red, and all others in grey.
                if (model.recommended == 1) {
                    viewHolder.summary.setTextColor(getResources().getColor(
                            R.color.text_red_color));
                } else {
                    viewHolder.summary.setTextColor(Color.parseColor("#999999"));
                }

                // A recycled view may carry a visible day label, so every other row hides it
                // explicitly.
                if (mTitleLabels.contains(position)) {
                    viewHolder.timeDay.setText(day);
                    viewHolder.timeDay.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.timeDay.setVisibility(View.GONE);
                }
                // The time label is set on every row, the first row of a day included.
                viewHolder.timeHour.setText(hour);
            }

            return convertView;
        }

        // Records the positions where a new day begins, so the day label is shown there
        public void setTitleLabels() {
            mTitleLabels.clear();
            String lastDate = "";
            // getCount returns 0 when the list is null, so the loop never reads a missing list.
            if (getCount() > 0) {
                for (int i = 0; i < mNewsItems.newsList.size(); i++) {
                    NewsCLSModel model = mNewsItems.newsList.get(i);
                    // The day part is the text before the first space of ptime, which has the form
                    // yyyy-MM-dd HH:mm:ss. If the rows' day parts run A, A, B, labels go at
                    // positions 0 and 2.
                    String temp = model.ptime.split(" ")[0];
                    if (TextUtils.isEmpty(lastDate) || !lastDate.equals(temp)) {
                        mTitleLabels.add(i);
                        lastDate = temp;
                    }
                }
            }
        }
    }

    /**
     * Holds the three text views of one row, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public TextView summary;
        public TextView timeDay;
        public TextView timeHour;
    }
}
