package com.welvarel.android.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.welvarel.android.model.BaseModel;
import com.welvarel.android.model.user.UserBaseModel;
import com.welvarel.android.utils.Loger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request of the api/ classes: the reply body is handed to a new instance of the model
 * class (parseJson) and the model goes to the KBaseResponse's listener. A path without a scheme is
 * relative to the API host; a request without a method is a GET.
 */
public class KBaseRequest<T extends BaseModel> extends Request<T> {
	private static final String TAG = KBaseRequest.class.getName();

	private Class<T> mClazz;
	private boolean mNeedAuth;
	private KBaseResponse<T> mResponse;

	public KBaseRequest(Class<T> clazz, int method, String path, boolean needAuth, KBaseResponse<T> response) {
		super(method, path.startsWith("http") ? path : NetworkCommon.mergeUrl(path), response.mErrorListener);
		mClazz = clazz;
		mNeedAuth = needAuth;
		mResponse = response;
	}

	public KBaseRequest(Class<T> clazz, String path, boolean needAuth, KBaseResponse<T> response) {
		this(clazz, Method.GET, path, needAuth, response);
	}

	/**
	 * 需要登陆
	 */
	public KBaseRequest(Class<T> clazz, String path, KBaseResponse<T> response) {
		this(clazz, path, true, response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return buildHeaders(mNeedAuth);
	}

	/**
	 * The host header, and the login cookie uid=<id>;ukey=<token> when auth is asked for and a
	 * user is logged in.
	 */
	public static Map<String, String> buildHeaders(boolean needAuth) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("host", NetworkCommon.HOST_ADDRESS);
		UserBaseModel user = UserBaseModel.getLocalUserInfo();
		if (needAuth && user.isLogin()) {
			headers.put("Cookie", NetworkCommon.HTTP_HEADER_UID + "=" + URLEncoder.encode(user.id) + ";"
					+ NetworkCommon.HTTP_HEADER_UKEY + "=" + URLEncoder.encode(user.token));
		}
		return headers;
	}

	/**
	 * The body decoded with the charset of its Content-Type.
	 */
	public static String parseBody(NetworkResponse response) {
		try {
			return new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			return new String(response.data);
		}
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			T model = mClazz.newInstance();
			model.parseJson(parseBody(response), response.headers);
			return Response.success(model, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			Loger.e(TAG, e.getLocalizedMessage());
			return Response.error(new VolleyError(response));
		}
	}

	@Override
	protected void deliverResponse(T model) {
		if (mResponse.mListener != null) {
			mResponse.mListener.onResponse(model);
		}
	}
}
