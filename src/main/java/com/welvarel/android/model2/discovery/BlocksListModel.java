/*
 * Serializable record of one block in the list, with its quote fields, chart data and leading
 * stocks; BlocksListResult fills it and adds at most two top symbols.
 */
package com.welvarel.android.model2.discovery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BlocksListModel implements Serializable {

    public String date;
    public int type;
    public int fundflows;
    public int peakIndex;
    public float returnRate;
    public String blockName;
    public String blockSymbol;
    public String time;
    public String title;
    public float blockChange;
    public BlockMLineData mlineData;
    public List<BlocksStockModel> topSymbols = new ArrayList<BlocksStockModel>();
}
