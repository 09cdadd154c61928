package com.tencent.tauth;

/**
 * Stand-in for the Tencent QQ SDK listener, written from the app's callers.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
