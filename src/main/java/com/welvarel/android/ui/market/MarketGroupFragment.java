/*
 * Shows three swipeable market pages in a ViewPager with a tab indicator, each page a
 * MarketWebFragment built from a template name. The first page shown comes from the "mInitIndex"
 * argument, which onCreate reads and initData applies once the adapter is attached. While the view
 * exists, a local broadcast receiver listens for "INTENT_ACTION_CHANGE_SUB_TAB" and moves the
 * pager to the index carried in the intent. The receiver is registered in onCreateView and
 * unregistered in onDestroyView. A search button opens StockSearchActivity.
 */
package com.welvarel.android.ui.market;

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
import com.welvarel.android.ui.stock.StockSearchActivity;
import com.welvarel.android.widget.viewpagerindicator.TabPageIndicator;

/**
 * 拥有子Tab的市场Fragment
 */
public class MarketGroupFragment extends BaseFragment {

    private MarketMainAdapter mAdapter;
    private TabPageIndicator mIndicator;
    private ViewPager mViewPager;
    private int mInitIndex = 0;

    protected LocalBroadcastManager mLocalBcManager;
    protected ChangeTabBroadCastReceiver mTabReceiver;

    /**
     * The index is stored under "mInitIndex" and read back in onCreate, so newInstance(2) opens on
     * the exchange page.
     */
    public static MarketGroupFragment newInstance(int index) {
        MarketGroupFragment fragment = new MarketGroupFragment();
        Bundle args = new Bundle();
        args.putInt("mInitIndex", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mInitIndex stays 0, the first page.
        if (getArguments() != null) {
            mInitIndex = getArguments().getInt("mInitIndex");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market_group, container, false);

        // Order matters: initData and initListener use the views that initView looks up.
        initView(view);
        initData();
        initListener(view);

        return view;
    }

    private void initView(View view) {
        mViewPager = (ViewPager) view.findViewById(R.id.market_groups_view_pager);
        mIndicator = (TabPageIndicator) view.findViewById(R.id.market_groups_indicator);
    }

    private void initData() {
        // A child fragment manager ties the pages' lifecycle to this fragment rather than to the
        // activity.
        mAdapter = new MarketMainAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // With three pages and a limit of two on each side, every page stays created, so swiping
        // never rebuilds a page's web view.
        mViewPager.setOffscreenPageLimit(2);
        mIndicator.setViewPager(mViewPager);

        // This must follow setAdapter; ViewPager clamps an out-of-range index into 0..2.
        mViewPager.setCurrentItem(mInitIndex);

        // Both objects are reused if present; onDestroyView nulls them, so each new view registers
        // a fresh receiver.
        if (mLocalBcManager == null)
            mLocalBcManager = LocalBroadcastManager.getInstance(getActivity());

        if (mTabReceiver == null)
            mTabReceiver = new ChangeTabBroadCastReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("INTENT_ACTION_CHANGE_SUB_TAB");
        mLocalBcManager.registerReceiver(mTabReceiver, filter);
    }

    private void initListener(View view) {
        view.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), StockSearchActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The null check makes a repeat call do nothing, because the manager is cleared after the
        // first unregister.
        if (mLocalBcManager != null) {
            mLocalBcManager.unregisterReceiver(mTabReceiver);
            mLocalBcManager = null;
            mTabReceiver = null;
        }
    }

    /**
     * Position 0 maps to "hssz", 1 to "world" and 2 to "exchange", and any other position falls
     * back to "hssz". getItem and getPageTitle must keep the same mapping.
     */
    private class MarketMainAdapter extends FragmentStatePagerAdapter {

        public MarketMainAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 1)
                return MarketWebFragment.newInstance("world");
            else if (position == 2)
                return MarketWebFragment.newInstance("exchange");
            else
                return MarketWebFragment.newInstance("hssz");
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 1)
                return getString(R.string.market_title_world);
            else if (position == 2)
                return getString(R.string.market_title_exchange);
            else
                return getString(R.string.market_title_hs);
        }

        @Override
        public int getCount() {
            // This count must match the branches in getItem and getPageTitle.
            return 3;
        }
    }

    private class ChangeTabBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is missing, 0 (the first page) is used; out-of-range values are clamped
            // by ViewPager.
            int subTab = intent.getIntExtra("INTENT_PARAMS_SUB_TAB", 0);
            mViewPager.setCurrentItem(subTab);
        }
    }
}
