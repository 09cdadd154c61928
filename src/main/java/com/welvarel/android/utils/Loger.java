/*
 * Wraps android.util.Log and a file sink. l cuts long messages into slices for Log.v, and dump
 * appends one timestamped line per call to a text file on external storage through a FileWriter
 * that is created on first use and reopened each time.
 */
package com.welvarel.android.utils;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging is switched off in this build: the level methods do nothing,
 * only l() and dump() produce output.
 */
public class Loger {
    public static final String LOGTAG = "ChaoDuanXian";
    public static final boolean IS_LOG_DUMP = false;
    public static final boolean IS_DEBUG = false;
    /**
     * Created by the first dump call and kept for the life of the process; between calls it only
     * holds the path.
     */
    private static FileWriter fileWriter = null;

    public static void v(String log_msg) {
    }

    public static void i(String log_msg) {
    }

    public static void d(String log_msg) {
    }

    public static void w(String log_msg) {
    }

    public static void e(String log_msg) {
    }

    public static void v(String TAG, String log_msg) {
    }

    public static void i(String TAG, String log_msg) {
    }

    public static void d(String TAG, String log_msg) {
    }

    public static void w(String TAG, String log_msg) {
    }

    public static void e(String TAG, String log_msg) {
    }

    public static void e(String log_msg, Error e) {
    }

    public static void e(String log_msg, Throwable e) {
    }

    public static void e(String TAG, String log_msg, Throwable e) {
    }

    /**
     * Sends msg in 1000-character slices, so a length of 2500 gives 0-1000, 1000-2000 and
     * 2000-2500. When the length is an exact multiple of 1000, zero included, the last pass logs
     * an empty string.
     */
    public static void l(String TAG, String msg) {
        int maxLogSize = 1000;
        for (int i = 0; i <= msg.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            end = end > msg.length() ? msg.length() : end;
            Log.v(TAG, msg.substring(start, end));
        }
    }

    @SuppressLint("SdCardPath")
    public static void dump(String msg, String TAG, String type) {
        // kk is the 1-24 hour field, so midnight prints as 24.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss:SSS", Locale.getDefault());
        String now = sdf.format(new Date());
        final StringBuilder sb = new StringBuilder();
        sb.append(now).append(" ").append(TAG).append(" : ").append(type).append("----").append(msg).append("\r\n");
        // The path is fixed on first use: kpblog.txt at the external storage root.
        if (fileWriter == null) {
            fileWriter = new FileWriter();
            String path = Environment.getExternalStorageDirectory().getPath() + "/kpblog.txt";
            fileWriter.setFilePath(path);
        }
        try {
            // Each line is opened, appended and closed, so nothing stays open between calls. If
            // open fails, write reaches a null stream, and the exception is caught and printed
            // below; getBytes uses the platform default charset.
            fileWriter.open();
            fileWriter.write(sb.toString().getBytes());
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dumpLog(String msg, String TAG, String type) {
    }

}
