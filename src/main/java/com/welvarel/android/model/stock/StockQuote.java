/*
 * Holds a serializable quote for one symbol: a string-to-string quote map and a cats list, both
 * null until set.
 */
package com.welvarel.android.model.stock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * 股票-点位信息
 */

public class StockQuote implements Serializable{
    public String symbol;
    public Map<String, String> quote;
    public ArrayList<String> cats;
}
