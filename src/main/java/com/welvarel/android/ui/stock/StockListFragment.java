/*
 * Shows one watch-list group of stocks as a sortable list whose quotes refresh on a timer while
 * the fragment is visible. The group comes in the fragment arguments, and its stocks are copied
 * into two lists: one that the adapter displays and one that keeps group order so a sort can be
 * undone. Becoming visible starts a background HandlerThread that fetches quotes after 500 ms and
 * then on the StockRefreshManager interval; becoming invisible cancels the pending request and
 * quits that thread. Quote results are merged into the existing stock objects by code and name.
 * Long-press actions (move to top, delete) go through StockGroupController and change the local
 * lists only in its success callback.
 */
package com.welvarel.android.ui.stock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.api.stock.KRequestRefreshListQuote;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.cotroller.stock.StockRefreshManager;
import com.welvarel.android.cotroller.stock.StockStatusHelper;
import com.welvarel.android.model.stock.LocalFocusGroup;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.model.stock.StockListQuoteResult;
import com.welvarel.android.utils.Loger;
import com.welvarel.android.utils.SystemUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for three sources: quote results from KRequestRefreshListQuote
 * (onSuccess(boolean, result) and onFail(int, String)), the swipe gesture, and group edits
 * (onSuccess(int, Object) and onFail(int, int, String)). The two onSuccess/onFail pairs are told
 * apart only by their parameter lists.
 */
public class StockListFragment extends BaseFragment implements KRequestRefreshListQuote.RefreshListQuoteListener, SwipeRefreshLayout.OnRefreshListener, StockGroupController.StockGroupActionListener {
    private static final String ARG_STOCK_GROUP = "ARG_STOCK_GROUP";
    /**
     * Prefix for the quote request tag. The group name is appended so onInvisible can cancel this
     * group's pending request without touching others.
     */
    private static final String REQUEST_TAG = "auto_stock_quote_refresh_request";

    private View mProgressContent;
    private ListView mStockList;
    private View mEmptyView;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mStockPriceTitle;
    private TextView mStockAddonTitle;
    private ImageView mPriceSortImg;
    private ImageView mAddonSortImg;

    /**
     * Epoch milliseconds of a quote failure recorded by onFail. It is updated at most once per
     * 60-second window.
     */
    private long errorInterval;

    private StockListAdapter mAdapter;
    /**
     * Last non-empty quote result. Its mTime is sent with the next request, so an empty or failed
     * response leaves the previous value in place.
     */
    private StockListQuoteResult mStockResult;
    private LocalFocusGroup mStockGroup;

    /**
     * The background thread, its handler and the periodic task are created lazily in onVisible.
     * onInvisible quits the looper and nulls all three, so a fresh thread is made each time the
     * fragment becomes visible again.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private RefreshStockListThread mThread;

    private AlertDialog mDeleteDialog;

    /**
     * The sign selects the column: positive values sort by price, negative values sort by the
     * change column, and zero keeps group order. changeDataBySort relies on that sign.
     */
    private int mSortFlag = Sort_Flag_Normal;
    /**
     * Rows the adapter shows. The same list object is passed to StockListAdapter, so
     * getAdapterStocks() returns this list and edits through either reference are the same edit.
     */
    private List<LocalFocusStock> mAdapterData;
    /**
     * Rows in group order. doDataSort copies them back when the sort returns to Sort_Flag_Normal.
     */
    private List<LocalFocusStock> mOriginalData;
    /**
     * True once the periodic task is posted for the current visible span. It stops repeated
     * onVisible calls from starting a second chain of timed refreshes.
     */
    private boolean mHasInit;

    /**
     * Stock chosen by the last long press. The move-to-top and delete callbacks read it, and it is
     * reset to null when either request succeeds or fails.
     */
    private LocalFocusStock mLongClickSelect = null;

