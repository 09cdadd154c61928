/*
 * Cache contract for single requests: a tag and a key address one LocalCache entry, with methods
 * to read and write it.
 */
package com.welvarel.android.model2;

import com.welvarel.android.storage.LocalCache;

public interface LocalCacheableTransport {

    public String getCacheTag();

    public String getRequestKey();

    public LocalCache.CacheEntry getCacheEntry(LocalCache localCache);

    public void saveCacheEntry(LocalCache localCache);
}
