/*
 * Callback contract for reporting a download's lifecycle, keyed by a long download id. Progress
 * updates carry a percent and a downloaded length, and failures carry an integer error code. Each
 * of the remaining callbacks signals one state change.
 */
package com.welvarel.android.download.report.listener;

public interface DownloadManagerListener {

    public void onDownloadProcess(final long downloadId,final double percent,final long downloadedLength);

    public void OnDownloadFinished(final long downloadId);

    public void OnDownloadRebuildStart(final long downloadId);

    public void OnDownloadRebuildFinished(final long downloadId);

    public void OnDownloadCompleted(final long downloadId);

    public void connectionLost(final long downloadId);

    public void OnDownloadFailed(final long downloadId, final int errorCode);

    public void OnDownloadPaused(final long downlaodId);

    public void OnDownloadStarted(final long downloadId);
}
