/*
 * Turns a more-news JSON reply into a MoreNewsResult with a list of NewsFocusModel items, or with
 * the server's code and msg when the reply reports an error. On success it walks data.news, maps
 * each element through Gson and scales its ptime by 1000.
 */
package com.welvarel.android.model2.news;

import com.google.gson.Gson;
import com.welvarel.android.model.news.NewsFocusModel;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.utils.Loger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreNewsResult extends BaseModelTransport
{
	public List<NewsFocusModel> newsList;

	public static MoreNewsResult parseJsonToResult(String data)
	{
		MoreNewsResult result = null;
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

	public static MoreNewsResult parseJsonToResult(JSONObject data)
	{
		MoreNewsResult result = new MoreNewsResult();
		if (result.newsList == null)
		{
			result.newsList = new ArrayList<NewsFocusModel>();
		}
		try
		{
			// A reply with no code also takes this branch, because the default of -1 is negative.
			if (data.optInt("code", -1) < 0)
			{
				result.errorCode = data.optInt("code");
				result.errorMsg = data.optString("msg");
			}
			else
			{
				result.errorCode = 0;
				result.mTime = data.optLong("mtime", 0);
				result.mExpireDate = data.optLong("expiredate", -1);

				// getJSONObject throws when data is absent, and the catch below then returns the
				// result with errorCode 0 and an empty list.
				JSONArray newsArray = data.getJSONObject("data").optJSONArray("news");
				if (newsArray != null && newsArray.length() > 0)
				{
					for (int i = 0; i < newsArray.length(); i++)
					{
						Gson gson = new Gson();
						NewsFocusModel newsModel = gson.fromJson(newsArray.getJSONObject(i).toString(), NewsFocusModel.class);
						// Each ptime is multiplied by 1000 before it is stored, so a ptime of 1700
						// becomes 1700000.
						newsModel.ptime *= 1000;
						result.newsList.add(newsModel);
					}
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
