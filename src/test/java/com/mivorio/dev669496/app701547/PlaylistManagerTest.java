/*
 * Exercises the four screens' playlist managers by calling their intent handlers directly with
 * LOAD, SAVE, EXPAND and CANCEL intents, all built from one shared action and extra prefix. Each
 * result is read from the last broadcast Robolectric recorded and from the managers' static
 * current playlists. Listeners record each status a manager stores in its own SharedPreferences,
 * together with what the static is...() readers say at that moment, so the order of states can be
 * checked. Stream playlists are fetched from a local HttpServer that is also set as the HTTP
 * proxy. A pair of latches lets a test hold a request open while it cancels, and the server and
 * proxy settings are torn down after each test.
 */
package com.mivorio.dev669496.app701547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;


import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Drives the four playlist managers with their own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Package prefix shared by every action, broadcast and extra name below; actions and
	 * broadcasts add "Radio1964" plus a screen number such as "14".
	 */
	private static final String P = "com.mivorio.dev669496.app701547.";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Set by serve and stopped in stopServer; it stays null in tests that never serve.
	 */
	private HttpServer server;
	/**
	 * Counted down when the first request reaches the server, so a test can wait until the manager
	 * is inside its fetch; later countDowns do nothing.
	 */
	private final CountDownLatch entered = new CountDownLatch(1);
	/**
	 * With a count of zero, every request is answered at once; cancelWhileExpanding replaces it
	 * with a count of one to hold the fetch until the test releases it.
	 */
	private CountDownLatch release = new CountDownLatch(0);
	/**
	 * Keeps strong references to the preference listeners, because SharedPreferences holds
	 * registered listeners only weakly and could otherwise drop them mid-test.
	 */
	private final List<Object> listeners = new ArrayList<>();

	/**
	 * For example, screen "14" with "LOAD" gives P + "Radio196414.PlaylistManager.action.LOAD".
	 */
	private static Intent intent(String screen, String action) {
		return new Intent(P + "Radio1964" + screen + ".PlaylistManager.action." + action);
	}

	/**
	 * Extra keys carry no screen number: every manager reads the same names under P +
	 * "PlaylistManager.extra.".
	 */
	private static String x(String extra) {
		return P + "PlaylistManager.extra." + extra;
	}

	/**
	 * Carries the four resource-array ids a screen passes, the screen's save file name, and a
	 * request to save once the expansion is done.
	 */
	private static Intent expand(String screen, int files, int titles, int descriptions, int types) {
		return intent(screen, "EXPAND").putExtra(x("FILES_RES_ID"), files).putExtra(x("TITLES_RES_ID"), titles)
				.putExtra(x("DESCRIPTIONS_RES_ID"), descriptions).putExtra(x("TRACK_TYPES_RES_ID"), types)
				.putExtra(x("FILENAME"), "Radio1964" + screen + "_playlist.json").putExtra(x("SAVE_AFTER_EXPANDING"), true);
	}

	/** The last broadcast sent by the screen's manager, as "BROADCAST STATUS". */
	private String lastBroadcast(String screen) {
		// Robolectric keeps every broadcast in send order and only the last is read, so this must
		// run right after the call under test. For example, action
		// "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" gives "PLAYLIST_NOT_LOADED
		// NOT_FOUND"; without a STATUS, only the name is returned.
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		final Intent last = sent.get(sent.size() - 1);
		final String status = last.getStringExtra(x("STATUS"));
		return last.getAction().replace(P + "Radio1964" + screen + ".PlaylistManager.broadcast.", "")
				+ (status != null ? " " + status : "");
	}

	/** The empty list a screen hands to its manager before EXPAND. */
	private Playlist skeleton(String screen) {
		// A builder with only a path set builds a list with no items; the path becomes the id that
		// the EXPAND test later finds in PLAYLIST_ID.
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.path = "Radio1964" + screen + "/radio_playlist_701547_669496_1964" + screen;
		return builder.build();
	}

	/** Records each status the manager stores, with what its static readers say at that moment. */
	private List<String> watchStatus(String screen, final Callable<String> readers) {
		final List<String> seen = new ArrayList<>();
		// Runs on every stored change and joins the stored value with the readers' answers, e.g.
		// "LOADING true false"; any failure in the readers is rethrown as an AssertionError so
		// that it fails the test.
		final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
			try {
				seen.add(prefs.getString(key, null) + " " + readers.call());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		};
		app.getSharedPreferences(P + "Radio1964" + screen + ".PlaylistManager", Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(listener);
		listeners.add(listener);
		return seen;
	}

	/**
	 * Serves the bodies by path (404 for any other) on 127.0.0.1, and takes plain HTTP requests as
	 * their proxy, so the stations' example.* addresses are answered here and nothing leaves the
	 * machine.
	 */
	private String serve(final Map<String, String> bodies) throws IOException {
		// Port 0 lets the system choose a free port, which is read back below for the proxy and
		// the base address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every request signals entry and then waits up to ten seconds on release; with the
			// default zero-count latch, the wait returns at once.
			entered.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and answers the request anyway.
				Thread.currentThread().interrupt();
			}
			// Proxied requests carry the station's full address, but only its path is looked up,
			// so "/radio/harbour-jazz.pls" matches on any host.
			final String body = bodies.get(exchange.getRequestURI().getPath());
			final byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A length of -1 tells HttpServer there is no body, which is how unknown paths get an
			// empty 404.
			exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Routing plain HTTP through this server keeps the stations' example.* addresses on this
		// machine; these properties apply only to http URLs.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Clearing the proxy stops later tests from sending HTTP to a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void loadReportsNotFoundStaleOrFresh() throws Exception {
		// Robolectric builds and creates the service, and onHandleIntent is then called on this
		// thread, so every result is in place when the call returns.
		final Radio196414_PlaylistManager manager = Robolectric.buildIntentService(Radio196414_PlaylistManager.class).create().get();
		final Intent load = intent("14", "LOAD").putExtra(x("FILENAME"), "Radio196414_playlist.json");
		// No file has been saved yet, so this load reports NOT_FOUND.
		manager.onHandleIntent(load);
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast("14"));

		// The list is built from the screen's resource arrays and made current because SAVE writes
		// the current playlist.
		final Playlist saved = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Radio196414_track_files,
				R.array.Radio196414_track_titles, R.array.Radio196414_track_descriptions, R.array.Radio196414_track_types).build();
		Radio196414_PlaylistManager.setCurrentPlaylist(saved);
		manager.onHandleIntent(intent("14", "SAVE").putExtra(x("FILENAME"), "Radio196414_playlist.json"));
		assertEquals("PLAYLIST_SAVED", lastBroadcast("14"));
		// Sleeping 20 ms makes the saved file older than the 10 ms maximum age in the next LOAD,
		// so it counts as STALE.
		Thread.sleep(20);
		manager.onHandleIntent(new Intent(load).putExtra(x("MAX_AGE_MILLISECS"), 10L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast("14"));
		// A stale load leaves the current playlist as the very same object.
		assertSame(saved, Radio196414_PlaylistManager.getCurrentPlaylist());

		final List<String> seen = watchStatus("14", () -> Radio196414_PlaylistManager.isLoadingOrExpanding(app)
				+ " " + Radio196414_PlaylistManager.isSavingOrExpanding(app));
		// Without a maximum age the same file loads; the listener sees LOADING with only the
		// loading reader true, then FRESH with both readers false.
		manager.onHandleIntent(load);
		assertEquals("PLAYLIST_LOADED", lastBroadcast("14"));
		assertEquals(Arrays.asList("LOADING true false", "FRESH false false"), seen);
		final Playlist loaded = Radio196414_PlaylistManager.getCurrentPlaylist();
		assertEquals(saved.size(), loaded.size());
		// Comparing item 2 by address checks that the items came back in order, not just the
		// count.
		assertEquals(saved.getUriAt(2), loaded.getUriAt(2));
	}

	@Test
	public void saveThenLoadGivesBackTheSameList() {
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Radio196412_track_files,
				R.array.Radio196412_track_titles, R.array.Radio196412_track_descriptions, R.array.Radio196412_track_types);
		// The path "Radio196412/list" yields id "Radio196412/list" (the whole path), name "list"
		// and folder "Radio196412", as the assertion after the round trip checks.
		builder.path = "Radio196412/list";
		builder.order = Playlist.PlaybackOrder.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.activityClassName = "Screen";
		final Playlist saved = builder.build();
		// Order, repeat mode, activity class name and current index are all given values that the
		// load must carry back.
		saved.setCurrentIndex(2);
		Radio196412_PlaylistManager.setCurrentPlaylist(saved);
		final Radio196412_PlaylistManager manager = Robolectric.buildIntentService(Radio196412_PlaylistManager.class).create().get();
		manager.onHandleIntent(intent("12", "SAVE").putExtra(x("FILENAME"), "Radio196412_playlist.json"));
		// Clearing the current list makes sure what LOAD installs comes from the file, not from
		// the saved object.
		Radio196412_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent("12", "LOAD").putExtra(x("FILENAME"), "Radio196412_playlist.json"));

		assertEquals("PLAYLIST_LOADED", lastBroadcast("12"));
		final Playlist loaded = Radio196412_PlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList("Radio196412/list", "list", "Radio196412", "Screen", Playlist.PlaybackOrder.SHUFFLE,
				Playlist.RepeatMode.ALL_TRACKS, 2), Arrays.asList(loaded.id, loaded.name, loaded.folder,
				loaded.activityClassName, loaded.order, loaded.repeatMode, loaded.getCurrentIndex()));
		assertEquals(saved.size(), loaded.size());
		for (int i = 0; i < saved.size(); i++) {
			assertTrue(saved.getItem(i).isSameItem(loaded.getItem(i)));
			assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
			assertEquals(saved.getItem(i).streamType, loaded.getItem(i).streamType);
		}
		// Item 2 of this screen's resources is a FILE track, so file types survive the round trip
		// as well as stream ones.
		assertEquals(AudioItem.TrackType.FILE, loaded.getItem(2).streamType);
	}

	@Test
	public void expandListsTheStreamsOfTheScreenPlaylistsAndSavesThem() throws Exception {
		// One PLS body has a titled first entry, a lowercase "file2" key with no title, and extra
		// header lines; the M3U body has CRLF endings, an EXTINF title and a blank line.
		final Map<String, String> bodies = new HashMap<>();
		bodies.put("/radio/harbour-jazz.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://example.com/jazz-high\n"
				+ "Title1=Harbour Jazz 128k\nfile2=http://example.com/jazz-low\nVersion=2\n");
		bodies.put("/radio/meadow-folk.m3u", "#EXTM3U\r\n#EXTINF:-1,Meadow Folk HQ\r\nhttp://example.org/folk-hq\r\n\r\n"
				+ "http://example.org/folk-lq\r\n");
		serve(bodies);
		// The manager expands into the current playlist, so the screen's empty skeleton must be
		// set first.
		Radio196404_PlaylistManager.setCurrentPlaylist(skeleton("04"));
		final List<String> seen = watchStatus("04", () -> Radio196404_PlaylistManager.isLoadingOrExpanding(app)
				+ " " + Radio196404_PlaylistManager.isSavingOrExpanding(app));
		Robolectric.buildIntentService(Radio196404_PlaylistManager.class).create().get().onHandleIntent(expand("04",
				R.array.Radio196404_track_files, R.array.Radio196404_track_titles, R.array.Radio196404_track_descriptions,
				R.array.Radio196404_track_types));

		// During EXPANDING both busy readers are true; during SAVING, which follows because of
		// SAVE_AFTER_EXPANDING, only the saving reader is true.
		assertEquals(Arrays.asList("EXPANDING true true", "EXPANDED false false", "SAVING false true", "SAVED false false"), seen);
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// PLAYLIST_EXPANDED is second to last, just before PLAYLIST_SAVED, and its PLAYLIST_ID is
		// the skeleton's path.
		assertEquals(P + "Radio196404.PlaylistManager.broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
		assertEquals("Radio196404/radio_playlist_701547_669496_196404", sent.get(sent.size() - 2).getStringExtra(x("PLAYLIST_ID")));
		assertEquals("PLAYLIST_SAVED", lastBroadcast("04"));
		assertTrue(app.getFileStreamPath("Radio196404_playlist.json").exists());

		final Playlist list = Radio196404_PlaylistManager.getCurrentPlaylist();
		assertEquals("Radio196404", list.folder);
		final List<String> items = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			assertEquals(AudioItem.TrackType.STREAM, list.getItem(i).streamType);
			items.add(list.getItem(i).title + " " + list.getItem(i).uri);
		}
		// One direct stream plus four from the fetched lists. Entries titled in the playlist file
		// keep that title, while jazz-low and folk-lq take the title from the resources. The
		// lowercase file2 key is still read, and the blank M3U line adds nothing.
		assertEquals(Arrays.asList("Northfield Talk http://example.com/radio/northfield-talk",
				"Harbour Jazz 128k http://example.com/jazz-high", "Harbour Jazz http://example.com/jazz-low",
				"Meadow Folk HQ http://example.org/folk-hq", "Meadow Folk http://example.org/folk-lq"), items);
		// The second folk stream keeps the description of the resource entry it came from.
		assertEquals("Folk and acoustic music", list.getItem(4).description);
	}

	@Test
	public void cancelWhileExpandingReportsCancelledExpanding() throws Exception {
		// A latch with count one is installed before serve, so the manager's first request waits
		// on the server.
		release = new CountDownLatch(1);
		// With no bodies, every path gets a 404, but the request is held open until cancel has
		// been sent.
		serve(new HashMap<String, String>());
		final Playlist skeleton = skeleton("24");
		Radio196424_PlaylistManager.setCurrentPlaylist(skeleton);
		final Radio196424_PlaylistManager manager = Robolectric.buildIntentService(Radio196424_PlaylistManager.class).create().get();
		// The expansion runs on its own thread because it blocks inside the held request.
		final Thread worker = new Thread(() -> manager.onHandleIntent(expand("24", R.array.Radio196424_track_files,
				R.array.Radio196424_track_titles, R.array.Radio196424_track_descriptions, R.array.Radio196424_track_types)));
		worker.start();
		// Once a request has reached the server, the manager is inside its fetch and reports
		// expanding.
		assertTrue(entered.await(10, TimeUnit.SECONDS));
		assertTrue(Radio196424_PlaylistManager.isExpanding(app));
		// CANCEL goes through onStartCommand rather than onHandleIntent, so it reaches the manager
		// while the worker is still busy with EXPAND.
		manager.onStartCommand(intent("24", "CANCEL"), 0, 1);
		// The held request is released only after the cancel; the join is bounded at ten seconds.
		release.countDown();
		worker.join(10000);

		// A cancelled expansion keeps the skeleton as the current playlist and saves nothing,
		// despite SAVE_AFTER_EXPANDING.
		assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast("24"));
		assertSame(skeleton, Radio196424_PlaylistManager.getCurrentPlaylist());
		assertFalse(app.getFileStreamPath("Radio196424_playlist.json").exists());
	}

	@Test
	public void cancelBeforeExpandingIsReportedOnce() {
		// Each manager is its own class with its own static state, so the same steps are repeated
		// per screen in separate branches.
		for (String screen : new String[] { "04", "12", "14", "24" }) {
			final Intent cancel = intent(screen, "CANCEL");
			// All four resource ids are zero here; the request is cancelled before it is handled.
			final Intent expand = expand(screen, 0, 0, 0, 0);
			final int before = shadowOf(app).getBroadcastIntents().size();
			if ("04".equals(screen)) {
				Radio196404_PlaylistManager.setCurrentPlaylist(skeleton(screen));
				final Radio196404_PlaylistManager manager = Robolectric.buildIntentService(Radio196404_PlaylistManager.class).create().get();
				manager.onStartCommand(cancel, 0, 1);
				manager.onHandleIntent(expand);
			} else if ("12".equals(screen)) {
				Radio196412_PlaylistManager.setCurrentPlaylist(skeleton(screen));
				final Radio196412_PlaylistManager manager = Robolectric.buildIntentService(Radio196412_PlaylistManager.class).create().get();
				manager.onStartCommand(cancel, 0, 1);
				manager.onHandleIntent(expand);
			} else if ("14".equals(screen)) {
				Radio196414_PlaylistManager.setCurrentPlaylist(skeleton(screen));
				final Radio196414_PlaylistManager manager = Robolectric.buildIntentService(Radio196414_PlaylistManager.class).create().get();
				manager.onStartCommand(cancel, 0, 1);
				manager.onHandleIntent(expand);
			} else {
				Radio196424_PlaylistManager.setCurrentPlaylist(skeleton(screen));
				final Radio196424_PlaylistManager manager = Robolectric.buildIntentService(Radio196424_PlaylistManager.class).create().get();
				manager.onStartCommand(cancel, 0, 1);
				manager.onHandleIntent(expand);
			}
			// Exactly one broadcast is added, so the cancel is not reported twice.
			assertEquals(screen, before + 1, shadowOf(app).getBroadcastIntents().size());
			assertEquals(screen, "ERROR CANCELLED_EXPANDING", lastBroadcast(screen));
		}
	}

	@Test
	public void aMalformedSavedListIsALoadingError() throws Exception {
		for (String screen : new String[] { "04", "12", "14", "24" }) {
			// An empty JSON object is readable JSON but not a saved list.
			try (FileOutputStream out = app.openFileOutput("Radio1964" + screen + "_playlist.json", Context.MODE_PRIVATE)) {
				out.write("{}".getBytes(StandardCharsets.UTF_8));
			}
			final Intent load = intent(screen, "LOAD").putExtra(x("FILENAME"), "Radio1964" + screen + "_playlist.json");
			final boolean loading;
			if ("04".equals(screen)) {
				Robolectric.buildIntentService(Radio196404_PlaylistManager.class).create().get().onHandleIntent(load);
				loading = Radio196404_PlaylistManager.isLoadingOrExpanding(app);
			} else if ("12".equals(screen)) {
				Robolectric.buildIntentService(Radio196412_PlaylistManager.class).create().get().onHandleIntent(load);
				loading = Radio196412_PlaylistManager.isLoadingOrExpanding(app);
			} else if ("14".equals(screen)) {
				Robolectric.buildIntentService(Radio196414_PlaylistManager.class).create().get().onHandleIntent(load);
				loading = Radio196414_PlaylistManager.isLoadingOrExpanding(app);
			} else {
				Robolectric.buildIntentService(Radio196424_PlaylistManager.class).create().get().onHandleIntent(load);
				// The 24 screen's manager is checked with isLoading instead of
				// isLoadingOrExpanding.
				loading = Radio196424_PlaylistManager.isLoading(app);
			}
			assertEquals(screen, "PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast(screen));
			// After a failed load, the loading flag must be cleared again.
			assertFalse(screen, loading);
		}
	}

	@Test
	public void expanderSkipsAnEntryItCannotFetch() throws Exception {
		final Map<String, String> bodies = new HashMap<>();
		bodies.put("/list.m3u", "http://127.0.0.1:9/live\n");
		final String base = serve(bodies);
		// gone.pls gets a 404 and is left out; the M3U's one entry has no title of its own, so it
		// takes "Live" from the titles array.
		final Playlist list = new Playlist.PlaylistExpander("Radio/list", "list").expand(
				new String[] { base + "/gone.pls", base + "/list.m3u" }, new String[] { "Gone", "Live" },
				new String[] { "", "" }, new String[] { "PLS", "M3U" }).build();
		assertEquals(1, list.size());
		assertEquals("Live http://127.0.0.1:9/live", list.getItem(0).title + " " + list.getItem(0).uri);

		// Nothing fetched: no list, so the manager reports ERROR_EXPANDING.
		assertNull(new Playlist.PlaylistExpander("Radio/list", "list").expand(new String[] { base + "/gone.pls" },
				new String[] { "Gone" }, new String[] { "" }, new String[] { "PLS" }).build());
	}
}
