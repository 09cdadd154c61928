/*
 * Singleton that sends the app's Volley requests through the application-wide queue. For
 * model-based requests it builds the matching request, tags it when a tag is given, reports any
 * disk-cache entries to the model's listener, and only then enqueues the request, so cached data
 * is reported before the network reply. Ready-made JSON and string requests are enqueued directly,
 * without tagging or cache reads.
 */
package com.welvarel.android.api2;

import android.text.TextUtils;

import com.android.volley.Response;
import com.welvarel.android.KApplication;
import com.welvarel.android.model2.BaseModelKQL;
import com.welvarel.android.model2.BaseModelTransport;
import com.welvarel.android.storage.DiskLocalCache;
import com.welvarel.android.storage.LocalCache;

import java.util.Map;

public class VolleyNetwork {
    /**
     * Created eagerly when the class loads, which also builds the disk cache, so the application
     * object must already exist by then.
     */
    private static VolleyNetwork instance = new VolleyNetwork();

    /**
     * 缓存
     */
    private LocalCache mCache;

    private VolleyNetwork() {
        mCache = new DiskLocalCache(KApplication.getApplication());
    }

    public static VolleyNetwork getInstance() {
        return instance;
    }

    /**
     * The KQL overloads take the url from model.getRequestUrl(), while the Transport overloads
     * read the mRequestUrl field.
     */
    public void doRequest(boolean needAuth, String TAG, BaseModelKQL model, KBaseDataListener<BaseModelKQL> listener) {
        KKQLCacheRequest request = KKQLCacheRequest.getRequest(needAuth, model, model.getRequestUrl(), listener);
        doBaseModelKQLRequest(TAG, model, request);
    }

    public void doRequest(boolean needAuth, String TAG, BaseModelKQL model, Response.Listener<BaseModelKQL> listener, Response.ErrorListener errorListener) {
        KKQLCacheRequest request = KKQLCacheRequest.getRequest(needAuth, model, model.getRequestUrl(), listener, errorListener);
        doBaseModelKQLRequest(TAG, model, request);
    }

    public void doRequest(boolean needAuth, String TAG, BaseModelTransport model, KBaseDataListener<BaseModelTransport> listener) {
        KTransportCacheRequest request = KTransportCacheRequest.getRequest(needAuth, model.mRequestUrl, model, listener);
        doBaseModelTransportRequest(TAG, model, request);
    }

    public void doRequest(boolean needAuth, String TAG, BaseModelTransport model, Response.Listener<BaseModelTransport> listener, Response.ErrorListener errorListener) {
        KTransportCacheRequest request = KTransportCacheRequest.getRequest(needAuth, model.mRequestUrl, model, listener, errorListener);
        doBaseModelTransportRequest(TAG, model, request);
    }

    public void doRequest(KJsonRequest request) {
        KApplication.getApplication().queue.add(request);
    }

    public void doRequest(KStringRequest request) {
        KApplication.getApplication().queue.add(request);
    }

    private void doBaseModelKQLRequest(String TAG, BaseModelKQL model, KKQLCacheRequest request) {
        if (!TextUtils.isEmpty(TAG)) {
            // The tag lets callers cancel these requests by tag on the shared queue.
            request.setTag(TAG);
        }

        // 读取缓存
        Map<String, LocalCache.CacheEntry> entryMap = model.getCacheEntries(mCache);
        // A null or empty map, or a model with no listener, skips the callback; the request is
        // sent either way.
        if (entryMap != null && entryMap.size() > 0 && model.mListener != null) {
            model.mListener.onKQLCacheHit(entryMap);
        }

        KApplication.getApplication().queue.add(request);
    }

    private void doBaseModelTransportRequest(String TAG, BaseModelTransport model, KTransportCacheRequest request) {
        if (!TextUtils.isEmpty(TAG)) {
            request.setTag(TAG);
        }

        // 读取缓存
        LocalCache.CacheEntry entry = model.getCacheEntry(mCache);
        // Transport models give a single entry rather than a map, and a non-null entry with a
        // listener triggers onTransportCacheHit.
        if (entry != null && model.mListener != null) {
            model.mListener.onTransportCacheHit(entry);
        }

        KApplication.getApplication().queue.add(request);
    }
}
