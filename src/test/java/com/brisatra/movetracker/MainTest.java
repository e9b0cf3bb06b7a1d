package com.brisatra.movetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	static Location fix(double lat, double lon, double alt, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setSpeed(5);
		l.setTime(time);
		l.setElapsedRealtimeNanos(time * 1000000L);
		return l;
	}

	static String record(Main main, int points) throws Exception {
		main.findViewById(R.id.Button01).performClick();
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < points; i++) {
			shadowOf(lm).simulateLocation(fix(48.1 + i * 0.001, 11.5, 500 + i, 1700000000000L + i * 10000));
			shadowOf(Looper.getMainLooper()).idle();
		}
		main.findViewById(R.id.Button02).performClick();
		File dir = new File(Environment.getExternalStorageDirectory(), main.filePath);
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		String text = new String(Files.readAllBytes(files[0].toPath()));
		files[0].delete();
		return text;
	}

	@Test
	public void recordsFixesAsGpxKmlAndFitlog() throws Exception {
		String[] marks = { "<trkpt", "<when>", "<pt tm" };
		for (int format = 1; format <= 3; format++) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("log_format", "" + format).commit();
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			String text = record(main, 4);
			assertEquals(text, 4, text.split(marks[format - 1], -1).length - 1);
			assertEquals("4", ((TextView) main.findViewById(R.id.TextView06)).getText().toString());
			assertEquals("48.10300", ((TextView) main.findViewById(R.id.TextView01)).getText().toString());
		}
	}
}
