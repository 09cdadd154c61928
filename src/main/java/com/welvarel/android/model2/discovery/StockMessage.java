/*
 * Serializable stock entry in a message, where MessageEntity reads the p_ fields from "prequote"
 * and the rest from "quotes".
 */
package com.welvarel.android.model2.discovery;

import java.io.Serializable;

public class StockMessage implements Serializable {

    public String symbol;
    public float netin;
    public String name;
    public float last;
    public float change;
    public String tpl;
    public float p_last;
    public float p_change;

}
