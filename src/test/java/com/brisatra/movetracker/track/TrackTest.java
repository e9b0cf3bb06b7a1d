/*
 * Runs the Track search activity against a local stub server that serves route files from a
 * temporary folder. It checks the result list, downloads into the app's files folder, and the
 * hand-over of a route to Map. Searches and downloads run on background tasks, so waitFor() polls
 * with sleeps and idles the main looper until a condition holds. download() taps an entry,
 * confirms the question dialog and waits for a new download task to finish. One file lies near the
 * search point and one far away, so the search radius decides how many entries appear.
 */
package com.brisatra.movetracker.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.brisatra.movetracker.R;
import com.brisatra.movetracker.SettingsTest;
import com.brisatra.movetracker.map.Map;
import com.brisatra.movetracker.map.MapAccess;
import com.brisatra.movetracker.map.MapTest;
import com.brisatra.movetracker.tools.Tools;

import java.io.File;
import java.io.StringReader;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	StubServer server;
	File files;

	@Before
	public void setUp() throws Exception {
		MapTest.writeGpx(folder.getRoot(), "near tour.gpx", 47.5, 11.0, 5);
		MapTest.writeGpx(folder.getRoot(), "far.gpx", 52.5, 13.4, 5);
		// The server is stopped in tearDown, after every test.
		server = new StubServer(80, folder.getRoot());
		files = new File(Environment.getExternalStorageDirectory(), "Android/data/com.brisatra.movetracker/files");
		files.mkdirs();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The loop runs at most 200 rounds of 50 ms, about 10 s. Each round idles the main looper
		// so results posted by background work get delivered. The final assert fails if the
		// condition never became true.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	Track search(Intent intent) throws Exception {
		Track track = Robolectric.buildActivity(Track.class, intent).setup().get();
		// The search has answered once the list has an adapter.
		waitFor(() -> track.getListAdapter() != null);
		return track;
	}

	void download(Track track, int position) throws Exception {
		// The previous task is kept so the wait below can tell the new download apart from an
		// older one.
		android.os.AsyncTask<String, String, String> before = track.getTrack;
		ListView list = track.getListView();
		shadowOf(list).performItemClick(position);
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> track.getTrack != before && track.getTrack.getStatus() == android.os.AsyncTask.Status.FINISHED);
		// One more idle runs whatever the finished task posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchesNearMapCentreAndDrawsTheDownload() throws Exception {
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		MapAccess.center(map, new GeoPoint(47.51, 11.01));
		map.onOptionsItemSelected(new RoboMenuItem(R.id.item05));
		Intent request = shadowOf(map).getNextStartedActivityForResult().intent;
		Track track = search(request);
		assertEquals(1, track.getListAdapter().getCount());
		// The title keeps the space from the file name, while the saved file below has an
		// underscore in its place.
		assertEquals("near tour", track.trackList.get(0).title);
		// without its folder the download fails: the list stays and no file goes back
		assertTrue(files.delete());
		download(track, 0);
		assertTrue(!track.isFinishing());
		files.mkdirs();
		download(track, 0);
		// With the folder back, the download succeeds and Track finishes. In the run with
		// oneTourMode false below, it stays open instead.
		assertTrue(track.isFinishing());
		assertTrue(new File(files, "near_tour.gpx").isFile());
		shadowOf(map).receiveResult(request, Activity.RESULT_OK, shadowOf(track).getResultIntent());
		assertEquals(5, MapAccess.routePoints(map, "1"));
	}

	@Test
	public void longTracksAreThinnedToMaxTrackPoints() throws Exception {
		// A radius of 1000 also reaches the far file, and a limit of 3 points forces the
		// five-point routes to be thinned.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("max_track_points", "3").putString("tracks_perimeter", "1000").commit();
		Intent intent = new Intent().putExtra("latitude", 47.5).putExtra("longitude", 11.0).putExtra("oneTourMode", false);
		Track track = search(intent);
		assertEquals(2, track.getListAdapter().getCount());
		// Position 1 holds the near route, and with oneTourMode false the activity stays open
		// after the download.
		download(track, 1);
		assertTrue(!track.isFinishing());
		assertEquals(3, Tools.parseGPX(new File(files, "near_tour.gpx").getPath()).size());
	}

	@Test
	public void handlerConvertsValuesAndUnits() throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		xr.setContentHandler(new TrackHandler(new ProgressDialog(RuntimeEnvironment.getApplication())));
		// Metres become kilometres with two decimals, so 12340 gives "12.34 km". Units are added
		// to the point count and the ascent, and the link is kept as it is. The results are read
		// from the handler's static track list.
		xr.parse(new InputSource(new StringReader("<gpsies><tracks><track><title>A</title>"
				+ "<downloadLink>http://x/d?f=1</downloadLink><trackLengthM>12340</trackLengthM>"
				+ "<countTrackpoints>42</countTrackpoints><totalAscentM>100</totalAscentM></track></tracks></gpsies>")));
		TrackHashMap t = TrackHandler.getTrackList().get(0);
		assertEquals("12.34 km", t.get(TrackHashMap.KEY_TRACKLENGTHM));
		assertEquals("42 Punkte", t.get(TrackHashMap.KEY_COUNTTRACKPOINTS));
		assertEquals("100 hm", t.get(TrackHashMap.KEY_TOTALASCENTM));
		assertEquals("http://x/d?f=1", t.get(TrackHashMap.KEY_DOWNLOADLINK));
	}

	@Test
	public void menuOpensPreferencesAndSearchesAgain() throws Exception {
		Intent intent = new Intent().putExtra("latitude", 47.5).putExtra("longitude", 11.0).putExtra("oneTourMode", true);
		Track track = search(intent);
		assertEquals(1, track.getListAdapter().getCount());
		TrackPreferences prefs = SettingsTest.open(track, R.id.item01, TrackPreferences.class);
		// The default radius of 20 finds only the near file, as the count of 1 above shows.
		assertEquals("20", ((android.preference.EditTextPreference) prefs.findPreference("tracks_perimeter")).getText());
		PreferenceManager.getDefaultSharedPreferences(track).edit().putString("tracks_perimeter", "1000").commit();
		android.widget.ListAdapter before = track.getListAdapter();
		// Returning from the preferences starts a new search with the changed radius. Waiting for
		// a different adapter tells the new answer apart from the old one.
		track.onActivityResult(0, Activity.RESULT_OK, null);
		waitFor(() -> track.getListAdapter() != before);
		assertEquals(2, track.getListAdapter().getCount());
	}
}
