package com.welvarel.android.model2.discovery;

import java.io.Serializable;

public class BlocksStockModel implements Serializable {

    public String symbol;
    public String name;
    /**
     * Defaults to "SIMPLE_STOCK" when parsed without a template.
     */
    public String template;
    public float last;
    public float change;

}
