/*
 * Turns a news-index JSON reply into an IndexNewsResult that holds a list of NewsIndexModel items.
 * The String overload parses the text into a JSONObject and passes it to the JSONObject overload.
 * That overload copies mtime and expiredate and maps each element of data.news.list through Gson.
 * Text that is not valid JSON gives null, while a reply missing part of that path gives a result
 * with an empty list.
 */
package com.welvarel.android.model2.news;

import com.google.gson.Gson;
import com.welvarel.android.model.news.NewsIndexModel;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.utils.Loger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexNewsResult extends BaseModelTransport
{
	public List<NewsIndexModel> newsList;

	public static IndexNewsResult parseJsonToResult(String data)
	{
		// This stays null when the text is not valid JSON, so callers get null back in that case
		// rather than an empty result.
		IndexNewsResult result = null;
		try
		{
			JSONObject dataJson = new JSONObject(data);
			result = parseJsonToResult(dataJson);
		}
		catch (JSONException e)
		{
			Loger.d(TAG, e.getLocalizedMessage());
		}
		return result;
	}

	public static IndexNewsResult parseJsonToResult(JSONObject data)
	{
		IndexNewsResult result = new IndexNewsResult();
		if (result.newsList == null)
		{
			result.newsList = new ArrayList<NewsIndexModel>();
		}
		try
		{
			result.errorCode = 0;
			result.mTime = data.optLong("mtime", 0);
			result.mExpireDate = data.optLong("expiredate", -1);
			
			JSONObject dataObject = data.optJSONObject("data");
			// Each level is looked up with opt calls and null checks, so a missing data, news or
			// list key leaves newsList empty instead of throwing.
			JSONObject newsObject = dataObject != null ? dataObject.optJSONObject("news") : null;
			JSONArray newsArray = newsObject != null ? newsObject.optJSONArray("list") : null;
			if (newsArray != null && newsArray.length() > 0)
			{
				for (int i = 0; i < newsArray.length(); i++)
				{
					Gson gson = new Gson();
					NewsIndexModel newsModel = gson.fromJson(newsArray.getJSONObject(i).toString(), NewsIndexModel.class);
					result.newsList.add(newsModel);
				}
			}
		}
		catch (JSONException e)
		{
			Loger.d(TAG, e.getLocalizedMessage());
		}
		return result;
	}
}
