package com.brisatra.movetracker.altitude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.util.BitSet;
import java.util.Random;

/**
 * the altitude-display
 */
public class AltitudeView extends View {
	BitSet bits = new BitSet();
	/**
	 * Cleared after the first draw, so later redraws keep the zoom from addY/subY.
	 */
	Boolean firstRun = true;
	double[] altitudes = new double[0];
	Random random = new Random();
	/**
	 * Metres per screen pixel. Drawn height is altitude / multiplier.
	 */
	double multiplier = 1;

	public AltitudeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int maxX = canvas.getWidth();
		int maxY = canvas.getHeight();
		int offsetX = 0;
		int height = 0;

		/**
		 * stepX is the increment for x so that the track will fill the whole width of the screen
		 */
		double stepX = (float) maxX / altitudes.length;
		int lastX = 0;
		int newX = 0;
		Paint bgcol = new Paint();
		Paint col = new Paint();
		Paint linecol = new Paint();
		Paint scolor = new Paint();
		int i;
		double maxHeight = Double.MIN_VALUE;
		double minHeight = Double.MAX_VALUE;

		bgcol.setColor(Color.WHITE);
		canvas.drawPaint(bgcol); // clear screen

		/**
		 * find highest and lowest point for the needs of zooming and vertical resolution
		 */
		for (i = 0; i < altitudes.length; i++) {
			if (altitudes[i] < minHeight)
				minHeight = altitudes[i];
			if (altitudes[i] > maxHeight)
				maxHeight = altitudes[i];
		}

		/**
		 * the vertical scale is only computed from the highest point on the first draw,
		 * afterwards it is changed by zooming
		 */
		if (firstRun) {
			// Scales so the highest point reaches the top edge. For example, maxHeight 600 and
			// maxY 300 give 2.0, so 600 m is drawn 300 px high.
			multiplier = (float) maxHeight / (float) maxY;
			firstRun = false;
		}

		for (i = 0; i < altitudes.length; i++) {
			// Each sample gets a column of width stepX. With width 300 and 100 samples, stepX is
			// 3.0 and sample i spans x 3*i to 3*(i+1).
			newX = (int) (stepX * (i + 1));
			height = (int) (altitudes[i] / multiplier);
			/**
			 * fill the area below the track and draw the track itself as a 2 pixel high line on top of it
			 */
			col.setColor(Color.argb(255, 0, 191, 0));
			canvas.drawRect(lastX, maxY - height, newX, maxY, col);
			linecol.setColor(Color.BLACK);
			canvas.drawRect(lastX, maxY - height, newX, maxY - height + 2, linecol);
			lastX = newX;
		}
		scolor.setColor(Color.BLACK);
		scolor.setTextSize(20);
		DecimalFormat df = new DecimalFormat("0");
		/**
		 * paint a grid for better readable altitudes. here as decimal
		 */
		int lpos = 0;
		int laltitude = 0;
		// One order of magnitude below the top. 850 m gives floor(2.93) - 1 = 1, so lines every 10
		// m. 5 m gives 10^-1, which truncates to 0.
		int cm = (int) Math.pow(10, Math.floor(Math.log10(maxHeight)) - 1); // steps of 10, 100, 1000...
		// Keeps the step at least 1 so the grid loop always advances.
		if (cm < 1)
			cm = 1;
		for (laltitude = 0; laltitude < maxHeight; laltitude += cm) {
			// Uses the same multiplier as the profile, so grid labels line up with the drawn
			// heights.
			lpos = maxY - (int) (laltitude / multiplier);
			canvas.drawLine(offsetX, lpos, maxX - 1, lpos, scolor);
			canvas.drawText(df.format(laltitude), offsetX + 10, lpos, scolor);
		}

	}

	void addY() {
		// A smaller factor means fewer metres per pixel, so the profile grows taller. Below 0.2 the
		// step halves the factor, so it stays above zero.
		multiplier -= Math.min(0.1, multiplier / 2);
		invalidate(); // force redraw
	}

	void subY() {
		multiplier += 0.1;
		invalidate(); // force redraw
	}

	/**
	 * setter method for the altitudes.
	 * 
	 * @param altitudes
	 */
	void setAltitudes(double[] altitudes) {
		this.altitudes = altitudes;
	}

}
