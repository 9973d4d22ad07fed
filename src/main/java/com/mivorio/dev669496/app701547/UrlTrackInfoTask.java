/*
 * Fetches the 7.html page from the host and port of a stream URL and parses it with
 * ShoutcastInfo.parse. getTrackInfo records the URL and a stage code, so onPostExecute can tell a
 * DownloadListener which URL failed and at which stage. Without a DownloadListener, results and
 * errors go to the TrackInfoTaskInterface listener.
 */
package com.mivorio.dev669496.app701547;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its server's 7.html page.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

	/** Stream status for the screen that remembers failing stream URLs. */
	public interface DownloadListener {
		/** Always called last; with ShoutcastInfo.empty() after a failure. */
		void onTrackResolved(ShoutcastInfo info);

		/** A failure for the stream url: -1 I/O error or HTTP status other than 200, -3 no status page. */
		void onDownloadStatus(String url, int status);
	}

	private static final int TIMEOUT = 15000;

	private final DownloadListener downloadListener;
	private String url;
	private int status;

	public UrlTrackInfoTask(DownloadListener downloadListener) {
		super(null);
		this.downloadListener = downloadListener;
	}

	public UrlTrackInfoTask(TrackInfoTask.TrackInfoTaskInterface listener) {
		super(listener);
		this.downloadListener = null;
	}

	@Override
	TrackInfo getTrackInfo(String url) throws IOException {
		this.url = url;
		// Any failure before parsing, including a non-200 reply, keeps -1.
		status = -1;
		URL stream = new URL(url);
		// Only protocol, host and port carry over, so the stream's own path and query are dropped.
		// A URL without a port gives -1 here, and the page URL then uses the protocol's default
		// port.
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			// Version 1 servers send the audio stream to any agent but a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + page);
			}

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();

			// From here on a failure means the page arrived but held no status, hence -3.
			status = -3;
			ShoutcastInfo info = ShoutcastInfo.parse(body.toString("UTF-8"));
			if (info == null) {
				throw new IOException("No stream status at " + page);
			}
			return info;
		} finally {
			// Runs on every path, including both thrown IOExceptions.
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (downloadListener != null) {
			if (error != null) {
				downloadListener.onDownloadStatus(url, status);
			}
			// The listener hears the failure first and then always a resolved info.
			downloadListener.onTrackResolved(error == null ? (ShoutcastInfo) info : ShoutcastInfo.empty());
		} else if (error != null) {
			listener.onTrackInfoError(error);
		} else {
			listener.onTrackInfoAvailable(true, (ShoutcastInfo) info);
		}
	}
}
