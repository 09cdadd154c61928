/*
 * Keeps serialized CacheEntry objects on disk, one DiskLruCache per tag, held in a map from tag to
 * open cache. get, put, remove and clearByTag open a tag's cache on demand with the default
 * directory, version and size when it is absent or closed; openCacheByTag with a Setting lets a
 * caller choose those values first. Each entry is Java-serialized into value index 0 of its key
 * and read back by copying the snapshot stream into bytes. I/O failures are logged and end as a
 * null result or a skipped step.
 */
package com.welvarel.android.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jakewharton.disklrucache.DiskLruCache;
import com.welvarel.android.utils.Loger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;

public class DiskLocalCache implements LocalCache {

  private static final String TAG = "DiskLocalCache";
  /**
   * Folder under the app cache directory; the default open puts each tag in its own subfolder
   * here.
   */
  private static final String DEFAULT_CACHE_DIR = "preCache";

  /**
   * A tag stays in this map after closeByTag, closeCache or delete, so later calls see isClosed()
   * and reopen it.
   */
  private Map<String, DiskLruCache> mCacheList;
  /**
   * Only value index 0 is read or written by get and put.
   */
  private int mDefaultValueCount = 1;
  /**
   * 10 * 1024 * 1024 = 10,485,760 bytes, applied to each tag's cache separately.
   */
  private long mDefaultMaxSize = 10 * 1024 * 1024;
  private File mDefaultDirectory;
  /**
   * Stays 0 when the package lookup fails or versionCode is negative; DiskLruCache treats a
   * changed version as a reason to drop stored data.
   */
  private int mDefaultAppVersion;

  public DiskLocalCache(Context context) {
    mDefaultDirectory = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
    PackageManager manager = context.getPackageManager();
    try {
      PackageInfo pKgInfo = manager.getPackageInfo(context.getPackageName(), 0);
      if (pKgInfo != null && pKgInfo.versionCode >= 0) mDefaultAppVersion = pKgInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Loger.e(TAG, e.getLocalizedMessage());
    }
    init();
  }

  public DiskLocalCache(File cacheDirectory, int appVersion, int valueCount, long maxSize) {
    mDefaultDirectory = cacheDirectory;
    mDefaultAppVersion = appVersion;
    mDefaultValueCount = valueCount;
    mDefaultMaxSize = maxSize;
    init();
  }

  private void init() {
    mCacheList = new HashMap<>();
  }

  @Override public void openCacheByTag(String tag) {
    try {
      // Closing the previous instance before opening keeps two DiskLruCache objects off one tag;
      // if open then throws, the tag has no cache and later calls return null or do nothing.
      DiskLruCache old = mCacheList.remove(tag);
      if (old != null && !old.isClosed()) old.close();
      // Every tag opened without a Setting gets its own folder in the default directory, with the
      // same version and size limit.
      DiskLruCache cache =
          DiskLruCache.open(new File(mDefaultDirectory, tag), mDefaultAppVersion, mDefaultValueCount,
              mDefaultMaxSize);
      mCacheList.put(tag, cache);
    } catch (IOException e) {
      Loger.e(TAG, e.getLocalizedMessage());
    }
  }

  @Override public void openCacheByTag(String tag, Setting setting) {
    try {
      DiskLruCache old = mCacheList.remove(tag);
      if (old != null && !old.isClosed()) old.close();
      // Setting fields are passed through unchanged; a null setting throws NullPointerException,
      // which is not caught here.
      DiskLruCache cache =
          DiskLruCache.open(setting.mDirectory, setting.mAppVersion, setting.mValueCount,
              setting.maxSize);
      mCacheList.put(tag, cache);
    } catch (IOException e) {
      Loger.e(TAG, e.getLocalizedMessage());
    }
  }

  /**
   * The map entry is kept, so the next get or put reopens this tag with the default values, not
   * with an earlier Setting.
   */
  @Override public void closeByTag(String tag) {
    if (mCacheList.containsKey(tag)) {
      DiskLruCache cache = mCacheList.get(tag);
      try {
        cache.close();
      } catch (IOException e) {
        Loger.e(TAG, e.getLocalizedMessage());
      }
    }
  }

  @Override public CacheEntry get(String tag, String key) {
    // Lazy open: a missing or closed cache is reopened with the defaults before use.
    if (!mCacheList.containsKey(tag) || mCacheList.get(tag).isClosed()) {
      openCacheByTag(tag);
    }
    DiskLruCache cache = mCacheList.get(tag);
    // Null here means openCacheByTag failed and logged the error.
    if (cache == null) return null;
    try {
      DiskLruCache.Snapshot snapshot = cache.get(key);
      if (snapshot != null) {
        // inputStreamToBytes reads the whole value and closes the stream.
        byte[] bytes = inputStreamToBytes(snapshot.getInputStream(0));
        if (bytes != null) return streamToEntry(bytes);
      }
    } catch (IOException e) {
      Loger.e(TAG, e.getLocalizedMessage());
    }
    return null;
  }

