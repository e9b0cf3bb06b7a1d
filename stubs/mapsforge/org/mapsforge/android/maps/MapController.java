// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint center) {
		mapView.center = center;
		mapView.postInvalidate();
	}

	/** Zoom levels outside 0 to 22 are clamped. */
	public void setZoom(int zoom) {
		mapView.zoom = (byte) Math.max(0, Math.min(MapView.MAX_ZOOM, zoom));
		mapView.postInvalidate();
	}
}
