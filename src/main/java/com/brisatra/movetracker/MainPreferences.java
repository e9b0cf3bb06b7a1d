/*
 * Shows the app's settings screen, built from the preferences XML resource, and logs when the
 * screen is created and destroyed.
 */
package com.brisatra.movetracker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class MainPreferences extends PreferenceActivity {
	private static final String TAG = "PreferencesActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "started");

		super.onCreate(savedInstanceState);

		// PreferenceActivity stores each value changed on this screen in the default
		// SharedPreferences, where other code can read it.
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "stopped");
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The editor gets no changes before commit, so nothing new is written here.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();

		editor.commit();
	}
}
