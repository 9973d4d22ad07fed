/*
 * Starts Radio196404 through the manifest's launcher intent with a real AudioService bound in,
 * then drives it as a user would: rows, control buttons, indicators, the options menu, long-press
 * track info and recreation. Each test starts from a playlist saved to the screen's file, or from
 * none. pump hands every started service intent to AudioService or to a freshly built playlist
 * manager, except EXPAND, which is queued so the test can answer it through broadcastExpanded.
 * Stream status pages come from local HttpServers, and playback runs on Robolectric's
 * ShadowMediaPlayer.
 */
package com.mivorio.dev669496.app701547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Radio196404 started as a user starts the app: through the manifest's launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class Radio196404Test {
	private static final String P = "com.mivorio.dev669496.app701547.";
	/**
	 * Prefix of this screen's manager actions and broadcasts.
	 */
	private static final String MANAGER = P + "Radio196404.PlaylistManager.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * EXPAND intents the screen sent, collected by pump instead of being run.
	 */
	private final List<Intent> expandRequests = new ArrayList<>();
	private AudioService service;
	private ActivityController<? extends Activity> controller;
	private Radio196404 activity;

	@Before
	public void setUp() {
		// Every media source reports a duration of 600000 ms and prepares with no delay, so
		// playback starts within one pump.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Binding to AudioService hands back this service's own binder, so the screen and the test
		// share one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
	}

	@After
	public void tearDown() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	/** Stations "Station i" on the given stream addresses, with this screen's list id. */
	private static Playlist stations(String... uris) {
		// Titles, descriptions and types share the addresses' indexes; for example, index 2 gives
		// "Station 2", "About 2" and STREAM.
		String[] titles = new String[uris.length], descriptions = new String[uris.length], types = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			titles[i] = "Station " + i;
			descriptions[i] = "About " + i;
			types[i] = "STREAM";
		}
		return new Playlist.PlaylistExpander("Radio196404/radio_playlist_701547_669496_196404", "radio_playlist_701547_669496_196404")
				.expand(uris, titles, descriptions, types).build();
	}

	private static String[] uris(int count) {
		String[] uris = new String[count];
		for (int i = 0; i < count; i++) {
			uris[i] = "http://127.0.0.1:9/" + i;
		}
		return uris;
	}

	/** The list an earlier expansion saved (null: none), then the app started from its launcher. */
	private void launch(Playlist saved) throws Exception {
		if (saved != null) {
			// Written to the file the screen's manager loads, so the screen shows this list at
			// launch without an expansion.
			new Playlist.PlaylistLoader(saved).save(app, "Radio196404_playlist.json");
		}
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launcher entry, and the cast below fails if that
		// class is not Radio196404.
		controller = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		activity = (Radio196404) controller.get();
		pump();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs the main looper and hands each started intent to its service: AudioService, and the
	 * playlist manager except EXPAND (that fetches the stations' playlists from the network; the
	 * tests answer it themselves).
	 */
	private void pump() {
		idle(0);
		// Each handled intent can start another or post work, so the looper is idled after each
		// one until no started intent remains.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (intent.getAction().equals(MANAGER + "action.EXPAND")) {
				expandRequests.add(intent);
			} else {
				// A new manager built for each intent handles LOAD and SAVE synchronously on the
				// test thread.
				Robolectric.buildIntentService(Radio196404_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	/** What the manager does when an expansion is done. */
	private void broadcastExpanded(Playlist expanded) {
		// The list is set first so it is in place when the screen receives the broadcast.
		Radio196404_PlaylistManager.setCurrentPlaylist(expanded);
		app.sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
		pump();
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private View row(int position) {
		// Only rows laid out on screen have a view holder, so far positions must be scrolled to
		// first, as the recreation test does.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.title_text)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		pump();
	}

	private MenuItem menuItem(int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void select(MenuItem item) {
		activity.onOptionsItemSelected(item);
		pump();
	}

	/** Long-press on the row, then "Track info" in its context menu. */
	private void trackInfo(int position) {
		row(position).performLongClick();
		idle(0);
		// The context menu is a framework AlertDialog, unlike the support AlertDialog that shows
		// the info.
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		idle(0);
	}

	/** Waits (bounded) for the track-info task to end and the info dialog to show. */
	private AlertDialog infoDialog() throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, idling the looper each round so the
		// background result can post its dialog. The progress dialog is not a support AlertDialog,
		// so the loop waits past it.
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			Thread.sleep(50);
			idle(0);
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden views read as null, so a hidden field shows up as null in assertions.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** A server on 127.0.0.1 whose stream's status page /7.html answers with the status (body: page). */
	private String streamServer(int status, String page) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served; the returned stream address is on the same host and port, which
		// is where the screen reads the status page.
		server.createContext("/7.html", exchange -> {
			exchange.sendResponseHeaders(status, page.length());
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(page.getBytes("UTF-8"));
			}
		});
		server.start();
		servers.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void launcherShowsTheSavedStationListWithTheAdContainerHidden() throws Exception {
		// Three saved stations fill the list at launch without any expansion.
		launch(stations(uris(3)));
		assertEquals("Radio 196404", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Station 2", rowTitle(2));
		assertEquals("About 2", ((TextView) row(2).findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, visibility(R.id.contentAdLayout));
		// The controls bar takes the toolbar colour once it exists.
		assertEquals(0xFF3F51B5, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
	}

	@Test
	public void tappingAStationPlaysItThroughAudioService() throws Exception {
		launch(stations(uris(3)));
		// Tapping row 1 starts AudioService on that station, and pump delivers the start intent.
		row(1).performClick();
		pump();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Station 1", text(R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertTrue(row(1).isActivated());
		// With no preparation delay, three seconds of looper time move the shown position to 0:03.
		idle(3000);
		assertEquals("0:03", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		idle(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current)); // blinks while paused
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		// From Station 1, next gives Station 2, and two prevs come back to Station 0 within the
		// three rows.
		click(R.id.next);
		assertEquals("Station 2", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Station 0", text(R.id.track_title));
		// Stop resets the title to "No track" and the clock to 0:00.
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void shuffleAndRepeatIndicatorsCycleAndTheMenuSetsThem() throws Exception {
		launch(stations(uris(3)));
		// Shuffle toggles on then off, and repeat cycles through one track, all tracks and off,
		// each click showing its own toast.
		String[] toasts = {"Shuffle is on", "Shuffle is off", "Repeating the current song", "Repeating all songs", "Repeat is off"};
		int[] indicators = {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat};
		for (int i = 0; i < toasts.length; i++) {
			click(indicators[i]);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}

		// Once the menu is rebuilt, its checks follow the modes the menu set, and the indicators
		// then continue from those states: shuffle goes off, and repeat goes from all to off.
		select(menuItem(R.id.shuffle_mode_on));
		select(menuItem(R.id.repeat_mode_all));
		activity.invalidateOptionsMenu();
		idle(0);
		assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshShowsTheSpinnerAndTheExpandedListReplacesTheList() throws Exception {
		// First start: no saved list, so the manager is asked to expand the stations.
		launch(null);
		// The single EXPAND request carries this screen's track types array.
		assertEquals(1, expandRequests.size());
		assertEquals(R.array.Radio196404_track_types, expandRequests.get(0).getIntExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
		// Refresh shows a ProgressBar as its action view until PLAYLIST_EXPANDED arrives.
		assertTrue(menuItem(R.id.refresh).getActionView() instanceof ProgressBar);
		broadcastExpanded(stations(uris(2)));
		assertEquals(2, list().getAdapter().getItemCount());
		assertNull(menuItem(R.id.refresh).getActionView());

		// Choosing refresh asks for a second expansion, and the spinner stays until the
		// four-station list arrives.
		select(menuItem(R.id.refresh));
		assertEquals(2, expandRequests.size());
		assertTrue(menuItem(R.id.refresh).getActionView() instanceof ProgressBar);
		broadcastExpanded(stations(uris(4)));
		assertEquals(4, list().getAdapter().getItemCount());
		assertNull(menuItem(R.id.refresh).getActionView());
	}

	@Test
	public void trackInfoShowsTheServerStatusOrEmptyInfoForAFailingServer() throws Exception {
		// Station 0's status page answers 200 with a comma-separated line that ends in the song;
		// station 1's page answers 404.
		launch(stations(streamServer(200, "<html><body>12,1,40,100,9,128,Artist - Song</body></html>"), streamServer(404, "")));
		trackInfo(0);
		AlertDialog info = infoDialog();
		// Shown dialogs are in order: index 0 is the context menu and index 1 the progress dialog,
		// which is dismissed by now.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals("Getting track info…", shadowOf(progress).getMessage());
		assertTrue(!progress.isShowing());
		String nl = System.getProperty("line.separator");
		// Listeners 12 and unique 9 are the first and fifth fields of the status line, and the
		// title joins station and song with two line separators.
		assertEquals("Station 0" + nl + nl + "Artist - Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("The server is online" + nl + "Listeners: 12 (9 unique)"));
		// The first info dialog is closed before the next lookup.
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);

		trackInfo(1);
		info = infoDialog();
		assertTrue(info.isShowing());
		assertEquals("Station 1", text(info, R.id.title_text));
		// With the server failing, the status field is hidden and the station's description from
		// the list is shown instead.
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("About 1", text(info, R.id.description_text));
	}

	@Test
	public void recreationBringsBackTheInfoDialogTheTitleAndTheListPosition() throws Exception {
		// Thirty stations put position 12 beyond the first screen, and only that station gets a
		// status server.
		String[] uris = uris(30);
		uris[12] = streamServer(200, "<html><body>1,1,2,3,1,64,News</body></html>");
		launch(stations(uris));
		row(1).performClick();
		pump();
		((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(12, 0);
		idle(0);
		trackInfo(12);
		infoDialog();

		// Recreation must bring back the open info dialog, the playing track's title and the
		// scroll position.
		controller.recreate();
		activity = (Radio196404) controller.get();
		pump();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Station 12" + System.getProperty("line.separator") + System.getProperty("line.separator") + "News", text(info, R.id.title_text));
		assertEquals("Station 1", text(R.id.track_title));
		assertEquals(12, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void recreationWhileTheListReloadsKeepsGettingAnAssetTrackInfo() throws Exception {
		Playlist saved = new Playlist.PlaylistExpander("Radio196404/radio_playlist_701547_669496_196404", "radio_playlist_701547_669496_196404")
				.expand(new String[]{"trackinfo_sample.mp3"}, new String[]{"Sample"}, new String[]{""}, new String[]{"ASSET"}).build();
		// Clearing the folder makes the asset path just the file name.
		saved.folder = null; // the asset lies at the assets' root
		launch(saved);
		List<Runnable> lookups = new ArrayList<>();
		// Background tasks are queued here and never run, so the lookup is still pending when the
		// activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		trackInfo(0);

		// Recreated while the lookup runs: the list is not back yet when the dialog is restored.
		controller.recreate();
		activity = (Radio196404) controller.get();
		pump();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The recreated screen starts its own lookup, so two lookups are queued.
		assertEquals(2, lookups.size());
	}

	@Test
	public void menuOpensTheOtherScreensAndThePreferences() throws Exception {
		launch(stations(uris(1)));
		List<String> opened = new ArrayList<>();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// Only items carrying an intent open another screen; each one is selected, and the started
		// activity's short class name is recorded in menu order.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getIntent() != null) {
				select(menu.getItem(i));
				opened.add(shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
			}
		}
		assertEquals("[.Radio196412, .Radio196414, .Radio196424, .PodcastPreferences]", opened.toString());
		// The screen's own shuffle item stays in the same menu.
		assertNotNull(menuItem(R.id.shuffle_mode_on));
	}
}
