/*
 * Receives callbacks from the WeChat SDK, turns each into a login or share result, then finishes
 * itself. Callers set the static fields activity, userListener and type before launching WeChat,
 * and handleIntent reads them when the response arrives through onCreate or onNewIntent. A
 * response carrying an auth code is posted to the server, and the JSON reply is reported to
 * userListener; a response without a code is shown as a toast. The login path sets activity and
 * userListener back to null once used.
 */
package com.welvarel.cdx.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.KApplication;
import com.welvarel.android.api2.KStringRequest;
import com.welvarel.android.base.BaseActivity;
import com.welvarel.android.cotroller.ThirdpartyAuthManager;
import com.welvarel.android.cotroller.user.UserManager;
import com.welvarel.android.ui.user.UserLoginActivity;
import com.welvarel.android.ui.user.UserProfileActivity;
import com.welvarel.cdx.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: WXEntryActivity
 * @Description: 微信活动
 */

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	/**
	 * 发起微信登录、需要显示加载状态的界面
	 */
	public static Activity activity = null;

	/**
	 * 用户监听
	 */
	public static UserManager.Listener userListener = null;

	/**
	 * 1:分享
	 * 0:登录
	 */
	public static int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the login layout as the content view; handleIntent finishes the activity right
		// afterwards.
		setContentView(R.layout.activity_user_login);

		//注册微信
		ThirdpartyAuthManager.regToWxapp(this);
		//处理来自微信的响应
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * 处理来自微信的响应
	 * @param intent 来自微信的intent
	 */
	private void handleIntent(Intent intent){
		// The response is built from the extras for both logins and shares; a non-null code
		// selects the server login branch below.
		final SendAuth.Resp associationResp = new SendAuth.Resp(intent.getExtras());

		if(associationResp.code != null){
			if(associationResp.errCode == BaseResp.ErrCode.ERR_OK){
				// Only UserLoginActivity and UserProfileActivity get a loading indicator; any
				// other activity set here is skipped but still cleared.
				if(activity != null){
					if(activity instanceof UserLoginActivity){
						((UserLoginActivity) activity).showLoading();

					}else if(activity instanceof UserProfileActivity){
						((UserProfileActivity) activity).showLoading();
					}

					activity = null;
				}

				// Sends the auth code as the form parameter code through getParams; the reply
				// arrives on the listeners below, after this activity has finished.
				KStringRequest request = new KStringRequest(Request.Method.POST, ThirdpartyAuthManager.WEIXIN_SERVER_URL,true,true,null,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String s) {
								try {
									JSONObject loginResult = new JSONObject(s);
									// A missing code field defaults to -1 and is reported as a
									// failure.
									int code = loginResult.optInt("code", -1);

									if(userListener != null){
											if(code == 0){
												UserManager.getInstance().setLoginKey(loginResult.getJSONObject("data"), false);

												// The same value 102 accompanies every listener
												// callback in this class.
												userListener.onSuccess(102);
										}else{
												userListener.onFail(code,102);
											}

										userListener = null;
									}
								} catch (JSONException e) {
									if(userListener != null){
										// Unparseable JSON, or code 0 with no data object, reports
										// -999.
										userListener.onFail(-999, 102);
										userListener = null;
									}
								}
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {

						if(userListener != null){
							// Network or HTTP errors report -111.
							userListener.onFail(-111, 102);
							userListener = null;
						}
					}
				}) {
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						Map<String, String> param = new HashMap<String, String>();
						param.put("code", associationResp.code);
						return param;
					}
				};
				KApplication.getApplication().queue.add(request);

			}else{

				if(userListener != null){
					// A code with a non-OK error code reports -9992 without contacting the server.
					userListener.onFail(-9992, 102);
					userListener = null;
				}
			}

		}else{
			String message = null;
			// Without a code: success toasts only for shares, a cancel toasts for both types, and
			// other errors toast for shares or type 0 logins; a successful non-share shows
			// nothing.
			if(associationResp.errCode == BaseResp.ErrCode.ERR_OK){
				if(type == 1){
					message = "分享成功";
				}

			}else if(associationResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
				if(type == 1){
					message = "分享取消";
				}else{
					message = "登录失败";
				}

			}else{
				if(type == 1){
					message = "分享失败";

				}else if(type == 0){
					message = "登录失败";
				}
			}

			if(message != null){
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}

		// Runs after every branch, so the activity never stays open after handling one response.
		finish();
	}

	/**
	 * onReq and onResp do nothing; results are read from the intent in handleIntent instead.
	 */
	@Override
	public void onReq(BaseReq baseReq) {
	}

	@Override
	public void onResp(BaseResp baseResp) {
	}

}
