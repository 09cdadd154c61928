/*
 * Wraps java.io file work in static helpers plus a small handle that keeps one file open for
 * reading or appending. The static methods open, use and close their own streams, and they report
 * failure by returning false or null instead of throwing. The helpers that read and write
 * serialized objects use ObjectInputStream and ObjectOutputStream, and synchronized_RW_Object
 * chooses between reading and writing depending on whether an object was passed. Handles come only
 * from fileHandleForReadAtPath or fileHandleForWriteAtPath, which call init with type 0 or 1;
 * readData and writeData check that type, and close releases whichever stream is open.
 */
package com.welvarel.android.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileHandler {

    /**
     * Input stream opened by init for type 0 handles; it stays null for write handles and is reset
     * to null by close.
     */
    private FileInputStream mIs = null;
    /**
     * Output stream opened in append mode by init for write handles; it stays null for read
     * handles.
     */
    private FileOutputStream mOs = null;
    /**
     * 0 marks a read handle and any other value a write handle; init sets it once, and readData
     * and writeData check it so each handle works in only one direction.
     */
    private int iotype = 0;
    /**
     * Byte length captured by init when opening for read, cast to int; readData allocates exactly
     * this many bytes, so later growth of the file is not seen.
     */
    private int fsize = 0;

    /**
     * Private so instances come only from the factory methods, which always run init before
     * returning a handle.
     */
    private FileHandler() {

    }

    /**
     * FileHandler 静态方法
     * 以读方式打开文件
     *
     * @param path 文件路径
     * @return 返回文件操作类实例
     */
    public static FileHandler fileHandleForReadAtPath(String path) {
        // init creates a missing file, so a read handle on a new path succeeds with fsize 0; null
        // comes back only when init throws.
        FileHandler handle = new FileHandler();
        if (!handle.init(path, 0))
            handle = null;
        return handle;
    }

    // 从输入流中直接读一个对象

    public static synchronized Object readSerObjectFromInStream(
            InputStream srcStream) {
        ObjectInputStream ois = null;
        Object obj = null;
        try {
            // Any failure, such as data that is not serialized or a class that can't be found, is
            // logged and yields null; closing ois also closes srcStream.
            ois = new ObjectInputStream(srcStream);

            obj = ois.readObject();
        } catch (Exception e) {
            Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\u9519\u8bef", e.toString());
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\uff0c\u5173\u95edio\u9519\u8bef", e.toString());
                }
            }
        }
        return obj;

    }

    /**
     * FileHandler 静态方法 读取assets目录中的序列化对象
     */
    public static Object getObjectFileFromAssets(Context context, String fileName) {
        Object o = null;
        InputStream assetsInputStream = null;
        // A null or empty name returns null before the assets are touched.
        if (fileName == null || fileName.equals("")) {
            return o;
        }
        try {
            // AssetManager.open throws IOException for a missing asset, which is caught here and
            // leaves the result null.
            assetsInputStream = context.getAssets().open(fileName);

            o = readSerObjectFromInStream(assetsInputStream);
        } catch (IOException e) {
            Loger.e("", e.toString());
        } finally {
            if (assetsInputStream != null) {
                try {
                    assetsInputStream.close();
                } catch (IOException e) {
                    Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\uff0c\u5173\u95edio\u9519\u8bef", e.toString());
                }
            }
        }
        return o;
    }

    /**
     * FileHandler 静态方法
     * 以写方式打开文件
     *
     * @param path 文件路径
     * @return 返回文件操作类实例
     */
    public static FileHandler fileHandleForWriteAtPath(String path) {
        FileHandler handle = new FileHandler();
        // Type 1 opens the file in append mode and creates it if missing, so existing content is
        // kept and writes go after it.
        if (!handle.init(path, 1))
            handle = null;
        return handle;
    }

    /**
     * FileHandler 静态方法
     * 删除指定目录文件，无论是文件夹还是文件都适用
     *
     * @param sPath 要删除的文件目录
     */
    public static boolean removeFileAtPath(String sPath) {
        boolean flag = false;
        try {
            // A null path makes the File constructor throw NullPointerException, which the catch
            // turns into false.
            File file = new File(sPath);
            // 判断目录或文件是否存在
            if (!file.exists()) { // 不存在返回 false
                return flag;
            } else {
                // 判断是否为文件
                if (file.isFile()) { // 为文件时调用删除文件方法
                    return deleteFile(sPath);
                } else { // 为目录时调用删除目录方法
                    return deleteDirectory(sPath);
                }
            }
        } catch (Exception e) {
            return flag;
        }
    }

    /**
     * FileHandler 静态方法
     * 判断目录或文件是否存在
     *
     * @param path 文件路径
     */
    public static boolean isDirFileExist(String path) {
        boolean result = false;
        // Unlike containFileAtPath, a null or empty path returns false here instead of reaching
        // new File.
        if (path == null || path.length() == 0) {
            return result;
        }
        File f = new File(path);
        result = f.exists();
        return result;
    }

    /**
     * FileHandler 静态方法
     * 判断目录或文件是否存在
     *
     * @param path 文件路径
     */
    public static boolean containFileAtPath(String path) {
        boolean bExists = false;
        // A null path throws NullPointerException here, because there is no guard.
        File file = new File(path);
        bExists = file.exists();
        return bExists;
    }

    /**
     * FileHandler 静态方法
     * 文件拷贝
     *
     * @param srcFilePath  源文件地址
     * @param destFilePath 目的文件地址
     */
    public static boolean copyFile(String srcFilePath, String destFilePath) {
        int byteread = 0; // 读取的字节数
        FileInputStream in = null;
        FileOutputStream out = null;
        boolean result = false;

        try {
            File oldfile = new File(srcFilePath);
            // A missing source returns false, and the destination is not created.
            if (oldfile.exists()) { // 文件存在时
                in = new FileInputStream(srcFilePath);
                // FileOutputStream truncates an existing destination before the copy.
                out = new FileOutputStream(destFilePath); // 如果文件存在则覆盖
                byte[] buffer = new byte[1024];

                // Only byteread bytes are written from each chunk, so the last partial chunk is
                // not padded; a 2500-byte file goes as 1024, 1024 and 452.
                while ((byteread = in.read(buffer)) != -1) {
                    out.write(buffer, 0, byteread);
                }

                out.flush();
                // The finally block closes both streams again; closing an already closed file
                // stream has no effect.
                in.close();
                out.close();
                result = true;
            }
        } catch (Exception e) {
            // An exception during the loop leaves result false even though the destination may
            // already hold part of the data.
            Loger.e("copyFile", e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Loger.e("copyFile", e.toString());
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Loger.e("copyFile", e.toString());
                }
            }
        }
        // The result is true only when the source existed and the copy worked.
        return result;
    }

    /**
     * FileHandler 静态方法
     * 获取文件大小
     *
     * @param path 文件路径
     * @return 返回文件大小
     */
    public static long getFileSize(String path) {
        long bytes = 0;
        File file = new File(path);
        // File.length gives 0 for a missing file, so 0 does not tell an empty file apart from an
        // absent one.
        bytes = file.length();
        return bytes;
    }

    /**
     * FileHandler 静态方法
     * 删除文件夹中的指定类型文件
     *
     * @param path 文件夹
     * @param ext  扩展名
     */
    public static void removeFilesAtDirPath(String path, String ext) {

        File file = new File(path);
        // path must name a readable directory, because list returns null otherwise and the loop
        // below needs an array.
        String[] list = file.list();
        String filePath;

        for (String s : list) {
            // Matching is a case-sensitive suffix test on the bare name, so ext "txt" also matches
            // "notestxt", and an empty ext matches every entry.
            if (s.endsWith(ext)) {
                filePath = s;
                File delFile = new File(file, filePath);
                // The result of delete is ignored, and a matching directory is removed only if it
                // is empty.
                delFile.delete();
            }
        }
    }

    /**
     * FileHandler 静态方法
     * 获取一个文件夹中的内容
     */
    public static String[] getContentsbyDir(String path) {
        File file = new File(path);
        // Returns bare names, not full paths, and null when path is not a directory.
        String[] fileListOfDir = file.list();
        return fileListOfDir;
    }

    /**
     * 获取文件最后一次修改日期（毫秒值）
     */
    public static long getFileModificationDate(String path) {
        long lastModified = 0;
        File f = new File(path);
        // Milliseconds since the epoch, or 0 when the file does not exist.
        lastModified = f.lastModified();
        return lastModified;
    }

    /**
     * 创建文件夹（包括不存在的父目录）
     */
    public static boolean createDirs(String path) {
        boolean bCreate = false;
        File file = new File(path);
        // mkdirs returns false when the directory already exists, so false does not mean the
        // directory is missing.
        bCreate = file.mkdirs();
        return bCreate;
    }

    /**
     * 文件或目录重命名
     *
     * @return 是否重命名成功
     */
    public static boolean rename(String srcFilePath, String destFilePath) {
        boolean bRename = false;
        File srcfile = new File(srcFilePath);
        File desfile = new File(destFilePath);
        // renameTo reports failure as false without throwing, and whether it can move across file
        // systems depends on the platform.
        bRename = srcfile.renameTo(desfile);
        return bRename;
    }

    /**
     * 将byte写入文件
     *
     * @param data 写入的数据
     * @param path 写入的路径
     */
    public static boolean writeDataToPath(byte[] data, String path) {
        FileOutputStream fops = null;
        try {
            File file = new File(path);
            // FileOutputStream creates or truncates the file by itself; a null data array throws
            // NullPointerException and ends in false.
            if (!file.exists()) {
                file.createNewFile();
            }
            fops = new FileOutputStream(path);
            fops.write(data, 0, data.length);
            fops.close();
        } catch (Exception e) {
            // The return in the catch still runs the finally block, so the stream is closed before
            // false is returned.
            return false;
        } finally {
            if (fops != null) {
                try {
                    fops.close();
                } catch (IOException e) {
                    Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\uff0c\u5173\u95edio\u9519\u8bef", e.toString());
                }
            }
        }
        return true;
    }

    /**
     * 将byte写入文件
     *
     * @param data 写入的数据
     * @param path 写入的路径
     */
    public static boolean writeDataToFilePath(byte[] data, String path) {
        FileOutputStream fops = null;
        try {
            File file = new File(path);
            // Unlike writeDataToPath, this deletes the old file first and then recreates it before
            // writing.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fops = new FileOutputStream(path);
            fops.write(data, 0, data.length);
            fops.close();
        } catch (Exception e) {
            return false;
        } finally {
            if (fops != null) {
                try {
                    fops.close();
                } catch (IOException e) {
                    Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\uff0c\u5173\u95edio\u9519\u8bef", e.toString());
                }
            }
        }
        return true;
    }

    /**
     * 将序列化对象写入文件
     */
    public static boolean writeObjectToPath(Object obj, String path) {

        FileOutputStream outputStream = null;
        ObjectOutputStream oos = null;
        try {
            File file = new File(path);

            if (!file.exists()) {
                file.createNewFile();
            }
            outputStream = new FileOutputStream(path);

            // The constructor writes the serialization stream header at once, so even a failing
            // writeObject leaves a non-empty file.
            oos = new ObjectOutputStream(outputStream);
            oos.writeObject(obj);
            // Closing oos flushes it and closes outputStream; the later closes in finally find
            // both already closed.
            oos.close();
            outputStream.close();

        } catch (Exception e) {
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\uff0c\u5173\u95edio\u9519\u8bef", e.toString());
                }
            }
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\uff0c\u5173\u95edio\u9519\u8bef", e.toString());
                }
            }
        }

        return true;
    }

    /**
     * 将序列化对象写入文件
     */
    public static boolean writeObjectToFilePath(Object obj, String path) {

        FileOutputStream outputStream = null;
        ObjectOutputStream oos = null;
        try {
            File file = new File(path);
            // Deletes and recreates the file, unlike writeObjectToPath, which reuses an existing
            // file and lets FileOutputStream truncate it.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            outputStream = new FileOutputStream(path);

            oos = new ObjectOutputStream(outputStream);
            oos.writeObject(obj);
            oos.close();
            outputStream.close();

        } catch (Exception e) {
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\uff0c\u5173\u95edio\u9519\u8bef", e.toString());
                }
            }
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\uff0c\u5173\u95edio\u9519\u8bef", e.toString());
                }
            }
        }

        return true;
    }

    /**
     * Opens path on the file system rather than through AssetManager, copies it one byte at a
     * time, and decodes it with the platform default charset; it returns null on any I/O error.
     */
    public static String readAssetsFile(String path) {
        File file = new File(path);
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            int i = -1;
            while ((i = inputStream.read()) != -1) {
                byteStream.write(i);
            }
            return byteStream.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 从指定的路径读取文件以二进制的形式返回
     */
    public static byte[] readDataFromPath(String filePath) {
        File file = new File(filePath);
        // The length is cast to int, and a missing file also has length 0, so both empty and
        // absent files return null.
        int filesize = (int) file.length();

        if (filesize == 0) {
            return null;
        }

        int size = filesize;
        byte[] buffer = new byte[size];

        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(filePath);
            // One read call fills the buffer sized from the length captured above.
            inStream.read(buffer, 0, filesize);
            inStream.close();
        } catch (Exception e) {
            return null;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\uff0c\u5173\u95edio\u9519\u8bef", e.toString());
                }
            }
        }
        return buffer;
    }

    /**
     * 从指定的路径读取文件以传入对象形式返回
     */
    public static Object readObjectFromPath(String filePath) {
        Object returnObj = null;
        FileInputStream in = null;
        ObjectInputStream ois = null;
        try {
            File file = new File(filePath);
            // A missing file returns null without logging, while read or deserialize errors are
            // logged and also give null.
            if (file.exists()) {
                in = new FileInputStream(file);
                ois = new ObjectInputStream(in);

                returnObj = ois.readObject();

                ois.close();
                in.close();
            }

        } catch (Exception e) {
            Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\u9519\u8bef", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\uff0c\u5173\u95edio\u9519\u8bef", e.toString());
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    Loger.e("\u4ece\u6587\u4ef6\u4e2d\u76f4\u63a5\u8bfb\u4e00\u4e2a\u5bf9\u8c61\uff0c\u5173\u95edio\u9519\u8bef", e.toString());
                }
            }
        }
        return returnObj;
    }

    /**
     * A null writeObj means read and return the stored object; a non-null one is written with
     * writeObjectToFilePath, its boolean result is dropped, and null is returned. The class-level
     * lock only orders this with readSerObjectFromInStream, not with the other static helpers.
     */
    public static synchronized Object synchronized_RW_Object(String path, Object writeObj) {
        Object obj = null;
        if (writeObj == null) {
            obj = readObjectFromPath(path);
        } else {
            writeObjectToFilePath(writeObj, path);
        }
        return obj;
    }

    // 删除单个文件
    private static boolean deleteFile(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 路径为文件且存在则进行删除
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    // 删除目录（文件夹）以及目录下的文件
    private static boolean deleteDirectory(String sPath) {
        // 如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            // Adds a trailing separator so the path always ends in one; File normalizes it away
            // again.
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                // Stops at the first child that can't be removed; with three files where the
                // second fails, the third stays and the directory is kept.
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag)
                    break;
            } // 删除子目录
            else {
                // Recurses depth-first, so each subdirectory is emptied before its own delete.
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                    break;
            }
        }
        if (!flag)
            return false;
        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as writeData, since write handles already open the file in append mode.
     */
    public void appendData(byte[] data) {
        writeData(data);
    }

    public void writeData(byte[] data) {
        // On a read handle the call returns without writing and without any error.
        if (iotype == 0)
            return;

        try {
            // Write errors are logged and not reported to the caller.
            mOs.write(data, 0, data.length);
        } catch (Exception e) {
            Loger.e("writeData", e.getMessage());
        }
    }

    public byte[] readData() {
        // On a write handle this returns null instead of reading.
        if (iotype != 0)
            return null;

        // Sized from fsize in init; an empty file gives a zero-length array, not null.
        byte[] data = new byte[fsize];

        try {
            mIs.read(data, 0, fsize);
        } catch (Exception e) {
            Loger.e("readData", e.getMessage());
            // A failed read returns null rather than a partly filled buffer.
            data = null;
        }

        return data;
    }

    /**
     * Each stream is set to null after closing, so calling close again does nothing; an
     * IOException is ignored.
     */
    public void close() {
        try {
            if (mIs != null) {
                mIs.close();
                mIs = null;
            }
            if (mOs != null) {
                mOs.close();
                mOs = null;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns false when any step throws, so the factory methods hand back null rather than a
     * handle that is not fully set up.
     */
    private boolean init(String path, int ioType) {
        try {
            iotype = ioType;

            File file = new File(path);
            // A missing file is created even for read handles, which is why reading a new path
            // gives an empty file and fsize 0.
            if (!file.exists())
                file.createNewFile(); // 如果文件不存在，则新建

            // Type 0 opens an input stream and records the file length; any other type opens
            // FileOutputStream with append set to true.
            if (iotype == 0) {
                mIs = new FileInputStream(path);

                File f = new File(path);
                fsize = (int) f.length();
            } else
                mOs = new FileOutputStream(path, true);
        } catch (Exception e) {
            Loger.e("init", e.getMessage());
            return false;
        }

        return true;
    }


}