    /**
     * Price modes are 1 and 2, and change modes are -1 and -2. Each header click steps through its
     * own pair and then back to 0.
     */
    static final int Sort_Flag_Normal = 0;
    static final int Sort_Flag_Price_Up = 1;
    static final int Sort_Flag_Price_Down = 2;
    static final int Sort_Flag_Percent_Up = -1;
    static final int Sort_Flag_Percent_Down = -2;

    /**
     * The group travels as a Serializable argument so the platform can recreate the fragment with
     * it. onCreate reads it back into mStockGroup.
     */
    public static StockListFragment newInstance(LocalFocusGroup groupInfo) {
        StockListFragment fragment = new StockListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_STOCK_GROUP, groupInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public StockListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStockGroup = (LocalFocusGroup) getArguments().getSerializable(ARG_STOCK_GROUP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order is required: initData needs the ListView found by initView, and initListener
        // needs the adapter set by initData.
        View view = inflater.inflate(R.layout.fragment_stock_list, container, false);
        initView(view);
        initData();
        initListener(view);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initView(View view) {
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.stock_list_ptr_frame);
        mRefreshLayout.setOnRefreshListener(this);
        mProgressContent = view.findViewById(R.id.loading_content);
        mProgressContent.setVisibility(View.GONE);
        mStockList = (ListView) view.findViewById(R.id.stock_list_view);
        // The footer counts as a ListView position but not as an adapter item. The click handlers
        // compare position with the adapter count to ignore it.
        TextView footer = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.layout_stock_list_footer, null, false);
        footer.setPadding(0, SystemUtil.dpToPx(28), 0, SystemUtil.dpToPx(28));
        mStockList.addFooterView(footer);
        mEmptyView = view.findViewById(R.id.list_empty_view);
        // The ListView shows this view whenever the adapter has no rows. Tapping it opens the
        // search screen (see initListener).
        mStockList.setEmptyView(mEmptyView);
        mStockPriceTitle = (TextView) view.findViewById(R.id.title_stock_price);
        mStockAddonTitle = (TextView) view.findViewById(R.id.title_stock_addon);
        mPriceSortImg = (ImageView) view.findViewById(R.id.stock_price_sort_img);
        mAddonSortImg = (ImageView) view.findViewById(R.id.stock_addon_sort_img);
    }

    private void initData() {
        // Both lists receive references to the same stock objects as mStockGroup.stocks. A quote
        // merged into one item is therefore seen through every list that holds it.
        mAdapterData = new ArrayList<>();
        mOriginalData  = new ArrayList<>();
        // A single confirmation dialog is built here and reused for every delete. It acts on
        // whichever stock mLongClickSelect holds when Confirm is pressed.
        mDeleteDialog = getDeleteConfirmDialog();
        if (mStockGroup != null && mStockGroup.stocks != null) {
            mAdapterData.addAll(mStockGroup.stocks);
            mOriginalData.addAll(mStockGroup.stocks);
        }
        mAdapter = new StockListAdapter(mAdapterData, getActivity());
        mStockList.setAdapter(mAdapter);
    }

