package com.mivorio.dev669496.app701547;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	/**
	 * Throws unless the base onCreate has already run. The old screen's l() is called and b is set
	 * only when the screen object actually changes. Message 1 is posted at most once.
	 */
	@Override
	public final void a() {
		PreferenceScreen screen = null;
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		screen = this.a_4.a(d_3, this.a_4.c);
		PreferenceManager preferenceManager = this.a_4;
		boolean result = false;
		if (screen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = screen;
			result = true;
		}
		if (result) {
			if (screen != null) {
				b = true;
				if (c_3 && !(e.hasMessages(1))) {
					e.obtainMessage(1).sendToTarget();
				}
			}
		}

		// The screen must contain a DEFAULT_PLAY_MODE ListPreference, because onResume uses this
		// field without a null check.
		playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			// While paused, changes are not tracked; onResume refreshes the play mode summary
			// instead.
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			sp.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only ListPreference changes update their summary; other keys are ignored.
		Preference preference = a(key);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}
	}
}
