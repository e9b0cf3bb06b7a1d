// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps;

/** Settings of the scale bar; the stand-in draws none. */
public class MapScaleBar {
	boolean imperialUnits;
	boolean showMapScaleBar;

	public void setImperialUnits(boolean imperialUnits) {
		this.imperialUnits = imperialUnits;
	}

	public void setShowMapScaleBar(boolean showMapScaleBar) {
		this.showMapScaleBar = showMapScaleBar;
	}
}
