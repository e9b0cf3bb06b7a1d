/*
 * Shows a settings screen built from the track_preferences XML resource, logging under one tag
 * when the activity is created and destroyed.
 */
package com.brisatra.movetracker.track;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brisatra.movetracker.R;

public class TrackPreferences extends PreferenceActivity {

	private static final String TAG = "TrackPreferencesActivity";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "started");
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.track_preferences);	
    }
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "stopped");
		super.onDestroy();
	}
	
	 @Override
     protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
    
            // Commit the default shared preferences
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.commit();
	 }
	
	
}
