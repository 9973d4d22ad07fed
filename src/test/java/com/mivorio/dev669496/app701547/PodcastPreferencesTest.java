/*
 * Opens the podcast preferences screen and checks that the default play mode starts as STREAM and
 * that the mode list offers STREAM then DOWNLOAD. It then picks the second entry through the real
 * list dialog and checks that this changes both the stored default and the row's summary.
 */
package com.mivorio.dev669496.app701547;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void screenListsPlayModesAndTheChosenOneIsTheDefault() {
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
				activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertArrayEquals(new CharSequence[] { PlayerType.STREAM.name(), PlayerType.DOWNLOAD.name() },
				mode.getEntryValues());
		assertEquals("Stream", mode.getSummary().toString());

		// The user taps the row and picks the second mode in the dialog.
		RecyclerView list = fragment.getListView();
		// The RecyclerView has no child rows until it is measured and laid out, so the first row
		// could not be clicked without this.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.getChildAt(0).performClick();
		// Running the main looper lets the click open the list dialog before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		assertEquals(2, choices.getCount());
		// Position 1 is DOWNLOAD, per the entry values checked above; the choice is stored once
		// the looper runs.
		choices.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
		assertEquals("Download", mode.getSummary().toString());
	}
}
