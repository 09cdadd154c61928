/*
 * Holds two StockDetailSecondPriceCellModel cells, cell1 and cell2, both null until assigned.
 */
package com.welvarel.android.model.stock;

import java.io.Serializable;

public class StockDetailSecondPriceCellData implements Serializable {
    public StockDetailSecondPriceCellModel cell1;
    public StockDetailSecondPriceCellModel cell2;
}
