/*
 * Task state codes 0 to 5: INIT, READY, DOWNLOADING, PAUSED, DOWNLOAD_FINISHED and END.
 */
package com.welvarel.android.download.core.enums;

public class TaskStates {
	
	public static final int INIT = 0;
	public static final int READY = 1;
	public static final int DOWNLOADING = 2;
	public static final int PAUSED = 3;
	public static final int DOWNLOAD_FINISHED = 4;
	public static final int END = 5;
	
}
