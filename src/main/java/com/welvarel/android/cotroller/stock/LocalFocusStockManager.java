/*
 * Keeps the user's local watch-list groups in one disk cache entry under a fixed tag and key. Each
 * group is a LocalFocusGroup holding a name plus parallel stocks and stockCodes lists. The whole
 * group list is stored as a single Java-serialized ArrayList. Every change therefore loads the
 * full list, edits that deserialized copy and writes the full list back through persistentData.
 * The synchronized methods hold the instance lock across each load-edit-persist sequence, while
 * reads take no lock. Read methods scan a freshly loaded copy, so editing what they return changes
 * nothing on disk until persistentData is called.
 */
package com.welvarel.android.cotroller.stock;

import android.text.TextUtils;

import com.welvarel.android.KApplication;
import com.welvarel.android.model.stock.LocalFocusGroup;
import com.welvarel.android.model.stock.LocalFocusStock;
import com.welvarel.android.model.user.UserBaseModel;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class LocalFocusStockManager {
    private static final String LOCAL_FOCUS_STOCK_TAG = "LOCAL_FOCUS_STOCK_TAG";
    private static final String LOCAL_FOCUS_STOCK_KEY = "local_focus_stock_key";

    /**
     * Stock-level codes for crudFocusStock occupy 0x01 to 0x03 and group-level codes for
     * crudFocusGroup start at 0x0101, so a code passed to the wrong method matches none of its
     * cases.
     */
    public static final int LFS_COMMAND_ADD = 0x01;
    public static final int LFS_COMMAND_DELETE = 0x02;
    public static final int LFS_COMMAND_MOVE = 0x03;
    public static final int LFG_COMMAND_ADD = 0x0101;
    public static final int LFG_COMMAND_DELETE = 0x0102;
    public static final int LFG_COMMAND_CHANGE_NAME = 0x0103;

    private static final String TAG = "LocalFocusStockManager";

    /**
     * Created eagerly when the class initializes, so the cache tag is already open by the time
     * getInstance returns.
     */
    private static LocalFocusStockManager instance = new LocalFocusStockManager();

    public static LocalFocusStockManager getInstance() {
        return instance;
    }

    private LocalCache mCache;

    /**
     * The tag is opened once here; every later get, put and remove goes through this tag and a
     * single key.
     */
    private LocalFocusStockManager() {
        mCache = new DiskLocalCache(KApplication.getApplication());
        mCache.openCacheByTag(LOCAL_FOCUS_STOCK_TAG);
    }

    /**
     * MOVE adds to toGroup before removing from fromGroup, and each step does its own load and
     * persist; the lock keeps other synchronized calls from running between the two steps. If
     * toGroup equals fromGroup, the add puts the stock at index 0 and the remove then finds that
     * same first match, leaving the group as it was. Unknown commands write nothing.
     */
    public synchronized void crudFocusStock(int command, String fromGroup,
            String toGroup, LocalFocusStock stock) {
        switch (command) {
        case LFS_COMMAND_ADD:
            addFocusStock(fromGroup, stock);
            break;
        case LFS_COMMAND_DELETE:
            removeFocusStock(fromGroup, stock);
            break;
        case LFS_COMMAND_MOVE:
            addFocusStock(toGroup, stock);
            removeFocusStock(fromGroup, stock);
            break;

        default:
            break;
        }
    }

    public synchronized void sortFocusStock(String groupName,
            ArrayList<LocalFocusStock> stocks) {
        // Groups are keyed by name, so with repeated names the last one wins; the matched object
        // is still the one inside list, which is what gets persisted. The list is written back
        // even when no group has that name, leaving it unchanged.
        HashMap<String, LocalFocusGroup> temp = new HashMap<String, LocalFocusGroup>();
        ArrayList<LocalFocusGroup> list = loadLocalFocusStock();
        for (LocalFocusGroup pg : list) {
            temp.put(pg.name, pg);
        }
        LocalFocusGroup lfg = temp.get(groupName);
        if (lfg != null) {
            lfg.stocks = stocks;
        }

        persistentData(list);
    }

    public synchronized void crudFocusGroup(int command, String from, String to) {
        ArrayList<LocalFocusGroup> list = loadLocalFocusStock();
        switch (command) {
        // Appends at the end without checking for an existing group of that name, so duplicates
        // can arise. The lookups then disagree on which one they pick: delete and
        // getGroupStocksByName take the first, while findGroup, getTempMap and sortFocusStock take
        // the last.
        case LFG_COMMAND_ADD: {
            LocalFocusGroup newGroup = new LocalFocusGroup();
            newGroup.name = from;
            list.add(newGroup);
        }
            break;
        case LFG_COMMAND_DELETE: {
            for (LocalFocusGroup lfg : list) {
                if (lfg.name.equals(from)) {
                    // The break is required, because removing from the list inside a for-each
                    // would make the next iteration throw ConcurrentModificationException; it also
                    // limits deletion to the first group with that name.
                    list.remove(lfg);
                    break;
                }
            }
        }
            break;
        case LFG_COMMAND_CHANGE_NAME:
            // Renames every group named from, not just the first.
            for (LocalFocusGroup lfg : list) {
                if (lfg.name.equals(from)) {
                    lfg.name = to;
                }
            }
            break;

        default:
            break;
        }
        // Persists on every command, including unknown ones, which rewrite the list unchanged.
        persistentData(list);
    }

    /**
     * Rebuilds the stored list in the order of the given names. Names without a group are skipped,
     * stored groups that are not named are dropped, and a name given twice stores that group
     * twice. Example: stored [A, B, C] with list [C, A] persists [C, A]. A null or empty list
     * leaves storage untouched.
     */
    public synchronized void sortFocusGroup(List<String> list) {
        if (list != null && list.size() > 0) {
            ArrayList<LocalFocusGroup> groups = new ArrayList<LocalFocusGroup>();
            LinkedHashMap<String, LocalFocusGroup> temp = getTempMap();
            for (String name : list) {
                LocalFocusGroup lfg = temp.get(name);
                if (lfg != null) {
                    groups.add(lfg);
                }
            }
            persistentData(groups);
        }
    }

    public String getGroupContains(String stockCode) {
        boolean hasSeleted = false;
        // Each matching group name is wrapped in single quotes and followed by a space, all
        // between the fixed prefix and suffix; groups A and B give prefix, 'A' 'B', then suffix.
        StringBuilder sb = new StringBuilder("已在 ");
        for (LocalFocusGroup lfg : loadLocalFocusStock()) {
            if (lfg.stockCodes.contains(stockCode)) {
                sb.append("'");
                sb.append(lfg.name);
                sb.append("' ");
                hasSeleted = true;
            }
        }
        sb.append(" 中");
        // Returns an empty string unless at least one group holds the code and the local user is
        // logged in; the scan runs even when the user is logged out.
        return hasSeleted && UserBaseModel.getLocalUserInfo().isLogin() ? sb
                .toString() : "";
    }

    public boolean isFocusStock(String stockCode) {
        boolean isFocus = false;
        for (LocalFocusGroup lfg : loadLocalFocusStock()) {
            if (lfg.stockCodes.contains(stockCode)) {
                isFocus = true;
                break;
            }
        }
        return isFocus;
    }

    /**
     * Names come in stored group order, and a repeated group name appears once per group that
     * holds the code.
     */
    public ArrayList<String> getStockContainsGroupNames(String code) {
        ArrayList<String> result = new ArrayList<String>();
        for (LocalFocusGroup lfg : loadLocalFocusStock()) {
            if (lfg.stockCodes.contains(code)) {
                result.add(lfg.name);
            }
        }
        return result;
    }

    /**
     * Returns a newly deserialized list on every call. An absent entry or null data gives an empty
     * list, as do bytes that fail to deserialize.
     */
    public ArrayList<LocalFocusGroup> loadLocalFocusStock() {
        LocalCache.CacheEntry entry = mCache.get(LOCAL_FOCUS_STOCK_TAG,
                LOCAL_FOCUS_STOCK_KEY);
        if (entry == null || entry.data == null) {
            return new ArrayList<LocalFocusGroup>();
        } else {
            return byteToGroups(entry.data);
        }
    }

    /**
     * Gives the stocks of the first group with that name, or null rather than an empty list when
     * no group matches.
     */
    public ArrayList<LocalFocusStock> getGroupStocksByName(String groupName) {
        ArrayList<LocalFocusStock> stocks = null;
        for (LocalFocusGroup lfg : loadLocalFocusStock()) {
            if (lfg.name.equals(groupName)) {
                stocks = lfg.stocks;
                break;
            }
        }
        return stocks;
    }

    /**
     * Replaces the whole stored entry, with modifyDate set to the current time in milliseconds. If
     * serialization fails, data is null and the next load returns an empty list.
     */
    public void persistentData(ArrayList<LocalFocusGroup> list) {
        LocalCache.CacheEntry entry = new LocalCache.CacheEntry();
        entry.modifyDate = System.currentTimeMillis();
        entry.expireDate = -1;
        entry.data = groupToBytes(list);

        mCache.put(LOCAL_FOCUS_STOCK_TAG, LOCAL_FOCUS_STOCK_KEY, entry);
    }

    /**
     * After removal, loadLocalFocusStock returns an empty list until something is persisted again.
     */
    public void truncateData() {
        mCache.remove(LOCAL_FOCUS_STOCK_TAG, LOCAL_FOCUS_STOCK_KEY);
        Loger.d("truncateData(): " + System.currentTimeMillis());
    }

    @SuppressWarnings("unchecked")
    private ArrayList<LocalFocusGroup> byteToGroups(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInput in = null;
        // stays empty when deserialization fails
        ArrayList<LocalFocusGroup> value = new ArrayList<LocalFocusGroup>();
        try {
            in = new ObjectInputStream(bis);
            // The cast checks only that the object is an ArrayList; element types are not verified
            // until elements are used.
            value = (ArrayList<LocalFocusGroup>) in.readObject();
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
                // in stays null when the ObjectInputStream constructor throws while reading the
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

    private byte[] groupToBytes(ArrayList<LocalFocusGroup> object) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            // The bytes are copied out here, before the finally block closes both streams; a write
            // failure makes the method return null instead.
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

    /**
     * LinkedHashMap keeps stored group order. For a repeated name the later group replaces the
     * value, but the key keeps its first position.
     */
    private LinkedHashMap<String, LocalFocusGroup> getTempMap() {
        LinkedHashMap<String, LocalFocusGroup> temp = new LinkedHashMap<String, LocalFocusGroup>();
        for (LocalFocusGroup pg : loadLocalFocusStock()) {
            temp.put(pg.name, pg);
        }
        return temp;
    }

    /**
     * Inserts at index 0 of both stocks and stockCodes, keeping them parallel with the newest
     * stock first. There is no duplicate check, and the list is persisted even when no group
     * matches.
     */
    private void addFocusStock(String groupName, LocalFocusStock newStock) {
        ArrayList<LocalFocusGroup> groups = loadLocalFocusStock();
        LocalFocusGroup lfg = findGroup(groups, groupName);
        if (lfg != null) {
            lfg.stocks.add(0, newStock);
            lfg.stockCodes.add(0, newStock.code);
        }

        persistentData(groups);
    }

    private void removeFocusStock(String groupName, LocalFocusStock stock) {
        removeFocusStock(groupName, stock.code);
    }

    private void removeFocusStock(String groupName, String symbol) {
        ArrayList<LocalFocusGroup> groups = loadLocalFocusStock();

        LocalFocusGroup lfg = findGroup(groups, groupName);
        // Groups with null or empty stocks are left unchanged, but the list is still persisted
        // below.
        if (lfg != null && lfg.stocks != null && lfg.stocks.size() > 0) {
            LocalFocusStock lfstock = null;
            for (LocalFocusStock stock : lfg.stocks) {
                if (stock.code.equals(symbol)) {
                    lfstock = stock;
                    break;
                }
            }
            if (lfstock != null) {
                lfg.stocks.remove(lfstock);
                // Passing a String resolves to List.remove(Object), which drops the first equal
                // code and keeps stockCodes in step with stocks.
                lfg.stockCodes.remove(lfstock.code);
            }
        }

        persistentData(groups);
    }

    /**
     * Finds the group a name maps to, the last one when names repeat, without dropping any group.
     */
    private LocalFocusGroup findGroup(ArrayList<LocalFocusGroup> groups, String groupName) {
        LocalFocusGroup found = null;
        for (LocalFocusGroup pg : groups) {
            // TextUtils.equals treats two nulls as equal, so a null groupName matches a group
            // whose name is null. The loop does not stop at a match, so the last match wins.
            if (TextUtils.equals(pg.name, groupName)) {
                found = pg;
            }
        }
        return found;
    }
}
