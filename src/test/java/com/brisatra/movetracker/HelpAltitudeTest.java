/*
 * Checks the Help and Altitude screens that the Main menu opens. recordedMain records a track from
 * simulated fixes. The altitude tests then draw the profile view onto a 200 × 300 bitmap and read
 * back the grid labels and their y positions from the shadow canvas, before and after the zoom
 * buttons are pressed.
 */
package com.brisatra.movetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.brisatra.movetracker.altitude.Altitude;
import com.brisatra.movetracker.altitude.AltitudeView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HelpAltitudeTest {

	/**
	 * Starts recording, feeds one fix per altitude, 0.001° apart and 10 s apart, idling the looper
	 * so each reaches logPosition, then stops so the log is closed.
	 */
	static Main recordedMain(double... altitudes) {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.Button01).performClick();
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < altitudes.length; i++) {
			shadowOf(lm).simulateLocation(MainTest.fix(48.1 + i * 0.001, 11.5, altitudes[i], 1700000000000L + i * 10000));
			shadowOf(Looper.getMainLooper()).idle();
		}
		main.findViewById(R.id.Button02).performClick();
		return main;
	}

	/** Grid labels drawn by the profile, as text. */
	static String gridLabels(AltitudeView view) {
		// The 300 px height is the height used in the scale figures below.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			s.append(shadowOf(canvas).getDrawnTextEvent(i).text).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void menuOpensManual() {
		Main main = recordedMain(500);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.item02));
		Intent started = shadowOf(main).getNextStartedActivity();
		Help help = Robolectric.buildActivity(Help.class, started).setup().get();
		WebView web = (WebView) help.findViewById(R.id.WebView01);
		// The loaded page data must contain the manual's heading.
		assertTrue(shadowOf(web).getLastLoadData().data.contains("<h1>MoveTracker manual</h1>"));
	}

	@Test
	public void menuOpensProfileOfRecordedAltitudes() {
		Main main = recordedMain(30, 45, 60);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.item03));
		Intent started = shadowOf(main).getNextStartedActivity();
		// The altitudes arrive as String.valueOf of each double, hence "30.0" rather than "30".
		assertEquals("[30.0, 45.0, 60.0]", started.getStringArrayListExtra("track").toString());
		Altitude altitude = Robolectric.buildActivity(Altitude.class, started).setup().get();
		AltitudeView view = (AltitudeView) altitude.findViewById(R.id.altitudeView);
		// highest point at the top edge: 60 m over 300 px; grid every 1 m for heights under 100 m
		assertTrue(gridLabels(view).startsWith("0 1 2 "));
		// Labels 0 to 59, one per metre, give 60 entries.
		assertEquals(60, gridLabels(view).split(" ").length);
		altitude.findViewById(R.id.button1).performClick();
		altitude.findViewById(R.id.button2).performClick();
		altitude.findViewById(R.id.button2).performClick();
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// 0.2 m per px, one step taller and two flatter: 0.3 m per px, so label 30 sits at 300 - 30 / 0.3
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			if (shadowOf(canvas).getDrawnTextEvent(i).text.equals("30")) {
				// 300 - 30 / 0.3 = 200, checked within 1 px.
				assertEquals(300 - 30 / 0.3, shadowOf(canvas).getDrawnTextEvent(i).y, 1);
			}
		}
	}

	@Test
	public void zoomOnLowTrackAndScreenWithoutTrack() {
		Altitude altitude = Robolectric.buildActivity(Altitude.class,
				new Intent().putStringArrayListExtra("track", new ArrayList<String>(java.util.Arrays.asList("5", "10"))))
				.setup().get();
		AltitudeView view = (AltitudeView) altitude.findViewById(R.id.altitudeView);
		// Draws once before zooming, as the app does when the screen first appears.
		gridLabels(view);
		altitude.findViewById(R.id.button1).performClick();
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// 10 m over 300 px, one step taller halves the scale: label 1 sits at 300 - 1 / (10 / 300 / 2)
		assertEquals("1", shadowOf(canvas).getDrawnTextEvent(1).text);
		assertEquals(240, shadowOf(canvas).getDrawnTextEvent(1).y, 1);

		// An Altitude started without a track must take a zoom click and a draw without throwing.
		Altitude empty = Robolectric.buildActivity(Altitude.class).setup().get();
		empty.findViewById(R.id.button1).performClick();
		gridLabels((AltitudeView) empty.findViewById(R.id.altitudeView));
	}

	@Test
	public void gridStepsByOrderOfMagnitude() {
		Altitude altitude = Robolectric.buildActivity(Altitude.class,
				new Intent().putStringArrayListExtra("track", new ArrayList<String>(java.util.Arrays.asList("850", "120"))))
				.setup().get();
		AltitudeView view = (AltitudeView) altitude.findViewById(R.id.altitudeView);
		String labels = gridLabels(view);
		assertTrue(labels, labels.startsWith("0 10 20 "));
		// With a top of 850, the labels run 0, 10, … 840, and 850 itself gets none.
		assertTrue(labels.endsWith(" 840"));
	}
}
