// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.mapgenerator.MapGenerator;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;

/**
 * A map view without tiles: it clears to a plain colour and has its overlays draw themselves at
 * the current centre and zoom level.
 */
public class MapView extends View {
	static final int MAX_ZOOM = 22;
	GeoPoint center = new GeoPoint(0, 0);
	byte zoom = 14;
	private final MapController mapController = new MapController(this);
	private final MapScaleBar mapScaleBar = new MapScaleBar();
	private final Projection projection = new Projection();
	private final List<Overlay> overlays = new ArrayList<Overlay>() {
		@Override
		public boolean add(Overlay overlay) {
			overlay.setMapView(MapView.this);
			return super.add(overlay);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mapController;
	}

	public MapScaleBar getMapScaleBar() {
		return mapScaleBar;
	}

	public MapViewPosition getMapPosition() {
		return new MapViewPosition(center, zoom);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** Tiles are neither rendered nor downloaded here, so the source, map file and zoom buttons are taken and unused. */
	public void setMapGenerator(MapGenerator mapGenerator) {
	}

	public void setMapFile(File mapFile) {
	}

	public void setRenderTheme(File renderTheme) throws FileNotFoundException {
		if (!renderTheme.isFile()) {
			throw new FileNotFoundException(renderTheme.getPath());
		}
	}

	public void setBuiltInZoomControls(boolean builtInZoomControls) {
	}

	/** The map pixel of the view's top-left corner. */
	private Point drawPosition() {
		Point centerPixel = projection.toPoint(center, null, zoom);
		return new Point(centerPixel.x - getWidth() / 2, centerPixel.y - getHeight() / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(242, 239, 233));
		Point drawPosition = drawPosition();
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, drawPosition, projection, zoom);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lifting of a finger is handled, and it counts as a tap on the overlays, last
		// added first, even at the end of a drag. Unlike the mapsforge MapView, dragging does not
		// pan the map and pinching does not zoom.
		if (!isClickable() || event.getAction() != MotionEvent.ACTION_UP) {
			return isClickable();
		}
		Point drawPosition = drawPosition();
		Point tap = new Point(drawPosition.x + (int) event.getX(), drawPosition.y + (int) event.getY());
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(tap, projection, zoom)) {
				return true;
			}
		}
		return true;
	}
}
