/*
 * Download string constants: key names for token, percent and length, a bundled loading GIF URL,
 * and a relative PDF folder.
 */
package com.welvarel.android.download.appConstants;

public class AppConstants {
	public static final String TOKEN = "token";
	public static final String PERCENT = "PERCENT";
	public static final String  DOWNLOAD_LENGHT= "downloadLength";
	public static final String LOADING_URL = "file:///android_asset/images/loading.gif";
	public static final String DOWNLOAD_SDCARD_PATH ="welvarel/pdf_file/";
}
