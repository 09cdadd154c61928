/*
 * Shows the locally saved focus groups in a list so the user can pick one, and hands the pick back
 * to the calling screen. An optional stock passed in the intent is kept in initStock. Rows for
 * groups that already hold its symbol get a marker, and picking such a group does nothing. A valid
 * pick sets RESULT_CODE with the group name, plus the stock when one was passed, then finishes.
 * The new-group button opens StockGroupAddActivity, and onRestart reloads the groups so a group
 * added there appears on return.
 */
package com.welvarel.android.ui.stock;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.model.stock.LocalFocusGroup;
import com.welvarel.android.model.stock.StockSearchModel;

import java.util.ArrayList;
import java.util.Locale;

public class StockGroupSelectActivity extends BaseActivity {

	/**
	 * Extra keys shared with callers: the group name goes out in the result, while the stock model
	 * comes in with the starting intent and goes back out in the result.
	 */
	public static final String INTENT_PARA_GROUP_NAME = "INTENT_PARA_GROUP_NAME";
	public static final String INTENT_PARA_STOCK_MODEL = "INTENT_PARA_STOCK_MODEL";
	/**
	 * Passed to setResult on a successful pick, in place of RESULT_OK.
	 */
	public static final int RESULT_CODE = 8496;

	private ArrayList<LocalFocusGroup> mGroups;
	private StockSearchModel initStock;

	private ListView mGroupListView;
	private GroupSelectAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_stock_group_select);

		initView();
		// initView must run first, since initData attaches the adapter to the list view that
		// initView finds.
		initData();
		initListener();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reassigns the field rather than handing data to the adapter, which works because the
		// adapter reads mGroups on every call.
		mGroups = LocalFocusStockManager.getInstance().loadLocalFocusStock();
		mAdapter.notifyDataSetChanged();
	}

	private void initView() {
		mGroupListView = (ListView) findViewById(R.id.stock_group_list);
	}

	private void initData() {
		// May be null when the caller passes no stock; every use of initStock checks for that.
		initStock = (StockSearchModel) getIntent().getSerializableExtra(INTENT_PARA_STOCK_MODEL);

		mGroups = LocalFocusStockManager.getInstance().loadLocalFocusStock();

		mAdapter = new GroupSelectAdapter();
		mGroupListView.setAdapter(mAdapter);
	}

	private void initListener() {
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.new_group_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(StockGroupSelectActivity.this, StockGroupAddActivity.class));
			}
		});
		mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				LocalFocusGroup group = mAdapter.getItem(position);
				if (group != null) {
					Intent mIntent = new Intent();
					mIntent.putExtra(INTENT_PARA_GROUP_NAME, group.name);
					if (initStock != null) {
						// Nothing to add when the stock has no symbol or is already in the group
						if (TextUtils.isEmpty(initStock.symbol) || group.stockCodes.contains(initStock.symbol)) {
							// Returns without setting a result, so the screen stays open for
							// another pick.
							return;
						}
						mIntent.putExtra(INTENT_PARA_STOCK_MODEL, initStock);
					}
					setResult(RESULT_CODE, mIntent);
					finish();
				}
			}
		});
	}

	private final class GroupSelectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mGroups != null ? mGroups.size() : 0;
		}

		@Override
		public LocalFocusGroup getItem(int index) {
			// Returns null instead of throwing when the list is missing or the index is past its
			// end, so callers check for null.
			return (mGroups != null && mGroups.size() > index) ? mGroups.get(index) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(StockGroupSelectActivity.this).inflate(R.layout.layout_group_select_item, viewGroup, false);
				viewHolder.name = (TextView) view.findViewById(R.id.group_name);
				viewHolder.size = (TextView) view.findViewById(R.id.group_size);
				viewHolder.contains = (TextView) view.findViewById(R.id.group_contains);
				view.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) view.getTag();
			}

			LocalFocusGroup group = getItem(position);
			if (group != null) {
				viewHolder.name.setText(group.name);
				viewHolder.size.setText(String.format(Locale.getDefault(), getString(R.string.group_size_label), group.stocks.size()));
				// Cleared first because rows are recycled, and a reused view may still show the
				// marker from another group.
				viewHolder.contains.setText("");
				if (initStock != null) {
					if (!TextUtils.isEmpty(initStock.symbol)) {
						if (group.stockCodes.contains(initStock.symbol)) {
							viewHolder.contains.setText(R.string.has_contains_group);
						}
					}
				}
			}

			return view;
		}

		private class ViewHolder {
			public TextView name;
			public TextView size;
			public TextView contains;
		}
	}

}
