/*
 * Abstract AppCompatActivity that every radio screen extends. onCreate has the subclass set its
 * layout, installs the toolbar as the action bar, sets the title and closes a disabled screen.
 * onPostCreate reads the theme's colorPrimary and passes it to the applyColors hook.
 * createOptionsMenu builds navigation items from the screens string array, and
 * onOptionsItemSelected starts the intent stored on each item. onPrepareOptionsMenu reads the
 * shuffle and repeat modes from the preferences the screens write.
 */
package com.mivorio.dev669496.app701547;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the radio screens: content layout with its toolbar as the action bar, title, the
 * enabled check, the colour hook, and the options menu entries that lead to the other screens of
 * the app and to the preferences.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/** Group of the menu items added here; each carries the intent of the screen it opens. */
	private static final int MENU_GROUP_SCREENS = 1000;

	/**
	 * isEnabled gives false for every key other than the exact, case-sensitive string "none", null
	 * included.
	 */
	public static class ActivityHelper {
		public ActivityHelper() {
		}

		/**
		 * The app gates no screen: "none" names no gating key and enables the screen.
		 */
		public boolean isEnabled(Context context, String key) {
			return "none".equals(key);
		}
	}

	/** Sets the content view; it must hold the Toolbar R.id.toolbar. */
	protected abstract void setContentLayout();

	protected String getActivityTitle() {
		// String.valueOf turns a null title into the text "null".
		return String.valueOf(this.getTitle());
	}

	/** Fully-qualified class names of the app's screens. */
	public String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isActivityEnabled() {
		return true;
	}

	/**
	 * Colours of the screen's controls: background -1 leaves it, foreground -1 means the colour of
	 * the toolbar theme. Called once the subclass has built its views.
	 */
	protected void applyColors(int background, int foreground) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, otherwise the toolbar lookup finds nothing.
		this.setContentLayout();
		Toolbar toolbar = this.findViewById(R.id.toolbar);
		if (toolbar != null) {
			this.setSupportActionBar(toolbar);
		}

		this.setTitle(this.getActivityTitle());
		// The default isActivityEnabled returns true, so only an override closes the screen;
		// finish comes after setup, so the layout and title are still built first.
		if (!this.isActivityEnabled()) {
			this.finish();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The theme colour is read only now, after the subclass has built its views; getColor
		// returns -1 when the theme does not define the attribute.
		TypedArray attributes = this.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
		int toolbarColor = attributes.getColor(0, -1);
		attributes.recycle();
		this.applyColors(toolbarColor, -1);
	}

	/**
	 * The flag argument exists from API 33 (TIRAMISU). RECEIVER_NOT_EXPORTED keeps other apps from
	 * sending to the screens' receivers; older releases fall back to the two-argument form.
	 */
	protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	protected void setActivityTitle(int titleRes) {
		// Unlike setTitle in onCreate, this does nothing when no support action bar was installed.
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		}
	}

	/**
	 * Adds one item for each other screen of getActivityClasses() that the manifest declares
	 * (titled with its label) and one for the preferences screen.
	 */
	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		PackageManager packageManager = this.getPackageManager();
		// Names are compared with the running class's full name, so the current screen is left out
		// of its own menu.
		for (String className : this.getActivityClasses()) {
			if (!className.equals(this.getClass().getName())) {
				ComponentName component = new ComponentName(this, className);
				try {
					CharSequence label = packageManager.getActivityInfo(component, 0).loadLabel(packageManager);
					menu.add(MENU_GROUP_SCREENS, Menu.NONE, Menu.NONE, label).setIntent(new Intent().setComponent(component));
				} catch (PackageManager.NameNotFoundException e) {
					// A screen the manifest does not declare cannot be started.
				}
			}
		}

		// The preferences item is always added last, in the same group, so the same selection path
		// opens it.
		menu.add(MENU_GROUP_SCREENS, Menu.NONE, Menu.NONE, R.string.options_menu_preferences).setIntent(new Intent(this, PodcastPreferences.class));
		return true;
	}

	/**
	 * Checks the shuffle and repeat entries that match the modes stored by the screens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The file name and the PLAYLIST_MODE and REPEAT_MODE keys must match what the screens
		// store; with nothing stored the menu shows SEQUENTIAL and OFF.
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev669496.app701547.AudioActivity", Context.MODE_PRIVATE);
		String order = preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
		String repeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		// Only exact enum names count: any other shuffle value checks shuffle off, and any repeat
		// value other than ONE_TRACK or ALL_TRACKS checks repeat off.
		this.checkItem(menu, Playlist.PlaybackOrder.SHUFFLE.name().equals(order) ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
		if (Playlist.RepeatMode.ONE_TRACK.name().equals(repeatMode)) {
			this.checkItem(menu, R.id.repeat_mode_single);
		} else if (Playlist.RepeatMode.ALL_TRACKS.name().equals(repeatMode)) {
			this.checkItem(menu, R.id.repeat_mode_all);
		} else {
			this.checkItem(menu, R.id.repeat_mode_off);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Ids missing from the current menu are skipped, so a screen whose menu lacks these entries
	 * still works.
	 */
	private void checkItem(Menu menu, int id) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setChecked(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only items added by createOptionsMenu carry this group and an intent; everything else
		// goes to the superclass.
		if (item.getGroupId() == MENU_GROUP_SCREENS && item.getIntent() != null) {
			this.startActivity(item.getIntent());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
