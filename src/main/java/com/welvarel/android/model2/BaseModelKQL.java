/*
 * Base for requests that carry several KQL queries. Subclasses keep the request's tag, key, URL,
 * query strings and query keys, and supply getCacheEntries to look up cached entries. getKQLKeys
 * turns each query key into its lowercased MD5 form.
 */
package com.welvarel.android.model2;

import com.welvarel.android.storage.LocalCache;
import com.welvarel.android.utils.text.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseModelKQL implements Serializable, LocalCacheableKQL {

    private static final String TAG = BaseModelKQL.class.getName();

    public interface KQLCacheHitListener {
        void onKQLCacheHit(Map<String, LocalCache.CacheEntry> mapCaches);
    }

    public String mRequestTag;

    public String mRequestKey;

    public String mRequestUrl;

    public KQLCacheHitListener mListener;

    public List<String> mRequestKqls;

    public List<String> mRequestKqlKeys;

    public int errorCode;

    public String errorMsg;

    public JSONObject resultData;

    public String getRequestUrl() {
        return this.mRequestUrl;
    }


    @Override
    public String getCacheTag() {
        return this.mRequestTag;
    }

    @Override
    public String getRequestKey() {
        return this.mRequestKey;
    }

    @Override
    public List<String> getKQLKeys() {
        // A new list is built on each call, in the order of mRequestKqlKeys; a null or empty
        // source gives an empty list, never null.
        List<String> list = new ArrayList<String>();
        if (mRequestKqlKeys != null && mRequestKqlKeys.size() > 0) {
            for (String i : mRequestKqlKeys) {
                list.add(StringUtil.toMd5(i).toLowerCase());
            }
        }
        return list;
    }

    @Override
    public abstract Map<String, LocalCache.CacheEntry> getCacheEntries(LocalCache localCache);
}
