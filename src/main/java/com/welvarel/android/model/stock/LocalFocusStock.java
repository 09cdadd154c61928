/*
 * One watchlist stock: code, name, type and template, plus quote values filled from positional
 * arrays by the result parsers.
 */
package com.welvarel.android.model.stock;

import java.io.Serializable;

/**
 * 自选股记录
 */


public class LocalFocusStock implements Serializable {
    public String code;
    public String name;
    public String type;
    public String template;
    public float price;
    public double percent;
    public float volume;
    public float pac;
    public String pat;
    public String state;

    public boolean showTitle;
}
