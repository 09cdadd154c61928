/*
 * Hosts a three-page swipeable tab set under a tab indicator; the pages are two message-list
 * fragments and a market web page. newInstance stores the starting page in the arguments, and
 * onCreate reads it back. onCreateView then builds the pager, selects that page and registers a
 * local broadcast receiver that can switch pages later. The receiver stays registered from
 * onCreateView until onDestroyView, which unregisters it and clears both references so the next
 * view creation registers a fresh one.
 */
package com.welvarel.android.ui.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.ui.market.MarketWebFragment;
import com.welvarel.android.ui.msgcenter.MessageCenterNativeFragment;
import com.welvarel.android.ui.stock.StockSearchActivity;
import com.welvarel.android.widget.viewpagerindicator.TabPageIndicator;

/**
 * 内容中心/发现主页面；
 *
 */

public class DiscoverMainFragment extends BaseFragment {

	private DiscoverMainAdapter mAdapter;
	private ViewPager mViewPager;
	private TabPageIndicator mIndicator;
	
	/**
	 * Page selected when the view is built; it is 0 unless the arguments carry another value, and
	 * it is not range-checked here.
	 */
	private int mInitIndex = 0;
	
	/**
	 * The key "mInitIndex" must match the one read in onCreate, since the arguments bundle is how
	 * the value survives fragment re-creation.
	 */
	public static DiscoverMainFragment newInstance(int initIndex) {
		DiscoverMainFragment instance = new DiscoverMainFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("mInitIndex", initIndex);
		instance.setArguments(bundle);
		return instance;
	}

	@Override
	public void onVisibleToUserChanged(boolean isVisibleToUser,
			boolean invokeInResumeOrPause) {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments, for example when the fragment is constructed directly, the first page
		// is shown.
		if(getArguments() != null) {
			mInitIndex = getArguments().getInt("mInitIndex");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_discover_main, container, false);
		initView(rootView);
		initData();
		initListener(rootView);
		return rootView;
	}
	
	private void initView(View root) {
		mViewPager = (ViewPager) root.findViewById(R.id.discover_groups_view_pager);
		mIndicator = (TabPageIndicator) root.findViewById(R.id.discover_groups_indicator);
	}
	
	private void initData() {
		// The child fragment manager ties the page fragments to this fragment rather than to the
		// hosting activity.
		mAdapter = new DiscoverMainAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mAdapter);
		// With three pages, a limit of 2 keeps every page alive from any position, so switching
		// tabs does not rebuild a page.
		mViewPager.setOffscreenPageLimit(2);
		mIndicator.setViewPager(mViewPager);
		
		// Selection must come after setAdapter, because before it the pager has no pages to
		// select.
		mViewPager.setCurrentItem(mInitIndex);
		// Both objects are created only if absent; onDestroyView nulls them, so each new view
		// registers a new receiver.
		if(mLocalBcManager == null) {
			mLocalBcManager = LocalBroadcastManager
					.getInstance(getActivity());
		}
		
		if (mTabReceiver == null) {
			mTabReceiver = new ChangeTabBroadCastReceiver();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("INTENT_ACTION_CHANGE_SUB_TAB");

		// 注册广播
		mLocalBcManager.registerReceiver(mTabReceiver, filter);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Skips unregistering when no manager was set up, such as when the view was never created.
		if(mLocalBcManager != null) {
			mLocalBcManager.unregisterReceiver(mTabReceiver);
			mLocalBcManager = null;
			mTabReceiver = null;
		}
	}
	
    private void initListener(View root) {
    	root.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			startActivity(new Intent(getActivity(), StockSearchActivity.class));
    		}
    	});
    }
	
	private class DiscoverMainAdapter extends FragmentStatePagerAdapter {
		public DiscoverMainAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Positions other than 1 and 2, including 0, fall to the message-center page; getPageTitle
		 * uses the same mapping and must be kept in step with it.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			if(position == 1) {
				//短线精灵
				fragment = MessageCenterNativeFragment.newInstance("短线精灵", false);
			} else if(position == 2) {
				//热门板块
				fragment = MarketWebFragment.newInstance("area_hot_blocks");
			} else {
				//消息中心
				fragment = MessageCenterNativeFragment.newInstance("", true);
			}
			
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			
			if(position == 1) {
				//短线精灵推荐
				title = getString(R.string.label_receive_recommend);
			} else if(position == 2) {
				//热门板块
				title = getString(R.string.market_title_hot_blocks);
			} else {
				//消息中心
				title = getString(R.string.main_tab_msg);
			}
			
			return title;
		}

		/**
		 * Must agree with the branches in getItem and getPageTitle, which only single out
		 * positions 1 and 2.
		 */
		@Override
		public int getCount() {
			return 3;
		}
	}
	
    protected LocalBroadcastManager mLocalBcManager;
    
	protected ChangeTabBroadCastReceiver mTabReceiver;
	private class ChangeTabBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A sender selects a page by broadcasting INTENT_ACTION_CHANGE_SUB_TAB with this
			// extra; a missing extra selects page 0.
			int subTab = intent.getIntExtra("INTENT_PARAMS_SUB_TAB",
					0);
			mViewPager.setCurrentItem(subTab);
		}
	}
}
