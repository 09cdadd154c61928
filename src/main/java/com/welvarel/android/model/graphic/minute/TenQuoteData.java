/*
 * Holds the sell and buy price and volume lists for a ten-level quote, each starting empty rather
 * than null, plus the previous close.
 */
package com.welvarel.android.model.graphic.minute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TenQuoteData implements Serializable {
    public List<Float> sellPrices = new ArrayList<>();
    public List<Float> sellVolumes = new ArrayList<>();
    public List<Float> buyPrices = new ArrayList<>();
    public List<Float> buyVolumes = new ArrayList<>();
    public float preClose;
}