  @Override public void put(String tag, String key, CacheEntry cacheEntry) {
    if (!mCacheList.containsKey(tag) || mCacheList.get(tag).isClosed()) {
      openCacheByTag(tag);
    }
    DiskLruCache cache = mCacheList.get(tag);
    if (cache == null) return;
    OutputStream out = null;
    ByteArrayOutputStream bao = null;
    DiskLruCache.Editor edit = null;
    try {
      bao = new ByteArrayOutputStream();
      // DiskLruCache returns null while another edit of the same key is open; the put is then
      // dropped without an error.
      edit = cache.edit(key);
      if (edit != null) {
        out = edit.newOutputStream(0);
        byte[] bytes = entryToBytes(cacheEntry);
        if (bytes != null) {
          bao.write(bytes);
          bao.writeTo(out);
          // Commit runs only after the full byte array reached the editor stream; a null from
          // entryToBytes aborts instead.
          edit.commit();
        } else {
          edit.abort();
        }
      }
    } catch (IOException e) {
      Loger.e(TAG, e.getLocalizedMessage());
      // Aborting discards the partly written value; errors from the abort itself are ignored.
      if (edit != null) {
        try {
          edit.abort();
        } catch (IOException | IllegalStateException ignored) {
        }
      }
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
        }
      }
      if (bao != null) {
        try {
          bao.close();
        } catch (IOException e) {
        }
      }
    }
  }

  @Override public void remove(String tag, String key) {
    if (!mCacheList.containsKey(tag) || mCacheList.get(tag).isClosed()) {
      openCacheByTag(tag);
    }
    DiskLruCache cache = mCacheList.get(tag);
    if (cache == null) return;
    try {
      cache.remove(key);
    } catch (IOException e) {
      Loger.e(TAG, e.getLocalizedMessage());
    }
  }

  @Override public void clearByTag(String tag) {
    if (!mCacheList.containsKey(tag) || mCacheList.get(tag).isClosed()) {
      openCacheByTag(tag);
    }
    DiskLruCache cache = mCacheList.get(tag);
    if (cache == null) return;
    try {
      // delete() closes the cache and removes its files; the closed instance stays mapped, so the
      // next call reopens an empty cache.
      cache.delete();
    } catch (IOException e) {
      Loger.e(TAG, e.getLocalizedMessage());
    }
  }

  @Override public void closeCache() {
    // Closes every mapped cache but keeps the entries, so any later access reopens them with
    // defaults.
    for (String key : mCacheList.keySet()) {
      DiskLruCache cache = mCacheList.get(key);
      try {
        cache.close();
      } catch (IOException e) {
        Loger.e(TAG, e.getLocalizedMessage());
      }
    }
  }

  @Override public void clearCache() {
    for (String key : mCacheList.keySet()) {
      DiskLruCache cache = mCacheList.get(key);
      try {
        cache.delete();
      } catch (IOException e) {
        Loger.e(TAG, e.getLocalizedMessage());
      }
    }
  }

  /**
   * Returns null when the class is unknown, the stream is corrupt or reading fails.
   */
  private CacheEntry streamToEntry(byte[] stream) {
    ByteArrayInputStream bis = new ByteArrayInputStream(stream);
    ObjectInput input = null;
    try {
      input = new ObjectInputStream(bis);
      Object object = input.readObject();
      return (CacheEntry) object;
    } catch (ClassNotFoundException ecnf) {
      Loger.e(TAG, ecnf.getLocalizedMessage());
    } catch (StreamCorruptedException ecor) {
      Loger.e(TAG, ecor.getLocalizedMessage());
    } catch (IOException ei) {
      Loger.e(TAG, ei.getLocalizedMessage());
    } finally {
      try {
        bis.close();
      } catch (IOException ei) {
      }
      if (input != null) {
        try {
          input.close();
        } catch (IOException ei) {
        }
      }
    }
    return null;
  }

  private byte[] entryToBytes(CacheEntry cacheEntry) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutput out = null;
    try {
      // A CacheEntry holding something not serializable raises an IOException, so null comes back
      // and put aborts the edit.
      out = new ObjectOutputStream(bos);
      out.writeObject(cacheEntry);
      byte[] bytes = bos.toByteArray();
      return bytes;
    } catch (IOException e) {
      Loger.e(TAG, e.getLocalizedMessage());
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException ei) {
      }
      try {
        bos.close();
      } catch (IOException ei) {
      }
    }
    return null;
  }

  private byte[] inputStreamToBytes(InputStream stream) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // 10 * 1024 = 10,240-byte copy buffer.
    byte[] b = new byte[1024 * 10];
    int n;
    try {
      // Copies chunks until read returns -1 at end of stream.
      while ((n = stream.read(b, 0, b.length)) != -1) {
        bos.write(b, 0, n);
      }
      bos.flush();
      byte[] bytes = bos.toByteArray();
      return bytes;
    } catch (IOException e) {
      Loger.e(TAG, e.getLocalizedMessage());
    } finally {
      try {
        bos.close();
      } catch (IOException e) {
      }
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
        }
      }
    }
    return null;
  }
}
