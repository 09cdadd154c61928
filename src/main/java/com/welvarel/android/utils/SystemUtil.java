/*
 * Static helpers that read device and app facts through the application object from
 * KApplication.getApplication(): identifiers, version, network state, running tasks and services,
 * screen metrics and launcher shortcuts, plus zip, image, asset and serialization helpers. Most
 * methods fetch what they need on each call; the only shared mutable state is the screenWidth and
 * screenHeight pair, which setScreenSize overwrites on every read. getUserAgent builds on
 * getVersion, getUniqueID and getIMEI chain fallbacks between the Wi-Fi MAC and the telephony
 * device id, checkNetworkStatus builds on getNetworkType, and isShortcutInstalled depends on
 * getAuthorityFromPermission to locate the launcher's provider. Caught failures are logged,
 * printed or ignored and turned into a default result such as null, 0, false or an empty string;
 * getObjectFromString instead passes its exceptions to the caller.
 */
package com.welvarel.android.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.utils.math.CokeRandom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 系统工具方法
 */
@SuppressLint("DefaultLocale")
public class SystemUtil {
	
	private static final String TAG = "SystemUtil";

	/**
	 * Result codes of getNetworkType; callers compare against these constants, so their values are
	 * only meaningful as tags and do not form a contiguous range.
	 */
	public static final int network_Type_None	=	0;
	public static final int network_Type_Wwan	=	1;
	public static final int network_Type_Wifi	=	4;
	/**
	 * 获取UserAgent的字串，用以标识客户端
	 * 
	 * @return
	 */
	public static String getUserAgent() {
		// Example: version name "1.2" on OS release "9" gives "coke/1.2 android/9"; getVersion
		// yields an empty string rather than null, so the format never prints "null" for the app
		// version.
		return String.format("coke/%s android/%s", getVersion(), getOSVersion());
	}
	public static String getCarrierName() {
		TelephonyManager telManager=(TelephonyManager) KApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE);  
		// Returns an empty string when the telephony service is unavailable, so callers need no
		// null check for that case.
		return	telManager==null?"":telManager.getSimOperatorName();
	}
	public static String getUniqueID() {
		// Fallback chain: Wi-Fi MAC first, then the telephony device id, then a generated string;
		// whichever value survives is hashed with CommonUtil.md5String so the raw identifier is
		// not returned.
		String uniqueStr = "";
		WifiManager wifi = (WifiManager) KApplication.getApplication().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null)
            	uniqueStr = info.getMacAddress();
		}
		// Only a null MAC triggers the telephony fallback; an empty string from getMacAddress is
		// kept and hashed as is.
		if (uniqueStr == null) {
	        TelephonyManager tm = (TelephonyManager)KApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	        if (tm == null)
	            uniqueStr = null;
	        else
	            uniqueStr = tm.getDeviceId();
		}
		if (uniqueStr == null) {
			// Last resort when both sources are null: the suffix comes from
			// CokeRandom.getRandomNum(10000), so two calls in this case may return different
			// hashes.
			uniqueStr = String.format("android_device_id_%d", CokeRandom.getRandomNum(10000));
		}
		return CommonUtil.md5String(uniqueStr);
	}
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
	public static String getDeviceName() {
		return Build.DEVICE;
	}
	/**
	 * 国际移动设备身份码(International Mobile Equipment Identity)，为空时返回Mac地址
	 * 
	 * @return String
	 */
	public static String getIMEI() {
		// Reads the device id first; only when it is null or empty does the MAC address replace
		// it, and when both are missing the result is an empty string rather than null.
		String IMEI = ((TelephonyManager) KApplication.getApplication().getSystemService(
				Context.TELEPHONY_SERVICE)).getDeviceId();
		String macAddress = getMacAddress();
		if (IMEI == null || IMEI.equals("")) {
			IMEI = (macAddress == null || macAddress.equals("")) ? "" : macAddress;
		}
		return IMEI;
	}

	/**
	 * 国际移动用户识别码(International Mobile Subscriber Identity,IMSI)
	 * 
	 * @return
	 */
	public static String getIMSI() {
		return ((TelephonyManager) KApplication.getApplication().getSystemService(
				Context.TELEPHONY_SERVICE)).getSubscriberId();
	}

	/**
	 * 后去手机号码(GSM手机的 SIM 卡上读取的)<br/>
	 * <b>这里获取到的有些是SIM序列号</b>
	 * 
	 * @return
	 */
	public static String getPhoneNumber() {
		return ((TelephonyManager) KApplication.getApplication().getSystemService(
				Context.TELEPHONY_SERVICE)).getLine1Number();
	}

	

	/**
	 * <b>获取当前手机Mac地址</b><br>
	 * <b>警告：</b>在使用前 , <br>
	 * 请确保AndroidManifest.xml文件已经注册--<b>android.permission.ACCESS_WIFI_STATE</b>
	 * 权限
	 * 
	 * @return String Mac地址
	 */
	public static String getMacAddress() {
		WifiManager wifi = (WifiManager) KApplication.getApplication().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getAppName() {
		return "Welvarel";
	}

	public static String getAppPackageName() {
		return KApplication.getApplication().getPackageName();
	}

	/**
	 * Returns null when the package lookup fails; compare getVersion, which returns an empty
	 * string in the same situation.
	 */
	public static String getVersionName() {
		String versionName = null;
		String packageName = KApplication.getApplication().getPackageName();

		try {
			PackageInfo pm = KApplication.getApplication().getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
			versionName = pm.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Loger.e(TAG, e.toString());
		}

		return versionName;
	}

	/**
	 * Returns 0 when the package lookup fails, so 0 doubles as the unknown value.
	 */
	public static int getVersionCode() {
		int versionCode = 0;
		String packageName = KApplication.getApplication().getPackageName();

		try {
			PackageInfo pm = KApplication.getApplication().getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
			versionCode = pm.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Loger.e(TAG, e.toString());
		}

		return versionCode;
	}
	/**
	 * 获取当前网络类型
	 * 
	 * @return network_Type_Wifi、network_Type_Wwan 或 network_Type_None
	 */
	public static int getNetworkType() 
	{ 
		// Starts as network_Type_None, so a missing or unavailable network and any type other than
		// Wi-Fi or mobile (for example a wired connection) all report None.
		int networkType = network_Type_None;
        //获得ConnectivityManager对象   
        ConnectivityManager connMgr = (ConnectivityManager)KApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);   
        //获取当前活动网络的NetworkInfo对象   
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        // isAvailable is checked as well as non-null, so an active but unavailable network also
        // counts as None.
        if(info != null && info.isAvailable()) {
        	if(info.getType() == ConnectivityManager.TYPE_WIFI) {
        		networkType = network_Type_Wifi;
        	} else if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
        		networkType = network_Type_Wwan;
        	}
        }
        return networkType;
	}
		
	public static String getNetworkTypeDesc() {  
		String desc = "UNKNOWN";  
		final ConnectivityManager cm = (ConnectivityManager) KApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo info = cm.getActiveNetworkInfo();  
		if (info == null) {  
			desc = "UNKNOWN";  
		} else {  
			final String typeName = info.getTypeName();  
			// Wi-Fi is recognised from the type name, compared without regard to case; every other
			// network is classified by its extra info, which holds the APN name on mobile
			// connections.
			if (typeName.toUpperCase().equals("WIFI")) {  
				desc = "WIFI";  
			} else {  
				final String oriExtraInfo = info.getExtraInfo();
				if(oriExtraInfo == null)
				{
					desc = "UNKNOWN"; 
				}
				else
				{
					// Lower-casing makes the prefix tests case-insensitive. Example: extra info
					// "CMNET.gprs" becomes "cmnet.gprs" and matches the cmnet prefix, giving
					// "CMNET"; "epc.tmobile.com" is also reported as "CMNET".
					final String extraInfo = oriExtraInfo.toLowerCase();  
					if (extraInfo.startsWith("cmwap")) {  
						desc = "CMWAP";  
					} else if (extraInfo.startsWith("cmnet") 
							|| extraInfo.startsWith("epc.tmobile.com")) {  
						desc = "CMNET";  
					} else if (extraInfo.startsWith("uniwap")) {  
						desc = "UNIWAP";  
					} else if (extraInfo.startsWith("uninet")) {  
						desc = "UNINET";  
					} else if (extraInfo.startsWith("wap")) {  
						desc = "WAP";  
					} else if (extraInfo.startsWith("net")) {  
						desc = "NET";  
					} else if (extraInfo.startsWith("ctwap")) {  
						desc = "CTWAP";  
					} else if (extraInfo.startsWith("ctnet")) {  
						desc = "CTNET";  
					} else if (extraInfo.startsWith("3gwap")) {  
						desc = "3GWAP";  
					} else if (extraInfo.startsWith("3gnet")) {  
						desc = "3GNET";  
					} else if (extraInfo.startsWith("#777")) {  
						// For the "#777" APN the type is decided by whether a default proxy host
						// is set: a non-empty host gives "CTWAP", otherwise "CTNET".
						String proxy = Proxy.getDefaultHost();    
						if(proxy != null && proxy.length() > 0) {
							desc = "CTWAP";  
						} else {
							desc = "CTNET";  
						}
					} else {  
						desc = "UNKNOWN";  
					}
				}
			}  
		}  
		return desc;  
	}

	// 去WIFI设置界面  
	public static void gotoWIFISetting() {  
		// The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required for
		// startActivity to launch the settings screen from it.
		KApplication.getApplication().startActivity(
			new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));  
	}  

	// 去WWAN设置界面  
	public static void gotoWWANSetting() {  
		// Same as gotoWIFISetting but opens the wireless settings screen; the new-task flag is
		// needed for the same reason.
		KApplication.getApplication().startActivity(
			new Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));  
	}  

	/**
	 * 获取本机IP地址
	 * 
	 * @return
	 */
	public String getLocalIpAddress() {
	    // Returns the first non-loopback address found, walking interfaces and then their
	    // addresses in enumeration order; this may be an IPv6 address. Returns null when none
	    // exists or the interfaces cannot be listed. Unlike the other helpers this is an instance
	    // method.
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
	            while (enumIpAddr.hasMoreElements()) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    return inetAddress.getHostAddress();
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        Loger.e(ex.toString());
	    }
	    return null;
	}
	/**
     * 获取当前版本号
     * 
     * @return
     */
	public static String getVersion() {
		String versionName = "";
		// Catches every exception, so the result is always a string; a missing or empty version
		// name collapses to "".
		try {
			PackageManager pm = KApplication.getApplication().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(KApplication.getApplication().getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				versionName = "";
			}
		} catch (Exception e) {
			Loger.e("VersionInfo", e);
		}
		return versionName;
	}
	/**
	 * 通过名称在drawable中找对应资源的整形id
	 * @param resId 资源名前缀，同时作为默认值
	 * @param addIconExt 资源名后缀
	 * @return 资源的int型id
	 */
	public static int getResIdByReflex(int resId,String addIconExt){
		// A null, empty or blank suffix skips the lookup and returns resId unchanged.
		if(addIconExt!=null&&!addIconExt.trim().equals("")){
			// The field name is the decimal text of resId followed by the suffix; the value of the
			// public static field with that name in R.drawable replaces resId. When no such field
			// exists the exception is printed and the original resId is returned as the default.
			String resString = String.valueOf(resId)+addIconExt;
			Class<R.drawable> clazz = R.drawable.class;
			Field field;
			try {
				field = clazz.getField(resString);
				int mResId = field.getInt(R.drawable.class);
				resId = mResId;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resId;
	}
	/**
     * 检测网络状态，如果不可用则提示错误信息
     * @return true表示网络不可用
     */
  public static boolean checkNetworkStatus(String notice)
  {
      // Returns true when there is no network (note the inverted sense: true means failure) and
      // shows the notice through TipsToast as a side effect; a connected network returns false and
      // shows nothing.
      boolean netWorkException = false;
      if(getNetworkType() == network_Type_None)
      {
          netWorkException = true;
          TipsToast.getInstance().showTipsError(notice);
      }
      return netWorkException;
  }
	/**
	 * 检查网络是否可用
	 * 
	 * @return
	 */
	public static synchronized boolean checkNetworkAvailable() {
        // Performs a real HTTP request to a fixed web address, so it blocks until the response or
        // an IOException arrives. Being synchronized, concurrent callers wait for each other.
        HttpURLConnection conn = null;
        int code = 0;
        try {  
            URL url = new URL("http://www.qq.com"); 
            conn = (HttpURLConnection)url.openConnection();  
            code = conn.getResponseCode();  
       } catch (IOException e) {  
           e.printStackTrace();  
      } finally {
           if (conn != null) {
               conn.disconnect();
           }
      }  
        
       // code stays 0 when the request throws, so only an actual 200 response yields true; any
       // other status, including redirects not followed, yields false.
       boolean res = false;  
        
        if(code == 200){  
            res = true;  
       }  
        return res;
	}
	/**
	 * 对图片进行转换成圆角
	 * @param bitmap
	 * @return 转换后的图片
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap) {
		// Draws a black rounded-rectangle mask on a transparent ARGB_8888 canvas the size of the
		// input, then paints the bitmap with SRC_IN so only pixels under the mask remain. The
		// input bitmap is not modified.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),  
	                bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
	        Canvas canvas = new Canvas(output);  
	   
	        final Paint paint = new Paint();  
	        final Rect rect = new Rect(0, 0, bitmap.getWidth(),  
	                bitmap.getHeight());  
	        final RectF rectF = new RectF(rect);         
	        float roundPx = 0;
	        // Picks the corner radius by comparing half-dimensions with integer division: width is
	        // used when its half is strictly smaller, otherwise height. Example: 100x60 compares
	        // 50 < 30, false, so the radius is 60.
	        if(bitmap.getWidth()/2 < (bitmap.getHeight()/2)) {
	        	roundPx = bitmap.getWidth();
	        } else {
	        	roundPx = bitmap.getHeight();
	        }
	   
	        paint.setAntiAlias(true);
	        canvas.drawARGB(0, 0, 0, 0);
	        int mColor = 0xff424242;
	        paint.setColor(mColor);   
	        // setARGB overrides the color set just above; only the mask's opaque alpha matters for
	        // SRC_IN, not its color.
	        paint.setARGB(255, 0, 0, 0);   
	        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	   
	        // SRC_IN keeps the source bitmap only where the destination (the mask) is opaque,
	        // which is what clips the corners.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
	        canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
	public static void shortVibrate()
	{
        Vibrator vibrator = 
        	(Vibrator)KApplication.getApplication().getSystemService(Context.VIBRATOR_SERVICE); 
        // Vibrator patterns alternate off and on durations in milliseconds starting with off: wait
        // 20, vibrate 800, pause 300, vibrate 300. A repeat index of -1 plays the pattern once.
        long[] pattern = { 20, 800, 300, 300 };
        vibrator.vibrate(pattern, -1); 
	}
	/**
	 * 播放默认通知声音
	 * @return 通知消息的id
	 */
	public static int playDefaultBell() {
		NotificationManager mgr = (NotificationManager)KApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts an otherwise empty notification whose only default is the system sound, which
		// makes the device play it.
		Notification nt = new Notification();
		nt.defaults = Notification.DEFAULT_SOUND;
		Random ran = new Random(System.currentTimeMillis());
		// The id is random in 0 to Integer.MAX_VALUE - 1 so repeated calls are unlikely to replace
		// each other's notification; it is returned so the caller can cancel that notification.
		int soundId = ran.nextInt(Integer.MAX_VALUE);
		mgr.notify(soundId, nt);
		return soundId;
	}
	/**
	 * 功能:解压缩
	 * @param unZipfileName
	 * 	需要解压的zip文件名
	 * @param mDestPath
	 * 	解压至的目标文件夹
	 * @return
	 */
	public static boolean unZip(String unZipfileName,String mDestPath){	
		ZipInputStream inZip = null;
		FileOutputStream out = null;
		try{	
		    // A trailing slash is added so entry names can be appended directly to form paths.
		    if (!mDestPath.endsWith("/")) {
		    	mDestPath = mDestPath + "/";
		    }		
		    	inZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(unZipfileName)));			
		        ZipEntry zipEntry;
		        String szName = "";		
			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();
				// 忽略解压后会落在目标文件夹之外的条目
				if (!new File(mDestPath + szName).getCanonicalPath()
						.startsWith(new File(mDestPath).getCanonicalPath() + File.separator)) {
					continue;
				}
				if (zipEntry.isDirectory()) {
	                File folder = new File(mDestPath + szName);
	                folder.mkdirs();
				} else {
					File file = new File(mDestPath + szName);
					File parentDir = file.getParentFile();
					// Missing parent folders are created because a zip may list a file before, or
					// without, its directory entry.
					if(!parentDir.exists()){
						parentDir.mkdirs();
					}
					out = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					int readedBytes;
	                while ((readedBytes = inZip.read(buffer)) > 0) {
	                    out.write(buffer, 0, readedBytes);
	                }
	                // Each entry's output stream is closed as soon as its data is written; the
	                // finally block only closes whichever stream is still open when an exception
	                // interrupts the loop.
	                out.close();
	                buffer = null;
				}
			}
			// true is returned only after every entry has been read; any IOException, from the
			// archive or from writing, stops extraction and returns false, leaving already-written
			// files in place.
			return true;
		}catch (IOException e) {
			e.printStackTrace();
			return false;
		}finally{
			 if (out != null) {
                 try {
                     out.close();
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
             }
			 if (inZip != null) {
	                try {
	                    inZip.closeEntry();
	                    inZip.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
		}
	}
	/**
	 * 检测Service是否已经启动
	 * @param className Service类名
	 * @return
	 */
	public static boolean isServiceRunning(String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager)KApplication.getApplication()
		.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 50 running services reported by the system are inspected; the match is an
		// exact, case-sensitive comparison of the full class name.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(50);
		if (serviceList.size() <= 0) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
	
	public static boolean isTaskRunning(String packageName)
	{
		Loger.i(TAG, "The package name: "+packageName);
		boolean isRunning = false;
        ActivityManager am = (ActivityManager)
        	KApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
        if (tasks.size() <= 0) {
        	return isRunning;
        }
		return isRunning;
	}
	/**
	 * 检测主Activity是否已经启动
	 * @param packageName
	 * @param mainClass
	 * @return
	 */
	public static boolean isMainActivityRunning(String packageName, Class mainClass) {
		boolean isRunning = false;
        ActivityManager am = (ActivityManager)
        	KApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);

        // Looks at up to 10 running tasks and stops at the first whose base activity belongs to
        // packageName (case-insensitive). The result is true only if that task's base activity
        // class equals mainClass's name; later tasks from the same package are not examined.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
        if (tasks.size() <= 0) {
        	return isRunning;
        }
        
        for (int i = 0; i < tasks.size(); i++) {
			if(tasks.get(i).baseActivity.getPackageName().equalsIgnoreCase(packageName)) {
				String className = tasks.get(i).baseActivity.getClassName();
				if(className.equalsIgnoreCase(mainClass.getName())) {
					isRunning = true;
				}
				break;
			}
		}
		return isRunning;
	}
	/**
	 * Activity是否在屏幕最前端
	 * @param activityName 类名
	 * @return
	 */
	public static boolean isActivityInScreenFront(String activityName) {
		ActivityManager activityManager = (ActivityManager)KApplication.getApplication()
		.getSystemService(Context.ACTIVITY_SERVICE);
	    // The 10-task query only guards against an empty list; the actual check uses a fresh query
	    // for the single most recent task and compares its top activity's class name exactly.
	    List<ActivityManager.RunningTaskInfo> runningTaskList = activityManager.getRunningTasks(10); 
		if (runningTaskList.size() <= 0) {
			return false;
		}
		ComponentName cn = activityManager.getRunningTasks(1).get(0).topActivity;
		return (cn.getClassName().equals(activityName));
	}
	/**
	 * Task是否在屏幕最前端
	 * @param packageName 包名
	 * @return true-在前端 false-不在前端
	 */
	public static boolean isTaskInScreenFront(String packageName) {
	    ActivityManager am = (ActivityManager)
	    	 KApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
	    // Compares the package of the most recent task's top activity with packageName, ignoring
	    // case.
	    ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
	    return cn.getPackageName().equalsIgnoreCase(packageName);
	}
	
	/** 
	 * 粗略判断App是否在前台运行 
	 * 
	 * @return 
	 */ 

	public static boolean isForegroundRunning() {
		ActivityManager am = (ActivityManager) KApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
	    // Finds the process whose name equals this app's package name and reports whether its
	    // importance is IMPORTANCE_FOREGROUND; only the first such process is consulted. A null
	    // list or no matching process gives false.
	    List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
	    if(procInfos != null)
	        for(ActivityManager.RunningAppProcessInfo appProcess : procInfos)
	            if(appProcess.processName.equals(KApplication.getApplication().getPackageName()))
	                return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	    return false;
	}


	
    /**
     * Obtain the current system API version 
     * @return
     */
	public static int getSystemSdk() {
		return Build.VERSION.SDK_INT;
	}
	
	 /**
     * Check whether an application is installed, optionally with the given version name.
     *
     * @param context
     *  The application context 
     * @param packageName
     *  Application package name.
     * @param versionName
     *  Application version name
     */
	public static boolean isAppInstalled(Context context, String packageName,
			String versionName) {
		// Linear scan of all installed packages by exact package name. A null or empty versionName
		// accepts any version; otherwise the installed version name must match ignoring case.
		List<PackageInfo> mPackageInfo = context.getPackageManager()
				.getInstalledPackages(0);
		if (mPackageInfo != null) {
			for (int i = 0; i < mPackageInfo.size(); i++) {
				String tempName = mPackageInfo.get(i).packageName;
				// Despite its name, this local holds the package's version name, which is what
				// versionName is compared against.
				String versionCode = mPackageInfo.get(i).versionName;
				if (tempName != null && tempName.equals(packageName)) {
					Loger.i("Package[" + packageName + "]:is installed.");
					if (versionName != null
							&& !versionName.equals("")) {
						if (!versionName.equalsIgnoreCase(versionCode)) {
							Loger.i("Package versionName [" + versionCode + "]");
							return false;
						} 
					} 
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 通用读取assets目录下文件
	 * @param fileName
	 * @return
	 */
	public static byte[] readAssetsFile(String fileName) {
		// Returns null when the asset cannot be opened or read; an existing empty asset returns an
		// empty array.
		byte []content = null;
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			outputStream = new ByteArrayOutputStream();
			inputStream = KApplication.getApplication().getAssets().open(fileName);			
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
				// Allocating a fresh buffer each pass has no effect on the result, since write
				// copies the first len bytes before the next read.
				buffer = new byte[1024];
			}
			content = outputStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(outputStream!=null)
				{
					outputStream.close();
				}
				if(inputStream!=null)
				{
					inputStream.close();
				}
			} catch (IOException e) {
			}	
		}
		return content;
	}
	
	/**
	 * 安装APK
	 * @param context
	 * @param appPath
	 */
	public static void installApp(Context context, String appPath) {
		Intent intent = new Intent();
		intent.setDataAndType(Uri.fromFile(new File(appPath)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	 /**
     * 启动第三方应用程序
     * 
     * @param ctx
     *          The application context 
     * @param packageName
     */
	public static void startApkActivity(Context ctx, String packageName) {
		// Uses the default launch flags, that is isNewTask false.
		startApkActivity(ctx, packageName, false);
	}
	
	
	 /**
     * 启动第三方应用程序
     * 
     * @param ctx
     *          The application context 
     * @param packageName
     *          包名
     * @param isNewTask
     */
	public static void startApkActivity(Context ctx, String packageName, boolean isNewTask) {
		PackageManager pm = ctx.getPackageManager();
		try {
            // Throws NameNotFoundException when the package is not installed, which is caught
            // below and logged, so the call silently does nothing in that case.
            PackageInfo pi = pm.getPackageInfo(packageName, 0);

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // With isNewTask the intent uses CLEAR_TOP plus NEW_TASK; otherwise NEW_TASK with
            // RESET_TASK_IF_NEEDED, which brings an existing task forward in the state the
            // launcher would.
            if (isNewTask) {
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
            intent.setPackage(pi.packageName);
    
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
    
            // Restricting the query to the package returns its launcher activities; the first one
            // is started. A package with no launcher activity is left unstarted without any error.
            ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
            if (ri != null ) {
                String className = ri.activityInfo.name;
    
                intent.setComponent(new ComponentName(packageName, className));
                ctx.startActivity(intent);    
            }
		} catch (PackageManager.NameNotFoundException e) {
			Loger.e(e.toString());
		}
	}
	
	/**
	 * 判断是否为飞行模式
	 * @param context
	 * @return
	 */
	public static boolean isAirplaneModeOn(Context context) {
		boolean result = false;
		try {
			// A missing setting defaults to 0, so the result is false unless the setting is
			// present and non-zero; any exception also yields false.
			int mode = Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0);
			result = mode != 0;
		} catch (Exception e) {

		}
		return result;
	}
	
	 /**
    * 查询桌面上是否已有以应用名为标题的快捷方式
    *
    * @param comp
    */
   public static boolean isShortcutInstalled(ComponentName comp) {
       boolean isInstallShortcut = false;
       final ContentResolver cr = KApplication.getApplication().getContentResolver();
       // The launcher's provider authority is found by scanning installed providers for the
       // launcher read-settings permission; its favorites table is then queried for a row whose
       // title equals this app's name. Any matching row means true.
       final String AUTHORITY = getAuthorityFromPermission(KApplication.getApplication(), 
               "com.android.launcher.permission.READ_SETTINGS");
       final String URL = "content://" + AUTHORITY + "/favorites?notify=true";
       final Uri CONTENT_URI = Uri.parse(URL);
       final Cursor c = cr.query(CONTENT_URI, null, "title=?", 
               new String[] {
           KApplication.getApplication().getString(R.string.app_name)
           }, null);
       // The cursor is closed on both the found and not-found paths; a null cursor simply reports
       // false.
       if (c != null && c.moveToFirst()) {
           isInstallShortcut = true;
       }
       if (c != null) {
           c.close();
       }
       return isInstallShortcut;
   }
   
   
   /**
    * Broadcast action understood by launchers that accept shortcut installation requests;
    * EXTRA_SHORTCUT_DUPLICATE set to false asks them not to add a second copy.
    */
   private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
   private static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
  
   public static void createShortcut() {
       // The shortcut carries the app name, a launcher intent for the main activity and the
       // launcher icon; the broadcast only asks the launcher, so success is not confirmed here.
       Intent shortcutIntent = new Intent(ACTION_INSTALL_SHORTCUT);
       shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, 
               KApplication.getApplication().getString(R.string.app_name));
       shortcutIntent.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
       
       final Intent intent2 = new Intent(Intent.ACTION_MAIN);
       intent2.addCategory(Intent.CATEGORY_LAUNCHER);
       String packageName = "com.welvarel.android";
       String className = "com.welvarel.android.MainActivity";
       ComponentName comp = new ComponentName(packageName, className);
       intent2.setComponent(comp);
       shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
 
       shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
   Intent.ShortcutIconResource.fromContext(KApplication.getApplication(), 
   R.mipmap.ic_launcher));
  
       KApplication.getApplication().sendBroadcast(shortcutIntent);
       // commit writes the preference synchronously, recording that creation was requested so
       // callers can avoid repeating it.
       KApplication.sharedPreferences.edit().putBoolean("is_created_shortcut", true).commit();
   }
   
    public static void deleteShortcut() {
        String packageName = "com.welvarel.android";
        String className = "com.welvarel.android.MainActivity";
        // Uses the same name and the same launch intent as createShortcut, since launchers
        // identify the shortcut to remove by these values.
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        ComponentName comp = new ComponentName(packageName, className);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                KApplication.getApplication().getString(R.string.app_name));
        
        Intent contentIntent = new Intent(Intent.ACTION_MAIN);
        contentIntent.setComponent(comp);
        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, contentIntent);
        
        KApplication.getApplication().sendBroadcast(shortcut);
    }

	/**
	 * Last values written by setScreenSize; both getters refresh them on every call, so they are
	 * never stale when read through those getters.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	/**
	 * @return screen width(pixel)
	 */
	public static int getScreenWidthIntPx() {
		setScreenSize();
		return screenWidth;
	}
	public static int getScreenHeightIntPx(){
		setScreenSize();
		return screenHeight;
	}
	/**
	 * Reads the default display's metrics, which exclude system decorations on many devices, and
	 * stores both dimensions at once.
	 */
	public static void setScreenSize(){
        WindowManager windowsManager = (WindowManager)KApplication.getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowsManager.getDefaultDisplay();  
        DisplayMetrics dm = new DisplayMetrics();  
        display.getMetrics(dm);  
        int mWidth = dm.widthPixels; 
        int mHeight = dm.heightPixels;
        screenWidth = mWidth;
        screenHeight = mHeight;
	}
	
	public static DisplayMetrics getDeviceDisplayMetrics(Context context){
		DisplayMetrics outMetrics;
        WindowManager windowsManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowsManager.getDefaultDisplay();  
        outMetrics = new DisplayMetrics();  
        display.getMetrics(outMetrics);
        return outMetrics;
	}
	public static int dpToPx(int dp) {
		// Adding 0.5 before truncation rounds to the nearest pixel for positive values. Example:
		// density 1.5 and 3 dp give 4.5 + 0.5 = 5.0, so 5 px.
		return (int) (dp * getDeviceDisplayMetrics(KApplication.getApplication()).density + 0.5f);
	}
	public static int pxToDp(int px) {
		// Same rounding in reverse. Example: density 1.5 and 5 px give 3.33 + 0.5 = 3.83,
		// truncated to 3 dp.
		return (int) (px / getDeviceDisplayMetrics(KApplication.getApplication()).density + 0.5f);
	}
	private static String getAuthorityFromPermission(Context context, String permission) {
	    // Returns the authority of the first provider, in installed-package order, whose read or
	    // write permission equals the given string; null when none matches or permission is null.
	    if (permission == null) return null;
	    List<PackageInfo> packs = 
	context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
	    if (packs != null) {
	        for (PackageInfo pack : packs) {
	            ProviderInfo[] providers = pack.providers;
	            if (providers != null) {
	                for (ProviderInfo provider : providers) {
	                    if (permission.equals(provider.readPermission)) return provider.authority;
	                    if (permission.equals(provider.writePermission)) return provider.authority;
	                }
	            }
	        }
	    }
	    return null;
	}
	/**
	 * 修正参数，来符合url的规范
	 * @param str 传递过来的参数
	 * @return 修正后的参数
	 * @throws UnsupportedEncodingException 
	 */
	public static String urlEncode(String str) throws UnsupportedEncodingException {
		// null is treated as an empty string, so the result is never null.
		if(null==str) str = "";
        str = URLEncoder.encode(str,"utf-8");
        // URLEncoder produces form encoding; these replacements turn it into percent-encoding
        // where space is %20, "~" stays literal and "*" is escaped. Example: "a b*~" encodes to
        // "a+b*%7E" and ends as "a%20b%2A~".
        str=str.replaceAll("\\+", "%20");
        str=str.replaceAll("%7E","~");
        str=str.replaceAll("\\*","%2A");
        str=str.replaceAll("\\|","%7C");
        return str;
	}
	/**
	 * 保存Bitmap文件到指定文件
	 * @param bitmap 
	 * @param path 图片保存路径
	 * @param quality
	 * @return
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path, int quality	) {
		boolean bRet = false;
		// Returns false without touching the file system when the bitmap or path is missing or the
		// path is empty.
		if (null == bitmap || null == path || path.equals("")) {
			return bRet;
		}
		BufferedOutputStream ostream = null;
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
			ostream = new BufferedOutputStream(new FileOutputStream(file));
			// Always writes JPEG whatever the file extension; quality is passed straight to
			// compress, which expects 0 to 100. The result is compress's own success flag.
			bRet = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, ostream);
		} catch (FileNotFoundException e) {
			Loger.e(e.toString());
		} catch (Exception e) {
			Loger.e(e.toString());
		} finally {
			if (null != ostream) {
				try {
					// A failure while flushing or closing turns an otherwise successful save into
					// false, because data may not have reached the file.
					ostream.flush();
					ostream.close();
				} catch (IOException e) {
					Loger.e(e.toString());
					bRet = false;
				}
			}
		}
		return bRet;
	}
	/** 
     * 将一个对象序列化为Base64字符串。 
     *  
     * @param object 
     * @return 
     */  
    public static String getSeriString(Object object) {  
       	String results = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        ObjectOutputStream oos = null;  
        try {  
            // The object must be serializable; otherwise writeObject throws an IOException and the
            // method returns an empty string. Base64.DEFAULT inserts line breaks into long output.
            oos = new ObjectOutputStream(baos);  
            oos.writeObject(object);  
            results = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);  
            return results;
        } catch (IOException e) {  
        	Loger.e(e.toString());
        }catch (OutOfMemoryError o1) {
        	Loger.e(o1.toString());
        } finally {  
            try {  
                if (oos != null) {  
                    oos.close();  
                }  
            } catch (IOException e) {  
            	Loger.e(e.toString());
            }  
        }  
        // Reached only after a failure, since success returns from inside the try; a failure
        // therefore yields "" rather than null.
        return results == null ? "" : results;
    }
    
    /**  
     * 获取一个对象  
     * @param data  
     * @return  
     * @throws Exception  
     */  
    public static Object getObjectFromString(String data) throws Exception {  
    	byte[] buff;
    	// Decoding with Base64.DEFAULT matches getSeriString's encoding. A null data string
    	// throws, malformed Base64 throws IllegalArgumentException, and an unknown class or
    	// corrupt stream throws from readObject, all propagated to the caller.
    	buff = Base64.decode(data.getBytes(), Base64.DEFAULT);
    	// An empty decoded array is reported as null instead of an exception.
    	if (buff == null || buff.length == 0) {
    		return null;
    	}
        ByteArrayInputStream bi = null;                                      
        ObjectInputStream oi = null;                                         
        try {                                                                
            bi = new ByteArrayInputStream(buff);                             
            oi = new ObjectInputStream(bi);                                  
            Object o = oi.readObject();                                      
            return o;                                                        
        } finally {                                                          
            if (oi != null) {                                                
                oi.close();                                                  
            }  
            if (bi != null) {                                                
                bi.close();                                                  
            }                                        
        }                                                                                     
    }

    public static int getScreenWidthInDp(Context context){
		DisplayMetrics outMetrics;
		WindowManager windowsManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowsManager.getDefaultDisplay();  
		outMetrics = new DisplayMetrics();  
		display.getMetrics(outMetrics);
		// Divides the default display's pixel width by the resource density and truncates.
		// Example: 1080 px at density 3.0 gives 360 dp.
		float density = context.getResources().getDisplayMetrics().density;
		float dpWidth  = outMetrics.widthPixels / density;
		return (int)dpWidth;
	}
    /** 
     * 根据输入的名称，在drawable中找到此图片资源的id
     * @param context
     * @param name 资源名称
     * @return
     */ 
    public static int getDrawableIdByName(Context context, String name) {  
        int id = 0;  
        try {  
        	// getIdentifier returns 0 when no drawable has this name, so 0 means not found here as
        	// well as on an exception.
        	id = context.getResources().getIdentifier(
            		context.getPackageName()+":"+"drawable"+"/"+name,
            		"drawable", context.getPackageName());
        } catch (Exception ex) {  
        }  
        return id;
    }
    
    /** 
     * 根据输入的名称，在string资源中找到此字符串的id
     * @param context
     * @param name 字符串名称
     * @return
     */ 
    public static int getStringIdByName(Context context, String name) {  
        int id = 0;  
        try {  
        	// Same lookup as getDrawableIdByName for the string resource type; 0 means not found.
        	id = context.getResources().getIdentifier(
            		context.getPackageName()+":"+"string"+"/"+name,
            		"string", context.getPackageName());
        } catch (Exception ex) {  
        }  
        return id;
    }
    
    public static String getDensityDpi() {
    	DisplayMetrics dm = 
    		KApplication.getApplication().getResources().getDisplayMetrics(); 
    	// Same value as getDensityDpiValue, returned as its decimal text.
    	return dm.densityDpi + "";
    }
    
    public static int getDensityDpiValue() {
    	DisplayMetrics dm = 
    		KApplication.getApplication().getResources().getDisplayMetrics(); 
    	return dm.densityDpi;
    }
    /**
     * APPEND="?&h=[高]&w=[宽]"
     * @param url
     * @param width
     * @param height
     * @return
     */
    public static String appendUrlWithRect(String url, int width, int height) {
    	StringBuilder stringBuilder;
    	// "?" is always appended, so the url must not already contain a query. Sizes are given in
    	// dp and converted to pixels with truncation; h is appended before w, and zero or negative
    	// results are omitted. Example: "img", width 100, height 50 at density 2 gives
    	// "img?&h=100&w=200"; both zero gives "img?".
    	stringBuilder = new StringBuilder(url).append("?");
    	
    	int w = (int) (width * getDeviceDisplayMetrics(KApplication.getApplication()).density);
    	int h = (int) (height * getDeviceDisplayMetrics(KApplication.getApplication()).density);
    	if(h > 0) {
    		stringBuilder.append("&h=").append(h);
    	}
    	if(w > 0) {
    		stringBuilder.append("&w=").append(w);
    	}
    	return stringBuilder.toString();
    }
	/**
	 * 自动缩放当前TextView的字大小
	 * 
	 * @param textView
	 *            要适应的TextView
	 * @param str
	 *            要现实的字符串
	 */
	public static void autoFitTextView(TextView textView, String str) {
		// Relies on the view having been measured; before layout the measured width is 0, the
		// available width becomes negative and the text shrinks to the minimum.
		int avalibleWidth = textView.getMeasuredWidth()
				- textView.getPaddingLeft() - textView.getPaddingRight();
		TextPaint tp = new TextPaint(textView.getPaint());
		float tempSize = tp.getTextSize();
		float trySize = tp.getTextSize();
		float MIN_WIDTH = 10.0f;
		// Shrinks the size one pixel at a time until the text fits or the size reaches 10; 10
		// itself is never measured, so text that never fits ends at 10 px. Example: starting at 40
		// px with text that first fits at 32 px takes 8 steps and sets 32 px.
		while (trySize > MIN_WIDTH) {
			tp.setTextSize(trySize);
			if (tp.measureText(str) > avalibleWidth) {
				trySize = trySize - 1;
			} else {
				break;
			}
		}
		// The view is only updated when the size changed, so text that already fits keeps its
		// original size and unit.
		if (trySize != tempSize) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
		}
	}
	public static AnimationDrawable getRefreshDrawable(Context context) {
		BitmapDrawable f0 , f1 , f2 , f3 , f4 ;
			// Uses every other frame image of the loading sequence; the casts require each
			// resource to be a plain bitmap image.
			f0 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.loading0001);
			f1 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.loading0003);
			f2 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.loading0005);
			f3 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.loading0007);
			f4 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.loading0009);
		// 设置每帧持续的时间
		int reasonableDuration = 80;
		AnimationDrawable mframeAnimation = new AnimationDrawable();
		// Five frames of 80 ms make a 400 ms cycle that repeats until stopped, because one-shot is
		// off.
		mframeAnimation.setOneShot(false);
		mframeAnimation.addFrame(f0, reasonableDuration);
		mframeAnimation.addFrame(f1, reasonableDuration);
		mframeAnimation.addFrame(f2, reasonableDuration);
		mframeAnimation.addFrame(f3, reasonableDuration);
		mframeAnimation.addFrame(f4, reasonableDuration);
		return mframeAnimation;
	}
}
