package com.tencent.tauth;

/**
 * Stand-in for the Tencent QQ SDK error, written from the app's callers.
 */
public class UiError {

    public String errorMessage;
}