    private void initListener(View view) {
        mStockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Skips the footer row, whose position equals the adapter count.
                if (position < mAdapter.getCount()) {
                    long now = System.currentTimeMillis();
                    // The whole displayed list and the tapped index are passed, so the detail
                    // screen follows the current sort order.
                    StockDetailActivity.openStackDetailActivityByTemp(getActivity(), mAdapter.getAdapterStocks(), position);
                    // Logs how many milliseconds opening the detail screen took.
                    Loger.e("devtrace111 StockDetailActivity openStackDetailActivity " + (System.currentTimeMillis() - now));
                }

            }
        });

        mStockList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Returning false for the footer leaves that long press unhandled.
                if (position >= mAdapter.getCount()) {
                    return false;
                }
                mLongClickSelect = mAdapter.getAdapterStocks().get(position);
                // Move-to-top is offered only while the list is in group order. While sorted, the
                // menu holds only delete, at index 0.
                if (mSortFlag == Sort_Flag_Normal) {
                    AlertDialog listDialog = new AlertDialog.Builder(getActivity())
                            .setItems(R.array.stock_list_long_menu, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        if (mLongClickSelect != null) {
                                            // Builds the new group order with the chosen stock
                                            // first and sends it to the controller. For example,
                                            // [A, B, C] with C pressed becomes [C, A, B]. The
                                            // local lists change only in onSuccess(int, Object).
                                            ArrayList<LocalFocusStock> sortStockList = new ArrayList<>();
                                            sortStockList.addAll(mAdapter.getAdapterStocks());
                                            sortStockList.remove(mLongClickSelect);
                                            sortStockList.add(0, mLongClickSelect);
                                            doRequest(StockGroupController.getInstance().sortFocusStock(sortStockList, mStockGroup.name, StockListFragment.this));
                                        }
                                    } else {
                                        if (mDeleteDialog != null) {
                                            // The shared dialog is dismissed before show, so each
                                            // long press redisplays it from a closed state.
                                            mDeleteDialog.dismiss();
                                            mDeleteDialog.show();
                                        }
                                    }
                                }
                            }).show();
                } else {
                    AlertDialog listDialog = new AlertDialog.Builder(getActivity())
                            .setItems(R.array.stock_list_long_menu_sort, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        mDeleteDialog.dismiss();
                                        mDeleteDialog.show();
                                    }
                                }
                            }).show();
                }
                return true;
            }
        });

        mStockPriceTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A positive step cycles the price column; see changeDataBySort.
                changeDataBySort(1);
            }
        });

        mStockAddonTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A negative step cycles the change column.
                changeDataBySort(-1);
            }
        });

        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), StockSearchActivity.class));
            }
        });
    }

    /**
     * Holds the last visibility reported through onVisibleToUserChanged.
     */
    protected boolean isVisible;

    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {
        if (isVisibleToUser) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    protected void onVisible() {
        // The thread and handler are built only after onInvisible has cleared them, so repeated
        // visible events reuse one thread.
        if (mHandler == null) {
            mHandlerThread = new HandlerThread("autoRefresh");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        if (mThread == null) {
            mThread = new RefreshStockListThread();
        }
        // The interval is converted to milliseconds. A zero or negative value disables the
        // periodic task, but the one-off refresh below still runs.
        long interval = StockRefreshManager.getRefreshInterval() * 1000L;
        if (!mHasInit && interval > 0) {
            mHandler.postDelayed(mThread, interval);
            mHasInit = true;
        }

        // One refresh is posted 500 ms after every visible event, regardless of mHasInit.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doRefreshData();
            }
        }, 500);
    }

    private void onInvisible() {
        // Cancels this group's in-flight quote request by its tag.
        cancelAllRequest(REQUEST_TAG + mStockGroup.name);
        if (mHandler != null && mThread != null) {
            mHandler.removeCallbacks(mThread);
            // Quitting the looper ends the HandlerThread and discards anything still queued on it,
            // including a pending 500 ms refresh.
            mHandler.getLooper().quit();
            mHandler = null;
            mHandlerThread = null;
            mThread = null;
        }
        // Cleared so the next onVisible posts the periodic task again.
        if (mHasInit) {
            mHasInit = false;
        }
    }

    @Override
    public void onRefresh() {
        // The swipe does not fetch quotes here; it only broadcasts a local group-refresh action.
        // The spinner is stopped by the next quote onSuccess or onFail.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.welvarel.action.LOCAL_INTENT_ACTION_REFRESH_GROUP"));
    }

    @Override
    public void onSuccess(boolean isLoadMore, StockListQuoteResult result) {
        Loger.w("onSuccess() mStockResult: " + mStockResult);
        // The refresh time is recorded even for an empty result, so RefreshStockListThread waits a
        // full interval before the next timed fetch.
        StockRefreshManager.recordRefreshTimeByName(mStockGroup.name);
        // A null or empty quote list leaves the lists and mStockResult unchanged.
        if (result != null && result.quotes != null && result.quotes.size() > 0) {
            mStockResult = result;
            mergeStockQuote(mAdapterData, result.quotes);
            // In group order the displayed list already is the group order, so it is copied into
            // mOriginalData. When sorted, mOriginalData keeps its own order and only takes the new
            // values.
            if (mSortFlag == Sort_Flag_Normal) {
                mOriginalData.clear();
                mOriginalData.addAll(mAdapterData);
            } else {
                mergeStockQuote(mOriginalData, result.quotes);
            }
            mAdapter.notifyDataSetChanged();
        }
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onFail(int errCode, String msg) {
        long now = System.currentTimeMillis();
        // errorInterval starts at 0, so the first failure sets it. Example: failures at 0 s, 30 s
        // and 70 s set it at 0 s and 70 s only.
        if (now - errorInterval > 60000) {
            errorInterval = now;
        }
        mRefreshLayout.setRefreshing(false);
    }

    private void doRefreshData() {
        // Sent as 0 when there is no earlier result or its time is not positive.
        long mtime = 0;
        if (mStockResult != null && mStockResult.mTime > 0) {
            mtime = mStockResult.mTime;
        }
        List<String> symbols = new ArrayList<>();
        // doRefreshData runs on the autoRefresh thread when posted by onVisible or
        // RefreshStockListThread. It locks the group because onSuccess(int, Object) edits the same
        // list under this lock.
        synchronized (mStockGroup) {
            for (LocalFocusStock stock:mStockGroup.stocks){
                symbols.add(stock.code);
            }
        }
        // Symbols come from the group, not the displayed list, so the request always covers the
        // whole group in group order, whatever the sort.
        doRequest(REQUEST_TAG + mStockGroup.name,
                KRequestRefreshListQuote.getInstance(symbols, mtime, false, StockListFragment.this));
    }

    private AlertDialog getDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_delete_stock));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stock is wrapped in a one-item list for the controller. Local removal waits
                // for onSuccess(int, Object) with TAG_LFS_DELETE.
                if (mLongClickSelect != null) {
                    ArrayList<LocalFocusStock> mSelectStock = new ArrayList<>();
                    mSelectStock.add(mLongClickSelect);

                    doRequest(StockGroupController.getInstance().deleteFocusStock(mSelectStock, mStockGroup.name, StockListFragment.this));
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onSuccess(int tag, Object entity) {
        // Sort: stock moved to top, delete: stock deleted
        if (tag == StockGroupController.TAG_LFS_SORT) {
            // remove followed by add(0) moves the stock to the front. The lock matches
            // doRefreshData's read of this list.
            synchronized (mStockGroup) {
                mStockGroup.stocks.remove(mLongClickSelect);
                mStockGroup.stocks.add(0, mLongClickSelect);
            }

            // getAdapterStocks() is mAdapterData, so the displayed list and mOriginalData are
            // updated in step with the group without reloading it.
            mAdapter.getAdapterStocks().remove(mLongClickSelect);
            mAdapter.getAdapterStocks().add(0, mLongClickSelect);
            mOriginalData.remove(mLongClickSelect);
            mOriginalData.add(0, mLongClickSelect);
        } else if (tag == StockGroupController.TAG_LFS_DELETE) {
            synchronized (mStockGroup) {
                mStockGroup.stocks.remove(mLongClickSelect);
            }

            mAdapter.getAdapterStocks().remove(mLongClickSelect);
            mOriginalData.remove(mLongClickSelect);
        }
        // Redraws the rows and clears the selection for both tags, so a later dialog cannot act on
        // the stock just handled.
        mAdapter.notifyDataSetChanged();
        mLongClickSelect = null;
        mProgressContent.setVisibility(View.GONE);
    }

    @Override
    public void onFail(int tag, int errCode, String msg) {
        // Only group-edit failures show the message as a toast. The selection is cleared in every
        // case, so a later confirm cannot act on a stale stock.
        if (tag == StockGroupController.TAG_LFS_DELETE
                || tag == StockGroupController.TAG_LFS_SORT) {
            showToast(msg, 0);
        }
        mLongClickSelect = null;
    }

    /**
     * Renders LocalFocusStock rows into layout_stock_list_item with a ViewHolder cache. It holds
     * the same list as mAdapterData, so the fragment sorts and edits rows by changing that list
     * and calling notifyDataSetChanged.
     */
    private class StockListAdapter extends BaseAdapter {

        private Context mContext;
        private List<LocalFocusStock> mStocks;
        private DecimalFormat decimalFormat;

        public StockListAdapter(List<LocalFocusStock> stocks, Context context) {
            this.mStocks = stocks;
            this.mContext = context;
            decimalFormat = new DecimalFormat("0.00");
        }

        @Override
        public int getCount() {
            return mStocks != null ? mStocks.size() : 0;
        }

        @Override
        public LocalFocusStock getItem(int i) {
            // An out-of-range index yields null. getView then leaves a recycled row's old
            // contents.
            return (mStocks != null && i < mStocks.size()) ? mStocks.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so ids change whenever the list is re-sorted.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Views are looked up once per inflated row and kept in the tag, so recycled rows skip
            // findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_stock_list_item, viewGroup, false);
                viewHolder.marketIcon = (ImageView) convertView.findViewById(R.id.stock_market_icon);
                viewHolder.mainMark = (TextView) convertView.findViewById(R.id.stock_main_mark);
                viewHolder.secondaryMark = (TextView) convertView.findViewById(R.id.stock_secondary_mark);
                viewHolder.price = (TextView) convertView.findViewById(R.id.stock_price);
                viewHolder.additional = (TextView) convertView.findViewById(R.id.stock_additional);
                viewHolder.pta = (TextView) convertView.findViewById(R.id.stock_pta);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            LocalFocusStock stock = getItem(position);
            if (stock != null) {
                // Templates containing "US" show the code first and the name second; all others
                // show the name first. The code is shown without its first two characters, and
                // "--" replaces any empty value.
                if (!TextUtils.isEmpty(stock.template) && stock.template.contains("US")) {
                    if (!TextUtils.isEmpty(stock.code)) {
                        viewHolder.mainMark.setText(stock.code.substring(2));
                    } else {
                        viewHolder.mainMark.setText("--");
                    }
                    if (!TextUtils.isEmpty(stock.name)) {
                        viewHolder.secondaryMark.setText(stock.name);
                    } else {
                        viewHolder.secondaryMark.setText("--");
                    }
                } else {
                    if (!TextUtils.isEmpty(stock.name)) {
                        viewHolder.mainMark.setText(stock.name);
                    } else {
                        viewHolder.mainMark.setText("--");
                    }
                    if (!TextUtils.isEmpty(stock.code)) {
                        viewHolder.secondaryMark.setText(stock.code.substring(2));
                    } else {
                        viewHolder.secondaryMark.setText("--");
                    }
                }
                StockStatusHelper.setMarketState(stock.code, stock.template, viewHolder.marketIcon);
                // Only state "L" shows a numeric change. Any other state shows StockStatusHelper's
                // text for that state in both modes.
                if (!TextUtils.isEmpty(stock.state) && stock.state.equals("L")) {
                    if (addState == ADD_STATE_PERCENT) {
                        String value = String.valueOf(stock.percent);
                        try {
                            // Pads to two decimals only when String.valueOf gives fewer, so 1.5
                            // becomes "1.50" while 1.234 stays "1.234". Any exception leaves the
                            // raw string.
                            if ((value.split("\\.").length <= 1 || value.split("\\.")[1].length() < 2)) {
                                value = decimalFormat.format(stock.percent);
                            }
                        } catch (Exception e) {
                        }
                        if (stock.volume < 0) {
                            viewHolder.additional.setText(value + "%");
                        } else if (stock.volume > 0) {
                            viewHolder.additional.setText("+" + value + "%");
                        } else {
                            viewHolder.additional.setText("0.00%");
                        }
                    } else {
                        if (stock.volume < 0) {
                            viewHolder.additional.setText(String.valueOf(stock.volume));
                        } else if (stock.volume > 0) {
                            viewHolder.additional.setText("+" + stock.volume);
                        } else {
                            viewHolder.additional.setText("0.00");
                        }
                    }
                } else {
                    if (addState == ADD_STATE_PERCENT) {
                        viewHolder.additional.setText(StockStatusHelper.getStockStateString(stock.state));
                    } else {
                        viewHolder.additional.setText(StockStatusHelper.getStockStateString(stock.state));
                    }
                }

                // color state: 0 up, 1 down, 2 unchanged
                if (stock.percent > 0) {
                    viewHolder.additional.setBackgroundColor(StockStatusHelper.getColorIntValueByState(getActivity(), 0));
                } else if (stock.percent < 0) {
                    viewHolder.additional.setBackgroundColor(StockStatusHelper.getColorIntValueByState(getActivity(), 1));
                } else {
                    viewHolder.additional.setBackgroundColor(StockStatusHelper.getColorIntValueByState(getActivity(), 2));
                }

                // Tapping toggles addState for the whole adapter, relabels the header and redraws
                // every row. All rows therefore switch between percent and value together.
                viewHolder.additional.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (addState == ADD_STATE_PERCENT) {
                            addState = ADD_STATE_VOLUME;
                            mStockAddonTitle.setText(R.string.label_change_value);
                        } else {
                            addState = ADD_STATE_PERCENT;
                            mStockAddonTitle.setText(R.string.label_change_percent);
                        }
                        notifyDataSetChanged();
                    }
                });
                // A zero price is shown as "--" rather than formatted.
                if (stock.price == 0) {
                    viewHolder.price.setText("--");
                } else {
                    viewHolder.price.setText(formatStockPrice(stock.template, stock.price));
                }

                String ptaValue;
                // pat "P" or "A", in either case, prefixes pac with the pre- or after-trading
                // label. Anything else sets empty text, so recycled rows do not keep stale text.
                if (TextUtils.isEmpty(stock.pat)) {
                    ptaValue = "";
                } else if (stock.pat.equalsIgnoreCase("P")) {
                    ptaValue = mContext.getString(R.string.pre_trading_label) + stock.pac;
                } else if (stock.pat.equalsIgnoreCase("A")) {
                    ptaValue = mContext.getString(R.string.aft_trading_label) + stock.pac;
                } else {
                    ptaValue = "";
                }
                viewHolder.pta.setText(ptaValue);
            }
            return convertView;
        }

        public List<LocalFocusStock> getAdapterStocks() {
            return mStocks;
        }

        private class ViewHolder {
            public ImageView marketIcon;
            public TextView mainMark;
            public TextView secondaryMark;
            public TextView price;
            public TextView additional;
            public TextView pta;
        }

        public static final int ADD_STATE_PERCENT = 0;
        public static final int ADD_STATE_VOLUME = 1;
        /**
         * Change-column mode shared by all rows. As an int field it starts at 0, which is
         * ADD_STATE_PERCENT.
         */
        private int addState;
    }

    /**
     * Copies price, percent, volume, pac and pat from fresh quotes into the existing objects,
     * matched on code and name concatenated. Other fields such as state and template keep their
     * old values, and stocks with no match are left as they were. When change holds a key twice,
     * the later entry wins. Hashing first keeps the merge linear instead of scanning change once
     * per stock.
     */
    private void mergeStockQuote(List<LocalFocusStock> original, List<LocalFocusStock> change) {
        Map<String, LocalFocusStock> temp = new HashMap<>();
        for (LocalFocusStock item : change) {
            temp.put(item.code + item.name, item);
        }

        for (LocalFocusStock item : original) {
            LocalFocusStock newData = temp.get(item.code + item.name);
            if (newData != null) {
                item.price = newData.price;

                item.percent = newData.percent;
                item.volume = newData.volume;
                item.pac = newData.pac;
                item.pat = newData.pat;
            }
        }
    }

    /**
     * Price clicks (+1) step 0→1→2→0, and if a change mode was active, the first price click jumps
     * straight to 1. Change clicks (-1) step 0→-1→-2→0, and a positive flag jumps to -1. The
     * header icons are then set and the data re-sorted.
     */
    private void changeDataBySort(int click) {
        if (click > 0) {
            if (mSortFlag < 0) {
                mSortFlag = Sort_Flag_Price_Up;
            } else {
                mSortFlag += click;
                if (mSortFlag > Sort_Flag_Price_Down) {
                    mSortFlag = Sort_Flag_Normal;
                }
            }
        } else {
            if (mSortFlag > 0) {
                mSortFlag = Sort_Flag_Percent_Up;
            } else {
                mSortFlag += click;
                if (mSortFlag < Sort_Flag_Percent_Down) {
                    mSortFlag = Sort_Flag_Normal;
                }
            }
        }

        // Each "Up" mode pairs with down_triangle and highest-first ordering; each "Down" mode
        // pairs with up_triangle and lowest-first.
        switch (mSortFlag) {
            case Sort_Flag_Price_Up:
                mPriceSortImg.setImageResource(R.drawable.down_triangle);
                mAddonSortImg.setImageResource(R.drawable.common_triangle);
                break;
            case Sort_Flag_Price_Down:
                mPriceSortImg.setImageResource(R.drawable.up_triangle);
                mAddonSortImg.setImageResource(R.drawable.common_triangle);
                break;
            case Sort_Flag_Percent_Up:
                mPriceSortImg.setImageResource(R.drawable.common_triangle);
                mAddonSortImg.setImageResource(R.drawable.down_triangle);
                break;
            case Sort_Flag_Percent_Down:
                mPriceSortImg.setImageResource(R.drawable.common_triangle);
                mAddonSortImg.setImageResource(R.drawable.up_triangle);
                break;
            case Sort_Flag_Normal:
            default:
                mPriceSortImg.setImageResource(R.drawable.common_triangle);
                mAddonSortImg.setImageResource(R.drawable.common_triangle);
        }
        doDataSort();
    }

    /**
     * Normal mode restores mOriginalData. Other modes sort an array copy of the displayed rows and
     * write it back into the same list object, so the adapter keeps its reference. Arrays.sort on
     * objects is stable, so equal values keep their current relative order.
     */
    public void doDataSort() {
        if (mSortFlag == Sort_Flag_Normal) {
            mAdapterData.clear();
            mAdapterData.addAll(mOriginalData);
        } else {
            LocalFocusStock[] temp = new LocalFocusStock[mAdapterData.size()];
            mAdapterData.toArray(temp);

            switch (mSortFlag) {
                case Sort_Flag_Price_Up:
                    Arrays.sort(temp, new PriceUpComparator());
                    break;
                case Sort_Flag_Price_Down:
                    Arrays.sort(temp, new PriceDownComparator());
                    break;
                case Sort_Flag_Percent_Up:
                    Arrays.sort(temp, new PercentUpComparator());
                    break;
                case Sort_Flag_Percent_Down:
                    Arrays.sort(temp, new PercentDownComparator());
                    break;
                case Sort_Flag_Normal:
                default:
                    mStockGroup.stocks.toArray(temp);
            }

            mAdapterData.clear();
            for (LocalFocusStock item : temp) {
                mAdapterData.add(item);
            }
        }


        mAdapter.notifyDataSetChanged();
    }


    /**
     * 涨跌幅降序
     */
    private class PercentUpComparator implements Comparator<LocalFocusStock> {
        @Override
        public int compare(LocalFocusStock lhs, LocalFocusStock rhs) {
            // Returns 1 when rhs is larger, so the larger percent comes first. Mapping the
            // difference to -1, 0 or 1 keeps the result a valid int without casting the
            // difference.
            return rhs.percent - lhs.percent > 0 ? 1 : (rhs.percent - lhs.percent < 0 ? -1 : 0);
        }
    }

    private class PercentDownComparator implements Comparator<LocalFocusStock> {

        @Override
        public int compare(LocalFocusStock lhs, LocalFocusStock rhs) {
            // Ascending by percent: for example, -2 sorts before 3.
            return lhs.percent - rhs.percent > 0 ? 1 : (lhs.percent - rhs.percent < 0 ? -1 : 0);
        }
    }

    /**
     * 当前价降序
     */
    private class PriceUpComparator implements Comparator<LocalFocusStock> {
        @Override
        public int compare(LocalFocusStock lhs, LocalFocusStock rhs) {
            // Highest price first: comparing 10.5 with 12.0 gives 1, so 12.0 is placed before
            // 10.5.
            return rhs.price - lhs.price > 0 ? 1 : (rhs.price - lhs.price < 0 ? -1 : 0);
        }
    }

    /**
     * 当前价升序
     */
    private class PriceDownComparator implements Comparator<LocalFocusStock> {
        @Override
        public int compare(LocalFocusStock lhs, LocalFocusStock rhs) {
            // Lowest price first: comparing 12.0 with 10.5 gives 1, so 10.5 is placed first.
            return lhs.price - rhs.price > 0 ? 1 : (lhs.price - rhs.price < 0 ? -1 : 0);
        }
    }

    /**
     * Self-rescheduling task on the autoRefresh handler. Each run re-reads the interval, so a
     * changed setting applies from the next run, and a zero or negative interval ends the chain.
     */
    private class RefreshStockListThread implements Runnable {

        @Override
        public void run() {
            long interval = StockRefreshManager.getRefreshInterval() * 1000L;
            Handler handler = mHandler;
            if (interval > 0) {
                // shouldRefreshByName judges from the time recorded in onSuccess. A fetch here
                // restarts a full interval.
                boolean should = StockRefreshManager.shouldRefreshByName(mStockGroup.name);
                if (should) {
                    doRefreshData();
                    // onInvisible quits the looper and nulls mHandler. The handler is read once, so
                    // a run already in progress posts to the quit looper, which drops it.
                    if (handler != null) {
                        handler.postDelayed(this, interval);
                    }
                } else {
                    // If the group was refreshed recently, the task waits only for the remainder.
                    // For example, a last refresh at 10,000 ms with a 5,000 ms interval and the
                    // current time at 12,000 ms gives a 3,000 ms delay.
                    long refreshTime = StockRefreshManager.getRefreshTimeByName(mStockGroup.name);
                    long currentTime = System.currentTimeMillis();
                    if (handler != null) {
                        handler.postDelayed(this, (refreshTime + interval - currentTime));
                    }
                }
            }
        }
    }

    /**
     * The QF_CN template (any case) pads to three decimals and all others to two, but only when
     * String.valueOf has fewer fraction digits. For example, 12.5f gives "12.500" for QF_CN and
     * "12.50" otherwise, while 12.345f stays "12.345". Longer fractions are never cut, and a
     * formatting exception returns the raw string.
     */
    private String formatStockPrice(String mType, float priceNum) {
        String priceValue = String.valueOf(priceNum);
        if ("QF_CN".equalsIgnoreCase(mType)) {
            DecimalFormat decimalFormat = new DecimalFormat("0.000");
            try {
                if ((priceValue.split("\\.").length <= 1 || priceValue.split("\\.")[1].length() < 3)) {
                    priceValue = decimalFormat.format(priceNum);
                }
            } catch (Exception e) {
            }

        } else {
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            try {
                if ((priceValue.split("\\.").length <= 1 || priceValue.split("\\.")[1].length() < 2)) {
                    priceValue = decimalFormat.format(priceNum);
                }
            } catch (Exception e) {
            }

        }
        return priceValue;
    }
}
