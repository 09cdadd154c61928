/*
 * Cache contract for multi-query requests: a tag, a request key, the per-query keys, and a lookup
 * that returns entries keyed by string.
 */
package com.welvarel.android.model2;

import com.welvarel.android.storage.LocalCache;

import java.util.List;
import java.util.Map;

public interface LocalCacheableKQL {

    public String getCacheTag();

    public String getRequestKey();

    public List<String> getKQLKeys();

    public Map<String, LocalCache.CacheEntry> getCacheEntries(LocalCache localCache);
}
