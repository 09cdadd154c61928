/*
 * Carries one K-line series as public fields: the candle entities and dated labels, both lists
 * starting empty rather than null, plus volume and value maxima, a minimum and a line count.
 */
package com.welvarel.android.model.graphic.kline;

import com.welvarel.android.model.BaseModel;

import java.util.ArrayList;

/**
 * K线数据模型
 *
 */
public class KLineData extends BaseModel {
    public ArrayList<KLineEntity> entities = new ArrayList<>();
    public ArrayList<KLineDate> dates = new ArrayList<>();
    public float maxVolume;
    public float maxValue;
    public float minValue;
    public int lineCounts;

}
