/*
 * Important-news model that extends BaseModel and adds no fields of its own.
 */
package com.welvarel.android.model.news;

import com.welvarel.android.model.BaseModel;

import java.util.Map;

/**
 * 重要新闻
 */

public class NewsImportantModel extends BaseModel {
    @Override
    public void parseJson(String jsonString, Map<String, String> headers) {

    }
}
