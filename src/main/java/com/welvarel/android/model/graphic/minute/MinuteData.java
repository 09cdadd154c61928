/*
 * Bundles one minute chart: its points and date labels, a ten-level quote, last price, high and
 * low bounds, maximum volume, a market type and a total minute count. The type field takes one of
 * the three constants declared below.
 */
package com.welvarel.android.model.graphic.minute;

import java.io.Serializable;
import java.util.List;

/**
 * 分时图数据模型
 *
 */
public class MinuteData implements Serializable {
    public static final int MINUTE_GRAPHIC_TYPE_SH = 0;// 沪深
    public static final int MINUTE_GRAPHIC_TYPE_HK = 1;// 港股
    public static final int MINUTE_GRAPHIC_TYPE_US = 2;// 美股

    /**
     * Unlike the K-line lists, these two lists start null and must be assigned before use.
     */
    public List<MinuteEntity> entities;
    public List<MinuteDate> dates;
    public TenQuoteData tenQuoteData;
    public float lastPrice;
    public float high;
    public float low;
    public float maxVolume;
    public int type;// 0：沪深，1：港股，2：美股
    public float totalMinutes;// 总分钟数
    public String template;
    public boolean isFiveDay;// 是否是五日图
}
