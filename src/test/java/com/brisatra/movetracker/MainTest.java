/*
 * Drives Main by pressing its start and stop buttons and feeding simulated GPS fixes, then checks
 * the log file it leaves and the values on screen, once for each log format. LogFile is also
 * called directly to fix the exact text of one point in each format. The Tools helpers for
 * distance, bearing and GPX reading are checked against fixed numbers. fix() builds every location
 * used. record() runs one full start, replay and stop cycle and returns the text of the single log
 * file.
 */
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

import com.brisatra.movetracker.tools.Tools;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.GeoPoint;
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
		// Elapsed realtime follows the fix time, in milliseconds times 1 000 000, so fixes 10 000
		// ms apart are also 10 s apart on that clock.
		l.setElapsedRealtimeNanos(time * 1000000L);
		return l;
	}

	static String record(Main main, int points) throws Exception {
		main.findViewById(R.id.Button01).performClick();
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < points; i++) {
			// Each fix lies 0.001 degrees further north, 1 m higher and 10 s later than the one
			// before, so four fixes end at latitude 48.103. The looper is idled after each fix so
			// Main handles it before the next one arrives.
			shadowOf(lm).simulateLocation(fix(48.1 + i * 0.001, 11.5, 500 + i, 1700000000000L + i * 10000));
			shadowOf(Looper.getMainLooper()).idle();
		}
		main.findViewById(R.id.Button02).performClick();
		File dir = new File(Environment.getExternalStorageDirectory(), main.filePath);
		File[] files = dir.listFiles();
		// Exactly one file must be there; it is deleted below so that the next format's run again
		// finds only its own file.
		assertEquals(1, files.length);
		String text = new String(Files.readAllBytes(files[0].toPath()));
		files[0].delete();
		return text;
	}

	@Test
	public void recordsFixesAsGpxKmlAndFitlog() throws Exception {
		String[] marks = { "<trkpt", "<when>", "<pt tm" };
		for (int format = 1; format <= 3; format++) {
			// The format is stored as a string and written before the activity is built, so the
			// new Main records in that format.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("log_format", "" + format).commit();
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			String text = record(main, 4);
			// The limit -1 keeps trailing empty pieces, so the number of pieces minus one equals
			// the number of marks even when the text ends with one; four fixes must give four
			// marks.
			assertEquals(text, 4, text.split(marks[format - 1], -1).length - 1);
			assertEquals("4", ((TextView) main.findViewById(R.id.TextView06)).getText().toString());
			// The last fix is shown with five decimals: 48.1 + 3 × 0.001 gives "48.10300".
			assertEquals("48.10300", ((TextView) main.findViewById(R.id.TextView01)).getText().toString());
		}
	}

	@Test
	public void logFileFormats() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		LogData l = new LogData();
		l.location = fix(48.123456, 11.5, 512.4, 1700000090900L);
		l.heartRate = 120;
		// Coordinates are rounded to five decimals (48.123456 becomes 48.12346) and altitude to a
		// whole number (512.4 becomes 512). The fitlog tm of 90 is the 90 900 ms after the start
		// time passed to gpxFileWrite, in whole seconds.
		String[] expected = { "<trkpt lat=\"48.12346\" lon=\"11.50000\"> </trkpt>",
				"<gx:coord>11.50000 48.12346 512</gx:coord>", "<pt tm=\"90\" lat=\"48.12346\" lon=\"11.50000\" ele=\"512\" hr=\"120\" />" };
		String[] ends = { ".gpx", ".kml", ".fitlog" };
		for (int format = 1; format <= 3; format++) {
			LogFile logFile = new LogFile();
			// The name "12:30.5" becomes the file 12-30-5 with the format's extension, which is
			// the path read back below.
			assertTrue(logFile.logFileInit("logs", format, true, "12:30.5", true));
			logFile.gpxFileWrite(l, 1700000000000L);
			logFile.gpxFileExit("logs", "12:30.5");
			logFile.gpxFileClose();
			String text = new String(Files.readAllBytes(new File(root, "logs/12-30-5" + ends[format - 1]).toPath()));
			assertTrue(text, text.contains(expected[format - 1]));
		}
		LogFile gpx = new LogFile();
		// With the third argument false, the GPX point carries elevation, time, speed and heart
		// rate, unlike the empty points written in the loop above.
		gpx.logFileInit("logs", 1, false, "full", true);
		TimeZone zone = TimeZone.getDefault();
		// A default zone other than UTC checks that the written time is still given in UTC with a
		// Z. The old zone is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			gpx.gpxFileWrite(l, 0);
		} finally {
			TimeZone.setDefault(zone);
		}
		gpx.gpxFileClose();
		String text = new String(Files.readAllBytes(new File(root, "logs/full.gpx").toPath()));
		assertTrue(text, text.contains("<ele>512</ele> <time>2023-11-14T22:14:50Z</time>")
				&& text.contains("<speed>5.00</speed> <heartrate>120</heartrate>"));
	}

	@Test
	public void distanceAngleAndGpxParsing() throws Exception {
		// Distances are in kilometres, so one degree of latitude gives about 111.19. The same
		// point twice must give exactly 0.
		assertEquals(111.19, Tools.calcExactDistance(48, 11, 49, 11), 0.01);
		assertEquals(0, Tools.calcExactDistance(40.026, 11.5, 40.026, 11.5), 0);
		// The angle is the bearing in degrees clockwise from north, from the second point to the
		// first: east gives 90, west 270 and south 180.
		assertEquals(90, Tools.calcAngle(48, 11.1, 48, 11), 1e-9);
		assertEquals(270, Tools.calcAngle(48, 11, 48, 11.1), 1e-9);
		assertEquals(180, Tools.calcAngle(47.9, 11, 48, 11), 1e-9);
		File f = File.createTempFile("route", ".gpx");
		Files.write(f.toPath(), ("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"1\" lon=\"2\"/>"
				+ "<trk><trkseg><trkpt lat=\"47.5\" lon=\"11\"/><trkpt lat=\"47.6\" lon=\"11.1\"/></trkseg></trk></gpx>").getBytes());
		// Only trkpt elements count, so the wpt is skipped and two points remain, in file order.
		ArrayList<GeoPoint> points = Tools.parseGPX(f.getPath());
		assertEquals(2, points.size());
		assertEquals(47.6, points.get(1).getLatitude(), 1e-9);
	}
}
