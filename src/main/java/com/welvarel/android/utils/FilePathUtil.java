/*
 * Builds absolute paths under the app's internal files directory, its internal cache directory,
 * its external cache directory or the external storage root, picked by an int type code, and can
 * create the folders along the way. getFullPath does the work, and getFilePath is the same call
 * with no requested directory creation. The two composiPath overloads only join strings and never
 * touch the disk. dumpPaths walks the internal files or cache tree and hands each entry to
 * Loger.d. Every base directory comes from KApplication.getApplication(), so that object must
 * already exist when any of these methods run.
 */
package com.welvarel.android.utils;

import android.os.Environment;

import com.welvarel.android.KApplication;

import java.io.File;

public class FilePathUtil {

    public static final String PHOTO_DOWNLOAD_PATH = "welvarel/image/download/";
    /**
     * Consecutive codes that getFullPath and dumpPaths switch on to choose a base directory; any
     * other value matches no case.
     */
    public static final int rootPathType = 8577914;
    public static final int cachePathType = 8577915;
    public static final int sdcardCacheType = 8577916;
    public static final int sdcardDirType = 8577917;
    public static final int dataCachePathType = 8577918;
    public static final int nocleardataCachePathType = 8577919;
    public static final String downloadImageFolderName = "downloadimage";
    public static final String imageCacheFolderName = "imagecache";
    /**
     * Together with imageCacheFolderName, names the subtree that the nocleardataCachePathType
     * branch of getFullPath builds under the cache directory.
     */
    public static final String noClearDataCacheFolderName = "nocleardatacache";
    public static final String imageCachedFileExt = ".cache";

    /**
     * Read once from SystemUtil.getAppName() when the class loads; composiPath(String) prefixes it
     * with no separator added.
     */
    private static final String SdcardDir = SystemUtil.getAppName();

    /**
     * Passes ensureDirExists as false, so the requested path is not created, though the dataCache
     * and nocleardatacache branches still make their fixed base folders.
     */
    public static String getFilePath(String folderName, int pathType) {
        return getFullPath(folderName, pathType, false);
    }

    /**
     * 得到绝对路径
     *
     * @param otherCompets    增加的路径，不需要开头加"/"，以及文件夹结尾不需要加"/"
     */
    public static String getFullPath(String otherCompets, int pathType, boolean ensureDirExists) {
        // Stays empty for an unknown pathType, or when external storage is not mounted for the two
        // external types, so callers get "" rather than null in those cases.
        String ph = "";
        File f;
        // Only the sdcardCacheType and sdcardDirType branches check this; the internal files and
        // cache directories are used whatever the external storage state.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        try {
            switch (pathType) {
                case rootPathType:
                    String root = KApplication.getApplication().getFilesDir().getAbsolutePath();
                    ph = root + "/" + otherCompets;
                    // ensureDirExists makes the whole joined path a directory, so "a/b.txt" would
                    // create a folder named b.txt; pass only folder paths when it is true. The
                    // result of mkdirs is not checked.
                    if (ensureDirExists) {
                        f = new File(ph);
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                    }
                    break;
                case cachePathType:
                    String cache = KApplication.getApplication().getCacheDir().getAbsolutePath();
                    ph = cache + "/" + otherCompets;
                    if (ensureDirExists) {
                        f = new File(ph);
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                    }
                    break;
                case sdcardCacheType:
                    String sc = KApplication.getApplication().getExternalCacheDir().getAbsolutePath();
                    if (sdCardExist) {
                        ph = sc + "/" + otherCompets;
                        if (ensureDirExists) {
                            f = new File(ph);
                            if (!f.exists()) {
                                f.mkdirs();
                            }
                        }
                    }
                    break;
                case sdcardDirType:
                    String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
                    if (sdCardExist) {
                        ph = sd + "/" + otherCompets;
                        if (ensureDirExists) {
                            f = new File(ph);
                            if (!f.exists()) {
                                f.mkdirs();
                            }
                        }
                    }
                    break;
                case dataCachePathType:
                    String dataCache = KApplication.getApplication().getCacheDir().getAbsolutePath();
                    // With otherCompets "user/list" this gives <cache>/dataCache/user/list; the
                    // dataCache folder itself is created just below whether or not ensureDirExists
                    // is set.
                    ph = dataCache + "/dataCache/" + otherCompets;
                    f = new File(dataCache + "/dataCache/");
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    if (ensureDirExists) {
                        f = new File(ph);
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                    }
                    break;
                case nocleardataCachePathType:
                    String noClearData = KApplication.getApplication().getCacheDir().getAbsolutePath();
                    ph = noClearData + File.separator + noClearDataCacheFolderName + File.separator + otherCompets;
                    // Always creates <cache>/nocleardatacache/imagecache, even when otherCompets
                    // points somewhere else under nocleardatacache.
                    f = new File(noClearData + File.separator + noClearDataCacheFolderName + File.separator + imageCacheFolderName + File.separator);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    if (ensureDirExists) {
                        f = new File(ph);
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                    }
                    break;
            }


        } catch (Exception e) {
            // Any exception ends the switch early and ph keeps whatever it held before the throw.
            // The two-string Loger.e is empty in this build, so nothing is reported.
            Loger.e("FilePathUtil.getFullPath() error", e.toString());
        }

        return ph;
    }

    public static String getRootPath() {
        return KApplication.getApplication().getFilesDir().getAbsolutePath();
    }

    public static String getCachePath() {
        return KApplication.getApplication().getCacheDir().getAbsolutePath();
    }


    /**
     * Strips at most one leading slash, then appends directly to SdcardDir: "/logs" becomes
     * SdcardDir + "logs", and "//logs" becomes SdcardDir + "/logs".
     */
    public static String composiPath(String path) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        return SdcardDir + path;
    }

    /**
     * Joins with exactly one slash when at most one side has it: ("a", "/b") and ("a/", "b") both
     * give "a/b", while ("a/", "//b") gives "a//b".
     */
    public static String composiPath(String parentPath, String childPath) {
        String result = parentPath;
        if (childPath.startsWith("/")) {
            childPath = childPath.substring(1);
        }

        if (!parentPath.endsWith("/")) {
            result += ("/" + childPath);
        } else {
            result += childPath;
        }

        return result;
    }

    /**
     * Only rootPathType and cachePathType are handled; any other code does nothing.
     */
    public static void dumpPaths(int pathType) {
        File f;
        switch (pathType) {
            case rootPathType:
                f = KApplication.getApplication().getFilesDir();
                dumpPaths(f);
                break;
            case cachePathType:
                f = KApplication.getApplication().getCacheDir();
                dumpPaths(f);
                break;
        }
    }

    /**
     * Works depth-first: each entry is logged with flag 1 for a directory and 0 otherwise, then
     * its children are visited. Loger.d is empty in this build, so the strings are built but never
     * printed.
     */
    private static void dumpPaths(File file) {
        if (file != null) {
            Loger.d(String.format("folder:%d, path:%s", (file.isDirectory() ? 1 : 0), file.getAbsolutePath()));
            if (file.isDirectory()) {
                for (File f : file.listFiles()) {
                    dumpPaths(f);
                }
            }
        }
    }
}
