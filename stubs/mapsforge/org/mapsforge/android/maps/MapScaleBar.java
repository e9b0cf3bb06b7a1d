// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps;

/** Settings of the scale bar; the stand-in draws none, so they are taken and unused. */
public class MapScaleBar {
	public void setImperialUnits(boolean imperialUnits) {
	}

	public void setShowMapScaleBar(boolean showMapScaleBar) {
	}
}
