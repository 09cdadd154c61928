/*
 * Lets callers supply a ScrollDetector built for a given content view.
 */
package com.welvarel.android.widget.slidemenu;

import android.view.View;

/**
 * 创建ScrollDetector对象的工厂类
 */
public interface ScrollDetectorFactory {
	public ScrollDetectors.ScrollDetector newScrollDetector(View contentView);
}
