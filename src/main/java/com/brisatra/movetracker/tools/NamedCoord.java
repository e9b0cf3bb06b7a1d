/*
 * Pairs a name with a GeoPoint read from a message. Callers must check pos for null before using
 * it.
 */
package com.brisatra.movetracker.tools;

import org.mapsforge.core.GeoPoint;

/**
 * A named position; pos stays null when the line had no coordinates.
 */
public class NamedCoord {
	private String name;
	private GeoPoint pos;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public GeoPoint getPos() {
		return pos;
	}

	public void setPos(GeoPoint pos) {
		this.pos = pos;
	}
}
