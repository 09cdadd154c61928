/*
 * Holds a shared image server base address and the minimum password length.
 */
package com.welvarel.android.utils;

public class CommonConstant {
	public static final String IMAGE_SERVER = "http://imagehost.example/images/";
	public static final int PASSWORD_MIN_LENGTH = 6;

}
