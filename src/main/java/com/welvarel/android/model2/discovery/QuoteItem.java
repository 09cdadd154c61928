/*
 * Serializable record of one suggested item, with QuoteResult filling each field and defaulting to
 * 0 or "".
 */
package com.welvarel.android.model2.discovery;

import java.io.Serializable;

/**
 * 猜你喜欢，item
 */
public class QuoteItem implements Serializable {
    public long id;
    public String symbol;
    public String name;
    public String tpl;
    public String q;
    public String qtime;
    public String a;
    public String atime;
}
