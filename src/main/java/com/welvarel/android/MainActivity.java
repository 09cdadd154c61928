/*
 * Runs the main screen. Five tab fragments are made only when first needed, kept in mFragments
 * under the tags main_tab_0 to main_tab_4, and switched by hiding the current one and showing or
 * adding the chosen one. A tab change comes from a tab-bar click, from the change-tab broadcast
 * that the base class receives, or from a push payload in the launch or a new intent. Share
 * results from the Weibo and QQ SDKs go to the fragments that started the share, and a
 * token-invalid broadcast logs out a logged-in user.
 */
package com.welvarel.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.Tencent;
import com.welvarel.android.base.BaseFragmentActivity;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.ui.discovery.DiscoverMainFragment;
import com.welvarel.android.ui.discovery.QuoteFragment;
import com.welvarel.android.ui.market.MarketGroupFragment;
import com.welvarel.android.ui.news.NewsMainFragment;
import com.welvarel.android.ui.stock.StockGroupFragment;
import com.welvarel.android.ui.user.UserMainFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: hosts the five main tabs (watch list, market, news, discovery, me) behind a
 * bottom tab bar, switches tabs on a tab-change broadcast or a push payload, and logs the user out
 * when the server says the login token is no longer valid.
 */
public class MainActivity extends BaseFragmentActivity {

	/**
	 * Indexed by main tab: 0 watch list, 1 market, 2 news, 3 discovery, 4 user. An entry stays
	 * null until its tab is first shown or is found again after a restore.
	 */
	private Fragment[] mFragments = new Fragment[5];
	/**
	 * -1 means no tab is shown yet, so the first showTab has nothing to hide.
	 */
	private int mCurrentTab = -1;
	private ViewGroup mTabBar;

