/*
 * Shares static state for subclasses. When capturePending is set, the receiver stores the current
 * item from the first STATE_CHANGED broadcast that reports Paused in pausedItem and clears the
 * flag. Later pauses are then ignored until the flag is set again.
 */
package com.mivorio.dev669496.app701547;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {

	static AudioServiceReceiver audioServiceReceiver;
	static boolean capturePending;
	static AudioItem pausedItem;

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only handle playback state changes
			if (intent != null && "com.mivorio.dev669496.app701547.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				// Get the playback state
				String state = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.STATE");

				// valueOf needs the state extra to hold the exact name of a PlaybackState
				// constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						if (capturePending) {
							pausedItem = intent.getParcelableExtra("com.mivorio.dev669496.app701547.extra.CURRENT_ITEM");
							capturePending = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}

}
