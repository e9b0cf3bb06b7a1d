// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.core.GeoPoint;

/** Web-Mercator projection onto the pixel plane of 256-pixel tiles at a zoom level. */
public class Projection {
	static final int TILE_SIZE = 256;

	/** Returns the map pixel of a position, in out when it is given. */
	public Point toPoint(GeoPoint in, Point out, byte zoomLevel) {
		double mapSize = (double) TILE_SIZE * (1L << zoomLevel);
		double sinLatitude = Math.sin(Math.toRadians(in.getLatitude()));
		double x = (in.getLongitude() + 180) / 360 * mapSize;
		double y = (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * mapSize;
		if (out == null) {
			out = new Point();
		}
		out.set((int) Math.round(x), (int) Math.round(y));
		return out;
	}
}
