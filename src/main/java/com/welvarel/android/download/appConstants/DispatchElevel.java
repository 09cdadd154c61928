/*
 * String names for download failures: a failed start, a queue not started or already in progress,
 * an invalid URL, opening a connection and a connection error.
 */
package com.welvarel.android.download.appConstants;

public class DispatchElevel {
	public static final String START_DOWNLOAD_EXCEPTION = "startDownloadException";
	public static final String QUEUE_DOWNLOAD_NOT_STARTED_EXCEPTION = "queueDownloadNotStartedException";
	public static final String QUEUE_DOWNLOAD_IN_PROGRESS_EXCEPTION = "queueDownloadInProgressException";
	public static final String URL_INVALID = "urlInvalid";
	public static final String OPEN_CONNECTION = "openConnection";
	public static final String CONNECTION_ERROR = "connectionError";
}
