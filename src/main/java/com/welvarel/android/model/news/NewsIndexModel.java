package com.welvarel.android.model.news;

import java.io.Serializable;

/**
 * 基准新闻数据模型
 */

public class NewsIndexModel implements Serializable {
    public String src;// 来源
    /**
     * ptime is a long, as in NewsFocusModel, not a String as in NewsCLSModel.
     */
    public long ptime;// 时间
    public String title;// 标题
    public String url;// URL
}
