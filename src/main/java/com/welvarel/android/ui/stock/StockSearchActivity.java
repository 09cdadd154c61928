/*
 * Lets the user search stocks by typed text, showing saved search history while the box is empty
 * and server results otherwise, and lets them open a stock's detail page or add it to a watch
 * group. Each text change sends a search request through StockSearchController, and onResponse
 * swaps the shared results list that the inner adapter reads on every call. Tapping a row records
 * it in searchHistory, which SearchHistoryManager loads in initData and saves in onStop. A row's
 * add button goes through login or StockGroupSelectActivity, whose result comes back to
 * onActivityResult and starts an add-focus request answered by onSuccess or onFail.
 */
package com.welvarel.android.ui.stock;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.cotroller.stock.SearchHistoryManager;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.cotroller.stock.StockSearchController;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.model.stock.StockSearchModel;
import com.welvarel.android.model.stock.StockSearchResult;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.ui.user.UserLoginActivity;

import java.util.ArrayList;
import java.util.List;

public class StockSearchActivity extends BaseActivity implements Response.Listener, Response.ErrorListener, StockGroupController.StockGroupActionListener {
    /**
     * Cap on searchHistory; a tap that would grow a full history drops its last (oldest) entry
     * first.
     */
    private static final int MAX_SEARCH_HISTORY_SIZE = 50;
    /**
     * Ties the StockGroupSelectActivity launched from a row's add button to the check in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SELECT_GROUP = 0x1231;

    private EditText mSearchEdit;
    private ListView mSearchList;
    private View mProgressContent;
    private StockSearchAdapter mAdapter;
    /**
     * Read by the adapter on every call; it holds either a copy of searchHistory or the latest
     * server results, and it is replaced rather than edited, so each swap must be followed by
     * notifyDataSetChanged.
     */
    private List<StockSearchModel> results;
    private LocalFocusStockManager manager;
    /**
     * Most recent first: tapped rows are inserted at index 0, and the list is saved in onStop.
     */
    private ArrayList<StockSearchModel> searchHistory;
    private View mSearchHistoryLabel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_search);
        // initView must run before initData, which attaches the adapter to mSearchList, and
        // initListener needs both the views and searchHistory in place.
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Row taps only change the in-memory list, so saving here keeps that history once the
        // screen leaves the foreground.
        SearchHistoryManager.getInstance().persistentData(searchHistory);
    }

    private void initView() {
        mSearchEdit = (EditText) findViewById(R.id.stock_search_edit);
        mSearchList = (ListView) findViewById(R.id.stock_search_result);
        mProgressContent = findViewById(R.id.loading_content);
        mProgressContent.setVisibility(View.GONE);
        mSearchHistoryLabel = findViewById(R.id.search_history_label);
    }

    private void initData() {
        manager = LocalFocusStockManager.getInstance();
        searchHistory = SearchHistoryManager.getInstance().loadSearchHistoryStock();
        results = new ArrayList<StockSearchModel>();
        // Starts with a copy of history so it shows before any typing; because results is a
        // separate list, later swaps of results leave searchHistory untouched.
        results.addAll(searchHistory);
        mAdapter = new StockSearchAdapter();
        mSearchList.setAdapter(mAdapter);
    }

    private void initListener() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit: an empty box restores the history view locally, and any
                // other text sends a new search with this activity as both success and error
                // listener, so each keystroke makes its own request.
                String input = s.toString();
                if (TextUtils.isEmpty(input)) {
                    mSearchHistoryLabel.setVisibility(View.VISIBLE);
                    // A fresh copy again, so the adapter never holds searchHistory itself.
                    results = new ArrayList<StockSearchModel>();
                    results.addAll(searchHistory);
                    mAdapter.notifyDataSetChanged();
                } else if (input.length() > 0) {
                    mSearchHistoryLabel.setVisibility(View.GONE);
                    doRequest(StockSearchController.getInstance().getSearchStockRequest(input, StockSearchActivity.this, StockSearchActivity.this));
                }
            }
        });
        mSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads results at tap time, so the position maps into whichever list,
                // history or search, is showing.
                StockSearchModel item = mAdapter.getItem(position);
                if (item == null) return;
                boolean hasItem = false;
                // Duplicates are judged by symbol only; a stock already in history stays where it
                // is and is not moved to the front.
                for (StockSearchModel model : searchHistory) {
                    if (model.symbol.equals(item.symbol)) {
                        hasItem = true;
                        break;
                    }
                }
                if (!hasItem) {
                    // Example: with 50 entries, index 49 is removed and the new item goes to index
                    // 0, keeping the size at 50.
                    if (searchHistory.size() == MAX_SEARCH_HISTORY_SIZE) {
                        searchHistory.remove(MAX_SEARCH_HISTORY_SIZE - 1);
                    }
                    searchHistory.add(0, item);
                }
                // The detail page opens whether or not the history changed.
                StockDetailActivity.openStackDetailActivity(StockSearchActivity.this, item.symbol, item.name, item.tpl);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the request code and the result code must match; any other result is ignored.
        if (requestCode == REQUEST_CODE_SELECT_GROUP && resultCode == 0x2130) {
            String group = data.getStringExtra("INTENT_PARA_GROUP_NAME");
            StockSearchModel stock = (StockSearchModel) data.getSerializableExtra("INTENT_PARA_STOCK_MODEL");
            if (!TextUtils.isEmpty(group) && stock != null) {
                // Only name and symbol are carried over, with the symbol becoming the focus
                // stock's code.
                LocalFocusStock focusStock = new LocalFocusStock();
                focusStock.name = stock.name;
                focusStock.code = stock.symbol;
                doRequest(StockGroupController.getInstance().addFocusStock(focusStock, group, this));
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed search only shows a generic toast; the list keeps whatever it last showed.
        showToast(getString(R.string.error_common), Toast.LENGTH_SHORT);
    }

    @Override
    public void onResponse(Object response) {
        // A response that arrives after the box was cleared is dropped, so it cannot replace the
        // history list the empty-text branch just restored.
        if (TextUtils.isEmpty(mSearchEdit.getText())) return;
        results = ((StockSearchResult) response).results;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccess(int tag, Object entity) {
        // Only add-focus results are handled; refreshing the list lets each row's group text from
        // manager include the newly added stock.
        if (tag == StockGroupController.TAG_LFS_ADD) {
            showToast(getString(R.string.focus_stock_add_success), Toast.LENGTH_SHORT);
            mAdapter.notifyDataSetChanged();
            mProgressContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFail(int tag, int errCode, String msg) {
        if (tag == StockGroupController.TAG_LFS_ADD) {
            mProgressContent.setVisibility(View.GONE);
            showToast(msg, Toast.LENGTH_SHORT);
        }
    }

    private class StockSearchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null results list counts as empty.
            return results != null ? results.size() : 0;
        }

        @Override
        public StockSearchModel getItem(int position) {
            return results != null ? results.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater;
            ViewHolder viewHolder;
            // Rows are recycled: a view is inflated and its child views cached in a ViewHolder tag
            // only when convertView is null.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                inflater = LayoutInflater.from(StockSearchActivity.this);
                convertView = inflater.inflate(R.layout.layout_stock_search_item, null);
                viewHolder.addButton = (ImageView) convertView.findViewById(R.id.stock_search_add_btn);
                viewHolder.name = (TextView) convertView.findViewById(R.id.stock_search_name);
                viewHolder.code = (TextView) convertView.findViewById(R.id.stock_search_code);
                viewHolder.desc = (TextView) convertView.findViewById(R.id.stock_search_desc);
                viewHolder.marketIcon = (ImageView) convertView.findViewById(R.id.stock_market_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final StockSearchModel model = getItem(position);
            if (model != null) {
                // A tpl containing "US" swaps the two text views, putting the trimmed symbol in
                // the name slot and the name in the code slot. substring(2) drops the first two
                // characters of symbol, so symbol must have at least two characters.
                if (!TextUtils.isEmpty(model.tpl) && model.tpl.contains("US")) {
                    viewHolder.name.setText(model.symbol.substring(2));
                    viewHolder.code.setText(model.name);
                } else {
                    viewHolder.name.setText(model.name);
                    viewHolder.code.setText(model.symbol.substring(2));
                }
                // Text from LocalFocusStockManager for this symbol, looked up again on every bind.
                viewHolder.desc.setText(manager.getGroupContains(model.symbol));
                // A new listener is set on each bind so the captured model is this row's current
                // item, not the item from the view's earlier use.
                viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adding to a group needs a logged-in user; otherwise the login screen
                        // opens and no group is chosen.
                        if (!UserBaseModel.getLocalUserInfo().isLogin()) {
                            startActivity(new Intent(StockSearchActivity.this, UserLoginActivity.class));
                            return;
                        }

                        Intent intent = new Intent(StockSearchActivity.this, StockGroupSelectActivity.class);
                        intent.putExtra("INTENT_PARA_STOCK_MODEL", model);
                        // The chosen group and this same model come back through onActivityResult.
                        startActivityForResult(intent, REQUEST_CODE_SELECT_GROUP);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Child views of one inflated row, kept as the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public ImageView marketIcon;
        public TextView name;
        public TextView code;
        public ImageView addButton;
        public TextView desc;
    }
}
