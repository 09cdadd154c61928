/*
 * Holds one serializable K-line candle: open, high, low and close, last, volume, amount, percent,
 * three moving averages, a sell flag and a date.
 */
package com.welvarel.android.model.graphic.kline;

import java.io.Serializable;

/**
 * K线数据
 *
 */
public class KLineEntity implements Serializable {
    public float open;
    public float high;
    public float low;
    public float close;
    public float last;
    public float volume;
    public float amount;
    public float percent;
    public float ma5;
    public float ma10;
    public float ma20;
    public boolean sell;
    public String date;
}
