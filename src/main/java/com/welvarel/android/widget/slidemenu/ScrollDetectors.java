package com.welvarel.android.widget.slidemenu;

/**
 * 滑动检测器的类型定义，由 {@link ScrollDetectorFactory} 创建。
 */
public class ScrollDetectors {

	/**
	 * 判断内容视图能否滚动的检测器。
	 */
	public interface ScrollDetector {
	}
}
