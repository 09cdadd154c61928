/*
 * Shows a stock's news in four swipeable tabs with a tab strip. The tabs are all news,
 * announcements, research reports and an IRM page, each a fragment built for the stock code passed
 * in the launch intent. `startMoreNewsListActivity` is the entry point that puts the code and name
 * into that intent. The name, when present, sets the screen title.
 */
package com.welvarel.android.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseFragmentActivity;
import com.welvarel.android.widget.viewpagerindicator.TabPageIndicator;

import java.util.Locale;

public class MoreNewsListActivity extends BaseFragmentActivity {
    private ViewPager mViewPager;
    private TabPageIndicator mIndicator;
    private NewsMoreAdapter mAdapter;
    private TextView mTitle;

    private static final String ARG_STOCK_CODE = "ARG_STOCK_CODE";
    private static final String ARG_STOCK_NAME = "ARG_STOCK_NAME";
    /**
     * Read in `initData` before the adapter is attached, so every tab fragment is built with it.
     */
    private String mStockCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_news_list);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.stock_more_news_title);
        mViewPager = (ViewPager) findViewById(R.id.news_more_view_pager);
        mIndicator = (TabPageIndicator) findViewById(R.id.news_more_indicator);
    }

    private void initData() {
        mStockCode = getIntent().getStringExtra(ARG_STOCK_CODE);
        String mStockName = getIntent().getStringExtra(ARG_STOCK_NAME);
        if (!TextUtils.isEmpty(mStockName)) {
            // With an empty or missing name, the title keeps whatever the layout sets.
            mTitle.setText(String.format(Locale.getDefault(), "%s相关新闻", mStockName));
        }
        mAdapter = new NewsMoreAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // A limit of 3 on each side covers all four pages from any position, so swiping between
        // tabs keeps every fragment alive instead of recreating it.
        mViewPager.setOffscreenPageLimit(3);
        mIndicator.setViewPager(mViewPager);
    }

    private void initListener() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class NewsMoreAdapter extends FragmentPagerAdapter {
        public NewsMoreAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment retFragment;
            // Positions 1 to 3 pick announcements, reports and the IRM page. Position 0, and any
            // other value, falls to the "ALL" list.
            if (position == 1) {
                retFragment = MoreNewsListFragment.newInstance("ANN", mStockCode);
            } else if (position == 2) {
                retFragment = MoreNewsListFragment.newInstance("RPT", mStockCode);
            } else if (position == 3) {
                retFragment = NewsIrmFragment.newInstance(mStockCode);
            } else {
                retFragment = MoreNewsListFragment.newInstance("ALL", mStockCode);
            }
            return retFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            // The title branches must match the position order in `getItem`, or tabs would be
            // labelled with another page's name.
            if (position == 1) {
                title = getString(R.string.label_tab_btn_gonggao);
            } else if (position == 2) {
                title = getString(R.string.label_tab_btn_yanbao);
            } else if (position == 3) {
                title = getString(R.string.market_title_irm);
            } else {
                title = getString(R.string.label_tab_btn_all);
            }
            return title;
        }

        @Override
        public int getCount() {
            // Fixed at four pages, matching the branches above and the offscreen limit set in
            // `initData`.
            return 4;
        }
    }

    public static void startMoreNewsListActivity(Context context, String stockCode, String stockName) {
        Intent intent = new Intent(context, MoreNewsListActivity.class);
        intent.putExtra(ARG_STOCK_CODE, stockCode);
        intent.putExtra(ARG_STOCK_NAME, stockName);
        context.startActivity(intent);
    }
}
