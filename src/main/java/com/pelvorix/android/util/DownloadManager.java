/*
 * Streams one HTTP resource to a file on the calling thread. It reports the start, the progress
 * after each chunk, and then the finish or an error through the listener. The URL comes with the
 * constructor; the target path and listener must be set before start, which uses both without
 * checks. Streams and the connection are closed in finally whatever the outcome.
 */
package com.pelvorix.android.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file. start() returns once the download finished or failed, and the
 * listener has been told which.
 */
public class DownloadManager {

	public interface ProgressListener {
		void onStarted(Object caller);

		/**
		 * total is -1 when the server does not send the length.
		 */
		void onProgress(Object caller, long total, long finished);

		void onFinished(Object caller);

		void onError(Object caller, Throwable throwable);
	}

	private String url;
	private String targetPath;
	private ProgressListener listener;

	public DownloadManager(String url) {
		this.url = url;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	public void start() {
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			in = connection.getInputStream();
			// getContentLength gives -1 when the length is unknown, and onProgress receives that
			// as total.
			long total = connection.getContentLength();
			// the target's folder may not exist yet (a first download into a new cache)
			new File(targetPath).getParentFile().mkdirs();
			out = new FileOutputStream(targetPath);
			listener.onStarted(this);
			byte[] buffer = new byte[8192];
			long finished = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				finished += count;
				// Called once per read of up to 8192 bytes, e.g. a 20000-byte body gives at least
				// three calls.
				listener.onProgress(this, total, finished);
			}
			out.close();
			// Set to null so that finally does not close it a second time after success.
			out = null;
			listener.onFinished(this);
		} catch (IOException e) {
			// Any IOException ends here, whether from the connect, the read or the write.
			listener.onError(this, e);
		} finally {
			close(out);
			close(in);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
