package com.welvarel.android.utils.text;

import com.welvarel.android.utils.CommonUtil;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * Lower-case hex MD5 of the string.
	 */
	public static String toMd5(String str) {
		return CommonUtil.md5String(str);
	}

	/**
	 * Length in which a character outside ASCII (e.g. a Chinese one) counts twice.
	 */
	public static int getStringUnicodeLength(String str) {
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			length += str.charAt(i) < 128 ? 1 : 2;
		}
		return length;
	}
}
