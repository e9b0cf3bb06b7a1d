// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** An ItemizedOverlay that keeps its items in a list. */
public class ArrayItemizedOverlay extends ItemizedOverlay {
	private final List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

	public ArrayItemizedOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}

	public synchronized void addItem(OverlayItem overlayItem) {
		overlayItems.add(overlayItem);
		requestRedraw();
	}

	public synchronized void clear() {
		overlayItems.clear();
		requestRedraw();
	}

	@Override
	public synchronized int size() {
		return overlayItems.size();
	}

	@Override
	protected synchronized OverlayItem createItem(int index) {
		return index < overlayItems.size() ? overlayItems.get(index) : null;
	}
}
