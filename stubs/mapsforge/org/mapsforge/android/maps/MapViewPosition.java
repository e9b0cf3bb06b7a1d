// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

/** Centre and zoom level of a MapView. */
public class MapViewPosition {
	private final GeoPoint mapCenter;
	private final byte zoomLevel;

	MapViewPosition(GeoPoint mapCenter, byte zoomLevel) {
		this.mapCenter = mapCenter;
		this.zoomLevel = zoomLevel;
	}

	public GeoPoint getMapCenter() {
		return mapCenter;
	}

	public byte getZoomLevel() {
		return zoomLevel;
	}
}
