/*
 * Shows a list of news items for one stock code, loaded through StockNewsController, and opens a
 * tapped item in NewsWebActivity. newInstance stores the code in the arguments, onCreate reads it
 * back, and onCreateView builds the list, binds an adapter and fires the first request. Results
 * arrive in onSuccess, which fills or replaces the shared mNewsItems list that the inner adapter
 * reads on every call. Failures only show a toast.
 */
package com.welvarel.android.ui.stock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.cotroller.news.StockNewsController;
import com.welvarel.android.model.news.NewsFocusListResult;
import com.welvarel.android.model.news.NewsFocusModel;
import com.welvarel.android.ui.news.NewsWebActivity;
import com.welvarel.android.utils.text.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class StockDetailNewListFragment extends BaseFragment implements StockNewsController.StockNewsListener {

    /**
     * Bundle key under which newInstance stores the stock code and onCreate reads it back.
     */
    private static final String ARG_STOCK_CODE = "ARG_STOCK_CODE";

    /**
     * Stays null if the fragment was created without arguments; requestData then sends a filter
     * list holding a single null.
     */
    private String mStockCode;

    private ListView mNewsList;
    private StockNewsAdapter mAdapter;
    /**
     * Shared between the callbacks and the adapter. onSuccess may swap this reference for the
     * result's own list, so the adapter must always read the field rather than keep its own copy.
     */
    private List<NewsFocusModel> mNewsItems;

    public static StockDetailNewListFragment newInstance(String code) {
        StockDetailNewListFragment fragment = new StockDetailNewListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STOCK_CODE, code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStockCode = getArguments().getString(ARG_STOCK_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stock_detail_new_list, container, false);
        // The order matters: initData calls requestData, which needs mNewsList already found and
        // then creates mNewsItems before reading it.
        initView(view);
        initData();
        initListener();
        return view;
    }

    private void initView(View view) {
        mNewsList = (ListView)view.findViewById(R.id.detail_stock_news_list);
    }

    private void initData() {
        mAdapter = new StockNewsAdapter();
        mNewsList.setAdapter(mAdapter);
        // Must exist before requestData runs, since its size is passed to the controller.
        mNewsItems = new ArrayList<>();
        requestData(false);
    }

    private void initListener() {
        mNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NewsFocusModel model = mAdapter.getItem(position);
                // Rows that have no URL do nothing when tapped.
                if(model != null && !TextUtils.isEmpty(model.url)) {
                    NewsWebActivity.openStockNewsWebActivity(getActivity(), model.url, model.hashid, model.title);
                }
            }
        });
    }

    private void requestData(boolean isLoadMore) {
        List<String> filters = new ArrayList<>();
        filters.add(mStockCode);
        // The current item count goes along with the load-more flag: with 20 items already loaded,
        // 20 is sent. The returned request is handed to the base fragment's doRequest.
        doRequest(StockNewsController.getInstance().getSymbolsNewsList(filters, mNewsItems.size(), isLoadMore, this));
    }

    @Override
    public void onSuccess(int tag, boolean isLoadMore, Object entity) {
        // Only responses carrying tag 4355 are handled here; any other tag is ignored.
        if(tag == 4355){
            // With an empty list, the result's list is adopted as it is. Otherwise a refresh
            // clears the old items before appending, while load-more keeps them, so 20 existing
            // items plus 10 new ones give 30.
            if(mNewsItems.size() == 0){
                mNewsItems = ((NewsFocusListResult)entity).newsList;
            }else{
                if(!isLoadMore){
                    mNewsItems.clear();
                }
                mNewsItems.addAll(((NewsFocusListResult)entity).newsList);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFail(int tag, int errCode, String msg) {
        // Error messages for the same tag are shown as a short toast.
        if(tag == 4355){
            showToast(msg, Toast.LENGTH_SHORT);
        }
    }

    private class StockNewsAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Reports zero rows while the list is null.
            return mNewsItems != null ? mNewsItems.size() : 0;
        }

        @Override
        public NewsFocusModel getItem(int position) {
            return mNewsItems != null ? mNewsItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                holder = new ViewHolder();
                // The row is inflated without a parent. Its holder is cached in the view tag so
                // that recycled rows skip findViewById.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_news_focus_list_item,null);
                holder.title = (TextView)convertView.findViewById(R.id.focus_news_title);
                holder.summary = (TextView)convertView.findViewById(R.id.focus_news_summary);
                holder.date = (TextView)convertView.findViewById(R.id.focus_news_date);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            NewsFocusModel model = getItem(position);
            if(model != null){
                holder.title.setText(model.title);
                holder.summary.setText(model.summary);
                StringBuilder filters = new StringBuilder();
                if(model.symbols != null && model.symbols.size() > 0){
                    for(String filter : model.symbols){
                        filters.append(filter).append(" ");
                    }
                }
                // The publish time is passed through two DateUtil calls and shown with the given
                // date pattern.
                holder.date.setText(DateUtil.getStringFromPubTime(DateUtil.getStringDateTime(model.ptime),"yyyy-MM-dd HH:mm:ss"));
            }
            return convertView;
        }

    }

    /**
     * Caches the three text views of one list row.
     */
    private class ViewHolder{
        public TextView title;
        public TextView summary;
        public TextView date;
    }
}
