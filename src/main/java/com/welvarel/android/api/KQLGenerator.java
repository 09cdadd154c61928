/*
 * Builds query strings of the form kql?q=<json>, where the JSON is an object with one key, the
 * domain, mapped to a two-element array of a path and a parameter object. The public generators
 * gather parameters from maps, from symbol and field lists, or from a symbol and a time. They hand
 * these to one of two private generateJsonObj overloads, which wrap them in that shape, and the
 * result is prefixed with BASE_PATH. A JSON failure while wrapping yields an empty string rather
 * than an exception.
 */
package com.welvarel.android.api;

import com.welvarel.android.utils.Loger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求字符串生成器
 */
public class KQLGenerator {
    /**
     * Prefix of each non-empty result; the JSON text is appended after it as is, with no URL
     * encoding here.
     */
    public static final String BASE_PATH = "kql?q=";

    public class KQLEntity {
        public String domain;
        public String path;
        public Map<String, String> params;
    }

    /**
     * Top-level key used by the overloads that take no domain; generateMinuteQuote always uses it.
     */
    public static final String DEFAULT_DOMAIN = "resultData";

    public static String generateSingleKQL(String path, Map<String, String> params) {
        return generateSingleKQL(DEFAULT_DOMAIN, path, params);
    }

    /**
     * Example: domain "resultData", path "mylist" and null params give
     * kql?q={"resultData":["mylist",{}]}, because a null or empty map still becomes an empty
     * object. The result is empty only if wrapping failed.
     */
    public static String generateSingleKQL(String domain, String path, Map<String, String> params) {
        String result = "";
        JSONObject kql = generateJsonObj(domain, path, params);
        if (kql != null) {
            result = BASE_PATH + kql.toString();
        }
        return result;
    }

    public static String generateQuoteKQL(List<String> symbols, List<String> fields, long mtime) {
        return generateQuoteKQL(DEFAULT_DOMAIN, symbols, fields, mtime);
    }

    /**
     * Each input is optional. Symbols and fields are added only when non-empty and mtime only when
     * positive, so with all three absent the params object is empty.
     */
    public static String generateQuoteKQL(String domain, List<String> symbols, List<String> fields, long mtime) {
        String path = "quote";
        JSONObject params = new JSONObject();
        try {
            if (symbols != null && symbols.size() > 0) {
                JSONArray arraySymbols = new JSONArray();
                for (String str : symbols) {
                    arraySymbols.put(str);
                }
                params.put("symbols", arraySymbols);
            }
            if (fields != null && fields.size() > 0) {
                // Field codes are joined with no separator, so ["nm","tp"] becomes the single
                // string "nmtp".
                StringBuilder fieldsSb = new StringBuilder();
                for (String str : fields) {
                    fieldsSb.append(str);
                }
                params.put("fields", fieldsSb.toString());
            }
            if (mtime > 0) {
                params.put("mtime", mtime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result = "";
        JSONObject quote = generateJsonObj(domain, path, params);
        if (quote != null) {
            result = BASE_PATH + quote.toString();
        }
        return result;
    }

    /**
     * Builds the minute-line query for one symbol in the default domain, e.g.
     * kql?q={"resultData":["mline.d1",{"symbol":"X","mtime":5}]}. mtime is left out when it is
     * zero or negative.
     */
    public static String generateMinuteQuote(String symbol, long mtime) {
        String path = "mline.d1";
        JSONObject params = new JSONObject();
        try {
            params.put("symbol", symbol);
            if (mtime > 0) {
                params.put("mtime", mtime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result = "";
        JSONObject quote = generateJsonObj(DEFAULT_DOMAIN, path, params);
        if (quote != null) {
            result = BASE_PATH + quote.toString();
        }
        return result;
    }

    /**
     * Overload for callers that already built a JSONObject; a null object is stored as an empty
     * string at index 1. Index 0 is always the path. Returns null if JSON building fails, which
     * the callers turn into an empty result.
     */
    private static JSONObject generateJsonObj(String domain, String path, JSONObject RequestParams) {
        JSONObject result = new JSONObject();
        JSONArray value = new JSONArray();
        try {
            value.put(0, path);

            if (RequestParams != null) {
                value.put(1, RequestParams);
            } else {
                value.put(1, "");
            }

            result.put(domain, value);
        } catch (JSONException e) {
            Loger.e("KQLGenerator", e.getLocalizedMessage());
            result = null;
        }
        return result;
    }

    /**
     * Map-based overload. generateRequestParamsObj returns an empty object for null or empty maps,
     * so the empty-string branch is taken only when that conversion threw and returned null.
     */
    private static JSONObject generateJsonObj(String domain, String path, Map<String, String> params) {
        JSONObject result = new JSONObject();
        JSONArray value = new JSONArray();
        try {
            value.put(0, path);

            JSONObject obj = null;
            obj = generateRequestParamsObj(params);
            if (obj != null) {
                value.put(1, obj);
            } else {
                value.put(1, "");
            }

            result.put(domain, value);
        } catch (JSONException e) {
            Loger.e("KQLGenerator", e.getLocalizedMessage());
            result = null;
        }
        return result;
    }

    /**
     * Copies each map entry into a JSONObject under its key. Returns an empty object when the map
     * is null or empty, and null if a put throws.
     */
    private static JSONObject generateRequestParamsObj(Map<String, String> params) {
        JSONObject result = new JSONObject();
        try {
            if (params != null && params.size() > 0) {
                String key = null;
                Iterator<String> keySet = params.keySet().iterator();
                while (keySet.hasNext()) {
                    key = keySet.next();
                    result.put(key, params.get(key));
                }
            }
        } catch (JSONException e) {
            Loger.e("KQLGenerator", e.getLocalizedMessage());
            result = null;
        }

        return result;
    }
}
