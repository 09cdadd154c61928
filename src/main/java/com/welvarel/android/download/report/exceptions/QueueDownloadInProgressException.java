package com.welvarel.android.download.report.exceptions;

/**
 * Thrown when attempting to start a new queue download task, when there is one already running.
 */
public class QueueDownloadInProgressException extends IllegalAccessException {

    /**
     * Checked exception, because IllegalAccessException is checked, so callers must catch or
     * declare it.
     */
    public QueueDownloadInProgressException() {

        super("queue download is already in progress");
    }
}
