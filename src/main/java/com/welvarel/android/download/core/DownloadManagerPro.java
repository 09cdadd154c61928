package com.welvarel.android.download.core;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.welvarel.android.download.report.listener.DownloadManagerListener;
import com.welvarel.android.utils.Loger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads files into a folder of external storage, each task to
 * {@code <external storage>/<sdCardFolder><saveName>.PDF}, on a background thread. Every
 * {@link DownloadManagerListener} callback is delivered on the main thread, keyed by the task id
 * that addTask returned. One stream fetches each task, so maxChunks and priority are accepted
 * but unused.
 */
public class DownloadManagerPro {

	private final Handler mHandler;
	private final List<String[]> mTasks = new ArrayList<String[]>();
	private String mSdCardFolder;
	private DownloadManagerListener mListener;

	public DownloadManagerPro(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public void init(String sdCardFolder, int maxChunks, DownloadManagerListener listener) {
		mSdCardFolder = sdCardFolder;
		mListener = listener;
	}

	/**
	 * @return the task id to pass to startDownload. Without overwrite, an existing file counts as
	 * already downloaded.
	 */
	public int addTask(String saveName, String url, boolean overwrite, boolean priority) {
		mTasks.add(new String[]{saveName, url, String.valueOf(overwrite)});
		return mTasks.size() - 1;
	}

	/**
	 * @throws IOException when the download folder cannot be created
	 */
	public void startDownload(final int token) throws IOException {
		final String[] task = mTasks.get(token);
		File folder = new File(Environment.getExternalStorageDirectory(), mSdCardFolder);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		final File file = new File(folder, task[0] + ".PDF");
		if (file.exists() && !Boolean.parseBoolean(task[2])) {
			report(token, 0, 0, 0);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				boolean writing = false;
				try {
					connection = (HttpURLConnection) new URL(task[1]).openConnection();
					int code = connection.getResponseCode();
					if (code >= 400) {
						report(token, 1, code, 0);
						return;
					}
					report(token, 2, 0, 0);
					long total = connection.getContentLength();
					InputStream in = connection.getInputStream();
					writing = true;
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					long length = 0;
					int read;
					try {
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
							length += read;
							report(token, 3, total > 0 ? length * 100.0 / total : 0, length);
						}
					} finally {
						out.close();
						in.close();
					}
					report(token, 0, 0, 0);
				} catch (IOException e) {
					Loger.e("[kdownload]" + e);
					if (writing) {
						file.delete();
					}
					report(token, 4, 0, 0);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}.start();
	}

	/**
	 * Posts one event to the listener: 0 finished and completed, 1 failed with errorCode
	 * (value), 2 started, 3 progress (value = percent), 4 connection lost.
	 */
	private void report(final long id, final int event, final double value, final long length) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (event) {
					case 0:
						mListener.OnDownloadFinished(id);
						mListener.OnDownloadCompleted(id);
						break;
					case 1:
						mListener.OnDownloadFailed(id, (int) value);
						break;
					case 2:
						mListener.OnDownloadStarted(id);
						break;
					case 3:
						mListener.onDownloadProcess(id, value, length);
						break;
					default:
						mListener.connectionLost(id);
				}
			}
		});
	}
}
