/*
 * Base class for fragment activities. Each subclass reacts to the INTENT_ACTION_CHANGE_TAB local
 * broadcast through handleChangeTabAction, reports resume and pause to AVAnalytics, shares one
 * toast and sends requests through doRequest. Each request is tagged with the concrete class name,
 * and onDestroy cancels every request in the application queue that carries the tag, so no reply
 * reaches a destroyed screen.
 */
package com.welvarel.android.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.avos.avoscloud.AVAnalytics;
import com.welvarel.android.KApplication;

/**
 * The FragmentActivity twin of BaseActivity: tab-change broadcast, page statistics, one reused
 * toast, and requests tagged with the class name that onDestroy cancels.
 */
public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * Taken from the runtime class, so each subclass gets its own tag. Two live instances of one
	 * class share the tag, and destroying one also cancels the other's requests.
	 */
	public final String TAG = this.getClass().getName();

	private Toast mToast;

	private BroadcastReceiver mCommonReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to tab 0.
			handleChangeTabAction(intent.getIntExtra("INTENT_PARAMS_MAIN_TAB", 0),
					intent.getIntExtra("INTENT_PARAMS_SUB_TAB", 0));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(this).registerReceiver(mCommonReceiver,
				new IntentFilter("INTENT_ACTION_CHANGE_TAB"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hides a pending toast once the screen is out of view.
		cancelToast();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels only requests added through doRequest, since only those carry this tag.
		KApplication.getApplication().queue.cancelAll(TAG);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonReceiver);
	}

	public void doRequest(Request request) {
		request.setTag(TAG);
		KApplication.getApplication().queue.add(request);
	}

	public void showToast(String text, int duration) {
		// Reusing one Toast replaces the text on screen instead of queuing another toast.
		if (mToast == null) {
			mToast = Toast.makeText(this, text, duration);
		} else {
			mToast.setText(text);
			mToast.setDuration(duration);
		}
		mToast.show();
	}

	public void showToast(View view, int duration) {
		if (mToast == null) {
			mToast = Toast.makeText(this, "", duration);
		} else {
			mToast.setDuration(duration);
		}
		// A custom view replaces the toast's default text view.
		mToast.setView(view);
		mToast.show();
	}

	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * By default a tab-change broadcast closes the screen; the activity that hosts the tabs
	 * switches tabs instead.
	 */
	protected void handleChangeTabAction(int mainTabIndex, int subTabIndex) {
		finish();
	}
}
