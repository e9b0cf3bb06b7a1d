// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.core;

/** A WGS84 position in degrees, also kept as micro-degrees. */
public class GeoPoint {
	public final int latitudeE6;
	public final int longitudeE6;
	private final double latitude;
	private final double longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.latitudeE6 = (int) Math.round(latitude * 1E6);
		this.longitudeE6 = (int) Math.round(longitude * 1E6);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
