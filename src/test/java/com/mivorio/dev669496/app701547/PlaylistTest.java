/*
 * Checks Playlist's navigation rules (advance and previous under each repeat mode and under
 * shuffle), how lists and items are matched, what out-of-range reads return, AudioItem parceling,
 * and which screens' resource arrays count as expandable. The list helper builds plain stream
 * items whose address and title both carry the index.
 */
package com.mivorio.dev669496.app701547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules of Playlist and AudioItem that the screens and the playback service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

	private static Playlist list(String id, int size) {
		final List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("http://example.com/" + i, "Station " + i, "", AudioItem.TrackType.STREAM));
		}
		final Playlist playlist = new Playlist(items);
		playlist.id = id;
		return playlist;
	}

	@Test
	public void advanceAndPreviousFollowOrderAndRepeatMode() {
		final Playlist p = list("a", 3);
		// A fresh list has no current item, so the first advance moves to index 0.
		assertTrue(p.advance(MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		assertFalse(p.advance(MANUAL)); // OFF: the end stays the end
		assertEquals(2, p.getCurrentIndex());
		p.previous();
		assertEquals(1, p.getCurrentIndex());
		p.setCurrentIndex(0);
		p.previous();
		assertEquals(0, p.getCurrentIndex());

		// ALL_TRACKS wraps both ways: previous from 0 goes to 2, and advance from 2 goes back to
		// 0.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.advance(MANUAL));
		assertEquals(0, p.getCurrentIndex());

		// ONE_TRACK repeats only when a track completes; a manual advance still moves on, from 0
		// to 1.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.advance(MANUAL));
		assertEquals(1, p.getCurrentIndex());

		// Under shuffle, each of 20 advances must land on a different, valid index even with
		// repeat off.
		p.order = Playlist.PlaybackOrder.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.OFF;
		for (int i = 0; i < 20; i++) {
			final int before = p.getCurrentIndex();
			assertTrue(p.advance(MANUAL));
			assertNotEquals(before, p.getCurrentIndex());
			assertTrue(p.isValidIndex(p.getCurrentIndex()));
		}
		assertFalse(list("b", 0).advance(MANUAL));
	}

	@Test
	public void listsAreMatchedByIdAndItemsByUriAndTitle() {
		final Playlist a = list("a", 3);
		assertTrue(a.matches(list("a", 1)));
		assertFalse(a.isSameObject(list("a", 1)));
		assertTrue(a.isSameObject(a));
		assertFalse(a.matches(list("b", 3)));
		assertFalse(a.matches(null));

		// This item has the same address and title as item 1 but a different description and type,
		// and indexOf still finds it; the renamed copy matches only by address.
		final AudioItem second = new AudioItem("http://example.com/1", "Station 1", "x", AudioItem.TrackType.FILE);
		final AudioItem renamed = new AudioItem("http://example.com/1", "Renamed", "", AudioItem.TrackType.STREAM);
		assertEquals(1, a.indexOf(second));
		assertEquals(-1, a.indexOf(renamed));
		assertEquals(1, a.indexOfUri(renamed.uri));
		assertEquals(-1, a.indexOfUri("http://example.com/9"));
		assertEquals(-1, a.indexOf(AudioItem.empty()));
		assertTrue(AudioItem.areSame(null, null));
		assertFalse(AudioItem.areSame(null, second));

		// Reads outside 0..size-1 return null or an empty address instead of throwing, and a fresh
		// list has no current item.
		assertNull(a.getItem(3));
		assertNull(a.getItem(-1));
		assertNull(a.getCurrentItem());
		assertEquals("", a.getUriAt(3));
		assertFalse(a.canPlay(-1));

		final Parcel parcel = Parcel.obtain();
		second.writeToParcel(parcel, 0);
		// The parcel must be rewound to the start before CREATOR reads it back.
		parcel.setDataPosition(0);
		final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameItem(second));
		assertEquals(AudioItem.TrackType.FILE, copy.streamType);
		assertEquals("x", copy.description);
	}

	@Test
	public void onlyListsWithPlsOrM3uAreExpandable() {
		final Context c = RuntimeEnvironment.getApplication();
		// Per the rule in the test name, the 04 and 24 arrays hold PLS or M3U entries, while the
		// 12 and 14 arrays do not.
		assertTrue(Playlist.isExpandable(c, R.array.Radio196404_track_types, R.array.Radio196404_track_files));
		assertTrue(Playlist.isExpandable(c, R.array.Radio196424_track_types, R.array.Radio196424_track_files));
		assertFalse(Playlist.isExpandable(c, R.array.Radio196412_track_types, R.array.Radio196412_track_files));
		assertFalse(Playlist.isExpandable(c, R.array.Radio196414_track_types, R.array.Radio196414_track_files));
	}
}
