/*
 * Runs the same checks on each of three radio screens, each opened by picking its entry in the
 * launcher activity's toolbar menu and then building the started intent into a real activity.
 * AudioService is created directly and handed to bindService, and pump() delivers queued service
 * intents to it by hand, so tests read playback state straight from that one service object. A
 * local HttpServer answers /7.html with a status line that the track-info tests expect to see in
 * the info dialog. setUp must run in order: save the playlist file, start the server, then create
 * the activity that reads both.
 */
package com.mivorio.dev669496.app701547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Radio196412, Radio196414 and Radio196424, each reached from the launcher's options menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensTest {
	/**
	 * The name pattern labels each run with the screen class name, and each row is passed to the
	 * constructor as its only argument.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][]{{"Radio196412"}, {"Radio196414"}, {"Radio196424"}});
	}

	/**
	 * Package prefix joined with the screen name to match the class name in a menu item's intent
	 * component.
	 */
	private static final String P = "com.mivorio.dev669496.app701547.";
	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private AudioService service;
	/**
	 * Kept so tests can recreate the activity; after a recreate, activity must be reread from
	 * controller.get() because a new instance replaces it.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/**
	 * Read from the screen's own _track_titles array; rows, the now-playing title and the dialog
	 * titles are all compared against it.
	 */
	private String[] titles;

	public RadioScreensTest(String screen) {
		this.screen = screen;
	}

	/**
	 * Looks up an array resource by name, e.g. screen Radio196412 with suffix "_track_titles"
	 * looks up Radio196412_track_titles; getIdentifier returns 0 when no such resource exists.
	 */
	private int array(String suffix) {
		return app.getResources().getIdentifier(screen + suffix, "array", app.getPackageName());
	}

	@Before
	public void setUp() throws Exception {
		// Every media source reports a 600000 ms duration and no preparation delay, so any URI
		// prepares at once and playback time can advance.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Any bindService call for AudioService gets this service's binder, so the screen and the
		// test share one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		titles = app.getResources().getStringArray(array("_track_titles"));

		// A list with PLS entries (Radio196424) is loaded from what an earlier expansion saved.
		Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
		// substring(5) drops the leading "Radio", so Radio196424 gives the path
		// Radio196424/radio_playlist_701547_669496_196424.
		saved.path = screen + "/radio_playlist_701547_669496_" + screen.substring(5);
		saved.fromResources(app, array("_track_files"), array("_track_titles"), array("_track_descriptions"), array("_track_types"));
		// Saved as <screen>_playlist.json before any activity is built, so the file is already
		// there when the screen starts.
		new Playlist.PlaylistLoader(saved.build()).save(app, screen + "_playlist.json");

		// Port 0 lets the system choose a free port; tests read it back through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// The tests expect this line to appear as 12 listeners, 9 unique, with "Artist - Song"
			// as the stream title.
			byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(page);
			}
		});
		server.start();

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(Radio196404.class, launcher).setup().get();
		idle(0);
		// getNextStartedService removes each intent it returns, so this empty loop drains the
		// queue without delivering anything and pump later sees only the screen's intents.
		while (shadowOf(app).getNextStartedService() != null) {
			// the launcher's own list requests are not this test's business
		}
		Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			Intent intent = menu.getItem(i).getIntent();
			// Only the item whose intent targets this screen is selected; the shadow records the
			// resulting start instead of launching it.
			if (intent != null && intent.getComponent().getClassName().equals(P + screen)) {
				home.onOptionsItemSelected(menu.getItem(i));
			}
		}
		Intent start = shadowOf(home).getNextStartedActivity();
		// The recorded intent, extras included, is turned into the real activity class and taken
		// through create, start and resume.
		controller = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup();
		activity = controller.get();
		// Delivers the screen's startup service requests so AudioService is in step before any
		// test runs.
		pump();
	}

	@After
	public void tearDown() {
		// stop(0) closes the server at once; each test creates its own on a fresh port.
		server.stop(0);
	}

	/**
	 * idleFor moves the main looper's clock forward by ms and runs every task due by then; idle(0)
	 * runs only what is due now.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs the main looper and hands started intents to AudioService and to Radio196424's playlist manager
	 * (the only one of the three screens whose list goes through it).
	 */
	private void pump() throws Exception {
		idle(0);
		// Idles after each delivered intent because handling one can queue further intents, and
		// ends only when the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (name.equals(Radio196424_PlaylistManager.class.getName()) && !intent.getAction().endsWith("EXPAND")) {
				Robolectric.buildIntentService(Radio196424_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private View row(int position) {
		// findViewHolderForAdapterPosition gives null for rows not laid out, so this works only
		// for rows currently on screen.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		// Pumping after the click makes the service's state change and the screen's UI update
		// visible to the next assertion.
		pump();
	}

	/** Station at this position is now a live stream from the given address. */
	private void streamFrom(int position, String uri) {
		AudioItem item = ((AudioListAdapter) list().getAdapter()).getItem(position);
		// Changes the adapter's own item in place without notifying it; only later play or info
		// requests on this row see the new address.
		item.uri = uri;
		item.streamType = AudioItem.TrackType.STREAM;
	}

	/** Long-press › Track info, then waits (bounded) for the lookup to end. */
	private Dialog trackInfo(int position) throws Exception {
		// The long-press opens a list dialog whose first item is Track info.
		row(position).performLongClick();
		idle(0);
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle(0);
		// Polls up to 100 times at 50 ms, about 5 s, because the lookup does real HTTP on a
		// background thread; stops once the latest dialog is the support AlertDialog or a toast
		// has appeared, and otherwise returns whatever dialog is latest.
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog) && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			idle(0);
		}
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Gives null for a hidden view so a test can assert that a section is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void showsItsOwnStationList() {
		// The title is "Radio " plus the screen's digits, e.g. "Radio 196412".
		assertEquals("Radio " + screen.substring(5), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(titles.length, list().getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
		}
	}

	@Test
	public void playPauseAndStopThroughAudioService() throws Exception {
		row(0).performClick();
		pump();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(titles[0], text(R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		// 2.5 s of looper time must show as 0:02.
		idle(2500);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.time_current)); // no blinking while playing

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		idle(500);
		// Half a second after pausing, the time view has been hidden once.
		assertEquals(View.INVISIBLE, visibility(R.id.time_current)); // blinks while paused
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		idle(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// Stopping resets the title to "No track" and the time to 0:00.
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void trackInfoShowsTheServerStatusAndHandlesAnUnreachableHost() throws Exception {
		streamFrom(0, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
		// A loopback address in a notation Java refuses: UnknownHostException without any lookup.
		streamFrom(1, "http://0x7f.0.0.1:9/stream");
		Dialog info = trackInfo(0);
		String nl = System.getProperty("line.separator");
		// The title text is the station title, two line separators, then the stream title from the
		// status page.
		assertEquals(titles[0] + nl + nl + "Artist - Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("The server is online" + nl + "Listeners: 12 (9 unique)"));
		((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);

		info = trackInfo(1);
		// Radio196424 reports the unreachable host by toast and closes its progress dialog; the
		// other two show the dialog with only the title and hide the server section.
		if (screen.equals("Radio196424")) {
			assertEquals(titles[1] + ": the host is unavailable", ShadowToast.getTextOfLatestToast());
			assertFalse(info.isShowing()); // the progress dialog is gone
		} else {
			assertTrue(info.isShowing());
			assertEquals(titles[1], text(info, R.id.title_text));
			assertNull(text(info, R.id.shoutcast_text));
		}
	}

	@Test
	public void shuffleAndRepeatIndicatorsCycle() throws Exception {
		// Shuffle toggles on and off over two clicks; repeat cycles current, all, off and back to
		// current, so six clicks cover one full cycle plus the wrap.
		String[] toasts = {"Shuffle is on", "Shuffle is off", "Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
		int[] indicators = {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat};
		for (int i = 0; i < toasts.length; i++) {
			click(indicators[i]);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void receiversTakeOnlyTheAppsOwnBroadcasts() {
		int receivers = 0;
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
			Class<?> owner = registered.broadcastReceiver.getClass().getEnclosingClass();
			// Counts only receivers nested in this screen or in the launcher; the launcher is
			// never destroyed here, so its receivers stay registered too.
			if (owner == activity.getClass() || owner == Radio196404.class) {
				// Each must carry RECEIVER_NOT_EXPORTED, and a failure names the owning class.
				assertEquals(owner.getSimpleName(), Context.RECEIVER_NOT_EXPORTED, registered.flags & Context.RECEIVER_NOT_EXPORTED);
				receivers++;
			}
		}
		assertEquals(6, receivers);
	}

	@Test
	public void recreationWhileTheListReloadsKeepsGettingAnAssetTrackInfo() throws Exception {
		// A new Radio196424 reads its list back from the saved file: one asset track at the assets' root.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.path = screen + "/radio_playlist_701547_669496_" + screen.substring(5);
		// One ASSET entry; with folder set to null the asset is looked up at the root of the
		// assets.
		Playlist assets = builder.expand(new String[]{"trackinfo_sample.mp3"}, new String[]{"Sample"}, new String[]{""}, new String[]{"ASSET"}).build();
		assets.folder = null;
		new Playlist.PlaylistLoader(assets).save(app, screen + "_playlist.json");
		// A fresh activity from the same intent reads this file rather than the list saved in
		// setUp.
		controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup();
		activity = controller.get();
		pump();
		List<Runnable> lookups = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the lookup is still pending when the
		// activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		row(0).performLongClick();
		idle(0);
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle(0);

		// Recreated while the lookup runs: the list is not back yet when the dialog is restored.
		controller.recreate();
		activity = controller.get();
		pump();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Two lookups: the one started before recreation and the one the restored dialog starts
		// again.
		assertEquals(2, lookups.size());
	}

	@Test
	public void recreationBringsBackTheInfoDialogAndTheTitle() throws Exception {
		streamFrom(0, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
		// Row 1 is playing, so after recreation the now-playing title must be titles[1], not the
		// station whose info is open.
		row(1).performClick();
		pump();
		trackInfo(0);

		controller.recreate();
		activity = controller.get();
		pump();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// Only the end is checked because the station title and line separators come first.
		assertTrue(text(info, R.id.title_text).endsWith("Artist - Song"));
		assertEquals(titles[1], text(R.id.track_title));
		assertEquals("Radio " + screen.substring(5), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
	}
}