	/**
	 * Does nothing when no user is logged in, so a logged-out user gets no logout and no toast.
	 */
	private BroadcastReceiver mTokenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (UserBaseModel.getLocalUserInfo().isLogin()) {
				UserManager.getInstance().logout();
				showToast(getString(R.string.error_token_invalidate), Toast.LENGTH_SHORT);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mTabBar = (ViewGroup) findViewById(R.id.main_tab_bar);
		for (int i = 0; i < mTabBar.getChildCount(); i++) {
			// Copied to a final local so that each listener keeps its own child index. The order
			// of the tab bar's children must match the mFragments indexes.
			final int tab = i;
			mTabBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(tab, 0);
				}
			});
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(mTokenReceiver,
				new IntentFilter("ACTION_USER_TOKEN_INVALIDATE"));
		// When the activity is recreated, the fragment manager brings the tab fragments back by
		// tag. They are found and hidden here because mCurrentTab starts at -1, and showTab would
		// otherwise leave every one of them on screen.
		FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mFragments.length; i++) {
			mFragments[i] = getSupportFragmentManager().findFragmentByTag("main_tab_" + i);
			if (mFragments[i] != null) {
				mFragments[i].setUserVisibleHint(false);
				restored.hide(mFragments[i]);
			}
		}
		// Committed at once, so that showTab(0, 0) below finds them hidden and its own transaction
		// runs after this one.
		restored.commitNow();
		showTab(0, 0);
		// Runs after tab 0 is shown, so a push that launched the activity can then switch away
		// from it.
		handlePushMessage(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handlePushMessage(intent);
		// Weibo hands a share result back through a new intent.
		for (Fragment fragment : getShareFragments()) {
			// Only a fragment whose share API has been created is handed the response.
			if (fragment instanceof UserMainFragment && ((UserMainFragment) fragment).mWeiboShareAPI != null) {
				((UserMainFragment) fragment).mWeiboShareAPI.handleWeiboResponse(intent, (UserMainFragment) fragment);
			} else if (fragment instanceof QuoteFragment && ((QuoteFragment) fragment).mWeiboShareAPI != null) {
				((QuoteFragment) fragment).mWeiboShareAPI.handleWeiboResponse(intent, (QuoteFragment) fragment);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10103: the result of a QQ share.
		if (requestCode == 10103) {
			for (Fragment fragment : getShareFragments()) {
				// Every share fragment gets the result. A fragment that is not a UserMainFragment
				// is cast to QuoteFragment, which holds because getShareFragments adds only tab 4
				// and QuoteFragment children.
				Tencent.handleResultData(data, fragment instanceof UserMainFragment
						? ((UserMainFragment) fragment).mQqShareListener : ((QuoteFragment) fragment).mQqShareListener);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the registration in onCreate, so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenReceiver);
	}

	/**
	 * Shows main tab mainTab and tells its hub to show sub tab subTab.
	 */
	@Override
	protected void handleChangeTabAction(int mainTabIndex, int subTabIndex) {
		showTab(mainTabIndex, subTabIndex);
		// Sent after showTab so that a hub fragment that already exists switches its sub tab. A
		// fragment made just now already got subTab through newInstance.
		Intent intent = new Intent("INTENT_ACTION_CHANGE_SUB_TAB");
		intent.putExtra("INTENT_PARAMS_SUB_TAB", subTabIndex);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * A push payload {"action":8005,"params":{"maintab":m,"subtab":s}} switches tabs.
	 */
	private void handlePushMessage(Intent intent) {
		String payload = intent.getStringExtra("PUSH_MESSAGE_INTENT_KEY");
		if (payload == null) {
			return;
		}
		try {
			JSONObject jPayload = new JSONObject(payload);
			// getJSONObject throws when params is missing, and the catch below treats that as not
			// a tab change, even for action 8005. Example:
			// {"action":8005,"params":{"maintab":2,"subtab":1}} opens the news tab on sub tab 1.
			JSONObject jParams = jPayload.getJSONObject("params");
			if (jPayload.optInt("action") == 8005) {
				handleChangeTabAction(jParams.optInt("maintab", 0), jParams.optInt("subtab", 0));
			}
		} catch (JSONException e) {
			// not a tab change
		}
	}

	/**
	 * A tab's fragment is made the first time it is shown, opening on sub tab subTab.
	 */
	private void showTab(int tab, int subTab) {
		// An out-of-range tab or the tab already shown is ignored, so repeated clicks do no work.
		// subTab is then not applied here; the broadcast in handleChangeTabAction carries it.
		if (tab < 0 || tab >= mFragments.length || tab == mCurrentTab) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (mCurrentTab >= 0) {
			mFragments[mCurrentTab].setUserVisibleHint(false);
			transaction.hide(mFragments[mCurrentTab]);
			selectTabView(mCurrentTab, false);
		}
		if (mFragments[tab] == null) {
			// subTab reaches a fragment only when the fragment is made, and tabs 0 and 4 take
			// none.
			mFragments[tab] = tab == 0 ? StockGroupFragment.newInstance()
					: tab == 1 ? MarketGroupFragment.newInstance(subTab)
					: tab == 2 ? NewsMainFragment.newInstance(subTab)
					: tab == 3 ? DiscoverMainFragment.newInstance(subTab) : UserMainFragment.newInstance();
			transaction.add(R.id.main_content, mFragments[tab], "main_tab_" + tab);
		} else {
			transaction.show(mFragments[tab]);
			mFragments[tab].setUserVisibleHint(true);
		}
		// Committed synchronously so that mFragments and the fragment manager agree before the
		// next switch.
		transaction.commitNow();
		selectTabView(tab, true);
		mCurrentTab = tab;
	}

	private void selectTabView(int tab, boolean selected) {
		// Each tab-bar child is cast to TextView, so every child must be one, in tab order.
		TextView tabView = (TextView) mTabBar.getChildAt(tab);
		tabView.setBackgroundColor(selected ? getResources().getColor(R.color.header_background) : Color.TRANSPARENT);
		tabView.setTextColor(selected ? Color.WHITE : getResources().getColor(R.color.important_text_color));
	}

	/**
	 * The fragments that start shares from this screen: the user tab and the Q&A page of the news
	 * tab.
	 */
	private List<Fragment> getShareFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		// Only tabs already made are searched. The Q&A pages are children of the news tab's
		// fragment.
		if (mFragments[4] != null) {
			fragments.add(mFragments[4]);
		}
		if (mFragments[2] != null) {
			for (Fragment child : mFragments[2].getChildFragmentManager().getFragments()) {
				if (child instanceof QuoteFragment) {
					fragments.add(child);
				}
			}
		}
		return fragments;
	}
}
