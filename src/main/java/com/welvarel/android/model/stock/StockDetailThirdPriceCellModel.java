/*
 * Uses the same field layout as the second price cell model: text, key, name, two colors, two
 * sizes and showPlus2.
 */
package com.welvarel.android.model.stock;

import java.io.Serializable;

public class StockDetailThirdPriceCellModel implements Serializable {
    public String text;
    public String color1;
    public String color2;
    public int size1;
    public int size2;
    public boolean showPlus2;

    public String key;
    public String name;
}
