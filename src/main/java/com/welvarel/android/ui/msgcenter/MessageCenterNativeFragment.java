/*
 * Shows a message list with swipe-to-refresh and scroll-to-bottom paging, with an optional
 * market-quotes header that refreshes on a timer while the page is visible. `getDataByTarget` and
 * `refreshHeader` share the `isLoading` flag, so only one request runs at a time. A pull made
 * while either is in flight is held in `mRefreshPending` and replayed by `runPendingRefresh` from
 * each of their callbacks. The timer posts `AutoRefreshThread` on a background `HandlerThread`.
 * The runnable hops to the main looper to call `refreshHeader`, then reschedules itself.
 * `startAutoRefresh` and `stopAutoRefresh` build and tear down that thread as visibility changes.
 */
package com.welvarel.android.ui.msgcenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.welvarel.android.R;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.cotroller.stock.StockRefreshManager;
import com.welvarel.android.model2.discovery.MessageEntity;
import com.welvarel.android.model2.discovery.QuoteEntity;
import com.welvarel.android.utils.text.StringUtil;
import com.welvarel.android.widget.MessageCenterMarketHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MessageCenterNativeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * The adapter is built over this same list object, so it is only cleared and filled in place,
     * and each change is followed by `notifyDataSetChanged`.
     */
    private List<MessageEntity> mData = new ArrayList<>();
    /**
     * Holds the last non-empty quote list, so a reply without quotes redraws the header with the
     * previous values instead of blanking it.
     */
    private List<QuoteEntity> mQuote = new ArrayList<>();
    private SwipeRefreshLayout mRefreshLayout;
    private ListView mMessageCenterList;
    private MessageCenterListAdapter mAdapter;
    private MessageCenterMarketHeader mHeaderView;

    private static final String ARG_TARGET = "ARG_TARGET";
    private static final String ARG_SHOW_HEADER = "ARG_SHOW_HEADER";
    private String mTarget;
    private boolean mShowHeader;

    /**
     * Shared by the list request and the header-only request. It is set before sending and cleared
     * in both String callbacks of each, so a second call while one is pending is dropped by the
     * guards.
     */
    private boolean isLoading;
    private boolean mRefreshPending;
    private View mEmptyView;
    private View mErrorView;

    /**
     * These three are created together in `startAutoRefresh` and nulled together in
     * `stopAutoRefresh`. A null `mHandler` therefore means no timer is running.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private AutoRefreshThread mThread;

    public static MessageCenterNativeFragment newInstance(String target, boolean showHeader) {
        MessageCenterNativeFragment fragment = new MessageCenterNativeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TARGET, target);
        args.putBoolean(ARG_SHOW_HEADER, showHeader);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {
        // Only the quote header is refreshed on a timer, so without it visibility changes start
        // nothing.
        if (mShowHeader) {
            if (isVisibleToUser) {
                startAutoRefresh();
            } else {
                stopAutoRefresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTarget = getArguments().getString(ARG_TARGET);
            mShowHeader = getArguments().getBoolean(ARG_SHOW_HEADER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message_center_native, container, false);
        initView(rootView);
        initData();
        initListener();
        return rootView;
    }

    private void initView(View view) {
        mMessageCenterList = (ListView) view.findViewById(R.id.msg_native_list_view);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.msg_native_ptr_frame);
        mEmptyView = view.findViewById(R.id.list_empty_view);
        mMessageCenterList.setEmptyView(mEmptyView);
        mErrorView = view.findViewById(R.id.error_view);
    }

    private void initData() {
        mHeaderView = new MessageCenterMarketHeader(getActivity());
        // With quotes on, the market header heads the list. Otherwise a plain text header is
        // inflated. Either way the list has one header row, which `getCount` in the scroll
        // listener includes.
        if (mShowHeader) {
            mMessageCenterList.addHeaderView(mHeaderView);
        } else {
            View header = getActivity().getLayoutInflater().inflate(R.layout.layout_message_center_text_header, null);
            mMessageCenterList.addHeaderView(header);
        }
        mAdapter = new MessageCenterListAdapter(getContext(), mData, mShowHeader);
        mMessageCenterList.setAdapter(mAdapter);
        // First load passes `false`, so the request carries an empty `last` value and fills the
        // list from the start.
        getDataByTarget(false);
    }

    private void initListener() {
        mRefreshLayout.setOnRefreshListener(this);
        mMessageCenterList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires once scrolling stops with the final row visible. `getCount` covers the
                // header row plus the adapter rows.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        view.getLastVisiblePosition() == view.getCount() - 1 && view.getCount() > 0) {
                    if (!isLoading) {
                        getDataByTarget(true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDataByTarget(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        if (isLoading) {
            // Runs when the request in flight ends; the spinner keeps turning until then.
            mRefreshPending = true;
            return;
        }
        getDataByTarget(false);
    }

    /**
     * Called at the end of every callback after `isLoading` is cleared, so the queued pull can get
     * through the guard. Re-setting refreshing keeps the spinner up, since the callback just
     * turned it off.
     */
    private void runPendingRefresh() {
        if (mRefreshPending) {
            mRefreshPending = false;
            mRefreshLayout.setRefreshing(true);
            getDataByTarget(false);
        }
    }

    private void getDataByTarget(boolean isAppend) {
        // A call made while another request is pending is ignored outright; only `onRefresh`
        // queues it.
        if (!isLoading) {
            isLoading = true;
            String request;
            // The first placeholder is the paging cursor and the second is `mTarget`. With the
            // header, the same request also asks for quotes on three fixed symbols.
            if (mShowHeader) {
                request = "{\"mc_list\":[\"mc\",{\"last\":\"%s\",\"pub\":\"%s\"}], " +
                        "\"quotes\": [\"quote\", {\"mtime\": 0, \"symbols\":[\"sh000001\", \"sz399001\", \"sz399006\"], \"fields\": \"nmcgdflatl\"}]}";
            } else {
                request = "{\"mc_list\":[\"mc\",{\"last\":\"%s\",\"pub\":\"%s\"}]}";
            }
            String uri;
            if (isAppend) {
                // Appending pages from the id of the last loaded message. For example, with the
                // last item id "m42" and target "t", the list part becomes
                // `{"last":"m42","pub":"t"}`; a refresh sends `"last":""`.
                String lastId = mData.get(mData.size() - 1).id;
                uri = String.format(Locale.getDefault(), request, lastId, mTarget);
            } else {
                uri = String.format(Locale.getDefault(), request, "", mTarget);
            }
            // The MD5 of the full request string is passed as the request token, so identical
            // requests share one token.
            String token = StringUtil.toMd5(uri);
            NetClient.getInstance().sendRequest("MessageCenterNativeFragment", token, true, uri, null,
                    new NetClient.NetResponseListener() {
                        @Override
                        public void onSuccess(String cacheKey, String token, String url, Map<String, String> header, String msg) {
                            List<MessageEntity> data = MessageEntity.parseJsonToResult(msg);
                            // An empty or unparsable list reply leaves the current rows as they
                            // are. Only a non-empty reply to a refresh clears them first.
                            if (data != null && data.size() > 0) {
                                if (!isAppend) {
                                    mData.clear();
                                }
                                mData.addAll(data);
                                mAdapter.notifyDataSetChanged();
                            }
                            if (mShowHeader) {
                                List<QuoteEntity> quote = QuoteEntity.parseJsonToResult(msg);
                                if (quote != null && quote.size() > 0) {
                                    mQuote = quote;
                                }
                                mHeaderView.setShowValue(mQuote);
                            }
                            mRefreshLayout.setRefreshing(false);
                            mErrorView.setVisibility(View.GONE);
                            isLoading = false;
                            runPendingRefresh();
                        }

                        @Override
                        public void onFailed(String cacheKey, String token, String url, Map<String, String> header, int err_code, String msg) {
                            // The error view replaces the list only when nothing has been loaded.
                            // With rows already shown, a failure just stops the spinner.
                            if (mData == null || mData.size() == 0) {
                                mErrorView.setVisibility(View.VISIBLE);
                            } else {
                                mErrorView.setVisibility(View.GONE);
                            }
                            mRefreshLayout.setRefreshing(false);
                            isLoading = false;
                            runPendingRefresh();
                        }

                        @Override
                        public void onSuccess(Map<String, String> cacheKey, String token, Map<String, String> url, Map<String, String> header, Map<String, String> mscMsg) {

                        }

                        @Override
                        public void onFailed(Map<String, String> cacheKey, String token, Map<String, String> url, Map<String, String> header, int err_code, String msg) {

                        }
                    });
        }
    }

    /**
     * Sends only the quotes request. Because it takes `isLoading`, a timer tick during a list load
     * is skipped, and a pull during a tick waits in `mRefreshPending`.
     */
    private void refreshHeader() {
        if (!isLoading) {
            isLoading = true;
            String request = "{\"quotes\": [\"quote\", {\"mtime\": 0, \"symbols\":[\"sh000001\", \"sz399001\", \"sz399006\"], \"fields\": \"nmcgdflatl\"}]}";
            String token = StringUtil.toMd5(request);
            NetClient.getInstance().sendRequest("MessageCenterNativeFragment", token, true, request, null,
                    new NetClient.NetResponseListener() {
                        @Override
                        public void onSuccess(String cacheKey, String token, String url, Map<String, String> header, String msg) {
                            // Success with non-empty quotes replaces `mQuote`. Failure leaves the
                            // header untouched but still releases `isLoading`.
                            if (mShowHeader) {
                                List<QuoteEntity> quote = QuoteEntity.parseJsonToResult(msg);
                                if (quote != null && quote.size() > 0) {
                                    mQuote = quote;
                                }
                                mHeaderView.setShowValue(mQuote);
                            }
                            isLoading = false;
                            runPendingRefresh();
                        }

                        @Override
                        public void onFailed(String cacheKey, String token, String url, Map<String, String> header, int err_code, String msg) {
                            isLoading = false;
                            runPendingRefresh();
                        }

                        @Override
                        public void onSuccess(Map<String, String> cacheKey, String token, Map<String, String> url, Map<String, String> header, Map<String, String> mscMsg) {

                        }

                        @Override
                        public void onFailed(Map<String, String> cacheKey, String token, Map<String, String> url, Map<String, String> header, int err_code, String msg) {

                        }
                    });
        }
    }

    private void startAutoRefresh() {
        // Reuses a running handler thread. The first start, or the first after a stop, builds a
        // new one because stop quits the looper.
        if (mHandler == null) {
            mHandlerThread = new HandlerThread("MCAutoRefresh");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        if (mThread == null) {
            mThread = new AutoRefreshThread();
        }
        // The interval is read in seconds and turned into milliseconds, e.g. 5 gives a first tick
        // after 5000 ms.
        long time = StockRefreshManager.getRefreshInterval() * 1000L;
        mHandler.postDelayed(mThread, time);
    }

    private void stopAutoRefresh() {
        if (mHandler != null && mThread != null) {
            mHandler.removeCallbacks(mThread);
            // Quitting the looper ends the background thread, so every field is nulled and the
            // next start builds fresh ones.
            mHandler.getLooper().quit();
            mHandler = null;
            mHandlerThread = null;
            mThread = null;
        }
    }

    /**
     * Runs on the background handler thread and only schedules work. The next tick is posted here,
     * so each run chains the following one.
     */
    private class AutoRefreshThread implements Runnable {
        @Override
        public void run() {
            long time = StockRefreshManager.getRefreshInterval() * 1000L;
            // The interval is re-read each tick. A value of zero or less posts nothing and skips
            // rescheduling, which ends the chain until `startAutoRefresh` runs again.
            if (time > 0) {
                // `refreshHeader` touches views and `isLoading`, which the main-thread callbacks
                // also use, so it is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshHeader();
                    }
                });
                // `stopAutoRefresh` may have nulled the handler on the main thread while this run
                // was underway; the check then lets the chain end.
                if (mHandler != null) {
                    mHandler.postDelayed(mThread, time);
                }
            }
        }
    }
}
