/*
 * Draws stored routes on a mapsforge map. addTrack parses a GPX file through Tools.parseGPX into a
 * list of points under a name. drawOverlayBitmap projects each list at the current zoom into one
 * path and strokes it in magenta, cyan or yellow for the keys 1, 2 or 3. remove drops one route
 * and restart drops all of them; the concurrent map lets these run while a draw iterates without a
 * ConcurrentModificationException.
 */
package com.brisatra.movetracker.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.brisatra.movetracker.tools.Tools;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

public class TrackOverlay extends Overlay {
	int bitmapWidth;
	int bitmapHeight;
	Paint routePaint1;
	Paint routePaint2;
	Paint routePaint3;
	ConcurrentHashMap<String, ArrayList<GeoPoint>> tracksMap;

	public TrackOverlay(int max_tail_points, boolean show_names, String ownName, int width, int height) {
	}

	public TrackOverlay(int dpi, int maxTrackPoints, boolean showNames,
			String ownName, int bitmapWidth, int bitmapHeight) {
		super();
		this.bitmapWidth = bitmapWidth;
		this.bitmapHeight = bitmapHeight;

		float strokeWidth = 6;

		// Stroke width steps with screen density: for example a 320 dpi screen meets DENSITY_XHIGH
		// and gets 18 pixels, while anything below DENSITY_HIGH gets 6.
		if (dpi >= DisplayMetrics.DENSITY_XXHIGH) {
			strokeWidth = 24;
		} else if (dpi >= DisplayMetrics.DENSITY_XHIGH) {
			strokeWidth = 18;
		} else if (dpi >= DisplayMetrics.DENSITY_HIGH) {
			strokeWidth = 12;
		} else {
			strokeWidth = 6;
		}

		this.routePaint1 = new Paint();
		this.routePaint1.setStyle(Paint.Style.STROKE);
		this.routePaint1.setColor(Color.MAGENTA);
		// setColor resets alpha to the opaque color value, so setAlpha must follow it; 160 of 255
		// leaves the route partly see-through over the map.
		this.routePaint1.setAlpha(160);
		this.routePaint1.setStrokeWidth(strokeWidth);
		this.routePaint1.setStrokeCap(Paint.Cap.ROUND);
		this.routePaint1.setStrokeJoin(Paint.Join.ROUND);
		this.routePaint2 = new Paint();
		this.routePaint2.setStyle(Paint.Style.STROKE);
		this.routePaint2.setColor(Color.CYAN);
		this.routePaint2.setAlpha(160);
		this.routePaint2.setStrokeWidth(strokeWidth);
		this.routePaint2.setStrokeCap(Paint.Cap.ROUND);
		this.routePaint2.setStrokeJoin(Paint.Join.ROUND);
		this.routePaint3 = new Paint();
		this.routePaint3.setStyle(Paint.Style.STROKE);
		this.routePaint3.setColor(Color.YELLOW);
		this.routePaint3.setAlpha(160);
		this.routePaint3.setStrokeWidth(strokeWidth);
		this.routePaint3.setStrokeCap(Paint.Cap.ROUND);
		this.routePaint3.setStrokeJoin(Paint.Join.ROUND);

		this.tracksMap = new ConcurrentHashMap<String, ArrayList<GeoPoint>>();

	}

	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition,
			Projection projection, byte drawZoomLevel) {
		// smooth the drawing path
		DrawFilter filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG);
		// The filter clears no flags and adds anti-aliasing to every paint drawn on this canvas.
		canvas.setDrawFilter(filter);

		// The guard skips drawing when the paints were never created.
		if (this.routePaint1 != null) {

			for (Map.Entry<String, ArrayList<GeoPoint>> track : tracksMap
					.entrySet()) {

				ArrayList<GeoPoint> trackList = track.getValue();

				// A single point cannot form a line, so lists with fewer than two points are
				// skipped.
				if (trackList.size() >= 2) {
					Path path = new Path();

					for (int i = 0; i < trackList.size(); i++) {
						GeoPoint pos = trackList.get(i);

						Point point = projection.toPoint(pos, null,
								drawZoomLevel);

						// The first point starts the path with moveTo and each later one is joined
						// with lineTo; subtracting drawPosition turns projected map pixels into
						// overlay bitmap coordinates.
						if (i == 0)
							path.moveTo(
									(float) point.x - (float) drawPosition.x,
									(float) point.y - (float) drawPosition.y);
						else
							path.lineTo(
									(float) point.x - (float) drawPosition.x,
									(float) point.y - (float) drawPosition.y);
					}

					// The key must be an integer string: a non-numeric name makes parseInt throw
					// NumberFormatException, and numbers other than 1 to 3 build the path but draw
					// nothing.
					int trackno = Integer.parseInt(track.getKey());

					switch (trackno) {
					case 1:
						canvas.drawPath(path, routePaint1);
						break;
					case 2:
						canvas.drawPath(path, routePaint2);
						break;
					case 3:
						canvas.drawPath(path, routePaint3);
						break;
					}
				}
			}
		}
	}

	void addTrack(String trackName, String trackFile) {
		// The file is parsed before the duplicate check, and an existing name keeps its first
		// route, so replacing a route needs remove first.
		ArrayList<GeoPoint> trackList = Tools.parseGPX(trackFile);
		if (!tracksMap.containsKey(trackName)) {
			tracksMap.put(trackName, trackList);
		}
	}

	void remove(String trackName) {
		tracksMap.remove(trackName);
	}

	void restart(int maxTrackPoints, boolean showNames) {
		// Replacing the map rather than clearing it lets a draw already iterating the old map
		// finish on the old routes.
		this.tracksMap = new ConcurrentHashMap<String, ArrayList<GeoPoint>>();
	}
}
