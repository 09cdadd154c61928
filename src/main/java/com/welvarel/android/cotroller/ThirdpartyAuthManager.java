/*
 * Runs login and content sharing through three social SDKs: QQ via Tencent, Weibo via Sina, and
 * WeChat via Tencent's mm SDK, all from static methods. A QQ or Weibo login first gets a
 * credential from the SDK, then POSTs it to the app server as a Volley request on the application
 * queue. A JSON reply whose code is 0 stores its data object through UserManager and calls
 * onSuccess. Other replies, parse errors, network errors and SDK errors call onFail with a code
 * and the provider's API_TAG. WeChat login instead places the listener and activity in
 * WXEntryActivity static fields and sends an auth request, so its result is handled there. Share
 * methods build SDK message objects and send them, or show a Toast when the client is missing.
 */
package com.welvarel.android.cotroller;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.api2.KStringRequest;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.ui.user.UserLoginActivity;
import com.welvarel.android.ui.user.UserProfileActivity;
import com.welvarel.android.utils.ImageUtil;
import com.welvarel.android.utils.Loger;
import com.welvarel.cdx.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, so a second login through the same provider
 * replaces the handler and listener fields set by the first.
 */
public class ThirdpartyAuthManager {
	
	/**
	 * Passed as the second argument to onSuccess and onFail so the listener can tell which
	 * provider the callback belongs to.
	 */
	public final static int API_TAG_WEIBO_LOGIN = 101;
	public final static int API_TAG_WEIXIN_LOGIN = 102;
	public final static int API_TAG_QQ_LOGIN = 103;
	
	/**
	 * Local failure codes all lie between -9999 and -9991; -999 is used separately below for
	 * request and JSON-parse failures, and any other value passed to onFail comes from the
	 * server's "code" field.
	 */
	public final static int ERROR_CODE_WEIBO_NOT_INSTALL = -9991;
	public final static int ERROR_CODE_WEIXIN_INTERNAL_FAIL = -9992;	
	public final static int ERROR_CODE_WEIXIN_NOT_INSTALL = -9993;
	public final static int ERROR_CODE_QQ_INTERNAL_FAIL = -9994;
	public final static int ERROR_CODE_QQ_CANCEL = -9995;
	public final static int ERROR_CODE_QQ_CODE_FAIL = -9996;
	public final static int ERROR_CODE_WEIBO_INTERNAL_FAIL = -9997;
	public final static int ERROR_CODE_WEBIO_CANCEL = -9998;
	public final static int ERROR_CODE_WEIBO_CODE_FAIL = -9999;

	public static final String QQ_APP_KEY = "YOUR_QQ_APP_ID";
	public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
	public static final String WEIXIN_APP_KEY = "YOUR_WEIXIN_APP_ID";
	
	/**
	 * Resolved once, when the class is loaded, through NetworkCommon.mergeUrl.
	 */
	private static final String WEIBO_SERVER_URL = NetworkCommon.mergeUrl("user/weibo/app");
	private static final String QQ_SERVER_URL = NetworkCommon.mergeUrl("user/qq/app");
	public static final String WEIXIN_SERVER_URL = NetworkCommon.mergeUrl("user/weixin/app");
	
	
	/* weibo share/login */
	public static SsoHandler  ssoHandler = null;
	
	/* weixin share/login */
	public static IWXAPI iwxapi = null;
	
	/** qq share/login */
	public static Tencent mTencent = null;
	/**
	 * Kept in a static field so code outside this method can reach the same listener that
	 * mTencent.login receives.
	 */
	public static IUiListener mTencentListener = null;
	

	
	
