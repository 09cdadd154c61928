/*
 * Base Activity that makes the status bar translucent and tinted, listens on the local broadcast
 * bus for a tab-change action, reports resume and pause to AVAnalytics, and offers shared request
 * and toast helpers. onCreate builds mHandler and registers mCommonReceiver, and onDestroy undoes
 * both and cancels queued Volley requests tagged with TAG, so the helpers belong between those two
 * calls. Requests go either straight to the application's Volley queue or through the
 * VolleyNetwork singleton, and some can be delayed through mHandler. One Toast instance is reused
 * for every message and is cancelled in onStop.
 */
package com.welvarel.android.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.avos.avoscloud.AVAnalytics;
import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api.KBaseRequest;
import com.welvarel.android.api2.KBaseDataListener;
import com.welvarel.android.api2.VolleyNetwork;
import com.welvarel.android.model2.BaseModelKQL;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.widget.SystemStatusBarManager;

public class BaseActivity extends Activity {

	/**
	 * Holds the runtime class name, so each subclass gets its own value; it equals the tag the
	 * single-argument doRequest sets, which is what lets onDestroy cancel those requests.
	 */
	public final String TAG = this.getClass().getName();

	protected BaseCommonBroadCastReceiver mCommonReceiver;
	protected LocalBroadcastManager mLocalBcManager;

	protected SystemStatusBarManager statusManager;

	/**
	 * One Handler per BaseActivity instance. onCreate creates it and onDestroy clears it along
	 * with its pending runnables.
	 */
	private Handler mHandler;

