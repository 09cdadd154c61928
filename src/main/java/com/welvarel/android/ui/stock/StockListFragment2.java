/*
 * Shows the stocks of one named group in a list with swipe refresh, a padded footer and an empty
 * view that opens stock search. The group name arrives as a fragment argument and is passed on,
 * together with the tapped row's position, to StockDetailActivity. mStockData starts empty and is
 * the same list object the adapter renders, so filling it and calling notifyDataSetChanged updates
 * the rows. StockListAdapter draws each row. When the change column of any row is tapped, it
 * toggles every row between percent and value and retitles the column header. Header taps pass 1
 * for the price column and -1 for the change column to changeDataBySort.
 */
package com.welvarel.android.ui.stock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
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
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.cotroller.stock.StockStatusHelper;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.utils.SystemUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Implements OnRefreshListener so the swipe gesture on mRefreshLayout calls onRefresh.
 */
public class StockListFragment2 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String ARG_STOCK_GROUP_NAME = "ARG_STOCK_GROUP_NAME";

    private String mStockGroupName;

    private ListView mStockList;
    private SwipeRefreshLayout mRefreshLayout;
    private View mEmptyView;
    private TextView mStockPriceTitle;
    private TextView mStockAddonTitle;
    private ImageView mPriceSortImg;
    private ImageView mAddonSortImg;

    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private boolean mHasInit;

    private List<LocalFocusStock> mStockData;

    private StockListAdapter mAdapter;

    private int mSortFlag = 0;

    /**
     * Stores the name with putSerializable, and onCreate reads it back with getString, which works
     * because the stored value is a String. Without arguments, mStockGroupName stays null.
     */
    public static StockListFragment2 newInstance(String groupName) {
        StockListFragment2 fragment = new StockListFragment2();
        Bundle args = new Bundle();
        args.putSerializable(ARG_STOCK_GROUP_NAME, groupName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStockGroupName = getArguments().getString(ARG_STOCK_GROUP_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stock_list, container, false);

        initView(view);
        // initData needs mStockList from initView, and initListener needs the adapter and views
        // from both, so this order matters.
        initData();
        initListener(view);

        return view;
    }


    private void initView(View view) {
        mStockPriceTitle = (TextView) view.findViewById(R.id.title_stock_price);
        mStockAddonTitle = (TextView) view.findViewById(R.id.title_stock_addon);
        mPriceSortImg = (ImageView) view.findViewById(R.id.stock_price_sort_img);
        mAddonSortImg = (ImageView) view.findViewById(R.id.stock_addon_sort_img);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.stock_list_ptr_frame);
        mRefreshLayout.setOnRefreshListener(this);

        mStockList = (ListView) view.findViewById(R.id.stock_list_view);
        TextView footer = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.layout_stock_list_footer, null, false);
        footer.setPadding(0, SystemUtil.dpToPx(28), 0, SystemUtil.dpToPx(28));
        // Adding a footer gives the list one row more than the adapter count.
        mStockList.addFooterView(footer);

        mEmptyView = view.findViewById(R.id.list_empty_view);
        // The empty view shows while the adapter holds no stocks, even though the footer is still
        // attached.
        mStockList.setEmptyView(mEmptyView);
    }

    private void initData() {
        mStockData = new ArrayList<>();
        mAdapter = new StockListAdapter(mStockData, getActivity());
        mStockList.setAdapter(mAdapter);
    }

    private void initListener(View view) {
        mStockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The footer sits at the position equal to the adapter count, so this check keeps
                // a footer tap from opening the detail screen. For example, with 3 stocks,
                // positions 0 to 2 open details and position 3 is ignored.
                if (position < mAdapter.getCount()) {
                    StockDetailActivity.openStackDetailActivity(getActivity(), mStockGroupName, position);
                }
            }
        });
        mStockPriceTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDataBySort(1);
            }
        });
        mStockAddonTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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


    public void setData() {

    }

    public void requestData() {

    }

    @Override
    public void onRefresh() {

    }

    private void changeDataBySort(int flag) {

    }

    /**
     * Orders by price from highest to lowest: compare returns 1 when o2 is higher, so o2 sorts
     * first. For example, prices 5 and 8 sort as 8 then 5.
     */
    private class PriceUpComparator implements Comparator<LocalFocusStock> {
        @Override
        public int compare(LocalFocusStock o1, LocalFocusStock o2) {
            return (o2.price - o1.price) > 0 ? 1 : ((o2.price - o1.price) < 0 ? -1 : 0);
        }
    }

    /**
     * The reverse of PriceUpComparator, putting the lowest price first, so 8 and 5 sort as 5 then
     * 8.
     */
    private class PriceDownComparator implements Comparator<LocalFocusStock> {
        @Override
        public int compare(LocalFocusStock o1, LocalFocusStock o2) {
            return (o1.price - o2.price) > 0 ? 1 : ((o1.price - o2.price) < 0 ? -1 : 0);
        }
    }

    /**
     * Orders by percent from highest to lowest, using the same sign test as the price comparators.
     */
    private class PercentUpComparator implements Comparator<LocalFocusStock> {
        @Override
        public int compare(LocalFocusStock o1, LocalFocusStock o2) {
            return (o2.percent - o1.percent) > 0 ? 1 : ((o2.percent - o1.percent) < 0 ? -1 : 0);
        }
    }

    /**
     * Orders by percent from lowest to highest.
     */
    private class PercentDownComparator implements Comparator<LocalFocusStock> {
        @Override
        public int compare(LocalFocusStock o1, LocalFocusStock o2) {
            return (o1.percent - o2.percent) > 0 ? 1 : ((o1.percent - o2.percent) < 0 ? -1 : 0);
        }
    }


    private class StockListAdapter extends BaseAdapter {
        /**
         * Modes for the change column: percent mode shows the percent with a % sign, and volume
         * mode shows the volume value with no suffix.
         */
        public static final int ADD_STATE_PERCENT = 0;
        public static final int ADD_STATE_VOLUME = 1;
        private List<LocalFocusStock> mStocks;
        private Context mContext;
        DecimalFormat decimalFormat;
        /**
         * Starts at 0, which is ADD_STATE_PERCENT. It is shared by all rows, so a toggle changes
         * every row at once.
         */
        private int addState;

        public StockListAdapter(List<LocalFocusStock> stocks, Context context) {
            mStocks = stocks;
            mContext = context;
            // Gives prices two fixed decimals, so 12.5 is shown as 12.50.
            decimalFormat = new DecimalFormat("0.00");
        }

        @Override
        public int getCount() {
            return mStocks != null ? mStocks.size() : 0;
        }

        @Override
        public LocalFocusStock getItem(int index) {
            // Returns null for an index past the end, which getView checks before filling the row.
            return (mStocks != null && index < mStocks.size()) ? mStocks.get(index) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            // Rows are recycled: a new view is inflated only when none is given, and its holder is
            // stored as the tag so later calls skip the findViewById lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_stock_list_item, viewGroup, false);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.stock_market_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.stock_main_mark);
                viewHolder.code = (TextView) convertView.findViewById(R.id.stock_secondary_mark);
                viewHolder.price = (TextView) convertView.findViewById(R.id.stock_price);
                viewHolder.volume = (TextView) convertView.findViewById(R.id.stock_additional);
                viewHolder.pta = (TextView) convertView.findViewById(R.id.stock_pta);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            LocalFocusStock stock = getItem(position);
            if (stock != null) {
                setCodeAndName(viewHolder.code, viewHolder.name, stock.code, stock.name, stock.template);
                StockStatusHelper.setMarketState(stock.code, stock.template, viewHolder.icon);

                // Only state L shows a number; any other state shows the text StockStatusHelper
                // gives for that state.
                if (stock.state.equals("L")) {
                    String showValue;
                    double signValue;
                    String suffix;
                    if (addState == ADD_STATE_PERCENT) {
                        showValue = String.valueOf(stock.percent);
                        signValue = stock.percent;
                        suffix = "%";
                    }
                    else {
                        showValue = String.valueOf(stock.volume);
                        signValue = stock.volume;
                        suffix = "";
                    }
                    // The sign and the zero case come from the shown value, so the "+" prefix
                    // follows the current mode.
                    if (signValue < 0) {
                        viewHolder.volume.setText(showValue + suffix);
                    }
                    else if (signValue > 0) {
                        viewHolder.volume.setText("+" + showValue + suffix);
                    }
                    else {
                        // A zero value shows as 0.00 with no suffix in both modes.
                        viewHolder.volume.setText("0.00");
                    }
                }
                else {
                    if (addState == ADD_STATE_PERCENT) {
                        viewHolder.volume.setText(StockStatusHelper.getStockStateString(stock.state));
                    }
                    else {
                        viewHolder.volume.setText(StockStatusHelper.getStockStateString(stock.state));
                    }
                }
                // The background follows the sign of percent in both modes, passing 0 for
                // positive, 1 for negative and 2 for zero. For example, a percent of -1.2 picks
                // state 1.
                if (stock.percent > 0) {
                    viewHolder.volume.setBackgroundColor(StockStatusHelper.getColorIntValueByState(getActivity(), 0));
                }
                else if (stock.percent < 0) {
                    viewHolder.volume.setBackgroundColor(StockStatusHelper.getColorIntValueByState(getActivity(), 1));
                }
                else {
                    viewHolder.volume.setBackgroundColor(StockStatusHelper.getColorIntValueByState(getActivity(), 2));
                }
                // Tapping the change cell of any row flips addState, sets the header to the
                // matching label and redraws all rows through notifyDataSetChanged.
                viewHolder.volume.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (addState == ADD_STATE_PERCENT) {
                            addState = ADD_STATE_VOLUME;
                            mStockAddonTitle.setText(R.string.label_change_value);
                        }
                        else {
                            addState = ADD_STATE_PERCENT;
                            mStockAddonTitle.setText(R.string.label_change_percent);
                        }
                        StockListAdapter.this.notifyDataSetChanged();
                    }
                });

                // A price of exactly 0 is shown as -- instead of 0.00.
                if (stock.price == 0) {
                    viewHolder.price.setText("--");
                }
                else {
                    viewHolder.price.setText(decimalFormat.format(stock.price));
                }

                String ptaValue;
                // A pat of P or p prefixes pac with the pre-trading label, and A or a prefixes it
                // with the after-trading label. Anything else clears the field, which also resets
                // recycled rows.
                if (!TextUtils.isEmpty(stock.pat) && stock.pat.equalsIgnoreCase("P")) {
                    ptaValue = mContext.getString(R.string.pre_trading_label) + stock.pac;
                }
                else if (!TextUtils.isEmpty(stock.pat) && stock.pat.equalsIgnoreCase("A")) {
                    ptaValue = mContext.getString(R.string.aft_trading_label) + stock.pac;
                }
                else {
                    ptaValue = "";
                }
                viewHolder.pta.setText(ptaValue);
            }

            return convertView;
        }

        /**
         * A missing code or name falls back to --. A template containing US swaps which view gets
         * which value. For example, code ABC, name Foo and template US put ABC in the name view
         * and Foo in the code view.
         */
        private void setCodeAndName(TextView code, TextView name, String codeValue, String nameValue, String template) {
            String codeShow;
            if (!TextUtils.isEmpty(codeValue)) {
                codeShow = codeValue;
            }
            else {
                codeShow = "--";
            }
            String nameShow;
            if (!TextUtils.isEmpty(nameValue)) {
                nameShow = nameValue;
            }
            else {
                nameShow = "--";
            }

            boolean isUSStock;
            if (!TextUtils.isEmpty(template) && template.contains("US")) {
                isUSStock = true;
            }
            else {
                isUSStock = false;
            }

            if (isUSStock) {
                // US stocks show the code as the main mark and the name below it
                code.setText(nameShow);
                name.setText(codeShow);
            }
            else {
                code.setText(codeShow);
                name.setText(nameShow);
            }
        }

        private class ViewHolder {
            public TextView name;
            public TextView code;
            public TextView price;
            public TextView volume;
            public TextView pta;
            public ImageView icon;
        }
    }

}
