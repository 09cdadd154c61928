/*
 * Hosts four news and market pages in a ViewPager with a tab indicator, opening on the tab index
 * passed to newInstance. initData builds the pager and registers a local broadcast receiver that
 * switches tabs; onDestroyView unregisters it and drops both the manager and the receiver, so the
 * next view build creates fresh ones. A search button opens the stock search screen.
 */
package com.welvarel.android.ui.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.ui.discovery.QuoteFragment;
import com.welvarel.android.ui.stock.StockSearchActivity;
import com.welvarel.android.widget.viewpagerindicator.TabPageIndicator;

public class NewsMainFragment extends BaseFragment {
    private ViewPager mViewPager;
    private NewsMainAdapter mAdapter;
    private TabPageIndicator mIndicator;
    private int mInitIndex = 0;
    /**
     * Tracks the user-visible hint; setUserVisibleHint keeps it current and calls the empty
     * onVisible and onInvisible hooks.
     */
    protected boolean isVisible;

    protected LocalBroadcastManager mLocalBcManager;

    protected ChangeTabBroadCastReceiver mTabReceiver;

    /**
     * The index is stored under the key mInitIndex and read back in onCreate.
     */
    public static NewsMainFragment newInstance(int initIndex) {
        NewsMainFragment fragment = new NewsMainFragment();
        Bundle args = new Bundle();
        args.putInt("mInitIndex", initIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reads the hint back from the superclass after storing it, so the flag matches what the
        // framework now holds.
        if (getUserVisibleHint()) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    /**
     * 当前Fragment界面可见时回调
     */
    protected void onVisible() {
    }

    /**
     * 当前Fragment界面不可见时回调
     */
    protected void onInvisible() {
    }

    /**
     * The base class's visibility callback is ignored; visibility here comes only through
     * setUserVisibleHint.
     */
    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {
        // do nothing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mInitIndex stays 0, so the pager opens on the first tab.
            mInitIndex = getArguments().getInt("mInitIndex");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_main, container, false);
        initView(view);
        initData();
        initListener(view);
        return view;
    }

    private void initView(View view) {
        mViewPager = (ViewPager) view.findViewById(R.id.news_groups_view_pager);
        mIndicator = (TabPageIndicator) view.findViewById(R.id.news_groups_indicator);
    }

    private void initData() {
        // The child fragment manager nests the four pages under this fragment's lifecycle.
        mAdapter = new NewsMainAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // With four pages a limit of 3 keeps every visited page built, since no page is more than
        // three steps from another.
        mViewPager.setOffscreenPageLimit(3);
        mIndicator.setViewPager(mViewPager);
        mViewPager.setCurrentItem(mInitIndex);

        if (mLocalBcManager == null) {
            mLocalBcManager = LocalBroadcastManager.getInstance(getActivity());
        }
        if (mTabReceiver == null) {
            mTabReceiver = new ChangeTabBroadCastReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        // Only this action is matched; the receiver reads the target tab from the extra
        // INTENT_PARAMS_SUB_TAB.
        intentFilter.addAction("INTENT_ACTION_CHANGE_SUB_TAB");
        // The receiver is registered each time the view is built and unregistered when the view
        // is destroyed.
        mLocalBcManager.registerReceiver(mTabReceiver, intentFilter);
    }

    private void initListener(View view) {
        view.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), StockSearchActivity.class));
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // This guard lets onDestroyView run safely even if the view was never created.
        if (mLocalBcManager != null) {
            // Nulling both fields lets initData create and register a new pair when the view is
            // built again.
            mLocalBcManager.unregisterReceiver(mTabReceiver);
            mLocalBcManager = null;
            mTabReceiver = null;
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when the fragment for a position is not already held
     * by the child manager.
     */
    private class NewsMainAdapter extends FragmentPagerAdapter {

        public NewsMainAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Order must match getPageTitle: 0 is NewsCLSFragment, 1 QuoteFragment, 2
            // NewsRPTFragment, and any other position, here 3, NewsFocusFragment.
            return position == 0 ? NewsCLSFragment.newInstance() :
                    position == 1 ? QuoteFragment.newInstance() :
                            position == 2 ? NewsRPTFragment.newInstance() : NewsFocusFragment.newInstance();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.news_title_cls) :
                    position == 1 ? getString(R.string.market_title_irm) :
                            position == 2 ? getString(R.string.market_title_rpt) : getString(R.string.news_title_focus);
        }

        @Override
        public int getCount() {
            // Fixed at four, matching the branches in getItem and getPageTitle.
            return 4;
        }
    }

    /**
     * 切换子Tab
     */
    private class ChangeTabBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra selects tab 0; the value is passed straight to the
            // pager.
            int subTab = intent.getIntExtra("INTENT_PARAMS_SUB_TAB", 0);
            mViewPager.setCurrentItem(subTab);
        }
    }
}
