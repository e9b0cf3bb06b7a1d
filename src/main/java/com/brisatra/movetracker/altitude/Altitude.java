package com.brisatra.movetracker.altitude;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.brisatra.movetracker.R;

import java.util.ArrayList;

/**
 * The main-frame of the altitude-view
 * @see <code>AltitudeView</code>
 */
public class Altitude extends Activity {
	AltitudeView AV;
	double altitudes[];

	/**
	 * Zooms the altitude-display up and down
	 * 
	 * @param view
	 */
	public void myClickHandler(View view) {
		// button1 lowers the metres-per-pixel factor in AltitudeView (taller profile); button2
		// raises it (flatter profile).
		switch (view.getId()) {
		case R.id.button1:
			AV.addY();
			break;
		case R.id.button2:
			AV.subY();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.altitude);
		// The "track" extra carries altitudes as strings. Without it, the view keeps an empty
		// profile.
		ArrayList<String> alt = getIntent().getStringArrayListExtra("track");
		AV = (AltitudeView) findViewById(R.id.altitudeView);
		if (alt != null) {
			altitudes = new double[alt.size()];
			convertStringListToTrack(altitudes, alt);
			AV.setAltitudes(altitudes);
		}
	}

	/**
	 * Copies the list in order, so altitudes must hold at least stringList.size() entries. A
	 * non-numeric entry makes parseDouble throw NumberFormatException.
	 */
	public void convertStringListToTrack(double[] altitudes,
			ArrayList<String> stringList) {
		int i;
		String altitude;
		for (i = 0; i < stringList.size(); i++) {
			altitude = stringList.get(i);
			altitudes[i] = Double.parseDouble(altitude);
		}
	}
}
