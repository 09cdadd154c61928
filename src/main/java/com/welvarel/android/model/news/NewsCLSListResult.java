/*
 * Parses a telegraph list response into NewsCLSModel items. The string entry point builds a
 * JSONObject and hands it to the object entry point, which reads code from the top level and mtime
 * and list from inside resultData, converting each list element with Gson.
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
 * 财联社电报列表
 */

public class NewsCLSListResult extends BaseModelTransport {
    public List<NewsCLSModel> newsList = new ArrayList<>();

    public static NewsCLSListResult parseJsonToResult(String json) {
        // Stays null when the text is not valid JSON, so callers of this overload must handle a
        // null result.
        NewsCLSListResult ret = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            ret = NewsCLSListResult.parseJsonToResult(jsonObject);
        } catch (JSONException e) {
            Loger.d(TAG, e.getLocalizedMessage());
        }
        return ret;
    }

    public static NewsCLSListResult parseJsonToResult(JSONObject jsonObject) {
        NewsCLSListResult ret = new NewsCLSListResult();
        try {
            ret.errorCode = jsonObject.optInt("code", 0);
            // getJSONObject throws when resultData is missing or is not an object; the catch then
            // returns a result with only errorCode set and an empty list.
            JSONObject resultData = jsonObject.getJSONObject("resultData");
            if (resultData != null) {
                ret.mTime = resultData.optLong("mtime", 0);

                JSONArray newsArray = resultData.optJSONArray("list");
                if (newsArray != null && newsArray.length() > 0) {
                    for (int i = 0; i < newsArray.length(); i++) {
                        Gson gson = new Gson();
                        NewsCLSModel news = gson.fromJson(newsArray.getJSONObject(i).toString(), NewsCLSModel.class);
                        // If a later element is not an object, getJSONObject throws and the items
                        // added before it remain in the list.
                        ret.newsList.add(news);
                    }
                }
            }
        } catch (JSONException e) {
            Loger.d(TAG, e.getLocalizedMessage());
        }

        return ret;
    }
}
