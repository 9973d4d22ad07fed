/*
 * Runs the track-info AsyncTasks against local HTTP servers and Robolectric's metadata-retriever
 * shadow, recording every callback into one calls list in arrival order. UrlTrackInfoTask fetches
 * a stream's /7.html status page, while AssetInfoTask and RemoteTrackInfoTask read file tags; each
 * task is executed and the main looper pumped until it is FINISHED, so its callbacks are in calls
 * before the assertions. The arrived and release latches let a test hold the server's reply while
 * a request is in flight.
 */
package com.mivorio.dev669496.app701547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Holds ShoutcastInfo, String, TrackInfo or null entries; tests check both their order and
	 * their content.
	 */
	private final List<Object> calls = new ArrayList<>();
	/**
	 * volatile because it is written on the server's thread and read on the test thread.
	 */
	private volatile String userAgent;
	private CountDownLatch arrived = new CountDownLatch(1);
	/**
	 * A count of zero lets the server answer at once; the cancel test replaces it with a count of
	 * one to hold the reply.
	 */
	private CountDownLatch release = new CountDownLatch(0);

	private final UrlTrackInfoTask.DownloadListener downloadListener = new UrlTrackInfoTask.DownloadListener() {
		@Override
		public void onTrackResolved(ShoutcastInfo info) {
			calls.add(info);
		}

		@Override
		public void onDownloadStatus(String url, int status) {
			// Recorded as url, a space and the status, e.g. "<url> -1".
			calls.add(url + " " + status);
		}
	};

	/** Records the screen-side outcome: the info, or the error text. */
	private final TrackInfoTask.TrackInfoTaskInterface outcome = new TrackInfoTask.TrackInfoTaskInterface() {
		@Override
		public void onTrackInfoAvailable(boolean isStream, ShoutcastInfo metadata) {
			calls.add(metadata);
		}

		@Override
		public void onTrackInfoError(String message) {
			calls.add(message);
		}
	};

	@After
	public void stopServers() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	/** A stream URL on a local server whose /7.html answers with code and body. */
	private String stream(int code, String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			arrived.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] bytes = body.getBytes("UTF-8");
			// -1 sends no body when body is empty, as in the 404 case.
			exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		servers.add(server);
		// This host serves only /7.html, so a successful lookup shows the task asked for that page
		// rather than the stream path.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
	}

	/** Waits (bounded) until the task has finished on the main looper. */
	private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
		// Waits up to 1000 rounds of 10 ms, about 10 s, and returns without failing; callers
		// assert on the outcome.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static <P> void run(TrackInfoTask<P> task, P source) throws InterruptedException {
		task.execute(source);
		finish(task);
	}

	@Test
	public void statusPageBecomesShoutcastInfo() throws Exception {
		// The six numbers map to current, online, peak, max, unique listeners and bitrate as
		// checked below; the rest, comma included, is the stream title.
		String url = stream(200, "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
		run(new UrlTrackInfoTask(downloadListener), url);
		run(new UrlTrackInfoTask(outcome), url);

		assertEquals("Mozilla/5.0", userAgent);
		assertEquals(2, calls.size());
		for (Object call : calls) {
			ShoutcastInfo info = (ShoutcastInfo) call;
			assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners, info.online,
					info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
			assertEquals("Artist - Song, Live", info.getStreamTitle());
		}
	}

	@Test
	public void failuresReportTheStreamUrlThenEmptyInfo() throws Exception {
		String missing = stream(404, "");
		String other = stream(200, "<html><body><h1>Server administrator</h1></body></html>");
		run(new UrlTrackInfoTask(downloadListener), missing);
		run(new UrlTrackInfoTask(downloadListener), other);
		// -1 for the HTTP error and -3 for a page that does not match the format, each followed by
		// the empty info through onTrackResolved.
		assertEquals(Arrays.asList(missing + " -1", ShoutcastInfo.empty(), other + " -3", ShoutcastInfo.empty()), calls);
		// parse gives null when the leading fields are not numbers.
		assertNull(ShoutcastInfo.parse("a,b,c,d,e,f,g"));

		// The screens get the error text; one that handles no errors gets the empty info.
		calls.clear();
		run(new UrlTrackInfoTask(outcome), missing);
		// A listener that implements only the success callback receives the empty info instead of
		// an error.
		run(new UrlTrackInfoTask((isStream, metadata) -> calls.add(isStream ? metadata : null)), other);
		// The error text is the exception's string form, here an IOException naming the HTTP 404.
		assertTrue(calls.get(0) + "", ((String) calls.get(0)).startsWith("java.io.IOException: HTTP 404"));
		// assertSame: empty() hands out one shared instance.
		assertSame(ShoutcastInfo.empty(), calls.get(1));
	}

	@Test
	public void fileTagsReachTheCallback() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("trackinfo_sample.mp3");
		// The same file range AssetInfoTask reads from the descriptor, so the shadow's tags match
		// it.
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		String remote = "http://127.0.0.1:9/song.mp3";
		String broken = "http://127.0.0.1:9/broken.mp3";
		String[] tags = {"Asset Artist", "Asset Album", "1999", "Remote Artist", "Remote Album", "2004"};
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
				MediaMetadataRetriever.METADATA_KEY_YEAR};
		for (int i = 0; i < 3; i++) {
			ShadowMediaMetadataRetriever.addMetadata(asset, keys[i], tags[i]);
			// Remote tags are keyed by the URL string, so the shadow supplies them.
			ShadowMediaMetadataRetriever.addMetadata(remote, keys[i], tags[3 + i]);
		}
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("bad"));

		InfoCallback callback = calls::add;
		run(new AssetInfoTask(callback), fd);
		run(new RemoteTrackInfoTask(callback), remote);
		run(new RemoteTrackInfoTask(callback), "http://127.0.0.1:9/untagged.mp3");
		run(new RemoteTrackInfoTask(callback), broken);
		List<String> read = new ArrayList<>();
		for (Object call : calls.subList(0, 2)) {
			TrackInfo info = (TrackInfo) call;
			read.addAll(Arrays.asList(info.artist, info.album, info.year));
		}
		assertEquals(Arrays.asList(tags), read);
		// Untagged and broken files both reach a plain InfoCallback as null.
		assertEquals(Arrays.asList(null, null), calls.subList(2, 4));

		// The screens' listener learns only "no stream info", or the error.
		calls.clear();
		run(new RemoteTrackInfoTask(outcome), remote);
		run(new RemoteTrackInfoTask(outcome), broken);
		// Through the screens' listener, tags arrive only as the empty info and a failure as its
		// error text.
		assertEquals(Arrays.asList(ShoutcastInfo.empty(), "java.lang.IllegalArgumentException: bad"), calls);
	}

	@Test
	public void cancelledTaskCallsNoOne() throws Exception {
		release = new CountDownLatch(1);
		UrlTrackInfoTask task = new UrlTrackInfoTask(downloadListener);
		task.execute(stream(200, "<html><body>1,1,1,1,1,64,Song</body></html>"));
		// Waits until the request has reached the server, so the cancel happens mid-request.
		arrived.await();
		task.cancel(true);
		release.countDown();
		finish(task);
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		// The reply is released after cancel, yet no callback runs.
		assertTrue(calls.isEmpty());
	}
}
