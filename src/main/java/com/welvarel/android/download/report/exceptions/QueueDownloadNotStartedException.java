/*
 * Unchecked exception with a fixed message, signalling that a queue download has not been started.
 */
package com.welvarel.android.download.report.exceptions;

public class QueueDownloadNotStartedException extends IllegalStateException {


    public QueueDownloadNotStartedException() {

        super("Queue Download not started yet");
    }
}
