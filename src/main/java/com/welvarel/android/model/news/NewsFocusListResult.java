/*
 * Parses a focus-news response in one pass: code and mtime come from the top level, and each
 * element of the resultData array becomes a NewsFocusModel through Gson.
 */
package com.welvarel.android.model.news;

import com.google.gson.Gson;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.utils.Loger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重点资讯列表
 */

public class NewsFocusListResult extends BaseModelTransport {
    public List<NewsFocusModel> newsList = new ArrayList<>();

    public static NewsFocusListResult parseJsonToResult(String json) {
        // Created before parsing, so this method never returns null; invalid JSON leaves errorCode
        // and mTime unset and the list empty.
        NewsFocusListResult ret = new NewsFocusListResult();
        try {
            JSONObject jsonObject = new JSONObject(json);
            ret.errorCode = jsonObject.optInt("code", 0);
            ret.mTime = jsonObject.optLong("mtime", 0);
            // Here resultData is an array, not an object as in the telegraph list; a missing or
            // non-array value throws into the catch.
            JSONArray newsArray = jsonObject.getJSONArray("resultData");
            if (newsArray != null && newsArray.length() > 0) {
                for (int i = 0; i < newsArray.length(); i++) {
                    Gson gson = new Gson();
                    NewsFocusModel news = gson.fromJson(newsArray.getJSONObject(i).toString(), NewsFocusModel.class);
                    ret.newsList.add(news);
                }
            }
        } catch (JSONException e) {
            Loger.d(TAG, e.getLocalizedMessage());
        }

        return ret;
    }
}
