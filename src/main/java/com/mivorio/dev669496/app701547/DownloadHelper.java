/*
 * Static HTTP helpers for fetching a file in three steps. openConnection returns a connected 2xx
 * HttpURLConnection after following redirects itself. isContentTypeUnacceptable lets the caller
 * reject the response by MIME type before reading it. downloadToFile streams the body into a part
 * file and reports progress, throttled, to a ProgressListener that can stop it. downloadToFile
 * owns the connection from then on and disconnects it on every path.
 */
package com.mivorio.dev669496.app701547;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers of FileDownloader: open a connection, check its content type, copy its body to a
 * file.
 */
public final class DownloadHelper {

    public interface ProgressListener {
        /** Announces the expected length (-1 when unknown). */
        void addBytes(long bytes);

        /** Reports the bytes read so far; returning true stops the download. */
        boolean onProgress(long bytes);
    }

    /**
     * After five followed redirects a further 3xx falls through to the non-2xx check and throws.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Half a second in nanoseconds: the shortest gap between two onProgress calls during the copy.
     */
    private static final long PROGRESS_INTERVAL_NS = 500000000L;

    /**
     * Opens a connection that answered 2xx, following redirects (also from http to https). Throws
     * for any failure or other answer, never returns null.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> extraHeaders, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL address = new URL(url);
        for (int redirects = 0; ; redirects++) {
            final HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            // Redirects are followed here, as HttpURLConnection does not follow a change of protocol
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (extraHeaders != null) {
                for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            final int code = connection.getResponseCode();
            final String location = connection.getHeaderField("Location");
            // A 3xx without a Location header is not followed and ends in the exception below.
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                address = new URL(address, location);
                continue;
            }
            if (code < 200 || code >= 300) {
                final String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + address;
                connection.disconnect();
                throw new IOException(message);
            }
            return connection;
        }
    }

    /** True when the MIME part of the Content-Type is one of mimeTypes (case ignored). */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes) {
        final String contentType = connection.getContentType();
        if (contentType == null) return false;
        // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
        final String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : mimeTypes) {
            if (unacceptable.equalsIgnoreCase(mimeType)) return true;
        }
        return false;
    }

    /**
     * Copies the body into to + ".part" and renames it to to when complete. When the listener
     * asks to stop, returns normally without the file; the part file never stays behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File to, ProgressListener listener) throws IOException {
        final File part = new File(to.getPath() + ".part");
        boolean complete = false;
        try {
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // getContentLengthLong returns -1 when the server sends no length, and the
                // listener receives that value unchanged.
                listener.addBytes(connection.getContentLengthLong());
                final byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = System.nanoTime();
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // The clock check throttles reports; with fast reads many buffers pass between
                    // two calls.
                    if (System.nanoTime() - reported >= PROGRESS_INTERVAL_NS) {
                        reported = System.nanoTime();
                        stopped = listener.onProgress(bytes);
                    }
                }
                // A final report with the full byte count is made unless the listener already
                // stopped, so even a file read in one buffer gets one call.
                if (!stopped) stopped = listener.onProgress(bytes);
            }
            if (!stopped) {
                // If the rename fails, complete stays false, so the finally block deletes the part
                // file.
                if (!part.renameTo(to)) throw new IOException("Unable to rename " + part + " to " + to);
                complete = true;
            }
        } finally {
            connection.disconnect();
            // This one deletion covers a stop by the listener, a read or write error and a failed
            // rename alike.
            if (!complete) part.delete();
        }
    }
}
