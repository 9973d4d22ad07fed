/*
 * Repeats a caller-supplied Runnable on the main thread. start posts a loop that runs the tick and
 * then reposts itself, and stop clears the flag and removes the pending post. The running flag
 * keeps a second start from posting a second loop, which would double the tick rate.
 */
package com.mivorio.dev669496.app701547;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main looper every 500 ms while started.
 */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; does nothing while already started. */
	public void start() {
		if (!this.running) {
			this.running = true;
			// The first tick comes one interval after start, not at once.
			this.handler.postDelayed(this.loop, INTERVAL_MS);
		}
	}

	/** Drops the pending tick; the caller restores what the ticks changed. */
	public void stop() {
		this.running = false;
		this.handler.removeCallbacks(this.loop);
	}
}
