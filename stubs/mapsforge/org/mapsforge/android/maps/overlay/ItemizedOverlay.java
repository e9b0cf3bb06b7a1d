// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.android.maps.Projection;

/** Draws item markers at their points and reports taps on them. */
public abstract class ItemizedOverlay extends Overlay {
	private final Drawable defaultMarker;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = boundCenter(defaultMarker);
	}

	/** Sets the bounds of a marker so that its centre lies on the item's point. */
	public static Drawable boundCenter(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return marker;
	}

	public abstract int size();

	protected abstract OverlayItem createItem(int index);

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(OverlayItem item) {
		return item.getMarker() != null ? item.getMarker() : defaultMarker;
	}

	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
		for (int i = 0; i < size(); i++) {
			OverlayItem item = createItem(i);
			if (item == null || item.getPoint() == null) {
				continue;
			}
			Point point = projection.toPoint(item.getPoint(), null, drawZoomLevel);
			Drawable marker = markerOf(item);
			Rect bounds = marker.copyBounds();
			marker.setBounds(bounds.left + point.x - drawPosition.x, bounds.top + point.y - drawPosition.y,
					bounds.right + point.x - drawPosition.x, bounds.bottom + point.y - drawPosition.y);
			marker.draw(canvas);
			marker.setBounds(bounds);
		}
	}

	@Override
	public boolean onTap(Point tapPixel, Projection projection, byte zoomLevel) {
		for (int i = size() - 1; i >= 0; i--) {
			OverlayItem item = createItem(i);
			if (item == null || item.getPoint() == null) {
				continue;
			}
			Point point = projection.toPoint(item.getPoint(), null, zoomLevel);
			if (markerOf(item).getBounds().contains(tapPixel.x - point.x, tapPixel.y - point.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