	/**
	 * Only the tab-change action is handled; both tab indices default to 0 when the extras are
	 * absent, and the response is left to handleChangeTabAction.
	 */
	protected class BaseCommonBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("INTENT_ACTION_CHANGE_TAB")) {
				int mainTabIndex = intent.getIntExtra("INTENT_PARAMS_MAIN_TAB", 0);
				int subTabIndex = intent.getIntExtra("INTENT_PARAMS_SUB_TAB", 0);
				handleChangeTabAction(mainTabIndex, subTabIndex);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();

		// FLAG_TRANSLUCENT_STATUS exists from API 19, so older devices keep the default status
		// bar.
		if (Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(true);
		}

		// Tints the status bar with the header background color; this manager is a local variable,
		// not the statusManager field.
		SystemStatusBarManager statusManager = new SystemStatusBarManager(this);
		// enable status bar tint
		statusManager.setStatusBarTintEnabled(true);
		statusManager.setTintColor(getResources().getColor(R.color.header_background));

		// The null checks keep an existing bus instance and receiver; onDestroy resets both to
		// null.
		if (mLocalBcManager == null) {
			mLocalBcManager = LocalBroadcastManager.getInstance(BaseActivity.this);
		}

		if (mCommonReceiver == null) {
			mCommonReceiver = new BaseCommonBroadCastReceiver();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("INTENT_ACTION_CHANGE_TAB");

		// Registered on the in-process bus only, so only broadcasts sent through
		// LocalBroadcastManager reach it; onDestroy unregisters it.
		mLocalBcManager.registerReceiver(mCommonReceiver, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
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
		// Hides any toast still showing once the activity is no longer visible.
		cancelToast();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing all callbacks drops delayed requests that were posted but have not run yet, so
		// none is sent after the activity is gone.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler =  null;
		}

		// Cancels only requests whose tag equals TAG, such as those added by the single-argument
		// doRequest.
		KApplication.getApplication().queue.cancelAll(TAG);

		if (mLocalBcManager != null) {
			mLocalBcManager.unregisterReceiver(mCommonReceiver);
			mLocalBcManager = null;
			mCommonReceiver = null;
		}
	}

	/**
	 * The tag is the class name, the same value as TAG, so onDestroy cancels this request.
	 */
	public void doRequest(Request request) {
		request.setTag(this.getClass().getName());
		KApplication.getApplication().queue.add(request);
	}

	/**
	 * 使用封装的request
	 * @param request
	 */
	public void doRequest(String tag, KBaseRequest request) {
		// A tag other than TAG is not cancelled by onDestroy, so the caller has to cancel it.
		request.setTag(tag);
		KApplication.getApplication().queue.add(request);
	}

	/**
	 *
	 * @param needAuth 是否需要验证
	 * @param model
	 * @param callback
	 */
	public void doRequest(boolean needAuth, BaseModelKQL model, KBaseDataListener<BaseModelKQL> callback) {
		// Hands the model, auth flag and class name to the VolleyNetwork singleton; the overloads
		// below differ only in model type and listener style.
		VolleyNetwork.getInstance().doRequest(needAuth, this.getClass().getName(), model, callback);
	}

	public void doRequest(boolean needAuth, BaseModelKQL model, Response.Listener<BaseModelKQL> listener, Response.ErrorListener errorListener) {
		VolleyNetwork.getInstance().doRequest(needAuth, this.getClass().getName(), model, listener, errorListener);
	}

	public void doRequest(boolean needAuth, BaseModelTransport model, KBaseDataListener<BaseModelTransport> listener) {
		VolleyNetwork.getInstance().doRequest(needAuth, this.getClass().getName(), model, listener);
	}

	public void doRequest(boolean needAuth, BaseModelTransport model, Response.Listener<BaseModelTransport> listener, Response.ErrorListener errorListener) {
		VolleyNetwork.getInstance().doRequest(needAuth, this.getClass().getName(), model, listener, errorListener);
	}

	/**
	 * A delay of zero or less sends at once. A positive delay posts through this instance's
	 * mHandler, which must be non-null, so it needs a live instance between onCreate and
	 * onDestroy.
	 */
	public void doRequest(final boolean needAuth, final BaseModelKQL model, final KBaseDataListener<BaseModelKQL> listener, int delay) {
		// Example: a delay of 500 runs the send about 500 ms later on the thread that created
		// mHandler in onCreate, and onDestroy removes it if it has not run yet; a delay of 0 or -1
		// sends now.
		if(delay > 0) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener);
				}
			}, delay);
		} else {
			VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener);
		}
	}

	public void doRequest(final boolean needAuth, final BaseModelKQL model, final Response.Listener<BaseModelKQL> listener, final Response.ErrorListener errorListener, int delay) {
		if(delay > 0) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener, errorListener);
				}
			}, delay);
		} else {
			VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener, errorListener);
		}
	}

	public void doRequest(final boolean needAuth, final BaseModelTransport model, final KBaseDataListener<BaseModelTransport> listener, int delay) {
		if(delay > 0) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener);
				}
			}, delay);
		} else {
			VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener);
		}
	}

	public void doRequest(final boolean needAuth, final BaseModelTransport model, final Response.Listener<BaseModelTransport> listener, final Response.ErrorListener errorListener, int delay) {
		if(delay > 0) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener, errorListener);
				}
			}, delay);
		} else {
			VolleyNetwork.getInstance().doRequest(needAuth, getClass().getName(), model, listener, errorListener);
		}
	}

	public void showToast(String text, int duration) {
		// The Toast is created once, and later calls only update its text and duration, so
		// successive calls share one instance instead of creating a new one each time.
		if(mToast == null) {
			mToast = Toast.makeText(BaseActivity.this, text, duration);
		} else {
			mToast.setText(text);
			mToast.setDuration(duration);
		}
		mToast.show();
	}

	public void showToast(View view, int duration) {
		// The first call builds the Toast with empty text just to get an instance; the given view
		// then replaces its content.
		if(mToast == null) {
			mToast = Toast.makeText(BaseActivity.this, "", duration);
		} else {
			mToast.setDuration(duration);
		}
		mToast.setView(view);
		mToast.show();
	}

	public void cancelToast() {
		if(mToast != null) {
			mToast.cancel();
		}
	}

	private Toast mToast;

	protected IntentFilter generateFilter(String ... actions) {
		IntentFilter filter = new IntentFilter();
		// A null or empty actions array yields a filter with no actions, which matches no
		// broadcast.
		if(actions != null && actions.length > 0) {
			for(String action : actions) {
				filter.addAction(action);
			}
		}
		return filter;
	}

	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// Sets or clears only the translucent-status bit and leaves the other window flags
		// unchanged.
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * By default a tab-change broadcast closes this activity; a subclass that should stay open
	 * overrides this.
	 */
	protected void handleChangeTabAction(int mainTabIndex, int subTabIndex) {
		finish();
	}
}
