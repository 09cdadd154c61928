/*
 * Holds shared host, protocol, method and parameter constants and builds full request URLs.
 * mergeUrl(path) reads an optional server override from a system property and splits it into
 * protocol and host. For whichever part is empty it falls back to HTTPS and the default domain.
 * Every URL it builds then gets the OS, app version, device id, app tag and package name appended
 * as query parameters.
 */
package com.welvarel.android.api;

import com.android.volley.Request;
import com.welvarel.android.utils.SystemUtil;

/**
 * 网络数据请求通用配置信息
 */
public class NetworkCommon {

	/**
	 * When no domain is given, this selects the debug domain instead of the default one; it is
	 * private and false here.
	 */
	private static boolean USE_DEVELOP_HOST = false;

	public static String HOST_ADDRESS = "stockapp.example";
	public static String API_DOMAIN_IP = "203.0.113.10/";
	public static String API_DOMAIN_NAME = HOST_ADDRESS + "/";
	public static String DEBUG_API_DOMAIN_NAME = "foo." + HOST_ADDRESS + "/";

	public static String PROTOCOL_HTTP = "http://";
	public static String PROTOCOL_HTTPS = "https://";
	public static int HTTP_MODE = 0;
	public static int HTTPS_MODE = 1;

	public static String API_REQUEST_PARAM_VERSION = "_ver";
	public static String API_REQUEST_PARAM_APP = "_app";
	public static String API_REQUEST_PARAM_OS_VERSION = "_osv";
	public static String API_REQUEST_VALUE_APP = "android";

	public static int API_METHOD_GET = Request.Method.GET;
	public static int API_METHOD_POST = Request.Method.POST;

	public static String HTTP_HEADER_UID = "uid";
	public static String HTTP_HEADER_UKEY = "ukey";

	public static String mergeUrl(String path) {
		String server = System.getProperty("welvarel.server", "");	// 如 "http://主机:端口/"，设置时替换协议和域名
		return mergeUrl(server.replaceAll("//.*", "//"), server.replaceAll("^.*?//", ""), path);
	}

	/**
	 * A null or empty protocol or domain is replaced by the defaults; the path is appended as
	 * given, with no separator added.
	 */
	public static String mergeUrl(String protocol, String domain, String path) {
		StringBuilder url = new StringBuilder();

		if (protocol == null || protocol.equals(""))
			url.append(PROTOCOL_HTTPS);
		else
			url.append(protocol);

		if (domain == null || domain.equals("")) {		// 使用默认domain
			if (USE_DEVELOP_HOST) {
				url.append(DEBUG_API_DOMAIN_NAME);
			} else {
				url.append(API_DOMAIN_NAME);
			}
		}
		else
			url.append(domain);

		url.append(path);

		appendOsInfo(url);

		return url.toString();

	}

	private static String appendOsInfo(StringBuilder url) {
		// Adds "?" only when the URL has none, then appends every parameter with a leading "&".
		// The result reads "...?&_os=..." or "...?q=...&_os=...".
		if (!url.toString().contains("?"))
			url.append("?");

		url.append("&_os=android")
		.append("&_ver=").append(SystemUtil.getVersionName())
		.append("&_imei=").append(SystemUtil.getIMEI())
		.append("&_app=cdx")
		.append("&_pkg=").append(SystemUtil.getAppPackageName());

		return url.toString();
	}
}
