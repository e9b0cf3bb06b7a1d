/*
 * Shows the map preference screen, where the map file and theme file entries each open a file
 * chooser activity. The chosen path returns through onActivityResult, which stores it in the
 * default shared preferences and shows it as that entry's summary. Request code 1 marks the map
 * file and 2 the theme file. When instance state is saved, a listener is registered that warns
 * with a toast if the tail-point count drops below 1.
 */
package com.brisatra.movetracker.map;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.brisatra.dirfileselector.FileSelector;
import com.brisatra.movetracker.R;

/**
 * the preferences-screen for mapping-related preferences (map file, theme file, tail-points)
 */
public class MapPreferences extends PreferenceActivity {
	private static final String TAG = "MapPreferencesActivity";
	private Preference map_path;
	private Preference theme_path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "started");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.map_preferences);
		map_path = findPreference("map_path");
		map_path.setSummary(map_path.getSharedPreferences().getString("map_path", ""));
		map_path.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent fileExploreIntent = new Intent(getBaseContext(), FileSelector.class);
				// The stored map path is handed to the chooser as the filePath extra, and request
				// code 1 tells onActivityResult to treat the result as a map file.
				fileExploreIntent.putExtra("filePath", map_path.getSharedPreferences().getString("map_path",
						""));
				fileExploreIntent.putExtra("fileExtension", "map"); // only offer map files
				startActivityForResult(fileExploreIntent, 1);
				return true;
			}
		});
		theme_path = findPreference("theme_path");
		// The theme entry uses the theme_path key but reads it through the map entry's
		// SharedPreferences handle.
		theme_path.setSummary(map_path.getSharedPreferences().getString("theme_path", ""));
		theme_path.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent fileExploreIntent = new Intent(getBaseContext(), FileSelector.class);
				fileExploreIntent.putExtra("filePath", map_path.getSharedPreferences().getString(
						"theme_path", ""));
				fileExploreIntent.putExtra("fileExtension", "xml"); // only offer XML files
				// Request code 2 routes the chosen XML file to the theme branch of
				// onActivityResult.
				startActivityForResult(fileExploreIntent, 2);
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Any result code other than RESULT_CANCELED counts as a selection, and the path is
		// expected in the FILE extra of the returned intent.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case (1):
				// return if new file was selected
				String filename = result.getExtras().getString("FILE");
				map_path.setSummary(filename);
				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor Ed = sharedPrefs.edit();
				// commit writes synchronously, so the new path is stored before this method
				// returns.
				Ed.putString("map_path", filename);
				Ed.commit();
				break;
			case (2):
				// return if new file was selected
				String filenameTheme = result.getExtras().getString("FILE");
				theme_path.setSummary(filenameTheme);
				sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				Ed = sharedPrefs.edit();
				Ed.putString("theme_path", filenameTheme);
				Ed.commit();
				break;
			}
		} else {
			// Only request code 2 has a cancel branch: cancelling the theme chooser stores an
			// empty theme path, while cancelling the map chooser keeps the previous map path.
			switch (requestCode) {
			case (2):
				// return if no theme was selected
				String filenameTheme = "";
				theme_path.setSummary(filenameTheme);
				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor Ed = sharedPrefs.edit();
				Ed.putString("theme_path", filenameTheme);
				Ed.commit();
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "stopped");
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		/**
		 * Listen for preferencesChanges. Simple plausibility-check for max amount of points.
		 */
		sharedPrefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key.equals("max_tail_points")) {
					// The stored text is parsed with 15 as the default, so non-numeric text throws
					// NumberFormatException; values below 1, such as 0 or -3, only raise the toast
					// and stay stored.
					if (Integer.parseInt(sharedPreferences.getString("max_tail_points", "15")) < 1) {
						Toast.makeText(MapPreferences.this, "Darf nicht 0 sein!", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}

		});
		SharedPreferences.Editor Ed = sharedPrefs.edit();
		Ed.commit();
	}
}
