/*
 * Saves and restores the Weibo OAuth token in a private preferences file named weibo_access_token.
 * Only the uid and the token string are stored.
 */
package com.welvarel.android.cotroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token (uid and token) in SharedPreferences.
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "weibo_access_token";
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";

	/**
	 * Uses apply, so the write can finish in the background after this method returns.
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
			.putString(KEY_UID, token.getUid())
			.putString(KEY_ACCESS_TOKEN, token.getToken())
			.apply();
	}

	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Bundle values = new Bundle();
		// A missing key is read as an empty string rather than null, so a token object is built
		// even when nothing was saved.
		values.putString(KEY_UID, pref.getString(KEY_UID, ""));
		values.putString(KEY_ACCESS_TOKEN, pref.getString(KEY_ACCESS_TOKEN, ""));
		return Oauth2AccessToken.parseAccessToken(values);
	}
}