	// 获取授权过程的权限和回调地址
	private static final String WEIBO_REDIRECT_URL = "http://www.app.example/";
	/**
	 * The same scope is used for the login AuthInfo and for the AuthInfo built in both Weibo share
	 * methods.
	 */
	private static final String WEIBO_ACCESS_SCOPE =
		"email,direct_messages_read,direct_messages_write,"
		+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
		+ "invitation_write";

		
	/**
	 * Creates a fresh Tencent instance and listener on every call, replacing the static ones, then
	 * starts the QQ login; the listener turns the SDK outcome into a server registration request
	 * or an onFail call.
	 */
	public static void startQQLogin(final Activity activity, final UserManager.Listener listener) {
		mTencent = Tencent.createInstance(QQ_APP_KEY, activity.getApplicationContext());
		mTencentListener = new IUiListener() {

			@Override
			public void onError(UiError error) {
				// Any SDK error is reported as ERROR_CODE_QQ_INTERNAL_FAIL; the UiError details
				// are not passed on.
				listener.onFail(ERROR_CODE_QQ_INTERNAL_FAIL, API_TAG_QQ_LOGIN);
			}
	
			@Override
			public void onComplete(final Object response) {
				KStringRequest registerRequest = new KStringRequest(Request.Method.POST, QQ_SERVER_URL, true, true, null,
					new Response.Listener<String>() {  
						@Override  
						public void onResponse(String response) {
							try {
								JSONObject json = new JSONObject(response);
								// getInt throws when "code" is missing, which sends control to the
								// -999 branch. For example, {"code":0,"data":{...}} stores data
								// through setLoginKey(data, false) and calls onSuccess(103), while
								// {"code":5} calls onFail(5, 103).
								int code = json.getInt("code");
								
								if (listener != null) {
									if (code == 0) {
										UserManager.getInstance().setLoginKey(json.getJSONObject("data"), false);										
										listener.onSuccess(API_TAG_QQ_LOGIN);
									} else {
										
										listener.onFail(code, API_TAG_QQ_LOGIN);					
									}
								}
							} catch (JSONException e) {
								if (listener != null) {
									listener.onFail(-999, API_TAG_QQ_LOGIN);						
								}						
							}
						}  
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							if (listener != null) {
								listener.onFail(-999, API_TAG_QQ_LOGIN);				
							}
						}

					}) {  
				  @Override  
				  protected Map<String, String> getParams() throws AuthFailureError {  
					  Map<String, String> params = new HashMap<String, String>(); 
					  // The response is JSONObject
					  Iterator<String> keysIter = ((JSONObject) response).keys();
					  while (keysIter.hasNext()) {
						  String key = keysIter.next();
						  try {
							params.put(key, ((JSONObject) response).getString(key));
						} catch (JSONException e) {
							Loger.e(e.getLocalizedMessage());
						}
					  }
					  return params;  
				  }  

				};  
				// Only these two activity types get a loading indicator; any other caller's
				// activity starts the request without one.
				if (activity instanceof UserLoginActivity) {
					((UserLoginActivity) activity).showLoading();
				} else if (activity instanceof UserProfileActivity) {
					((UserProfileActivity) activity).showLoading();
				}
				KApplication.getApplication().queue.add(registerRequest);
			}
	
			@Override
			public void onCancel() {
					listener.onFail(ERROR_CODE_QQ_CANCEL, API_TAG_QQ_LOGIN);
			}
		};
		// The result of this call arrives in mTencentListener's onComplete, onError or onCancel.
		mTencent.login(activity, "login_info", mTencentListener);
	}
	/**
	 * The Tencent instance and listener come from the caller, so the share does not depend on
	 * startQQLogin having run. The share carries a title, summary, target link, image URL and
	 * fixed app name.
	 */
	public static void startQQShare(Activity activity, Tencent tencent, IUiListener iUiListener,
							 String sharelogo, String shareName, String shareContent, String shareUrl) {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", shareName);  
		params.putString("summary",  shareContent);
		params.putString("targetUrl",  shareUrl);
		params.putString("imageUrl", sharelogo);
		params.putString("appName", "超短线");
		params.putInt("cflag", 2);
		tencent.shareToQQ(activity, params, iUiListener);
	}
	
	/**
	 * Text-only variant: it uses the same req_type and cflag as startQQShare but sends only the
	 * summary and app name, with no title, target URL or image.
	 */
	public static void startQQShareText(Activity activity, Tencent tencent, IUiListener iUiListener,
										String shareContent) {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("summary",  shareContent);
		params.putString("appName", "超短线");
		params.putInt("cflag", 2);
		tencent.shareToQQ(activity, params, iUiListener);
	}
	
	/**
	 * Builds a new SsoHandler on each call and stores it statically, then starts SSO
	 * authorization, unless the Weibo client is missing. Token validation, server registration and
	 * result mapping all happen inside the auth listener.
	 */
	public static void startWeiboLogin(final Activity activity, final UserManager.Listener listener) {
		AuthInfo authInfo = new AuthInfo(activity, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, WEIBO_ACCESS_SCOPE);
		ssoHandler = new SsoHandler(activity, authInfo);
		
		// When the client is not installed, the listener gets ERROR_CODE_WEIBO_NOT_INSTALL at once
		// and no authorization is attempted.
		if (!ssoHandler.isWeiboAppInstalled()) {
			listener.onFail(ERROR_CODE_WEIBO_NOT_INSTALL, API_TAG_WEIBO_LOGIN);			
		} else {
			// SSO 认证登录
			ssoHandler.authorize(new WeiboAuthListener() {				
				@Override
				public void onComplete(Bundle values) {
					Loger.d("ThirdpartyAuthManager", "weibo done");
					// 从 Bundle 中解析 Token
					final Oauth2AccessToken mAccessToken;
					// The token is written through AccessTokenKeeper before its validity is
					// checked, so even a token that fails isSessionValid is stored.
					mAccessToken = Oauth2AccessToken.parseAccessToken(values);
					// 保存 Token
					AccessTokenKeeper.writeAccessToken(activity, mAccessToken);
					// A valid session shows the loading indicator and POSTs uid and access_token
					// to the server. An invalid one reports ERROR_CODE_WEIBO_CODE_FAIL without any
					// request.
					if (mAccessToken.isSessionValid()) {						
						if (activity instanceof UserLoginActivity) {
							((UserLoginActivity) activity).showLoading();
						} else if (activity instanceof UserProfileActivity) {
							((UserProfileActivity) activity).showLoading();
						}
						KStringRequest registerRequest = new KStringRequest(Request.Method.POST, WEIBO_SERVER_URL, true, true, null,
								new Response.Listener<String>() {  
							@Override  
							public void onResponse(String response) {
								try {
									Loger.d("WEIBO_SERVER_URL: response received");
									JSONObject json = new JSONObject(response);
									// A reply is handled the same way as in QQ login: code 0
									// stores the data object and reports success, any other code
									// is passed through, and a missing field or malformed JSON
									// becomes -999.
									int code = json.getInt("code");
									
									if (listener != null) {
										if (code == 0) {
											UserManager.getInstance().setLoginKey(json.getJSONObject("data"), false);										
											listener.onSuccess(API_TAG_WEIBO_LOGIN);
										} else {
											listener.onFail(code, API_TAG_WEIBO_LOGIN);					
										}
									}
								} catch (JSONException e) {
									if (listener != null) {
										listener.onFail(-999, API_TAG_WEIBO_LOGIN);				
									}
								}
							}  
						}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										if (listener != null) {
											listener.onFail(-999, API_TAG_WEIBO_LOGIN);				
										}
									}

								}) {  
							  @Override  
							  protected Map<String, String> getParams() throws AuthFailureError {  
								  Map<String, String> params = new HashMap<String, String>();  
								  // mAccessToken is final so that this anonymous request can still
								  // read it later, when Volley asks for the body.
								  params.put("uid", mAccessToken.getUid());
								  params.put("access_token", mAccessToken.getToken());
								  return params;  
							  }  
								  
						};  
						KApplication.getApplication().queue.add(registerRequest);
					} else {
						listener.onFail(ERROR_CODE_WEIBO_CODE_FAIL, API_TAG_WEIBO_LOGIN);
					}
				}

				@Override
				public void onWeiboException(WeiboException failCode) {
					Loger.e("ThirdpartyAuthManager", "weibo failed");
					if (listener != null) {
						listener.onFail(ERROR_CODE_WEIBO_INTERNAL_FAIL, API_TAG_WEIBO_LOGIN);
					}
				}

				@Override
				public void onCancel() {
					Loger.d("ThirdpartyAuthManager", "weibo cancel");
					if (listener != null) {
						listener.onFail(ERROR_CODE_WEBIO_CANCEL, API_TAG_WEIBO_LOGIN);
					}
				}
			});		
		}		
	}
	
	/**
	 * Sends a multi-message made of a text object and a webpage card. When the client is not
	 * installed, it only shows a Toast.
	 */
	public static void startWeiboShare(IWeiboShareAPI mWeiboShareAPI, Activity activity, String mShareName, String mShareContent, String mShareUrl) {
		// 检查微博客户端是否已安装
		boolean isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();
		// 获取微博客户端相关信息，如是否安装、支持 SDK 的版本
		mWeiboShareAPI.getWeiboAppSupportAPI();
		
		// 如果未安装微博客户端，提示用户先安装
		if (isInstalledWeibo) {
			// 启动第三方程将内容分享到微博
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			// The share text is the caller's content with a fixed mention suffix appended; the
			// webpage card carries the unmodified content as its description.
			weiboMessage.textObject = getTextObj(mShareContent+" @超短线"); 
			weiboMessage.mediaObject = getWebpageObj(activity, mShareUrl, mShareName, mShareContent);
			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			// The transaction id here is the bare millisecond timestamp, with no type prefix as
			// buildTransaction would add.
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage;
			
			AuthInfo authInfo = new AuthInfo(activity, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, WEIBO_ACCESS_SCOPE);
			Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity);
			String token = "";
			if (accessToken != null) {
				token = accessToken.getToken();
			}
			mWeiboShareAPI.sendRequest(activity, request);
		} else {
			Toast.makeText(activity, "分享请先安装微博客户端", Toast.LENGTH_SHORT).show();
		}
		 
	}
	
	/**
	 * Single-message variant: the text object goes in mediaObject of a WeiboMessage and is sent as
	 * a SendMessageToWeiboRequest, not a multi-message.
	 */
	public static void startWeiboShareText(IWeiboShareAPI mWeiboShareAPI, Activity activity, String mShareContent) {
		// 检查微博客户端是否已安装
		boolean isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();
		// 获取微博客户端相关信息，如是否安装、支持 SDK 的版本
		mWeiboShareAPI.getWeiboAppSupportAPI();
		
		// 如果未安装微博客户端，提示用户先安装
		if (isInstalledWeibo) {
			// 启动第三方程将内容分享到微博
			WeiboMessage weiboMessage = new WeiboMessage();
			weiboMessage.mediaObject = getTextObj(mShareContent);
			SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
			
			// 用transaction唯一标识一个请求
			request.transaction = buildTransaction("sinatext");
			request.message = weiboMessage;
			AuthInfo authInfo = new AuthInfo(activity, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, WEIBO_ACCESS_SCOPE);
			Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity);
			String token = "";
			if (accessToken != null) {
				token = accessToken.getToken();
			}
			mWeiboShareAPI.sendRequest(activity, request);
		} else {
			Toast.makeText(activity, "分享请先安装微博客户端", Toast.LENGTH_SHORT).show();
		}
		 
	}

	/**
	 * 创建文本消息对象。
	 * 
	 * @return 文本消息对象。
	 */
	private static TextObject getTextObj(String content) {
		TextObject textObject = new TextObject();
		textObject.text = content;
		return textObject;
	}

	/**
	 * 创建图片消息对象。
	 * 
	 * @return 图片消息对象。
	 */
	private static ImageObject getImageObj(Activity activity) {
		// Uses the launcher icon as the image, converted from a Drawable to a Bitmap by ImageUtil.
		ImageObject imageObject = new ImageObject();
        Resources resources = activity.getResources();
        Drawable drawable = resources.getDrawable(R.mipmap.ic_launcher);
		imageObject.setImageObject(ImageUtil.drawableToBitmap(drawable));
		return imageObject;
	}

	/**
	 * 创建多媒体（网页）消息对象。
	 * 
	 * @return 多媒体（网页）消息对象。
	 */
	private static WebpageObject getWebpageObj(Activity activity, String shareUrl, String shareName, String shareContent) {
		WebpageObject mediaObject = new WebpageObject();
		// Each call produces a new GUID, so two cards built from the same arguments still get
		// different identifiers.
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = shareName;
		mediaObject.description = shareContent;
		
		// 设置缩略图
		Resources resources = activity.getResources();
		Drawable drawable = resources.getDrawable(R.mipmap.ic_launcher);
		mediaObject.setThumbImage(ImageUtil.drawableToBitmap(drawable));
		mediaObject.actionUrl = shareUrl;
		// The default text copies the title, so it is null whenever shareName is null.
		mediaObject.defaultText = mediaObject.title;
		return mediaObject;
	}
	
	/**
	 * Uses the application-wide WXAPI instance, not one made by regToWxapp, and stores it in the
	 * static iwxapi field. A missing WeChat client reports ERROR_CODE_WEIXIN_NOT_INSTALL without
	 * sending anything.
	 */
	public static void startWeixinLogin(final Activity activity, final UserManager.Listener listener) {
		iwxapi = KApplication.getApplication().mWXApi;
		if (!iwxapi.isWXAppInstalled()) {
			listener.onFail(ERROR_CODE_WEIXIN_NOT_INSTALL, API_TAG_WEIXIN_LOGIN);
		} else {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "app_social_login";
			// These static handoffs must be set before sendReq, because WeChat returns the auth
			// result to WXEntryActivity, which reads the listener, activity and type from these
			// fields.
			WXEntryActivity.userListener = listener;
			WXEntryActivity.activity = activity;
			// 0: login
			WXEntryActivity.type = 0;
			iwxapi.sendReq(req);
		}
	}

	/**
	 * Shares a webpage card. isTimeLine picks the timeline scene when true and a chat session when
	 * false.
	 */
	public static void startWeixinShare(Activity activity, IWXAPI wxapi, boolean isTimeLine, String shareName, String shareContent, String sharelUrl) {

		if (wxapi.isWXAppInstalled() && wxapi.isWXAppSupportAPI()) {
			WXWebpageObject webpage = new WXWebpageObject();  
			webpage.webpageUrl = sharelUrl;  
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = shareName;  
			msg.description = shareContent;
			Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);  
			// The decoded launcher bitmap is recycled inside bmpToByteArray right after it is
			// compressed, since it is only needed for the thumbnail bytes.
			msg.thumbData = bmpToByteArray(thumb, true);  
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();  
			req.transaction = buildTransaction("webpage");  
			req.message = msg;  
			req.scene = isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;  
			// 1: share
			WXEntryActivity.type = 1;
			wxapi.sendReq(req);
		} else if (!wxapi.isWXAppInstalled()) {
			Toast.makeText(activity, "微信分享需要安装微信客户端", Toast.LENGTH_LONG).show();
		} else {
			if (!wxapi.isWXAppSupportAPI()) {
				Toast.makeText(activity, "您的微信客户端版本过低，请升级后重试", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Text-only WeChat share. The same text fills both the text object and the message
	 * description, and the installed/supported checks and Toasts match startWeixinShare.
	 */
	public static void startWeixinShareText(Activity activity, IWXAPI wxapi, boolean isTimeLine, String shareContent) {
		if (wxapi.isWXAppInstalled() && wxapi.isWXAppSupportAPI()) {
			// 初始化一个WXTextObject对象，填写分享的文本内容
			WXTextObject textObj = new WXTextObject();
			textObj.text = shareContent;

			// 用WXTextObject对象初始化一个WXMediaMessage对象
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = shareContent;

			// 构造一个Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// For example, "text" becomes "text" followed by the current millisecond count.
			req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
			req.message = msg;
			req.scene = isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

			// 调用api接口发送数据到微信
			// 1: share
			WXEntryActivity.type = 1;
			wxapi.sendReq(req);
		} else if (!wxapi.isWXAppInstalled()) {
			Toast.makeText(activity, "微信分享需要安装微信客户端", Toast.LENGTH_LONG).show();
		} else {
			if (!wxapi.isWXAppSupportAPI()) {
				Toast.makeText(activity, "您的微信客户端版本过低，请升级后重试", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**************************************************************
	 * 微信接入接口
	 **************************************************************/
	/**
	 * 把当前的APP注册到微信
	 */
	public static void regToWxapp(Activity activity) {
		// Creates a WXAPI bound to WEIXIN_APP_KEY, stores it in iwxapi, and registers the app with
		// WeChat. A later startWeixinLogin replaces this field with the application's instance.
		iwxapi = WXAPIFactory.createWXAPI(activity, WEIXIN_APP_KEY, true);
		
		 // 将该app注册到微信
		iwxapi.registerApp(WEIXIN_APP_KEY);
	}
	
	
	public static String buildTransaction(final String type) {
		// Prefixes the current millisecond count with the type, so "webpage" gives "webpage" plus
		// the millis, and null gives the millis alone. Two calls within the same millisecond with
		// the same type return equal strings.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * Encodes the bitmap as PNG; PNG is lossless, so the quality value of 100 has no effect.
	 * Recycling right after compress is allowed because the encoded bytes are already in the
	 * stream, but callers must not use bmp after passing needRecycle as true.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {  
		ByteArrayOutputStream output = new ByteArrayOutputStream();  
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);   
		if (needRecycle) {  
			bmp.recycle();
		}	
		byte[] result = output.toByteArray();

		try {  
			// Closing a ByteArrayOutputStream has no effect, so the result is already complete
			// before this call.
			output.close();   
		} catch (Exception e) {  
			e.printStackTrace();  
		}
		return result;     
	}
	
}
