/*
 * Exercises the audio cache end to end against a loopback HttpServer that serves the chime.wav
 * asset for any path. Tests call onStartCommand and onHandleIntent directly on the test thread and
 * take each started service intent with nextStarted. They idle the main looper so broadcasts and
 * posted results arrive before asserting. The hits counter and the two latches are shared with the
 * server thread. hits proves that a cache hit makes no request, and the latches hold the slow.wav
 * response halfway so a cancel can arrive mid-download.
 */
package com.mivorio.dev669496.app701547;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Drives AudioCacheService, FileDownloader, AudioCacheSaver and AudioCacheLoader by their intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, extra and broadcast name, for example P + "extra.TO_PATH".
     */
    private static final String P = "com.mivorio.dev669496.app701547.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the server handles, whatever its path.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Opened by the server once half of slow.wav is flushed; awaited by the cancel test.
     */
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    /**
     * Opened by the cancel test after CANCEL; the server waits at most 5 s for it before sending
     * the rest.
     */
    private final CountDownLatch sendRest = new CountDownLatch(1);
    private HttpServer server;
    private byte[] audio;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (InputStream in = app.getAssets().open("sounds/chime.wav")) {
            audio = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            hits.incrementAndGet();
            if (path.endsWith("/missing.wav")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The .html paths get an HTML content type but still carry the audio bytes, so
                // only the header can make that download fail.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
                // The declared length is the whole file even for slow.wav, so the client keeps
                // waiting for the second half instead of seeing an early end.
                exchange.sendResponseHeaders(200, audio.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (path.endsWith("/slow.wav")) {
                        out.write(audio, 0, audio.length / 2);
                        out.flush();
                        firstHalfSent.countDown();
                        // If the latch is never opened, the wait times out after 5 s and the rest
                        // is sent anyway, so the server thread is not stuck.
                        sendRest.await(5, TimeUnit.SECONDS);
                        out.write(audio, audio.length / 2, audio.length - audio.length / 2);
                    } else {
                        out.write(audio);
                    }
                } catch (InterruptedException e) {
                    // The handler cannot throw the checked InterruptedException from await, so it
                    // is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static Intent cacheIntent(String action, String extra, String value) {
        // For example, cacheIntent("DELETE", "FROM_URI", u) gives action P +
        // "AudioCache.action.DELETE" with extra P + "extra.FROM_URI" set to u.
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    /** The next service the app started, checked and passed through a Parcel as the system would. */
    private Intent nextStarted(Class<?> service) {
        // getNextStartedService removes the intent it returns, so each call sees the next started
        // service.
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // The Parcel round trip makes extras that cannot be written to a Parcel fail here, as they
        // would when the system delivers the intent.
        final Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Parcelled extras are read with this class loader so the app's own classes can be
        // rebuilt.
        copy.setExtrasClassLoader(getClass().getClassLoader());
        return copy;
    }

    private Intent lastBroadcast(String action) {
        // Keeps overwriting with later matches, so the latest one is returned, or null when none
        // was sent.
        Intent found = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) found = sent;
        }
        return found;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s in all. Each round idles the main
        // looper so results posted from worker threads are delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Sends DOWNLOAD and runs the FileDownloader that the service starts. */
    private void download(AudioCacheService service, String uri) {
        // DOWNLOAD makes the service start FileDownloader. Its onHandleIntent runs here
        // synchronously on the parcelled intent, and the looper is then idled so the service
        // receives the results.
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", uri), 0, 1);
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(nextStarted(FileDownloader.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadWritesTheFileAndASecondDownloadAnswersFromTheCache() throws Exception {
        final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        final String uri = base + "tone.wav";
        download(service, uri);

        // getPath gives the final file for the URI, placed directly in the cache directory.
        final File file = new File(service.getPath(uri));
        assertEquals(new File(CacheSettings.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // The .part file written during the download must be gone after success.
        assertFalse(new File(file + ".part").exists());
        // The last progress report covers every byte of the file.
        assertEquals(audio.length, lastBroadcast(P + "FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(file.getPath(), lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));

        // The second DOWNLOAD must be answered from the cache. That means no service start, still
        // one request, and ALREADY_IN_CACHE with the same path. The state becomes READY rather
        // than DOWNLOADED.
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, hits.get());
        assertEquals(file.getPath(), lastBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void htmlOrHttpErrorEndsInErrorWithoutAFile() {
        final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Two failure kinds, an HTML content type and a 404; each must leave neither the final nor
        // the temp file.
        for (String uri : new String[] { base + "page.html", base + "missing.wav" }) {
            download(service, uri);
            final String message = lastBroadcast(P + "FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(uri.endsWith(".html") ? "content-type" : "404"));
            // The service forwards FileDownloader's message unchanged, in its extra named FILE.
            assertEquals(message, lastBroadcast(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getPath(uri)).exists());
            assertFalse(new File(service.getTempPath(uri)).exists());
        }
    }

    @Test
    public void cancelDuringADownloadBroadcastsCancelledAndLeavesNoFile() throws Exception {
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        final String uri = base + "slow.wav";
        final File to = new File(app.getCacheDir(), "slow.wav");
        // onHandleIntent blocks on the slow response, so it runs on a worker thread while the test
        // thread sends CANCEL.
        final Thread worker = new Thread(() -> downloader.onHandleIntent(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", to.getPath())));
        worker.start();
        assertTrue(firstHalfSent.await(5, TimeUnit.SECONDS));
        // CANCEL arrives through onStartCommand while the worker is halfway through the body.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        // The rest is sent only after CANCEL, so the whole body reaches the downloader. The empty
        // outcome below is then due to the cancel alone.
        sendRest.countDown();
        worker.join(5000);

        assertEquals(uri, lastBroadcast(P + "FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertNull(lastBroadcast(P + "FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(to.exists());
        assertFalse(new File(to + ".part").exists());
    }

    @Test
    public void downloadIntoAFolderNamesTheFileAfterTheUrl() {
        // TO_PATH names an existing folder, so the file takes the last segment of the URL,
        // tone.wav.
        final File folder = new File(app.getCacheDir(), "downloads");
        folder.mkdirs();
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "tone.wav").putExtra(P + "extra.TO_PATH", folder.getPath()));
        assertEquals(new File(folder, "tone.wav").getPath(), lastBroadcast(P + "FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(new File(folder, "tone.wav").exists());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntry() throws Exception {
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        final AudioCacheService service = controller.get();
        final String uri = base + "tone.wav";
        download(service, uri);
        final File file = new File(service.getPath(uri));
        assertTrue(file.exists());

        service.onStartCommand(cacheIntent("DELETE", "FROM_URI", uri), 0, 2);
        // DELETED is not there after one idle, so the test polls for it.
        waitFor(() -> lastBroadcast(P + "AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        // The entry stays and returns to READY; only the file and the cached flag go.
        assertTrue(service.contains(uri));
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));

        // A delete that ends after the service is destroyed still deletes and reports it.
        download(service, uri);
        service.onStartCommand(cacheIntent("DELETE", "FROM_URI", uri), 0, 3);
        controller.destroy();
        // Two DELETED broadcasts in all: the first delete's, and the one that ends after destroy.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().filter(sent -> (P + "AudioCache.broadcast.DELETED").equals(sent.getAction())).count() == 2);
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsBackInARecreatedServiceAndAMissingFileLoadsEmpty() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // u1 is a finished download and u2 a queued one at progress 40, so the save must keep
        // path, downloaded flag, progress and state.
        service.setPath("u1", "/cache/one.wav");
        service.setDownloaded("u1", true);
        service.setStatus("u1", CacheItem.CacheState.DOWNLOADED);
        service.setProgressStatus("u2", 40, CacheItem.CacheState.QUEUED);

        service.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "test_cache.dat"), 0, 1);
        // AudioCacheSaver runs synchronously, and SAVED carries the file name it wrote.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(nextStarted(AudioCacheSaver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("test_cache.dat", lastBroadcast(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        controller.destroy();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // A recreated service starts empty; entries come back only through LOAD_CACHE.
        assertFalse(service.contains("u1"));
        service.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", "test_cache.dat"), 0, 1);
        // The same loader instance handles both loads below.
        final AudioCacheLoader loader = Robolectric.buildIntentService(AudioCacheLoader.class).create().get();
        loader.onHandleIntent(nextStarted(AudioCacheLoader.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(lastBroadcast(P + "AudioCache.broadcast.LOADED"));
        final CacheItem one = service.getItem("u1");
        assertEquals("/cache/one.wav", one.path);
        assertTrue(one.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, one.state);
        final CacheItem two = service.getItem("u2");
        assertEquals(40, two.progress);
        assertFalse(two.downloaded);
        assertEquals(CacheItem.CacheState.QUEUED, two.state);

        // Loading a file that was never saved still broadcasts LOADED and leaves u1 and u2 gone. A
        // load therefore replaces the entries rather than merging with them.
        service.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", "never_saved.dat"), 0, 2);
        loader.onHandleIntent(nextStarted(AudioCacheLoader.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("never_saved.dat", lastBroadcast(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(service.contains("u1"));
        assertFalse(service.contains("u2"));
    }
}
