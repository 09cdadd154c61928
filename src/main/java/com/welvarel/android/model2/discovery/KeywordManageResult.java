/*
 * Turns a keyword response into two tag lists for display, one for the user's own keywords and one
 * for hot keywords. Each non-empty keyword becomes a TagValue whose icon marks the action it
 * offers: delete for own keywords, add for hot ones. Both sections are required, so a missing one
 * makes the method return null.
 */
package com.welvarel.android.model2.discovery;

import android.text.TextUtils;

import com.welvarel.android.R;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.widget.tagview.TagValue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeywordManageResult extends BaseModelTransport {

    // 我的分类 myKeyword
    public List<TagValue> mySubTags = new ArrayList<TagValue>();

    // 大家都在关注 hotKeyword
    public List<TagValue> hotTags = new ArrayList<TagValue>();


    /**
     * Returns null on any JSONException, for example when "myKeyword" or "hotKeyword" or their
     * "keywords" array is missing. Empty arrays give empty tag lists.
     */
    public static KeywordManageResult parseJsonToResult(String json) {

        JSONObject objJson = null;
        KeywordManageResult result = null;
        JSONObject value = null;
        JSONArray jAry = null;
        try {
            objJson = new JSONObject(json);
            result = new KeywordManageResult();
            value = objJson.getJSONObject("myKeyword");
            jAry = value.getJSONArray("keywords");
            if (null != jAry && jAry.length() > 0) {
                int len = jAry.length();
                for (int i = 0; i < len; i++) {
                    // optString with the "" fallback plus the isEmpty check skips blank or missing
                    // entries instead of throwing.
                    String title = jAry.optString(i, "");
                    if (!TextUtils.isEmpty(title)) {
                        // The tag id is the title's hashCode, so equal titles get equal ids; a
                        // title repeated in the array is still added twice.
                        TagValue item = new TagValue(title.hashCode(), title);
                        // Own keywords show a delete icon.
                        item.setLeftDrawableResId(R.drawable.tag_delete);
                        result.mySubTags.add(item);
                    }
                }
            }

            value = objJson.getJSONObject("hotKeyword");
            jAry = value.getJSONArray("keywords");
            if (null != jAry && jAry.length() > 0) {
                int len = jAry.length();
                for (int i = 0; i < len; i++) {
                    String title = jAry.optString(i, "");
                    if (!TextUtils.isEmpty(title)) {
                        TagValue item = new TagValue(title.hashCode(), title);
                        // Hot keywords show an add icon, the opposite action to the user's own
                        // list.
                        item.setLeftDrawableResId(R.drawable.tag_add);
                        result.hotTags.add(item);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
