// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;

/** A layer drawn over the map by its MapView. */
public abstract class Overlay {
	private MapView mapView;

	/** Called by the MapView whose overlay list takes this overlay. */
	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	/** Called by the MapView on each draw. */
	public void draw(Canvas canvas, Point drawPosition, Projection projection, byte zoomLevel) {
		// This draws straight onto the view's canvas, unlike the mapsforge Overlay, which is a
		// thread that renders into its own bitmap.
		drawOverlayBitmap(canvas, drawPosition, projection, zoomLevel);
	}

	/**
	 * Draws the overlay; drawPosition is the map pixel of the canvas' top-left corner.
	 */
	protected abstract void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection,
			byte drawZoomLevel);

	/** Called by the MapView with the tapped map pixel; true when the tap is taken. */
	public boolean onTap(Point tapPixel, Projection projection, byte zoomLevel) {
		return false;
	}

	public void requestRedraw() {
		if (mapView != null) {
			mapView.postInvalidate();
		}
	}
}
