/*
 * Appends byte arrays to one file through a stream opened in append mode and counts the bytes
 * written since the last close. Callers set or pass a path, call open, write, then close; close
 * drops the stream so open can run again.
 */
package com.welvarel.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileWriter {
    private String filePath = null;
    private FileOutputStream outputStream = null;
    private long writeSize = 0;

    public FileWriter() {
        this.filePath = null;
        this.writeSize = 0;
        this.outputStream = null;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    public boolean open() {
        return open(this.filePath);
    }

    /**
     * Creates the file if it is missing, then opens it for appending so earlier contents are kept.
     * On a null path or a failed open, the result reflects any stream already held.
     */
    public boolean open(String path) {
        if (path != null) {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    file.createNewFile();
                }

                this.filePath = path;
                this.outputStream = new FileOutputStream(path, true); // 追加
            } catch (Exception ex) {
                Loger.e(ex.getLocalizedMessage());
            }
        }

        return (this.outputStream == null ? false : true);
    }

    public boolean isOpened() {
        return (this.outputStream != null ? true : false);
    }

    /**
     * Flushes after each array. If write or flush throws, writeSize does not grow.
     */
    public void write(byte[] datas) {
        try {
            this.outputStream.write(datas);
            this.outputStream.flush();
            this.writeSize += datas.length;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets writeSize first, so the count covers only the current open session.
     */
    public void close() {
        this.writeSize = 0;
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.outputStream = null;
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public long getWriteSize() {
        return writeSize;
    }

}
