/*
 * Callback contract for pull-to-load progress, an index selection change and a changed x-axis
 * label.
 */
package com.welvarel.android.graphic.kline;

public interface KLineViewStateListener {

    void onPullToGetMore();

    void onPullFinished();

    void onKLineFQChanged(int index);

    void onXLabelChanged(String startIndex);
}
