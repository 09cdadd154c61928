/*
 * Holds four text slots, each with text, color, size, a showPlus flag and a key; the first slot
 * uses unprefixed names and the others use the second_, third_ and fourth_ prefixes.
 */
package com.welvarel.android.model.stock;

import java.io.Serializable;

public class StockDetailPriceViewModel implements Serializable {
    public String text;
    public String color;
    public int size;
    public boolean showPlus;
    public String key;

    public String second_text;
    public int second_size;
    public boolean second_showPlus;
    public String second_key;
    public String second_color;


    public String third_text;
    public int third_size;
    public boolean third_showPlus;
    public String third_key;
    public String third_color;


    public String fourth_text;
    public int fourth_size;
    public boolean fourth_showPlus;
    public String fourth_key;
    public String fourth_color;
}
