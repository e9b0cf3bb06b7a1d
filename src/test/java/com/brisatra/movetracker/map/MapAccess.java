/*
 * Exposes Map's package-private buddy map, map controller and route overlay so tests in other
 * packages can read them or move the map; routePoints gives 0 for an unknown route.
 */
package com.brisatra.movetracker.map;

import org.mapsforge.core.GeoPoint;

/** Lets tests of other packages read and steer what Map keeps. */
public class MapAccess {
	public static java.util.Map<String, BuddyData> buddies(Map map) {
		return map.buddyDataMap;
	}

	public static void center(Map map, GeoPoint center) {
		map.mapController.setCenter(center);
	}

	public static int routePoints(Map map, String route) {
		return map.trackOverlay.tracksMap.containsKey(route) ? map.trackOverlay.tracksMap.get(route).size() : 0;
	}
}
