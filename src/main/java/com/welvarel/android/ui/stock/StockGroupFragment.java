/*
 * Shows the user's stock groups as tabs over a ViewPager, one StockListFragment per group, with a
 * search button and a popup menu for editing stocks and groups. The group list starts from the
 * locally stored copy so tabs can appear before the server answers. Each successful TAG_LFG_GET
 * result then replaces the list, refreshes the pager and indicator, and stores it locally again. A
 * fetch is sent when the view is created, on every later onStart, when the error view is tapped,
 * and when a local broadcast for login, logout or group refresh arrives. onSuccess and onFail
 * switch the empty and error views depending on whether any groups are known.
 */
package com.welvarel.android.ui.stock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.welvarel.android.R;
import com.welvarel.android.base.BaseFragment;
import com.welvarel.android.cotroller.stock.LocalFocusStockManager;
import com.welvarel.android.cotroller.stock.StockGroupController;
import com.welvarel.android.model.stock.FocusStockActionResult;
import com.welvarel.android.model.stock.LocalFocusGroup;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.ui.user.UserLoginActivity;
import com.welvarel.android.widget.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class StockGroupFragment extends BaseFragment implements StockGroupController.StockGroupActionListener {

    /**
     * Action of the local broadcast that asks this fragment to fetch the groups again; it is
     * received together with the login and logout actions.
     */
    public static final String LOCAL_INTENT_ACTION_REFRESH_GROUP = "com.welvarel.action.LOCAL_INTENT_ACTION_REFRESH_GROUP";

    private ViewPager mViewPager;
    private TabPageIndicator mIndicator;
    private ImageView mSearchBtn;
    private ImageView mMenuBtn;

    private View mEmptyView;
    private View mErrorView;

    /**
     * Whether this fragment is started for the first time.
     */
    private boolean isFirstOpen = true;
    private InnerMessageReceiver mReceiver;
    private LocalBroadcastManager lbm;

    private StockGroupAdapter mAdapter;
    /**
     * Shared by the pager adapter, the menu and the request callbacks. onSuccess swaps it for the
     * server's list, which may be null.
     */
    private ArrayList<LocalFocusGroup> mGroupList = new ArrayList<>();
    private KPopMenu mPopMenu;

    public StockGroupFragment() {
        // Fills the list from local storage at construction, before any view exists, so the first
        // pager pages show the stored groups.
        mGroupList.addAll(LocalFocusStockManager.getInstance().loadLocalFocusStock());
    }

    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPause) {

    }

    /**
     * Use this factory method to create a new instance of
     * {@link com.welvarel.android.ui.stock.StockGroupFragment}.
     *
     * @return A new instance of fragment StockGroupFragment.
     */
    public static StockGroupFragment newInstance() {
        StockGroupFragment fragment = new StockGroupFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stock_group, container, false);
        initView(view);
        initData();
        initListener();

        // The receiver is registered here and unregistered in onDestroyView, so it lives exactly
        // as long as the view. A recreated view registers a new receiver.
        mReceiver = new InnerMessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_USER_LOGIN");
        filter.addAction("ACTION_USER_LOGOUT");
        filter.addAction(LOCAL_INTENT_ACTION_REFRESH_GROUP);
        filter.setPriority(100);
        lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(mReceiver, filter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start skips fetching because initData has just sent a request. Later starts,
        // such as returning from the group screens, fetch again so changes made there show.
        if (isFirstOpen) {
            isFirstOpen = false;
        } else {
            doRequest(StockGroupController.getInstance().getFocusGroupRequest(this));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lbm.unregisterReceiver(mReceiver);
    }

    private void initView(View view) {
        mViewPager = (ViewPager) view.findViewById(R.id.stock_groups_view_pager);
        mIndicator = (TabPageIndicator) view.findViewById(R.id.stock_groups_indicator);
        mEmptyView = view.findViewById(R.id.empty_view);
        mErrorView = view.findViewById(R.id.error_view);
        mSearchBtn = (ImageView) view.findViewById(R.id.search_btn);
        mMenuBtn = (ImageView) view.findViewById(R.id.option_btn);

        mPopMenu = new KPopMenu(getActivity());
        String[] menuItems = {getString(R.string.menu_item_edit_stock), getString(R.string.menu_item_add_group),
                getString(R.string.menu_item_edit_group)};
        mPopMenu.addItems(menuItems);
    }

    private void initData() {
        // The empty view reflects only the stored list at this point. The fetch at the end of this
        // method may change it in onSuccess or onFail.
        if (mGroupList == null || mGroupList.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
        mAdapter = new StockGroupAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOffscreenPageLimit(1);
        mIndicator.setViewPager(mViewPager);

        doRequest(StockGroupController.getInstance().getFocusGroupRequest(this));
    }

    private void initListener() {
        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), StockSearchActivity.class));
            }
        });
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPopMenu.isMenuShow()) {
                    mPopMenu.dismiss();
                } else {
                    mPopMenu.showAsDropDown(mMenuBtn);
                }
            }
        });

        mPopMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every menu item requires a logged-in user; without one, the login screen opens
                // instead.
                if (!UserBaseModel.getLocalUserInfo().isLogin()) {
                    startActivity(new Intent(getActivity(), UserLoginActivity.class));
                } else {
                    // Positions follow the menuItems order built in initView: 0 edits the stocks
                    // of the current group, 1 adds a group, and 2 opens the group edit screen. For
                    // 0, the bounds check skips the action when the current page lies beyond the
                    // list.
                    if (position == 1) {
                        startActivity(new Intent(getActivity(), StockGroupAddActivity.class));
                    } else if (position == 2) {
                        startActivity(new Intent(getActivity(), StockGroupEditActivity.class));
                    } else if (mGroupList != null && mViewPager.getCurrentItem() < mGroupList.size()) {
                        GroupStockEditActivity.openGroupStockEditActivity(getActivity(), mGroupList.get(mViewPager.getCurrentItem()));
                    }
                    mPopMenu.dismiss();
                }
            }
        });

        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRequest(StockGroupController.getInstance().getFocusGroupRequest(StockGroupFragment.this));
            }
        });
    }

    @Override
    public void onSuccess(int tag, Object entity) {
        if (tag == StockGroupController.TAG_LFG_GET) {
            // The list is replaced with the server result and the pages and tabs are refreshed.
            // It is stored locally only when the result has at least one group.
            mGroupList = ((FocusStockActionResult) entity).focusGroups;
            // The indicator is notified separately from the pager so the tabs match the new list
            // as well as the pages.
            mAdapter.notifyDataSetChanged();
            mIndicator.notifyDataSetChanged();
            if (mGroupList != null && mGroupList.size() > 0) {
                LocalFocusStockManager.getInstance().persistentData(mGroupList);
                //界面更新完成后再隐藏
                mEmptyView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mErrorView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFail(int tag, int statusCode, String error) {
        // On a failed fetch the empty view is hidden. The error view shows only when no groups are
        // known; otherwise the stored groups stay visible.
        if (tag == StockGroupController.TAG_LFG_GET) {
            mEmptyView.setVisibility(View.GONE);
            if (mGroupList == null || mGroupList.size() == 0) {
                mErrorView.setVisibility(View.VISIBLE);
            } else {
                mErrorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one StockListFragment per group. Because getItemPosition returns POSITION_NONE, each
     * notifyDataSetChanged discards the existing pages and calls getItem again, so the pages
     * follow the replaced list.
     */
    private final class StockGroupAdapter extends FragmentStatePagerAdapter {

        public StockGroupAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public StockListFragment getItem(int position) {
            StockListFragment fragment;
            // A position beyond the list gets a page for an empty LocalFocusGroup.
            if (mGroupList != null && position < mGroupList.size()) {
                fragment = StockListFragment.newInstance(mGroupList.get(position));
            } else {
                fragment = StockListFragment.newInstance(new LocalFocusGroup());
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (mGroupList != null) {
                return mGroupList.get(position).name;
            } else {
                // Title used when no list is known: the default title followed by the position.
                // For example, position 1 gives the default title with "1" appended.
                return getString(R.string.default_stock_group_title) + position;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // With no list, the pager still shows 2 placeholder pages, which getItem and
            // getPageTitle fill with empty groups and default titles.
            return mGroupList != null ? mGroupList.size() : 2;
        }
    }

    private class InnerMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared ignoring case, and all three lead to the same refetch.
            if (intent.getAction().equalsIgnoreCase("ACTION_USER_LOGOUT")
                    || intent.getAction().equalsIgnoreCase("ACTION_USER_LOGIN")
                    || intent.getAction().equalsIgnoreCase(LOCAL_INTENT_ACTION_REFRESH_GROUP)) {
                doRequest(StockGroupController.getInstance().getFocusGroupRequest(StockGroupFragment.this));
            }
        }
    }
}
