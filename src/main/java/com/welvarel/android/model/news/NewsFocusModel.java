package com.welvarel.android.model.news;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 重点资讯数据模型
 */

public class NewsFocusModel implements Serializable {
    public String source;// 来源
    public String type;// 事件类型
    public String url;// URL
    public String title;// 标题
    public String summary;// 摘要
    /**
     * ptime is a long here but a String in NewsCLSModel.
     */
    public long ptime;// 时间
    public ArrayList<String> symbols;// 代码列表
    public ArrayList<String[]> quotes;// 价格
    public String hashid;// HASHID-唯一标识
}
