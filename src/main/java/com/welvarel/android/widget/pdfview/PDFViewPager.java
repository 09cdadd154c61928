package com.welvarel.android.widget.pdfview;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * ViewPager showing a local PDF file one page per screen, through {@link PDFPagerAdapter}.
 */
public class PDFViewPager extends ViewPager {

    public PDFViewPager(Context context, String pdfPath) {
        super(context);
        setAdapter(new PDFPagerAdapter(context, pdfPath));
    }
}
