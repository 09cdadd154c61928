/*
 * Issues HTTP calls through the application's shared Volley queue and reports outcomes to a
 * NetResponseListener. Each request method first reads any unexpired entry for its cache key from
 * a disk cache under NET_CACHE_TAG and returns it at once. It then always enqueues the network
 * request, and the fresh result arrives later through the listener. doRequest delivers a raw
 * string body, while both sendRequest forms build a kql query URL and unwrap a JSON envelope whose
 * code field decides success, failure or token expiry. Nothing here writes the cache after a
 * response, so callers must store data with saveNetCacheData for later reads to find it.
 */
package com.welvarel.android.api3;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvarel.android.KApplication;
import com.welvarel.android.R;
import com.welvarel.android.api.NetworkCommon;
import com.welvarel.android.storage.DiskLocalCache;
import com.welvarel.android.storage.LocalCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetClient {

    /**
     * Created eagerly when the class loads, so KApplication.getApplication() must already return
     * the application by then, because the constructor opens the disk cache with it.
     */
    private static NetClient instance = new NetClient();

    public static NetClient getInstance() {
        return instance;
    }

    private LocalCache mNetCache;
    /**
     * Every cache read here and saveNetCacheData use this tag, so an entry saved under a key is
     * found by a later request given the same cache key.
     */
    public static final String NET_CACHE_TAG = "kpb_network_cache_tag";

    /**
     * Reported for transport errors, for replies that are not valid JSON, for positive envelope
     * codes and after any exception during handling; it is always paired with COMMON_ERROR_MSG.
     */
    private final static int COMMON_ERROR_CODE = -8888;

    private final static String COMMON_ERROR_MSG = "请求失败，请稍后重试";

    /**
     * Reported when the envelope has code 0 but carries no data object; the message passed with it
     * is empty.
     */
    private final static int NO_DATA_ERROR_CODE = -6666;

    private NetClient() {
        mNetCache = new DiskLocalCache(KApplication.getApplication());
    }

    /**
     * Passes a null cache key, so the cache lookup is skipped and the returned value, which would
     * be empty, is discarded.
     */
    public void doRequest(String requestTag, String token, boolean needAuth, String requestUrl,
                          Map<String, String> params, NetResponseListener listener) {
        doRequest(requestTag, null, token, needAuth, requestUrl, params, listener);
    }

    /**
     * Returns the cached body for cacheKey, or an empty string when the key is empty, no entry
     * exists or the entry has expired. The network request is queued in every case, so a caller
     * may show the cached text first and then receive a fresh copy through onSuccess. The listener
     * gets the raw response string with no envelope check, and any Volley error becomes
     * COMMON_ERROR_CODE.
     */
    public String doRequest(String requestTag, final String cacheKey, final String token, boolean needAuth, final String requestUrl,
                            final Map<String, String> params, final NetResponseListener listener) {

        // A non-empty params map switches to POST so the map is sent as a form body; null or empty
        // params mean GET, e.g. an empty map yields GET.
        int requestMethod = Request.Method.GET;
        if (params != null && params.size() > 0) {
            requestMethod = Request.Method.POST;
        }

        String res = "";
        if (!TextUtils.isEmpty(cacheKey)) {
            final LocalCache.CacheEntry entry = mNetCache.get(NET_CACHE_TAG, cacheKey);
            if (entry != null && entry.data != null && !entry.isExpired()) {
                // The cached bytes are decoded with the platform default charset.
                res = new String(entry.data);
            }
        }

        NetStringRequest request = new NetStringRequest(requestMethod, needAuth, requestUrl, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (listener != null) {
                             listener.onSuccess(cacheKey, token, requestUrl, params, response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onFailed(cacheKey, token, requestUrl, params, COMMON_ERROR_CODE, COMMON_ERROR_MSG);
                }
            }
        });
        // Tagging lets callers cancel every queued request that shares requestTag.
        request.setTag(requestTag);
        // Sets a 5000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry also
        // waits 5000 ms; the sendRequest forms keep Volley's default policy.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        KApplication.getApplication().queue.add(request);
        return res;
    }

    /**
     * Takes token before needAuth but passes them in swapped order to the target overload; the
     * cache key map is null, so nothing is read from the cache.
     */
    public void sendRequest(String requestTag, String token, boolean needAuth, Map<String, String> kql,
                            Map<String, String> params, NetResponseListener listener) {
        sendRequest(requestTag, null, needAuth, token, kql, params, listener);
    }

    /**
     * Sends several kql sub-queries in one call: kql maps result names to query strings, and the
     * reply's data object is expected to hold one JSON object per name. The returned map holds
     * cached text, under the same name, only for cacheKeys entries whose key is non-empty and
     * whose cache entry is present and unexpired. kql must be non-null because it is iterated
     * while building the URL.
     */
    public Map<String, String> sendRequest(String requestTag, final Map<String, String> cacheKeys, boolean needAuth, final String token,
                                           final Map<String, String> kql, final Map<String, String> params, final NetResponseListener listener) {
        int requestMethod = Request.Method.GET;
        if (params != null && params.size() > 0) {
            requestMethod = Request.Method.POST;
        }

        Map<String, String> res = new HashMap<String, String>();
        if (cacheKeys != null) {
            for (String tag : cacheKeys.keySet()) {
                if (!TextUtils.isEmpty(cacheKeys.get(tag))) {
                    final LocalCache.CacheEntry entry = mNetCache.get(NET_CACHE_TAG, cacheKeys.get(tag));
                    if (entry != null && entry.data != null && !entry.isExpired()) {
                        res.put(tag, new String(entry.data));
                    }
                }
            }
        }

        // The kql map is sent as one URL-encoded JSON object, e.g. {"a":"x","b":""} becomes q={"a":"x"}.
        String requestUrl = NetworkCommon.mergeUrl("kql?q=" + Uri.encode(assembleKQL(kql)));

        NetJSONRequest request = new NetJSONRequest(requestMethod, needAuth, requestUrl, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing code reads as -1 and so takes the negative-code failure
                            // path, passing on the server msg or an empty string.
                            int code = response.optInt("code", -1);
                            String msg = response.optString("msg", "");
                            // -11 marks an expired token. The broadcast goes out even without a
                            // listener, and with no listener control falls through to the final
                            // block, which then reports nothing.
                            if (code == -11) {
                                //Token 过期，发送广播
                                Intent intent = new Intent("ACTION_USER_TOKEN_INVALIDATE");
                                LocalBroadcastManager.getInstance(KApplication.getApplication()).sendBroadcast(intent);
                                if (listener != null) {
                                    String errMsg = KApplication.getApplication().getString(R.string.error_token_invalidate);
                                    listener.onFailed(cacheKeys, token, kql, params, -11, errMsg);
                                    return;
                                }
                            } else if (code < 0 && listener != null) {
                                listener.onFailed(cacheKeys, token, kql, params, code, msg);
                                return;
                            } else if (code == 0 && listener != null){
                                JSONObject dataObject = response.optJSONObject("data");
                                if (dataObject != null) {
                                    Map<String, String> values = new HashMap<String, String>();
                                    // Result names come from the request map, not from the reply,
                                    // e.g. kql names a and b with data {"a":{...},"b":5} yield
                                    // only a, since the value for b is not an object; empty names
                                    // are skipped.
                                    for (String key : kql.keySet()) {
                                        if (TextUtils.isEmpty(key)) continue;
                                        JSONObject data = dataObject.optJSONObject(key);
                                        if (data != null) {
                                            values.put(key, data.toString());
                                        }
                                    }
                                    listener.onSuccess(cacheKeys, token, kql, params, values);
                                    return;
                                } else {
                                    listener.onFailed(cacheKeys, token, kql, params, NO_DATA_ERROR_CODE, "");
                                    return;
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached for positive codes, after an exception, or when the listener is
                        // null, in which case nothing is reported; with a listener each of these
                        // cases reports COMMON_ERROR_CODE.
                        if (listener != null) {
                            listener.onFailed(cacheKeys, token, kql, params, COMMON_ERROR_CODE, COMMON_ERROR_MSG);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onFailed(cacheKeys, token, kql, params, COMMON_ERROR_CODE, COMMON_ERROR_MSG);
                }
            }
        });

        request.setTag(requestTag);
        KApplication.getApplication().queue.add(request);

        return res;
    }

    /**
     * Swaps token and needAuth in the same way as the map overload and passes no cache key.
     */
    public void sendRequest(String requestTag, String token, boolean needAuth, String kql,
                            Map<String, String> params, NetResponseListener listener) {

        sendRequest(requestTag, null, needAuth, token, kql, params, listener);
    }

    /**
     * The kql string is appended to the URL, URL-encoded. The listener's requestUrl argument receives
     * this kql string, not the full URL.
     */
    public String sendRequest(String requestTag, final String cacheKey, boolean needAuth, final String token,
                              final String kql, final Map<String, String> params, final NetResponseListener listener) {
        // Handles a single query: unlike the map form, onSuccess receives the whole data object as
        // text, and the returned string is the cached text for cacheKey or empty.
        int requestMethod = Request.Method.GET;
        if (params != null && params.size() > 0) {
            requestMethod = Request.Method.POST;
        }

        String res = "";
        if (!TextUtils.isEmpty(cacheKey)) {
            final LocalCache.CacheEntry entry = mNetCache.get(NET_CACHE_TAG, cacheKey);
            if (entry != null && entry.data != null && !entry.isExpired()) {
                res = new String(entry.data);
            }
        }

        // The kql text is only URL-encoded, e.g. a space becomes %20, and is not wrapped in JSON
        // as in the map form.
        String requestUrl = NetworkCommon.mergeUrl("kql?q=" + Uri.encode(kql));

        NetJSONRequest request = new NetJSONRequest(requestMethod, needAuth, requestUrl, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.optInt("code", -1);
                            String msg = response.optString("msg", "");
                            if (code == -11) {
                                //Token 过期，发送广播
                                Intent intent = new Intent("ACTION_USER_TOKEN_INVALIDATE");
                                LocalBroadcastManager.getInstance(KApplication.getApplication()).sendBroadcast(intent);
                                if (listener != null) {
                                    String errMsg = KApplication.getApplication().getString(R.string.error_token_invalidate);
                                    listener.onFailed(cacheKey, token, kql, params, -11, errMsg);
                                    return;
                                }
                            } else if (code < 0 && listener != null) {
                                listener.onFailed(cacheKey, token, kql, params, code, msg);
                                return;
                            } else if (code == 0 && listener != null) {
                                JSONObject dataObject = response.optJSONObject("data");
                                if (dataObject != null) {
                                    listener.onSuccess(cacheKey, token, kql, params, dataObject.toString());
                                    return;
                                } else {
                                    listener.onFailed(cacheKey, token, kql, params, NO_DATA_ERROR_CODE, "");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (listener != null) {
                            listener.onFailed(cacheKey, token, kql, params, COMMON_ERROR_CODE, COMMON_ERROR_MSG);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onFailed(cacheKey, token, kql, params, COMMON_ERROR_CODE, COMMON_ERROR_MSG);
                }
            }
        });

        request.setTag(requestTag);
        KApplication.getApplication().queue.add(request);
        return res;
    }

    /**
     * Stores data under key in the NET_CACHE_TAG group, so later requests with that cache key
     * return it until the entry's isExpired check reports expiry; both dates are copied straight
     * into the entry.
     */
    public void saveNetCacheData(String key, long expDate, long modifyDate, byte[] data) {
        LocalCache.CacheEntry entry = new LocalCache.CacheEntry();
        entry.modifyDate = modifyDate;
        entry.expireDate = expDate;
        entry.data = data;
        mNetCache.put(NET_CACHE_TAG, key, entry);
    }

    /**
     * Builds the JSON object sent as q and drops entries whose value is null or empty. A
     * JSONException on one entry is logged, and that entry is left out.
     */
    private String assembleKQL(Map<String, String> kql) {
        JSONObject json = new JSONObject();

        for (String key : kql.keySet()) {
            try {
                String value = kql.get(key);
                if (TextUtils.isEmpty(value)) continue;
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * Implementers must provide all four callbacks. The String pair serves doRequest and the
     * string kql form. The Map pair serves the map kql form, where result maps each kql name to
     * the text of its data object.
     */
    public interface NetResponseListener {
        void onFailed(String cacheKey, String token, String requestUrl, Map<String, String> params, int code, String msg);

        void onSuccess(String cacheKey, String token, String requestUrl, Map<String, String> params, String data);

        void onFailed(Map<String, String> cacheKeys, String token, Map<String, String> kql, Map<String, String> params, int code, String msg);

        void onSuccess(Map<String, String> cacheKeys, String token, Map<String, String> requestKql, Map<String, String> params, Map<String, String> result);
    }
}
