/*
 * Declares the tagged cache contract used by DiskLocalCache, with CacheEntry as the stored value
 * and Setting as the options for opening one tag.
 */
package com.welvarel.android.storage;

import java.io.File;
import java.io.Serializable;

public interface LocalCache {

  void openCacheByTag(String tag);

  void openCacheByTag(String tag, Setting setting);

  void closeByTag(String tag);

  CacheEntry get(String tag, String key);

  void put(String tag, String key, CacheEntry cacheEntry);

  void remove(String tag, String key);

  void clearByTag(String tag);

  void closeCache();

  void clearCache();

  class CacheEntry implements Serializable {

    public byte[] data;
    public long modifyDate;
    public long expireDate;

    /**
     * An expireDate of 0 or less never expires; with expireDate 5000, the entry is expired once
     * the clock passes 5000 ms.
     */
    public boolean isExpired() {
      return expireDate > 0 && expireDate < System.currentTimeMillis();
    }
  }

  class Setting {
    public int mValueCount;
    public long maxSize;
    public File mDirectory;
    public int mAppVersion;
  }
}
