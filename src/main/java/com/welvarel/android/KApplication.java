/*
 * Sets up the process-wide objects when the app starts: a static handle to the application, the
 * private shared preferences, one Volley request queue with an image loader over a small in-memory
 * cache, and the sign-in, push and cloud SDKs. Other classes reach these through getApplication()
 * and the public fields, so nothing may use them before onCreate has run. BaseFragmentActivity,
 * for one, tags its requests on this queue and cancels them there.
 */
package com.welvarel.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.avos.avoscloud.AVOSCloud;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.welvarel.android.cotroller.ThirdpartyAuthManager;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

/**
 * The application: owns the Volley queue and image loader, the shared preferences and the
 * third-party SDK handles. The static members are set before any singleton is loaded.
 */
public class KApplication extends Application {

	/**
	 * Static so that code without a Context can read preferences. It is null until onCreate
	 * assigns it.
	 */
	public static SharedPreferences sharedPreferences;

	private static KApplication application;

	public RequestQueue queue;
	public ImageLoader imageLoader;
	public IWXAPI mWXApi;
	public Tencent mTencent;

	/** Start time of a stock-detail screen, for timing logs. */
	public long tempTime;
	/** Stocks handed to StockDetailActivity.openStackDetailActivityByTemp. */
	public List<LocalFocusStock> mOpenDetailTemp;

	private static final String PREFERENCES_NAME = "welvarel_preferences";
	private static final String MIPUSH_APP_ID = "YOUR_MIPUSH_APP_ID";
	private static final String MIPUSH_APP_KEY = "YOUR_MIPUSH_APP_KEY";
	private static final String AVOS_APP_ID = "YOUR_AVOS_APP_ID";
	private static final String AVOS_APP_KEY = "YOUR_AVOS_APP_KEY";

	public static KApplication getApplication() {
		return application;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so anything the later steps trigger can already call getApplication().
		application = this;
		sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		queue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
			// Since sizeOf is not overridden, this LruCache counts entries, so it holds at most 32
			// bitmaps and evicts the least recently used first. A miss returns null and the loader
			// fetches the image through the queue.
			private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(32);

			@Override
			public Bitmap getBitmap(String url) {
				return mCache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mCache.put(url, bitmap);
			}
		});

		mWXApi = WXAPIFactory.createWXAPI(this, ThirdpartyAuthManager.WEIXIN_APP_KEY, true);
		// The app is registered with the key before the WX API handle is used.
		mWXApi.registerApp(ThirdpartyAuthManager.WEIXIN_APP_KEY);
		mTencent = Tencent.createInstance(ThirdpartyAuthManager.QQ_APP_KEY, this);
		MiPushClient.registerPush(this, MIPUSH_APP_ID, MIPUSH_APP_KEY);
		AVOSCloud.initialize(this, AVOS_APP_ID, AVOS_APP_KEY);
	}
}
