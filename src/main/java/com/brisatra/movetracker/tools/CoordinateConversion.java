/*
 * Computes a UTM grid reference from a latitude and longitude on the WGS84 ellipsoid, using the
 * usual series expansion of the transverse Mercator projection around the zone's central meridian.
 * The result is a single string made of zone, band, easting and northing.
 */
package com.brisatra.movetracker.tools;

/**
 * Converts WGS84 latitude and longitude to UTM, e.g. "32U 691608 5335161" (zone and latitude
 * band, easting and northing in metres).
 */
public class CoordinateConversion {

	/**
	 * WGS84 equatorial radius in metres.
	 */
	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257223563;
	/**
	 * UTM scale factor on the central meridian.
	 */
	private static final double K0 = 0.9996;
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

	public String latLon2UTM(double latitude, double longitude) {
		// Longitude 11.575 gives floor(191.575 / 6) + 1 = 32; longitude 180 would give 61 and is
		// capped at 60.
		int zone = Math.min((int) Math.floor((longitude + 180) / 6) + 1, 60);
		// Latitude 48.137 gives floor(128.137 / 8) = 16, which is 'U'; latitudes outside the range
		// are clamped to 'C' or 'X'.
		char band = BANDS.charAt(Math.max(0, Math.min(BANDS.length() - 1, (int) Math.floor((latitude + 80) / 8))));

		// e2 is the squared first eccentricity and ep2 the squared second eccentricity, both
		// derived from the flattening.
		double e2 = F * (2 - F);
		double ep2 = e2 / (1 - e2);
		double phi = Math.toRadians(latitude);
		double sin = Math.sin(phi);
		double cos = Math.cos(phi);
		double n = A / Math.sqrt(1 - e2 * sin * sin);
		double t = Math.tan(phi) * Math.tan(phi);
		double c = ep2 * cos * cos;
		// The offset from the central meridian; zone 32's meridian is (32 - 1) * 6 - 180 + 3 = 9°.
		double a = cos * Math.toRadians(longitude - ((zone - 1) * 6 - 180 + 3));
		// The meridian arc length from the equator to the latitude, in metres.
		double m = A * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi
				- (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * phi)
				+ (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * phi)
				- (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * phi));

		// The false easting of 500000 keeps the eastings positive on both sides of the central
		// meridian.
		double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120) + 500000;
		double northing = K0 * (m + n * Math.tan(phi) * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720));
		// Southern latitudes get a false northing of 10,000,000 m, so their northings stay
		// positive.
		if (latitude < 0) {
			northing += 10000000;
		}
		return zone + "" + band + " " + Math.round(easting) + " " + Math.round(northing);
	}
}
