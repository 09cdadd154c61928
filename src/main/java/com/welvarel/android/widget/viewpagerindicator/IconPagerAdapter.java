package com.welvarel.android.widget.viewpagerindicator;

import android.graphics.Bitmap;

/**
 * Supplies an icon for each page of an indicator.
 */
public interface IconPagerAdapter {
	int getIconResId(int index);

	Bitmap getIconBitmap(int index);

	// From PagerAdapter
	int getCount();
}
