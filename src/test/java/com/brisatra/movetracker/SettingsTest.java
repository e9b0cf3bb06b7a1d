/*
 * Checks that Main's settings menu item opens MainPreferences with every preference key listed.
 * The open() helper is also used by the map and track tests.
 */
package com.brisatra.movetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Selects the menu item and takes the intent that the selection started. It checks that the
	 * intent targets the expected screen, then builds that screen from the same intent, as the app
	 * would start it.
	 */
	public static <T extends PreferenceActivity> T open(Activity from, int item, Class<T> screen) {
		from.onOptionsItemSelected(new RoboMenuItem(item));
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	@Test
	public void mainMenuOpensSettings() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		MainPreferences prefs = open(main, R.id.item01, MainPreferences.class);
		// A key that is missing from the screen makes findPreference return null, and the
		// assertion fails with that key's name.
		for (String key : new String[] { "log_format", "mapsource", "interval", "livetracking", "sendkey", "sms_activation",
				"sms_activation_key", "sms_tracking_activation", "email_sender", "email_receiver", "smtp_server",
				"smtp_username", "smtp_password" }) {
			assertNotNull(key, prefs.findPreference(key));
		}
	}
}
