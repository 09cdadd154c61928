package com.welvarel.android.utils;

import android.widget.Toast;

import com.welvarel.android.KApplication;

/**
 * Shows short tips to the user in a toast.
 */
public class TipsToast {

	private static TipsToast instance = new TipsToast();

	public static TipsToast getInstance() {
		return instance;
	}

	public void showTipsError(String tips) {
		Toast.makeText(KApplication.getApplication(), tips, Toast.LENGTH_SHORT).show();
	}
}
