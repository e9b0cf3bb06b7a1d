package com.brisatra.movetracker.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.ArrayWayOverlay;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

/**
 * Draws the dynamic tracks of the buddies. Each track is a ring buffer (an
 * ArrayList) with the size of the number of tail points, so that the recent
 * part of a track wanders across the map.
 */
public class DynamicTrackOverlay extends Overlay {
	ConcurrentHashMap<String, DynamicTrack> tracksMap;
	Paint tracksPaint;
	Paint paint;
	int maxTrackPoints;
	Paint textPaint;
	Paint circlePaint;
	Paint rectanglePaint;
	Paint framePaint;
	boolean showNames;
	String ownName;
	int frameOffset;
	int rectangleOffset;
	int bitmapWidth;
	int bitmapHeight;
	float density;
	ArrayWayOverlay objectTracksOverlay;

	public DynamicTrackOverlay(float density, int dpi, int maxTrackPoints,
			boolean showNames, String ownName, int bitmapWidth, int bitmapHeight) {
		super();
		this.density = density;
		this.maxTrackPoints = maxTrackPoints;
		this.showNames = showNames;
		this.ownName = ownName;
		this.bitmapWidth = bitmapWidth;
		this.bitmapHeight = bitmapHeight;

		float strokeWidth = 6;

		// Thresholds choose line width and label padding. frameOffset exceeds rectangleOffset so
		// the grey frame shows around the white box.
		if (dpi >= DisplayMetrics.DENSITY_XXHIGH) {
			strokeWidth = 24;
			frameOffset = 10;
			rectangleOffset = 4;
		} else if (dpi >= DisplayMetrics.DENSITY_XHIGH) {
			strokeWidth = 18;
			frameOffset = 7;
			rectangleOffset = 3;
		} else if (dpi >= DisplayMetrics.DENSITY_HIGH) {
			strokeWidth = 12;
			frameOffset = 5;
			rectangleOffset = 2;
		} else {
			strokeWidth = 6;
			frameOffset = 3;
			rectangleOffset = 1;
		}

		this.paint = new Paint();
		this.tracksMap = new ConcurrentHashMap<String, DynamicTrack>();

		tracksPaint = new Paint();
		int brown = Color.argb(255, 156, 93, 82);
		tracksPaint.setColor(brown);
		// 1 px on and 2*strokeWidth off, with round caps, yields dots. At 240 dpi these are 12 px
		// dots every 25 px.
		float[] intervals = { 1, 2 * strokeWidth };
		PathEffect tpe = new DashPathEffect(intervals, 0);
		tracksPaint.setPathEffect(tpe);
		tracksPaint.setStyle(Paint.Style.STROKE);
		tracksPaint.setStrokeCap(Paint.Cap.ROUND);
		tracksPaint.setStrokeWidth(strokeWidth);

		circlePaint = new Paint();
		circlePaint.setColor(Color.GREEN);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeCap(Paint.Cap.ROUND);
		circlePaint.setStrokeWidth(3);

		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setStrokeWidth(2);

		rectanglePaint = new Paint();
		rectanglePaint.setColor(Color.WHITE);
		rectanglePaint.setStrokeWidth(0);

		framePaint = new Paint();
		framePaint.setColor(Color.GRAY);
		framePaint.setStrokeWidth(1);
	}

	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition,
			Projection projection, byte drawZoomLevel) {
		// smooth the drawing path
		DrawFilter filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG);
		canvas.setDrawFilter(filter);

		if (this.paint != null) {

			// Iteration over a ConcurrentHashMap does not throw ConcurrentModificationException if
			// addTrackPos runs meanwhile.
			for (Map.Entry<String, DynamicTrack> track : tracksMap.entrySet()) {
				/**
				 * A ring buffer is taken, with a pointer at the newest point,
				 * so drawing starts at the point after it, which is the oldest
				 * one. If the pointer is still at the end, the track continues
				 * to grow from the beginning.
				 * 
				 * Otherwise when the dynamic track hit the end, it will start
				 * dropping the first points
				 */
				DynamicTrack dynamicTrack = track.getValue();
				ArrayList<GeoPoint> trackList = dynamicTrack.getTrackList();
				int trackListPointer = dynamicTrack.getTrackListPointer();

				// A track with fewer than two points draws no path and no label.
				if (trackList.size() >= 2) {
					Path path = new Path();

					// Oldest part, from the slot after the newest point to the end. This is empty
					// when the pointer sits on the last index.
					for (int i = trackListPointer + 1; i < trackList.size(); i++) {
						GeoPoint pos = trackList.get(i);

						Point point = projection.toPoint(pos, null,
								drawZoomLevel);

						// The path starts at the oldest point. Example: size 5 and pointer 2 give
						// the order 3, 4, 0, 1, 2.
						if (i == trackListPointer + 1) {
							path.moveTo(
									(float) point.x - (float) drawPosition.x,
									(float) point.y - (float) drawPosition.y);
						} else
							path.lineTo(
									(float) point.x - (float) drawPosition.x,
									(float) point.y - (float) drawPosition.y);

					}

					// Newer part, from index 0 up to and including the newest point.
					for (int i = 0; i <= trackListPointer; i++) {
						GeoPoint pos = trackList.get(i);

						Point point = projection.toPoint(pos, null,
								drawZoomLevel);

						// Starts the path here only when the first loop drew nothing. Otherwise
						// this joins on from index size-1.
						if (i == 0 && trackListPointer == (trackList.size() - 1))
							path.moveTo(
									(float) point.x - (float) drawPosition.x,
									(float) point.y - (float) drawPosition.y);
						else
							path.lineTo(
									(float) point.x - (float) drawPosition.x,
									(float) point.y - (float) drawPosition.y);
					}
					// draw driven part of track
					canvas.drawPath(path, tracksPaint);

					/*
					 * place buddy name next to last point
					 */
					GeoPoint pos = trackList.get(trackListPointer);
					// The label is anchored at the newest point.
					Point point = projection.toPoint(pos, null, drawZoomLevel);

					/**
					 * We only show tracknames if it is switched on in the
					 * preferences and if its not our own track AND if the
					 * position has a real position (not 0/0)
					 */
					if (this.showNames) {
						// A zero latitudeE6 or a zero longitudeE6 alone is enough to suppress the
						// label.
						if (!dynamicTrack.getName().equals(ownName)
								&& pos.latitudeE6 != 0 && pos.longitudeE6 != 0) {
							drawBoundedText(point.x - drawPosition.x, point.y
									- drawPosition.y, canvas, dynamicTrack.getName());
						}
					}
				}
			}
		}
	}

	private void drawBoundedText(int x, int y, Canvas canvas, String name) {

		// x and y are canvas-relative. Labels whose anchor lies off the canvas are skipped.
		if (x >= 0 && x < canvas.getWidth() && y >= 0
				&& y < canvas.getHeight()) {
			this.textPaint.setTextSize(20 * density); // 20 scalable pixels for
														// MapView

			Rect bounds = new Rect();
			this.textPaint.getTextBounds(name, 0, name.length(), bounds);
			// Shifts the text right of the anchor by bitmapWidth.
			x += bitmapWidth;
			// Moves the baseline down by half the text height so the text sits roughly centred on
			// the point's y.
			y += bounds.height() / 2;

			// The larger grey rectangle is drawn first and the white one over it. This leaves a
			// border of frameOffset - rectangleOffset, e.g. 3 - 1 = 2 px at low dpi.
			canvas.drawRect(bounds.left + x - frameOffset,
					bounds.top + y - frameOffset,
					bounds.right + x + frameOffset, bounds.bottom + y
							+ frameOffset, this.framePaint);
			canvas.drawRect(bounds.left + x - rectangleOffset,
					bounds.top + y - rectangleOffset,
					bounds.right + x + rectangleOffset, bounds.bottom + y
							+ rectangleOffset, this.rectanglePaint);
			canvas.drawText(name, 0, name.length(), x, y, this.textPaint);
		}

	}

	void addTrackPos(String trackName, GeoPoint pos) {

		/*
		 * create or get track
		 */
		if (!tracksMap.containsKey(trackName)) {
			DynamicTrack dynamicTrack = new DynamicTrack(trackName,
					this.maxTrackPoints);
			tracksMap.put(trackName, dynamicTrack);
		}
		DynamicTrack dynamicTrack = tracksMap.get(trackName);
		dynamicTrack.add(pos);
	}

	void restart(int maxTrackPoints, boolean showNames) {
		this.maxTrackPoints = maxTrackPoints;
		this.showNames = showNames;
		// Drops every track, so all tracks are rebuilt with the new size.
		this.tracksMap = new ConcurrentHashMap<String, DynamicTrack>();
	}

}
