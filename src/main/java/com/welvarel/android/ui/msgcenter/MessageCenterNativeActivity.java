/*
 * Shows a scrollable, paged list of messages for one publisher target, which arrives as an intent
 * extra and also serves as the title. onCreate must run initView, initData and initListener in
 * that order, because data setup and listeners use the views found first. All loading goes through
 * getDataByTarget, which the isLoading flag limits to one request at a time: a first page replaces
 * the list and a scroll to the bottom appends the next page. A pull-to-refresh that arrives while
 * a request is running is stored in mRefreshPending and started once that request ends.
 */
package com.welvarel.android.ui.msgcenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.api3.NetClient;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.model2.discovery.MessageEntity;
import com.welvarel.android.ui.stock.StockSearchActivity;
import com.welvarel.android.utils.text.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MessageCenterNativeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{

	private static final String PARAM_TARGET = "MESSAGE_CENTER_TARGET";
	
	private ListView mMessageCenterList;
	private SwipeRefreshLayout mRefreshLayout;
	private View mEmptyView;
	private View mErrorView;
	private MessageCenterListAdapter mAdapter;
	private List<MessageEntity> mData;
	private boolean isLoading;
	private boolean mRefreshPending;
	private String mTarget = "快讯";
	private TextView mTitle;
	
	/**
	 * The list is created here so the adapter built in initData and the network callbacks share
	 * one instance.
	 */
	public MessageCenterNativeActivity() {
		mData = new ArrayList<MessageEntity>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_center_native);
		// Overwrites the default title with the extra, which is null when the extra is absent.
		mTarget = getIntent().getStringExtra(PARAM_TARGET);
		
		initView();
		initData();
		initListener();
	}

	private void initView(){
		mMessageCenterList = (ListView) findViewById(R.id.msg_native_list_view);
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.msg_native_ptr_frame);
		mEmptyView = findViewById(R.id.list_empty_view);
		mMessageCenterList.setEmptyView(mEmptyView);
		mErrorView = findViewById(R.id.error_view);
		mTitle = (TextView) findViewById(R.id.message_center_title);
	}
	
	private void initData(){
		mTitle.setText(mTarget);
		View header = getLayoutInflater().inflate(R.layout.layout_message_center_text_header, null); 
		mMessageCenterList.addHeaderView(header );
		// Passing false stops header taps from opening yet another message center for the same
		// publisher.
		mAdapter = new MessageCenterListAdapter(this, mData, false);
		mMessageCenterList.setAdapter(mAdapter);
		getDataByTarget(false);
	}
	
	private void initListener(){
		mRefreshLayout.setOnRefreshListener(this);
		mMessageCenterList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Loading of the next page starts only when scrolling stops with the last
					// adapter row, header included, in view and no request running.
					if (view.getLastVisiblePosition() == (view.getCount() - 1) && 
							view.getCount() > 0 && !isLoading) {   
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
			public void onClick(View view) {
				getDataByTarget(false);
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MessageCenterNativeActivity.this, StockSearchActivity.class));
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

	private void runPendingRefresh() {
		if (mRefreshPending) {
			mRefreshPending = false;
			mRefreshLayout.setRefreshing(true);
			getDataByTarget(false);
		}
	}
	
	/**
	 * Builds a JSON query whose "last" field is empty for a first page or holds the id of the last
	 * loaded message when appending; e.g. target T and no cursor gives
	 * {"mc_list":["mc",{"last":"","pub":"T"}]}. The MD5 of that text is the cache key.
	 */
	private void getDataByTarget(final boolean isAppend){
		if(isLoading)
			return;
		isLoading = true;
        String sql = "{\"mc_list\":[\"mc\",{\"last\":\"%s\",\"pub\":\"%s\"}]}";
        String queryString = "";
        if (isAppend) {
        	String last = mData.get(mData.size()-1).id;
        	queryString = String.format(Locale.getDefault(), sql, last, mTarget);
		}else {
			queryString = String.format(Locale.getDefault(), sql, "", mTarget);
		}
        String cacheKey = StringUtil.toMd5(queryString);
        NetClient.getInstance().sendRequest("MessageCenterNativeActivity", cacheKey, true, queryString, null, new NetClient.NetResponseListener() {
        	@Override
        	public void onSuccess(String identification, String cacheKey, String kql, Map<String, String> cachedParams, String data) {
        		List<MessageEntity> list = MessageEntity.parseJsonToResult(data);
        		// An empty or unparseable response changes nothing, so a refresh that returns no
        		// items keeps the old list on screen.
        		if (list != null && list.size() > 0) {
					if (!isAppend) {
						mData.clear();
					}
					mData.addAll(list);
					mAdapter.notifyDataSetChanged();
				}
        		mRefreshLayout.setRefreshing(false);
        		mErrorView.setVisibility(View.GONE);
        		// isLoading is cleared before runPendingRefresh, otherwise the deferred refresh
        		// would be turned away by the guard at the top of this method.
        		isLoading = false;
        		runPendingRefresh();
        	}
        	@Override
        	public void onFailed(String identification, String cacheKey, String kql, Map<String, String> cachedParams, int errorCode, String errorMsg) {
        		// The error view only replaces an empty list; when items are already shown, a
        		// failed request leaves them visible.
        		if (mData == null || mData.size() == 0) {
        			mErrorView.setVisibility(View.VISIBLE);
				}else {
					mErrorView.setVisibility(View.GONE);
				}
				mRefreshLayout.setRefreshing(false);
				isLoading = false;
				runPendingRefresh();
        	}
        	@Override
        	public void onSuccess(Map<String, String> identifications, String cacheKey, Map<String, String> kqls, Map<String, String> cachedParams, Map<String, String> data) {
        		
        	}
        	@Override
        	public void onFailed(Map<String, String> identifications, String cacheKey, Map<String, String> kqls, Map<String, String> cachedParams, int errorCode,
        			String errorMsg) {
        	}
		});
	}
	
	/**
	 * Opens the message center for the given publisher target; the adapter uses this when a row
	 * header is tapped.
	 */
	public static void startMessageCenterByTarget(Context context, String target){
		Intent intent = new Intent(context, MessageCenterNativeActivity.class);
		intent.putExtra(PARAM_TARGET, target);
		context.startActivity(intent);
	}
	
}
