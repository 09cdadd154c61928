/*
 * Base for single-request results that can be cached. A LocalCache entry is addressed by
 * mRequestTag and mRequestKey. getCacheEntry reads it back, and saveCacheEntry writes it from
 * resultData and the two time fields.
 */
package com.welvarel.android.model2;

import android.text.TextUtils;

import com.welvarel.android.storage.LocalCache;

import java.io.Serializable;

import org.json.JSONObject;

public class BaseModelTransport implements Serializable, LocalCacheableTransport {

    public interface TransportCacheHitListener {

        void onTransportCacheHit(LocalCache.CacheEntry entry);
    }

    protected static final String TAG = BaseModelTransport.class.getName();

    public String mRequestTag;

    public String mRequestKey;

    public String mRequestUrl;

    public TransportCacheHitListener mListener;

    public int errorCode;

    public String errorMsg;

    public long mTime = 0;

    public long mExpireDate = -1;

    public JSONObject resultData;

    public BaseModelTransport() {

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
    public LocalCache.CacheEntry getCacheEntry(LocalCache localCache) {
        LocalCache.CacheEntry entry=localCache.get(this.mRequestTag,this.mRequestKey);
        // Missing, empty and expired entries all come back as null, so callers treat each of them
        // as a cache miss.
        if(entry==null||entry.data==null||entry.data.length<=0||entry.isExpired()){
          return null;
        }
        return entry;
    }

    @Override
    public void saveCacheEntry(LocalCache localCache) {
        // Without a tag, a key or parsed data there is nothing to address or store, so the call
        // does nothing.
        if(TextUtils.isEmpty(this.mRequestTag)||TextUtils.isEmpty(this.mRequestKey)||this.resultData==null){
            return;
        }
        LocalCache.CacheEntry entry=new LocalCache.CacheEntry();
        entry.modifyDate=this.mTime;
        entry.expireDate=this.mExpireDate;
        // The entry holds the bytes of the JSON text, encoded in the platform default charset.
        entry.data=this.resultData.toString().getBytes();
        localCache.put(this.mRequestTag,this.mRequestKey,entry);
    }
}
