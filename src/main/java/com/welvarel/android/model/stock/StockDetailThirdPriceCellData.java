/*
 * Holds three StockDetailThirdPriceCellModel cells, cell1 to cell3, each null until assigned.
 */
package com.welvarel.android.model.stock;

import java.io.Serializable;

public class StockDetailThirdPriceCellData implements Serializable {
    public StockDetailThirdPriceCellModel cell1;
    public StockDetailThirdPriceCellModel cell2;
    public StockDetailThirdPriceCellModel cell3;
}
