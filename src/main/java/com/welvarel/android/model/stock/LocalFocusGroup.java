/*
 * A named watchlist group: its stock codes and the matching stock records, both lists starting
 * empty.
 */
package com.welvarel.android.model.stock;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 本地自选股分组
 */

public class LocalFocusGroup implements Serializable{
    public String name;
    public ArrayList<String> stockCodes = new ArrayList<>();
    public ArrayList<LocalFocusStock> stocks = new ArrayList<>();
}
