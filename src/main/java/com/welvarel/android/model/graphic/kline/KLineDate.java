/*
 * Pairs a date string with an int position for one K-line date label.
 */
package com.welvarel.android.model.graphic.kline;

import java.io.Serializable;

/**
 * K线日期
 *
 */
public class KLineDate implements Serializable {
    public int position;
    public String date;
}
