/*
 * One stock search hit: symbol, name, type and tpl, held as plain serializable fields.
 */
package com.welvarel.android.model.stock;

import java.io.Serializable;

/**
 * 股票行情搜索模型
 */
public class StockSearchModel implements Serializable{
    public String symbol;// 标的
    public String name;// 股票名称
    public String type;// 分类
    public String tpl;
}
