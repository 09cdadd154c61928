/*
 * Stores the stock search history in a single disk cache entry under a fixed tag and key, as one
 * Java-serialized ArrayList of StockSearchModel. Callers load the whole list, change it themselves
 * and hand the whole list back to persistentData, which replaces the stored entry. This class
 * applies no ordering, deduplication or size limit, and none of its methods is synchronized.
 */
package com.welvarel.android.cotroller.stock;

import com.welvarel.android.KApplication;
import com.welvarel.android.model.stock.StockSearchModel;
import com.welvarel.android.storage.DiskLocalCache;
import com.welvarel.android.storage.LocalCache;
import com.welvarel.android.utils.Loger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class SearchHistoryManager {
    private static final String SEARCH_HISTORY_TAG = "SEARCH_HISTORY_TAG";
    private static final String SEARCH_HISTORY_KEY = "search_history_key";


    private static final String TAG = "SearchHistoryManager";

    /**
     * Created eagerly at class initialization, so the cache tag is open before getInstance can
     * return.
     */
    private static SearchHistoryManager instance = new SearchHistoryManager();

    public static SearchHistoryManager getInstance() {
        return instance;
    }

    private LocalCache mCache;

    private SearchHistoryManager() {
        mCache = new DiskLocalCache(KApplication.getApplication());
        mCache.openCacheByTag(SEARCH_HISTORY_TAG);
    }

    /**
     * Each call deserializes a new list; a missing entry, null data or unreadable bytes all give
     * an empty list.
     */
    public ArrayList<StockSearchModel> loadSearchHistoryStock() {
        LocalCache.CacheEntry entry = mCache.get(SEARCH_HISTORY_TAG,
                SEARCH_HISTORY_KEY);
        if (entry == null || entry.data == null) {
            return new ArrayList<StockSearchModel>();
        } else {
            return byteToGroups(entry.data);
        }
    }

    /**
     * modifyDate is the current time in milliseconds. When serialization fails, data is null and
     * the next load returns an empty list.
     */
    public void persistentData(ArrayList<StockSearchModel> searchStocks) {
        LocalCache.CacheEntry entry = new LocalCache.CacheEntry();
        entry.modifyDate = System.currentTimeMillis();
        entry.expireDate = -1;
        entry.data = groupToBytes(searchStocks);

        mCache.put(SEARCH_HISTORY_TAG, SEARCH_HISTORY_KEY, entry);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<StockSearchModel> byteToGroups(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInput in = null;
        // stays empty when deserialization fails
        ArrayList<StockSearchModel> value = new ArrayList<StockSearchModel>();
        try {
            in = new ObjectInputStream(bis);
            // Only the outer ArrayList type is checked by this cast; element types are not
            // verified.
            value = (ArrayList<StockSearchModel>) in.readObject();
        } catch (ClassNotFoundException e) {
            Loger.e(TAG, e.getLocalizedMessage());
        } catch (StreamCorruptedException e) {
            Loger.e(TAG, e.getLocalizedMessage());
        } catch (IOException e) {
            Loger.e(TAG, e.getLocalizedMessage());
        } finally {
            try {
                bis.close();
            } catch (IOException e) {
                // ignore close exception
            }
            try {
                // in stays null if the ObjectInputStream constructor threw while reading the
                // stream header.
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // ignore close exception
            }
        }
        return value;
    }

    /**
     * Returns null when writing fails; on success the bytes are copied out before the finally
     * block closes both streams.
     */
    private byte[] groupToBytes(ArrayList<StockSearchModel> object) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            byte[] data = bos.toByteArray();
            return data;
        } catch (IOException e) {
            Loger.e("DiskLocalCache", e.getLocalizedMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                // ignore close exception
            }
            try {
                bos.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
        return null;
    }
}
