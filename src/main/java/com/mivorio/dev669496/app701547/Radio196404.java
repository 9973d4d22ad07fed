/*
 * Runs a playlist screen that lists tracks in a RecyclerView and controls a bound AudioService by
 * sending it start-service intents with play, pause, stop, previous and next actions. The playlist
 * is either built at once from resource arrays or loaded and expanded by
 * Radio196404_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns service broadcasts into title, time, button
 * and blink changes, but only while the service plays this screen's playlist. onStart binds and
 * registers the receivers, and onStop unbinds and unregisters them, so the playlist and
 * audioService fields are shared state that every handler checks for null. Context menu entries
 * run a two-step permission flow (write settings, then storage) before setAsSound, and a track
 * info request goes through progress dialog 3, whose preparation starts an async fetch that leads
 * to dialog 2.
 */
package com.mivorio.dev669496.app701547;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the item click and context menu
 * listener of AudioListAdapter, so the row taps, the long-press menus and the buttons all land in
 * methods of this class.
 */
public class Radio196404 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity class; isActivityEnabled
	 * asks it with the key "none".
	 */
	private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();
	/**
	 * -1 means the theme index has not been resolved yet; onCreate fills it from AppInfo, and the
	 * share actions pass it to AppInfo.getAppName for the fallback text.
	 */
	int themeIndex = -1;
	private int backgroundColor;
	/**
	 * Together with pendingTrackIndex this holds a sound request while a permission dialog or the
	 * settings screen is open; -1 in either field means nothing is pending. Request codes 1, 2 and
	 * 3 map to sound types 1, 2 and 4 in setAsSound.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in the bundle and compared with the no_track string by the broadcast handlers.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused; showToast replaces its text and shows it again
	 * rather than building a new toast for each message.
	 */
	private Toast toast = null;
	/**
	 * Looked up lazily by setTimeText; the blink timer and the progress updater both act on this
	 * view, so it must be found before either can show anything.
	 */
	private TextView currentTimeView;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop so a pass over the cache cannot outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Both colours start as semi-transparent white and are replaced by applyThemeColors;
	 * accentColor tints the play, pause and stop icons and colours the title and time text.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * serviceBound is true only between onServiceConnected and disconnect or unbinding, while
	 * bindRequested is set as soon as bindService is called, so a bind still waiting for its
	 * connection is neither repeated by onStart nor missed by onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries both when the context
	 * menu is built and when a selected entry is handled.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	private boolean allowShare = false;
	private boolean showShareAction = false;
	/**
	 * Flipped on every blink tick so the time view alternates between visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity; showTrackInfo and the dialog 3 error paths use it to touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Connection for AudioService; onStart and playTrack bind with it and onStop unbinds it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance comes from the binder's serviceReference; the lines below check
			// it for null before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// The blink is stopped in onStop, so a paused playback of this playlist resumes
			// blinking here once the service is back.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service holds no playlist or an empty one, this screen's playlist is handed
			// over without auto-play. If the service already plays a matching playlist, the
			// activity takes the service's object instead, so both sides share one instance with
			// its current index and state, and the adapter is pointed at it. A service playing
			// some other playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
					if (audioListAdapter != null) {
						audioListAdapter.setPlaylist(audioPlaylist);
					}
				}

				// A pending auto-play starts track 0 once the service is present, and the flag is
				// cleared so it happens only once.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Connection for AudioCacheService; on connect it asks the service for this screen's cache
	 * file, and on disconnect it drops the cache service and the pending cacheRequest.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestCacheFile("Radio196404_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheRequest = null;
		}
	};
	/**
	 * True when the resource arrays describe a playlist that the manager must load or expand; it
	 * decides the loading path in onCreate, the save in onStop and the ad resume in onRestart, and
	 * it survives recreation through the bundle.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private PlaylistLoadTask cacheRequest;
	private SeekBar seekBar;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 shows; showTrackInfo fills them, onPrepareDialog
	 * copies them into views, and they are saved and restored through the bundle so the dialog
	 * survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3; a non-null value restored in onCreate marks a
	 * fetch that was in progress, and onPrepareDialog reads it to choose the fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * Running fetch task; cancelling dialog 3 or destroying the activity cancels it and sets this
	 * to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by isNewBadHtml; while a live stream's URL equals this value, onPrepareDialog
	 * skips the network fetch and shows empty shoutcast info at once. It is kept across recreation
	 * under the bundle key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * Each tick shows the time view if blinkOn is set and hides it otherwise, then flips blinkOn;
	 * starting from false, the first tick hides the time, the second shows it, and so on.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}

		}
	});
	/**
	 * Refreshes the position once and reschedules itself one second later only while the service
	 * reports playing, so the chain ends by itself when playback pauses or stops. A position of -1
	 * is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Without a seek bar only the time text is updated, and the next tick is
					// posted on the time view instead.
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}

			}
		}
	};

	/**
	 * Builds the share text for an item: the title followed by the non-empty parts of artist,
	 * album and year in brackets, then the URI when the item has a shareable URL. For title
	 * "Song", artist "A", no album and year "1999" the inner text is "Song (A, 1999)". The result
	 * is always passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}

				boolean hasAlbum;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}

				boolean hasYear;
				if (year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}

				// The brackets are added only when at least one of artist, album or year is
				// present, and commas appear only between parts that exist; with album "B" alone
				// the suffix is " (B)".
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}

						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}

					text = text + ")";
				}

				// The URI is separated from the text by one space, which is skipped when the text
				// is empty.
				if (item.hasShareableUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + item.uri;
				}
			} else {
				// With no title the URI itself becomes the text, and a null or empty URI gives an
				// empty string.
				text = item.uri;
				if (text != null && text.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Clears the running task and pending item at once, then posts the dialog work to the handler
	 * so view changes run on its thread. The posted step removes progress dialog 3, fills the
	 * track info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.trackInfoTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Info is used only when it is non-null and not the object returned by
					// ShoutcastInfo.empty(), compared by reference. A stream title is put after a
					// blank line, so title "Radio X" with stream title "Song" becomes "Radio X",
					// two line separators, then "Song".
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Five lines of stream status: online or offline (any non-zero online
						// value counts as online), current and unique listeners, peak listeners,
						// maximum listeners and bitrate, joined by the platform line separator.
						trackInfoShoutcast = new StringBuilder()
								.append(info.online != 0
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
								.append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners,
										Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
								.append(lineSeparator)
								.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
								.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared so sections left from an earlier track
					// are hidden, and the scroll offset resets so the new dialog opens at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}

	}

	/**
	 * Applies the order to the activity's playlist and to the service's playlist, which may be the
	 * same object after onServiceConnected, then stores the order name under "PLAYLIST_MODE" in
	 * the named preferences. commit writes synchronously; the toast appears only for a non-empty
	 * message, so the menu callers that pass null stay silent.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder order, String message) {
		if (this.playlist != null) {
			this.playlist.order = order;
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.order = order;
		}

		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev669496.app701547.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Same pattern as setPlaylistMode for the repeat mode: service first, then the activity's
	 * playlist, then the "REPEAT_MODE" preference, with a toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev669496.app701547.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button is shown and the play button hidden only when the service is playing and
	 * its playlist matches this screen's; in every other case play is shown. Missing buttons are
	 * looked up again on each call.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * False when the cache service is not bound or the URI is null or empty; otherwise checks
	 * whether a file exists at the path the cache service gives for the URI.
	 */
	private boolean cacheFileExists(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; a null URL gives false. With
	 * lastBadHtml null, any non-null URL is new.
	 */
	private boolean isNewBadHtml(String url) {
		boolean isNew;
		if (url != null && !url.equals(this.lastBadHtml)) {
			isNew = true;
		} else {
			isNew = false;
		}

		return isNew;
	}

	/**
	 * Records the request, then either asks for storage permission (after a rationale dialog when
	 * the platform says one should be shown) or, if it is already granted, sets the sound at once.
	 * A permission request comes back in onRequestPermissionsResult with the same request code 1,
	 * 2 or 3.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Any answer other than positive forgets the pending action.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Radio196404.this.pendingRequestCode = -1;
							Radio196404.this.pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored request code rather than the parameter, so the
							// request carries whatever is pending when the user answers.
							ActivityCompat.requestPermissions(Radio196404.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio196404.this.pendingRequestCode);
							break;
						default:
							Radio196404.this.pendingRequestCode = -1;
							Radio196404.this.pendingTrackIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Permission is already granted, so the sound is set at once
			// and the pending state is cleared.
			switch (requestCode) {
			// Request code 3 maps to sound type 4, the alarm sound type that getSoundTypeName
			// accepts.
			case 1:
				this.setAsSound(trackIndex, 1);
				break;
			case 2:
				this.setAsSound(trackIndex, 2);
				break;
			case 3:
				this.setAsSound(trackIndex, 4);
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Null and empty messages are dropped without touching the toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Opens the system screen for changing system settings for this package when the user agrees,
	 * with request code 50; onActivityResult picks the flow up again from there. A negative
	 * answer, any other button or a cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev669496.app701547"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Looks the time view up on first use; when it is not in the layout the call does nothing.
	 */
	private void setTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	/**
	 * A colour of -1 means the accent is taken from the toolbar theme attribute, and if that
	 * attribute resolves to 0 the previous accentColor stays. tintColor starts as the accent and
	 * is replaced by a blend with the toolbar theme when the theme exists. The accent is then
	 * applied to the play, pause and stop icons with SRC_IN and to the title and time text.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.accentColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeContext(this, themeResId));
			}
		} else {
			this.accentColor = color;
		}

		this.tintColor = this.accentColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.tintColor = ThemeUtils.blendThemeColor(ThemeUtils.getThemeContext(this, themeResId), this.accentColor);
		}

		ImageView imageView = this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		ImageView stopView = this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Stores the text in statusText before touching the view, so the saved state is right even
	 * when the view has not been found yet.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(title);
		}

	}

	/**
	 * Moves the playlist cursor, then starts playback only when the adapter gives an item at that
	 * index and the service is known. The service receives the playlist, player type 3 and no
	 * auto-play, then a play intent with the track index. titleView is cleared because
	 * updatePlaybackUi sets the title only when that field is null.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev669496.app701547.extra.TRACK_INDEX", index);
			this.startService(intent);
			this.titleView = null;
			// Without a live connection the same intent is used to bind, and onServiceConnected
			// refreshes the UI when the connection arrives; otherwise the UI is refreshed now.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}

	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, the item not a
	 * live stream, and telephony present when the type is ringtone (1). Each failure shows its own
	 * long toast; when all pass, SetRingtoneService is started with the item, the playlist folder
	 * and the sound type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.streamType.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev669496.app701547.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev669496.app701547.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Accepts only the sound types 1, 2 and 4 and throws IllegalArgumentException for any other
	 * value; every caller in this class passes one of those three.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
		case 1:
			name = this.getString(R.string.ringtone);
			break;
		case 2:
			name = this.getString(R.string.notification_sound);
			break;
		case 4:
			name = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Returns "radio_event".
	 */
	private static String buildEventKey() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a playlist descriptor (path, automatic source, current order, repeat off, this
	 * activity's class name) and stores it through the manager's static setter before the EXPAND
	 * intent is started, so it is already set when the intent is delivered. The intent names the
	 * resource arrays and the JSON file, asks for a save after expanding and starts the refresh
	 * spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio196404_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = "Radio196404/radio_playlist_701547_669496_196404";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.order = this.getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.activityClassName = this.getClass().getName();
		Radio196404_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILES_RES_ID", R.array.Radio196404_track_files);
		intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio196404_track_titles);
		intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio196404_track_descriptions);
		intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio196404_track_types);
		intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME", "Radio196404_playlist.json");
		intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the "listIndex" saved by savePlaybackState in this activity's own preferences, which are
	 * a different store from the named preferences used for the modes.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio196404));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// Auto-play starts track 0 when the service has a play pending, or when it is paused
			// on a different playlist; the && binds tighter than ||, so a service paused on this
			// same playlist is not restarted. The flag is cleared either way.
			if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isPlayPending() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}

				this.autoPlayPending = false;
			}

		}
	}

	/**
	 * Order comes from the activity's playlist first, then from the service, and is SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.PlaybackOrder getPlaylistMode() {
		Playlist.PlaybackOrder order = null;
		if (order == null) {
			if (this.playlist != null) {
				order = this.playlist.order;
			} else if (this.audioService != null) {
				order = this.audioService.getPlaybackOrder();
			} else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Leaves the time view visible, so stopping after a hide tick does not leave the time hidden;
	 * nothing happens while the view has not been found.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible (-1), plus the
	 * playlist's playback state name and current index. refreshPlaylistView reads "listIndex"
	 * back, which is how the list position survives a refresh.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null){
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null){
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}

		}
	}

	/**
	 * True only when the service is known and its playlist matches this screen's; the UI updates,
	 * the broadcast handling and the previous and next buttons all depend on this test.
	 */
	private boolean isPlayingPlaylist() {
		boolean playing;
		if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
			playing = true;
		} else {
			playing = false;
		}

		return playing;
	}

	/**
	 * Before Android M the settings write permission has no runtime check, so it counts as
	 * granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasPhone;
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		} else {
			hasPhone = true;
		}

		return hasPhone;
	}

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu; refreshSpinnerPending remembers a
	 * spinner start asked for before that, and needRefreshAction decides whether the refresh entry
	 * stays in the menu. Both flags are kept in the bundle.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinnerPending;
	private boolean needRefreshAction;

	/**
	 * Puts the spinner layout in the refresh item's action view, or marks it pending when the menu
	 * is not built yet so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_view);
			this.refreshSpinnerPending = false;
		} else {
			this.refreshSpinnerPending = true;
		}

	}

	/**
	 * Restores the plain refresh item and always clears the pending flag, so a later menu build
	 * does not start a spinner.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}

		this.refreshSpinnerPending = false;
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is read from the service
	 * only when titleView is null, which is the case after playTrack and onStop clear it; the time
	 * shows the service position or "0:00", and while playing the progress updater is rescheduled.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null && this.isPlayingPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.titleView == null) {
					this.setTrackTitle(this.audioService.getTrackTitle());
				}

				int position = this.audioService.getPosition();
				if (position != -1) {
					this.setTimeText(TimeFormatter.format(position));
				} else {
					this.setTimeText("0:00");
				}

				if (this.audioService.isPlaying() && this.currentTimeView != null) {
					// Removing any queued updater first keeps a single one-second chain; without
					// it every call would add another chain of ticks.
					this.currentTimeView.removeCallbacks(this.progressUpdater);
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}

			this.updatePlayButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Stores the current playlist through the manager's static setter and then starts the SAVE
	 * intent with the same JSON file name that the load and expand paths use.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.action.SAVE", null, this, Radio196404_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME", "Radio196404_playlist.json");
		Radio196404_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void setPlaylistBlock(Playlist newPlaylist) {
		// If the service holds no playlist, the new one is handed over directly. If the service's
		// playlist is this screen's own object, no index search is needed and only the playback
		// state is copied.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				if (!servicePlaylist.isSameObject(this.playlist)) {
					// A service playing a playlist that does not match the new one keeps its own,
					// and the method returns without handing anything over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// The service's index is kept when it still points at the item the service is
					// playing; otherwise the item is searched in the new playlist, first as an
					// item and then by URI. If the service's index 4 no longer holds its current
					// item and that item sits at 2 in the new list, the new playlist's cursor
					// becomes 2. An index of -1 or outside the list leaves the cursor unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			this.playTrack(position);
			buildEventKey();
			this.getString(R.string.Radio196404_activity_title);
		}
	}

	/**
	 * A background of -1 keeps the current background colour; the foreground is passed on, where
	 * -1 means the toolbar theme colour.
	 */
	@Override
	protected final void applyColors(int background, int foreground) {
		if (background != -1) {
			this.backgroundColor = background;
			LinearLayout controls = this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.backgroundColor);
			}
		}

		this.applyThemeColors(foreground);
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected reads both back. Track info (group 6) is offered only when the row has
	 * an item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.allowRingtone && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.allowNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.allowAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected final boolean isActivityEnabled() {
		return sharedHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Radio196404_activity_title);
	}

	/**
	 * The audio_main layout supplies the music_controls stub and the recycler that onCreate looks
	 * up.
	 */
	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 is the write settings screen; resultCode is not used, and canWriteSettings
	 * is checked again directly. When the permission is now granted and both pending values are
	 * set, the flow goes on to the storage permission step; otherwise the pending request is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and asks it to play the playlist's current index (0
	 * without a playlist); pause and stop only send their actions; every button needs the service
	 * to be known.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev669496.app701547.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev669496.app701547.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					buildEventKey();
					this.getString(R.string.Radio196404_activity_title);
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go to the service when it plays this playlist; otherwise only
				// the local cursor moves and the list is redrawn, without starting playback.
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Any order other than SEQUENTIAL counts as shuffle on, so a tap switches it back
				// to SEQUENTIAL.
				if (this.getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
				// toast; without a playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * The item id is the row position and the group id the action. Groups 1 to 3 ask for the write
	 * settings permission when needed, otherwise for storage permission, before a sound is set.
	 * Group 4 shares, group 6 opens the track info progress dialog, 11 and 12 download with and
	 * without auto-play, 13 cancels, 14 and 15 play, 16 and 17 pause and stop, 18 resets progress,
	 * 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		// An item id of -1 carries no row position and is passed to the superclass unhandled.
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (this.allowRingtone) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(1, position);
					} else {
						this.requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (this.allowNotification) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(2, position);
					} else {
						this.requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (this.allowAlarm) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(3, position);
					} else {
						this.requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (this.allowShare) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = this.buildNowPlayingText(audioItem);
							String shareText = nowPlaying;
							// When the built text is empty, the app name resolved with themeIndex
							// fills the listening_to format instead.
							if (nowPlaying.length() == 0) {
								shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						audioItem.streamType.isLive();
						// Only pendingTrack is set here; showing dialog 3 leads to
						// onPrepareDialog, which chooses and starts the fetch for this item.
						this.pendingTrack = audioItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					// Only cacheable items that are not live streams are downloaded; when the
					// cache service is not bound, the same request goes to AudioCacheService as a
					// DOWNLOAD intent with the auto-play flag in an extra.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.startDownload(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev669496.app701547.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", true);
							this.startService(intent);
						}

						buildEventKey();
						this.getString(R.string.Radio196404_activity_title);
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.startDownload(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev669496.app701547.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback for this
				// entry.
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				this.playTrack(position);
				buildEventKey();
				this.getString(R.string.Radio196404_activity_title);
				break;
			case 16:
				// Pause and stop are sent only when the service plays this playlist and canPlay
				// accepts the row; the service is first set to player type 3 without auto-play.
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(position)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(position)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				// When the service plays this playlist and the row can play, playback stops before
				// the saved progress is set to 0; otherwise only the progress is reset, which
				// needs the cache service. The list is redrawn only if a reset happened.
				if (this.audioService != null && this.playlist != null) {
					boolean progressReset = false;
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(position)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.stopPlayback();
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUriAt(position), 0);
						}

						progressReset = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUriAt(position), 0);
						progressReset = true;
					}

					if (progressReset) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev669496.app701547.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons, sets up the list, restores the
	 * track info and menu state, then chooses how the playlist is obtained before setting the
	 * volume stream, the ad view and the colours.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setActivityTitle(R.string.Radio196404_activity_title);
		ViewStub controlsStub = this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			// If inflation gives no view, the stub is hidden.
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = this.findViewById(R.id.stop);
		}

		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = this.findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
		// which lets it skip relayout of itself.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeIndex == -1) {
			this.themeIndex = AppInfo.getThemeIndex(this);
		}

		boolean hadTrackInfo = false;
		if (bundle != null) {
			// Chained assignment: the restored flag sets showingTrackInfo and hadTrackInfo
			// together, and hadTrackInfo is also set when a fetch was in progress.
			hadTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				hadTrackInfo = true;
			}

			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshSpinnerPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		this.autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from its JSON file through
		// the manager, and a plain playlist is built at once from the resource arrays and shown.
		// When the manager is already loading or expanding, no new request is sent; expandability
		// is computed only on a fresh start, and the spinner is shown if an expansion is running.
		if (!Radio196404_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio196404_track_types, R.array.Radio196404_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge;
				if (!this.showingTrackInfo && !hadTrackInfo) {
					// One day is passed as MAX_AGE_MILLISECS on a plain start.
					// When a track info dialog is being restored, 0 is passed instead.
					maxAge = DateUtils.DAY_IN_MILLIS;
				} else {
					maxAge = 0L;
				}

				Intent intent = new Intent("com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.action.LOAD", null, this, Radio196404_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME", "Radio196404_playlist.json");
				intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				this.startService(intent);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio196404/radio_playlist_701547_669496_196404";
				// fromResources returns the builder to keep using, so the result is assigned back
				// before the remaining fields are set.
				builder = builder.fromResources(this, R.array.Radio196404_track_files, R.array.Radio196404_track_titles, R.array.Radio196404_track_descriptions, R.array.Radio196404_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.order = this.getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshPlaylistView();
			}
		} else {
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio196404_track_types, R.array.Radio196404_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Radio196404_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// The volume keys control media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, this.findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 asks applyThemeColors for the toolbar theme colour.
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track info and keeps its inflated view in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Radio196404.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// removeDialog discards the cached dialog, so the next track info request
					// builds a fresh one; with no running task, cancelling only closes the dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share entry stays only when showShareAction is set; the refresh entry stays only when
	 * needRefreshAction is set, and a spinner asked for before the menu existed is started now
	 * that the item is there.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareIcon = menu.findItem(R.id.share);
			if (shareIcon != null) {
				shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareIcon != null) {
					shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareIcon.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinnerPending) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels any running fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrack = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// Share text prefers the service's track title, unless it equals the no_track string,
		// followed by the current item's URL when it is shareable; without a service track it is
		// built from the playlist's current item, and as a last resort from the app name.
		case R.id.share: {
			String text = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, title);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				text = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}

			String shareText = text.length() == 0
					? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex)) : text;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		// The list position is saved before expanding, so refreshPlaylistView can scroll back to
		// it when the expanded playlist arrives.
		case R.id.refresh:
			this.savePlaybackState();
			this.expandPlaylist();
			buildEventKey();
			this.getString(R.string.Radio196404_activity_title);
			handled = true;
			break;
		// The shuffle entries return false, so the superclass handler also sees them.
		case R.id.shuffle_mode_on:
			this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			handled = false;
			break;
		// The repeat entries count as handled only when a playlist exists; otherwise they fall
		// through to the superclass.
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// Always shows the no current track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the screen leaves the foreground.
		this.savePlaybackState();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View heading;
		View line;
		TextView text;
		// Each section (artist, album, year, shoutcast, description) is shown with its heading and
		// divider only when its text is non-empty, and all three views are hidden otherwise; an
		// empty title shows the track_has_no_title string.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				text = this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling at once would have no content height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A live stream with a new URL starts a URL fetch of shoutcast info, and a URL equal
			// to lastBadHtml shows empty info at once. A non-live asset is opened from the app's
			// assets and read by AssetInfoTask, and any other track is fetched by URI with
			// RemoteTrackInfoTask.
			AudioItem track = this.pendingTrack;
			if (track != null) {
				if (track.streamType.isLive()) {
					if (this.isNewBadHtml(track.uri)) {
						this.pendingTrack = track;
						Radio196404_ShoutcastInfoCallback shoutcastCallback = new Radio196404_ShoutcastInfoCallback(this, track);
						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(shoutcastCallback);
						this.trackInfoTask = urlTask;
						urlTask.execute(track.uri);
					} else {
						this.showTrackInfo(track, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrack = track;
					Radio196404_TrackMetadataCallback metadataCallback = new Radio196404_TrackMetadataCallback(this, track);
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
						this.trackInfoTask = assetTask;

						try {
							String path = track.uri;
							// A non-empty playlist folder is put in front of the asset name:
							// folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
							String folder = this.playlist != null ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							AssetFileDescriptor assetFD = this.getAssets().openFd(path);
							assetTask.execute(assetFD);
						} catch (IOException e) {
							// When the asset cannot be opened, the task and pending item are
							// cleared and an error runnable is posted so the user still gets a
							// reply.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrack = null;
							if (this.handler != null) {
								this.handler.post(new Radio196404_TrackInfoErrorRunnable(this, track));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataCallback);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(track.uri);
					}
				}
			} else if (this.handler != null) {
				// With no pending track, a runnable that reports no track info is posted instead.
				this.handler.post(new Radio196404_NoTrackInfoRunnable(this));
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 set sound types 1, 2 and 4 for the track stored in
		// pendingTrackIndex when the first permission was granted.
		switch (requestCode) {
		case 1:
			// grantResults can be empty when the request was interrupted.
			// The pending state is cleared for every request code, including ones passed to super.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are resumed on restart only for an expandable playlist.
		if (this.playlistExpandable) {
			AdManager.resume();
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrack != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
		}

		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate restores the default 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The default play mode from PodcastPreferences is read each time the screen starts.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binds with a START intent for player type 3 unless a bind is already live or waiting.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev669496.app701547.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev669496.app701547.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter;
		// Receivers are registered only when the field is null and onStop sets it back to null, so
		// one start-stop cycle registers each receiver once.
		if (this.audioReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev669496.app701547.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev669496.app701547.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev669496.app701547.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev669496.app701547.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev669496.app701547.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.registerLocalReceiver(this.audioReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev669496.app701547.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerLocalReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerLocalReceiver(this.playlistReceiver, intentFilter);
			}
		}

		// Refreshes right away for the case where the service is already known; otherwise
		// onServiceConnected does it.
		this.updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (this.playlistExpandable && !Radio196404_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistFile();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again. A bind still waiting for
		// its connection is unbound too.
		if (this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// The views are cleared so they are looked up again, and the title read again, after the
		// next start.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
		// Blinking and the progress ticks start again when the service reconnects after onStart.
		this.stopBlinking();
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Background pass that brings the cache entries of the playlist in line with file presence and
	 * the service's state, returning whether any entry changed. The activity field must be set
	 * before execute, and the loops check isCancelled so onStop's cancel ends a pass early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio196404 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean cleanupEnabled = CacheSettings.isCachingEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands for no
					// current item, so no row counts as current.
					AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameItem(currentItem);
							if (this.activity.cacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A downloaded flag is cleared when caching is off or the file is
								// gone; with caching on and the file missing, or with caching off
								// even though the file exists, the flag becomes false.
								if (cacheItem.downloaded && !(cleanupEnabled && this.activity.cacheFileExists(uri))) {
									this.activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued cacheable items that are not live
								// streams are started; rows marked playing or streaming that are
								// not the service's current item are set to STOPPED.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.streamType.isLive()) {
										this.activity.cacheService.startDownload(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change otherwise.
							if (samePlaylist && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded flags are checked.
					int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded
									&& !(cleanupEnabled && this.activity.cacheFileExists(uri))) {
								this.activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (this.activity.playlist != null) {
					AudioCacheService service = this.activity.cacheService;
				}

				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only for a pass that was not cancelled and reported a change.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist, so a service working on
	 * another playlist does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev669496.app701547.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.STATE");
					intent.getIntExtra("com.mivorio.dev669496.app701547.extra.PLAYER_TYPE", 0);
					// The STATE extra is converted by its enum name. Preparing and Playing show
					// pause and stop the blink, Stopped resets the progress and shows play, and
					// Paused shows play and starts the blink; the list is redrawn afterwards so
					// row states follow.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev669496.app701547.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra counts as position 0.
						int pos = intent.getIntExtra("com.mivorio.dev669496.app701547.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						int pos = intent.getIntExtra("com.mivorio.dev669496.app701547.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(pos));
					}
				} else if ("com.mivorio.dev669496.app701547.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.NOW_PLAYING_TEXT");
					// Empty now-playing text shows no_track; while the service is stopped and the
					// title is not already no_track, the new text is dropped and the title is
					// blanked.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}

					setTrackTitle(text);
				} else if (!"com.mivorio.dev669496.app701547.broadcast.TRACK_CHANGED".equals(action)) {
					if ("com.mivorio.dev669496.app701547.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces this screen's, a
	 * failed load starts an expansion, and an expansion error stops the spinner; a saved playlist
	 * needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isSame = false;

			if ("com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isSame is worked out against the old playlist before the loaded one replaces it.
				// Only then does the service get the new object handed over again. Moving this
				// test below the assignment would compare the new playlist with itself.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					isSame = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The order is read before the playlist field is replaced, so it is the old
				// playlist's order that carries over; repeat is always reset to OFF.
				Playlist.PlaybackOrder orderMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio196404_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = orderMode;
					setPlaylistBlock(playlist);
					refreshPlaylistView();
					// The loaded playlist is written back to the JSON file right away; the
					// expanded branch skips this because the expand request already asks for a
					// save.
					savePlaylistFile();
					// isSame is true only when the service exists and either holds no playlist or
					// holds one matching the old playlist, so the service receives the new object
					// even if setPlaylistBlock returned early.
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					isSame = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder orderMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio196404_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = orderMode;
					setPlaylistBlock(playlist);
					refreshPlaylistView();
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops after an expansion, even when the manager had no playlist to
				// give.
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// The status extra is converted by enum name, and only ERROR_EXPANDING acts,
					// by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev669496.app701547.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
