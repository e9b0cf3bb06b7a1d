package com.brisatra.movetracker.map;

/** Lets tests of other packages read what Map keeps. */
public class MapAccess {
	public static java.util.Map<String, BuddyData> buddies(Map map) {
		return map.buddyDataMap;
	}
}
