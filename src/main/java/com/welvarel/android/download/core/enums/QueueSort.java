/*
 * Integer codes 0 to 5 for queue ordering: high or low priority, either priority direction, or by
 * age.
 */
package com.welvarel.android.download.core.enums;

public class QueueSort {

	public final static int HighPriority = 0;
	public final static int LowPriority = 1;
	public final static int HighToLowPriority = 2;
	public final static int LowToHighPriority = 3;
	public final static int earlierFirst = 4;
	public final static int oldestFirst = 5;

}
