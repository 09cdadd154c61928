/*
 * Callback interface whose single method, wakeUp, receives an integer code.
 */
package com.welvarel.android.download.Utils;

public interface QueueObserver {
	void wakeUp(int code);
}
