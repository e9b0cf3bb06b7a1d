/*
 * Replays a recorded route through the real Main so its screen and log output can be inspected by
 * hand. The GPX file is parsed once into trkpt elements. Each element becomes a GPS fix handed to
 * the shadow LocationManager, and the main looper is idled so Main handles it before the next one.
 * Start is clicked before the first fix and Stop after the last, and only then are the views and
 * the log folder read.
 */
package com.brisatra.movetracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start: runs Main under Robolectric, the Android host, and plays the device's part. It presses
 * Start, replays the trkpt points of the GPX file given as -Dgpx=FILE as GPS fixes, presses Stop,
 * prints the screen and the log file (copied into target/), and saves the screen as target/main.png.
 * Run: mvn -q test -Dtest=MoveTrackerStart -Dgpx=FILE
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MoveTrackerStart {

	/**
	 * Returns the trimmed text of the first element with that tag anywhere below e, or null when
	 * there is none. This lets an absent ele, speed or time leave the fix's default in place.
	 */
	static String child(Element e, String tag) {
		NodeList nodes = e.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	@Test
	public void run() throws Exception {
		String gpx = System.getProperty("gpx");
		if (gpx == null) {
			throw new IllegalArgumentException("name a GPX file: -Dgpx=FILE");
		}
		// The parser is not namespace aware, so trkpt is matched by its tag name as written.
		NodeList trkpts = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(gpx))
				.getElementsByTagName("trkpt");

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.Button01).performClick();
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		long time = System.currentTimeMillis();
		for (int i = 0; i < trkpts.getLength(); i++) {
			Element p = (Element) trkpts.item(i);
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(Double.parseDouble(p.getAttribute("lat")));
			l.setLongitude(Double.parseDouble(p.getAttribute("lon")));
			if (child(p, "ele") != null) {
				l.setAltitude(Double.parseDouble(child(p, "ele")));
			}
			if (child(p, "speed") != null) {
				l.setSpeed(Float.parseFloat(child(p, "speed")));
			}
			// A point with a time keeps that time. A point without one comes main.interval seconds
			// after the previous point, and the first starts from the current clock. With an
			// interval of 5, three untimed points land 5, 10 and 15 s after the start.
			time = child(p, "time") != null ? Instant.parse(child(p, "time")).toEpochMilli() : time + main.interval * 1000L;
			l.setTime(time);
			// the GPS keeps to the requested interval
			l.setElapsedRealtimeNanos((i + 1) * main.interval * 1000000000L);
			shadowOf(lm).simulateLocation(l);
			shadowOf(Looper.getMainLooper()).idle();
		}
		main.findViewById(R.id.Button02).performClick();

		// The two arrays are parallel: the label at each index names the view at the same index.
		int[] values = { R.id.TextView01, R.id.TextView02, R.id.TextView03, R.id.TextView04, R.id.TextView05, R.id.TextView06 };
		String[] labels = { "latitude", "longitude", "distance", "time", "speed", "positions" };
		for (int i = 0; i < values.length; i++) {
			System.out.println(labels[i] + ": " + ((TextView) main.findViewById(values[i])).getText());
		}
		File dir = new File(Environment.getExternalStorageDirectory(), main.filePath);
		for (File f : dir.listFiles()) {
			// the host's storage is removed after the run: keep a copy
			File copy = new File("target", f.getName());
			Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("log file: " + copy.getPath());
			System.out.println(new String(Files.readAllBytes(copy.toPath())));
		}
		View screen = main.getWindow().getDecorView();
		// setup() has already laid out the decor view, so its size gives the size of the
		// screenshot.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			// PNG is lossless, so the quality value is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/main.png");
	}
}
