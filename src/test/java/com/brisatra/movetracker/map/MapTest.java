/*
 * Opens Map, mostly through Main's map button, and feeds it buddy positions through the
 * GPS_POSITION broadcast. It then checks markers, tails, move alarms, UTM snippets, routes picked
 * through FileSelector and reloading after a settings change. writeGpx makes the route files and
 * buddies() sends one position page. item() and markerResource() read back the overlay items and
 * the resource behind each marker. Each page line holds five semicolon-separated fields: a leading
 * 0, a name, latitude, longitude and a flag, optionally after an OK! line.
 */
package com.brisatra.movetracker.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.brisatra.dirfileselector.FileSelector;
import com.brisatra.movetracker.Main;
import com.brisatra.movetracker.R;
import com.brisatra.movetracker.SettingsTest;
import com.brisatra.movetracker.tools.CoordinateConversion;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Before;
import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	File files;

	@Before
	public void setUp() {
		files = new File(Environment.getExternalStorageDirectory(), "Android/data/com.brisatra.movetracker/files");
		// The folder is made before each test so route files can be written into it. The alarm
		// tone is then registered with a 300 ms duration and no preparation delay, so the player
		// can prepare it.
		files.mkdirs();
		// the device's part: the alarm tone can be played
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.brisatra.movetracker/" + R.raw.gpssendhorn),
				new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/**
	 * Writes a one-segment track of the given number of points. Each point is 0.001 degrees
	 * further north and east and 10 m higher than the one before. The track is named after the
	 * file without .gpx, and any file name is accepted.
	 */
	public static File writeGpx(File dir, String name, double lat, double lon, int points) throws Exception {
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write("<?xml version=\"1.0\"?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>"
				+ name.replace(".gpx", "") + "</name><trkseg>\n");
		for (int i = 0; i < points; i++) {
			w.write("<trkpt lat=\"" + (lat + i * 0.001) + "\" lon=\"" + (lon + i * 0.001) + "\"><ele>" + (500 + 10 * i)
					+ "</ele></trkpt>\n");
		}
		w.write("</trkseg></trk></gpx>\n");
		w.close();
		return f;
	}

	static Map openFromMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Button03 makes Main start Map, which is then built from that same intent.
		main.findViewById(R.id.Button03).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Map.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(Map.class, started).setup().get();
	}

	static void buddies(Activity from, String page) {
		// The page travels as the webpage extra, and the looper is idled so Map handles the page
		// before the test goes on.
		Intent i = new Intent("com.brisatra.movetracker.GPS_POSITION");
		i.putExtra("webpage", page);
		from.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// Map's move check compares wall-clock times
			Thread.sleep(5);
		} catch (InterruptedException e) {
		}
	}

	static OverlayItem item(Map map, int index) {
		try {
			// createItem is protected in ArrayItemizedOverlay, so it is reached by reflection, and
			// any failure becomes an assertion error.
			Method createItem = ArrayItemizedOverlay.class.getDeclaredMethod("createItem", int.class);
			createItem.setAccessible(true);
			return (OverlayItem) createItem.invoke(map.itemizedOverlay, index);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int markerResource(Map map, String name) {
		for (int i = 0; i < map.itemizedOverlay.size(); i++) {
			if (item(map, i).getTitle().equals(name)) {
				Bitmap b = ((BitmapDrawable) item(map, i).getMarker()).getBitmap();
				// A marker's bitmap may be derived from another bitmap, so the chain of source
				// bitmaps is followed back to the one loaded from a resource. A title with no
				// matching item gives 0.
				while (shadowOf(b).getCreatedFromResId() <= 0) {
					b = shadowOf(b).getCreatedFromBitmap();
				}
				return shadowOf(b).getCreatedFromResId();
			}
		}
		return 0;
	}

	@Test
	public void showsBuddiesWithTailsFromMain() {
		Map map = openFromMain();
		// Between the two pages the first buddy moves and the second stays. Both get a tail, and
		// the moved buddy's tail holds both of its positions.
		buddies(map, "OK!\n0;anna;48.2;11.6;1\n0;ben;48.3;11.7;1\n");
		buddies(map, "OK!\n0;anna;48.21;11.61;1\n0;ben;48.3;11.7;1\n");
		assertEquals(2, map.itemizedOverlay.size());
		assertEquals(2, map.dynamicTrackOverlay.tracksMap.size());
		assertEquals(2, map.dynamicTrackOverlay.tracksMap.get("anna").getTrackList().size());
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		map.mapView.draw(canvas);
		assertEquals(R.drawable.direction_arrow_move, markerResource(map, "anna"));
	}

	@Test
	public void movedStillAndNoSignal() {
		// With move detection on and a delay of 0, a move raises the alarm on the first page that
		// shows it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("start_detection", true).putString("check_for_move_delay", "0").commit();
		Map map = openFromMain();
		buddies(map, "0;anna;48.2;11.6;1\n0;ben;48.3;11.7;1\n");
		// The second buddy's last field of 0 gives it the no-signal arrow that is checked below.
		buddies(map, "0;anna;48.2;11.7;1\n0;ben;48.3;11.7;0\n");
		// anna moved east: alarm, centred on her, arrow turned to 90 degrees
		assertTrue(map.buddyDataMap.get("anna").getMoved());
		assertEquals(90, map.buddyDataMap.get("anna").getLastAngle().intValue());
		assertEquals("anna", map.centerObject);
		// The map centre follows the buddy that moved, which sits at latitude 48.2.
		assertEquals(48.2, map.mapView.getMapPosition().getMapCenter().getLatitude(), 1e-9);
		assertEquals(R.drawable.direction_arrow_nosignal, markerResource(map, "ben"));
		// anna stays: still arrow, alarm armed again
		buddies(map, "0;anna;48.2;11.7;1\n");
		assertFalse(map.buddyDataMap.get("anna").getMoved());
		assertEquals(R.drawable.direction_arrow_nomove, markerResource(map, "anna"));
	}

	@Test
	public void tapShowsUtmSnippet() {
		// Coordinate format 2 makes the snippet a UTM position: the zone with its band letter,
		// then easting and northing in metres.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("coord_format", "2").commit();
		Map map = openFromMain();
		buddies(map, "0;anna;43.642567;-79.387139;1\n");
		assertEquals("17T 630084 4833439", item(map, 0).getSnippet());
		map.mapController.setCenter(new GeoPoint(43.642567, -79.387139));
		// The map is centred on the buddy's marker, and lifting a touch at the view's centre opens
		// a dialog.
		map.mapView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.mapView.getWidth() / 2,
				map.mapView.getHeight() / 2, 0));
		assertNotNull(ShadowDialog.getLatestDialog());
		// A southern-hemisphere point converts the same way, with its own zone and band.
		assertEquals("56H 334901 6252289", new CoordinateConversion().latLon2UTM(-33.8568, 151.2153));
	}

	@Test
	public void routeChosenThroughFileSelectorIsDrawnAndRemoved() throws Exception {
		File gpx = writeGpx(files, "lake.gpx", 47.5, 11.0, 5);
		writeGpx(files, "notes.txt", 47.5, 11.0, 5);
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		map.onOptionsItemSelected(new RoboMenuItem(R.id.item02));
		Intent request = shadowOf(map).getNextStartedActivityForResult().intent;
		FileSelector selector = Robolectric.buildActivity(FileSelector.class, request).setup().get();
		ListView list = selector.getListView();
		assertEquals(3, list.getAdapter().getCount());
		// The entry at index 1 is picked. The selector then finishes, and its result intent is
		// passed to Map as the answer to Map's request.
		shadowOf(list).performItemClick(1);
		assertTrue(selector.isFinishing());
		shadowOf(map).receiveResult(request, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		// The route is stored under key "1" with all five points. The map centre lands at 47.502,
		// halfway between the first and last latitudes of 47.5 and 47.504.
		assertEquals(5, map.trackOverlay.tracksMap.get("1").size());
		assertEquals(47.502, map.mapView.getMapPosition().getMapCenter().getLatitude(), 1e-9);
		// The chosen path is saved as trackFile1, which a newly started Map reads to draw the
		// route again.
		assertEquals(gpx.getPath(), PreferenceManager.getDefaultSharedPreferences(map).getString("trackFile1", ""));

		// kept for the next start
		Map again = Robolectric.buildActivity(Map.class).setup().get();
		assertEquals(5, again.trackOverlay.tracksMap.get("1").size());
		again.onOptionsItemSelected(new RoboMenuItem(R.id.item01));
		assertTrue(again.trackOverlay.tracksMap.isEmpty());
		// Removing routes clears the overlay and saves trackFile1 as an empty string. The default
		// of "x" tells an empty value apart from a missing one.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(map).getString("trackFile1", "x"));
	}

	@Test
	public void menuOpensMapPreferencesAndMapReloads() {
		Map map = openFromMain();
		// The tail limit starts at 15.
		assertEquals(15, map.max_tail_points);
		MapPreferences prefs = SettingsTest.open(map, R.id.item06, MapPreferences.class);
		prefs.findPreference("map_path").getOnPreferenceClickListener().onPreferenceClick(null);
		Intent chooser = shadowOf(prefs).getNextStartedActivityForResult().intent;
		// The map chooser asks for files ending in map and answers through the FILE extra.
		assertEquals("map", chooser.getStringExtra("fileExtension"));
		shadowOf(prefs).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("FILE", "/maps/bavaria.map"));
		// cancelling another map choice keeps the theme
		PreferenceManager.getDefaultSharedPreferences(map).edit().putString("theme_path", "/maps/theme.xml").commit();
		prefs.findPreference("map_path").getOnPreferenceClickListener().onPreferenceClick(null);
		shadowOf(prefs).receiveResult(shadowOf(prefs).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		PreferenceManager.getDefaultSharedPreferences(map).edit().putString("max_tail_points", "2").commit();
		// This call makes Map read its settings again, picking up the new map file, the kept theme
		// and the tail limit of 2.
		map.onActivityResult(0, Activity.RESULT_OK, null);
		assertEquals("/maps/bavaria.map", map.map_path);
		assertEquals("/maps/theme.xml", map.theme_path);
		buddies(map, "0;anna;48.1;11.1;1\n");
		buddies(map, "0;anna;48.2;11.1;1\n");
		buddies(map, "0;anna;48.3;11.1;1\n");
		// With the limit at 2, three positions leave only the last two in the tail.
		assertEquals(2, map.dynamicTrackOverlay.tracksMap.get("anna").getTrackList().size());
	}
}
