/*
 * Holds one buddy's name, map position and alive flag as filled from a result line by
 * Tools.parseResultListLine.
 */
package com.brisatra.movetracker.tools;

import org.mapsforge.core.GeoPoint;

public class BuddyEntry {
	private String buddyName;
	private GeoPoint pos;
	/**
	 * Boxed, so it is null until setAlive runs; parseResultListLine sets it to false and then to
	 * true only for a trailing field "1".
	 */
	private Boolean alive;
	
	public String getBuddyName() {
		return buddyName;
	}

	public void setBuddyName(String buddyName) {
		this.buddyName = buddyName;
	}

	public GeoPoint getPos() {
		return pos;
	}

	public void setPos(GeoPoint pos) {
		this.pos = pos;
	}
	
	public Boolean getAlive() {
		return alive;
	}

	public void setAlive(Boolean live) {
		this.alive = live;
	}
	
}
