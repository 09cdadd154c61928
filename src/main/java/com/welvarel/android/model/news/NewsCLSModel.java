/*
 * One telegraph item, filled by Gson from a list element by matching field names.
 */
package com.welvarel.android.model.news;

import java.io.Serializable;

/**
 * 财联社电报数据模型
 */

public class NewsCLSModel implements Serializable {
    public String id;// 电报id
    public String ptime;// 电报时间
    public String content;// 电报内容
    public int recommended;// 推荐/加精
    public String url;
    public boolean isExpand;// 是否展开
}
