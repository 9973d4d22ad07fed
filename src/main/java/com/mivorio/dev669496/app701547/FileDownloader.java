/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * request's lifecycle by broadcast: DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. onHandleIntent reads the request extras and passes them to downloadFile. downloadFile
 * resolves the target file, holds a wifi lock, and streams the response through DownloadHelper
 * into a ProgressReporter. onStartCommand runs on the main thread and handles a cancel at once by
 * setting the volatile flags that the worker thread reads. It then still queues the cancel intent,
 * which onHandleIntent ignores.
 */
package com.mivorio.dev669496.app701547;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Reporter of the running download, published so that onStartCommand and onDestroy can set its
     * cancelled flag from the main thread. Volatile so the worker thread sees that write.
     */
    volatile ProgressReporter reporter;
    /**
     * Set by a matching cancel or by onDestroy. onHandleIntent checks it after downloadFile
     * returns to choose the CANCELLED broadcast over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Source URI of the current request, written by the worker thread and compared by
     * onStartCommand to decide whether a cancel targets it.
     */
    private volatile String fromUri;

    public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file when it was downloaded, or when it already exists and overWrite is
	 * false. Returns null when src or dest is null, or after an IOException has been turned into
	 * an ERROR broadcast.
	 */
	private File downloadFile(String src, String dest, String accept, Collection<String> unacceptableMimeTypes, boolean overWrite) {
		// Validate inputs
		if (src == null || dest == null) {
			return null;
		}
		
		File toFile = new File(dest);
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(src, null, null);
			
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			} else {
				toFile = new File(toFile, filename);
			}
		}
		// An existing file without overWrite is returned as it is, with no network access and no
		// broadcasts.
		if (overWrite || !toFile.exists()) {
			// Keep wifi lock while downloading
			WifiManager.WifiLock wl = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

			try {
				// Turn off reference counting for the wifi lock
				if (wl != null) {
					// Without reference counting, the single release in finally frees the lock no
					// matter how many acquires happened.
					wl.setReferenceCounted(false);
					
					try {
						wl.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				// Broadcast start of operation
				final String srcUri = src;
				final String toPath = toFile.getAbsolutePath();
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_DOWNLOADING);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FROM_URI, srcUri);
				broadcast.putExtra(EXTRA_TO_PATH, toPath);
				// The broadcast carries the resolved absolute path, so receivers learn the guessed
				// file name when dest was a directory.
				sendBroadcast(broadcast);

				// Provide progress
                reporter = new ProgressReporter(src);
                // A new reporter is made for each download and kept in the field so a cancel can
                // reach it. The local copy is what DownloadHelper receives.
                ProgressReporter listener = reporter;
                if (src == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }

                // Now download the file
				HttpURLConnection connection = DownloadHelper.openConnection(src, accept, null, 30000, 60000);
				if (connection != null) {
                    // The content type is checked before any bytes are written.
                    // FileNotFoundException is an IOException, so the catch below turns it into an
                    // ERROR broadcast with this message.
                    if (unacceptableMimeTypes != null && DownloadHelper.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    DownloadHelper.downloadToFile(connection, toFile, listener);
				}
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(src, e.getMessage());
			} finally {
				// isHeld guards the case where acquire threw and the lock was never taken.
				if (wl != null && wl.isHeld()) {
					wl.release();
				}
			}
		} else {
			 return toFile;
		}

		return null;
	}

	/**
	 * CANCELLED carries only the source URI. Receivers match it against the URI from DOWNLOADING.
	 */
	private void broadcastCancelled(String uri) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * ERROR carries the source URI, which may be null when the request lacked it, plus a message.
	 */
	private void broadcastError(String uri, String error) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, uri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);
		sendBroadcast(broadcast);
	}

    @Override
    public void onDestroy() {
        // Marks both flags so the reporter's next onProgress call returns true to DownloadHelper
        // and stops sending progress broadcasts.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued here only to keep the start ids.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri != null) && (toPath != null)) {
            File localFile = downloadFile(fromUri, toPath, accept, unacceptableMimeTypes, overWrite);
            // Cancellation is checked first, so a cancelled request broadcasts CANCELLED even when
            // downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri);
            }
            else if (localFile != null) {
                boolean isAutoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                // Broadcast completion
                final String srcUri = fromUri;
                final String localPath = localFile.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FROM_URI, srcUri);
                broadcast.putExtra(EXTRA_TO_PATH, localPath);
                broadcast.putExtra(EXTRA_AUTOPLAY, isAutoPlay);
                sendBroadcast(broadcast);
            }
        } else {
            // Either required extra missing gives an ERROR broadcast without attempting a
            // download.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight to the superclass.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // A missing uri cancels whatever is being downloaded
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    broadcastCancelled(fromUri);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }




    /**
     * Counts the expected size and relays progress. Each addBytes call adds to totalBytes, and
     * each onProgress call broadcasts the given byte count against that total. For example,
     * addBytes(1000) then onProgress(250) broadcasts 250 of 1000.
     */
    private final class ProgressReporter implements DownloadHelper.ProgressListener{
        private long totalBytes;
        private String fromUri;
        volatile boolean cancelled;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }
        @Override
        public final void addBytes(long bytes) {
            totalBytes += bytes;
        }
        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, progress broadcasts stop. The true return value is what tells
            // DownloadHelper about the cancel.
            if (!cancelled) {
                broadcastProgress(fromUri, bytes, totalBytes);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String uri, long bytes, long total) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
        sendBroadcast(broadcast);
    }


    // Service
    private static final String PACKAGE = "com.mivorio.dev669496.app701547";
    /**
     * Every extra and action name is prefixed with the package so it cannot collide with other
     * apps' intent keys.
     */
    public static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";
    public static final String EXTRA_ACCEPT_HEADER = PACKAGE + ".extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = PACKAGE + ".extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = PACKAGE + ".extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = PACKAGE + ".extra.TOTAL_BYTES";
    public static final String BROADCAST_DOWNLOADED = PACKAGE + ".FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = PACKAGE + ".FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = PACKAGE + ".FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = PACKAGE + ".FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PACKAGE + ".FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";

}
