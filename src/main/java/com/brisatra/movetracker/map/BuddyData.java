/*
 * Holds the changing per-buddy drawing state: current and previous position, last angle, last
 * paint time, a moved flag and an alive flag, each read and written through its own getter and
 * setter.
 */
package com.brisatra.movetracker.map;

import org.mapsforge.core.GeoPoint;

/*
 * holder for dynamic buddy specific data regarding position, angle, paint time, and if he is
 * alive or not
 */
public class BuddyData {
	private GeoPoint pos;
	private GeoPoint lastPos;
	private Integer lastAngle;
	private Long lastPaintTime;
	private Boolean moved;
	private boolean alive;

	/**
	 * lastPos starts as null until setLastPos is called, and moved always starts false whatever is
	 * passed in; alive is unboxed into a primitive, so passing a null Boolean throws
	 * NullPointerException.
	 */
	public BuddyData(GeoPoint pos, int angle, long lastPaintTime, Boolean alive) {
		super();
		this.pos = pos;
		this.lastAngle = angle;
		this.lastPaintTime = lastPaintTime;
		this.moved = false;
		this.alive = alive;
	}

	public GeoPoint getLastPos() {
		return lastPos;
	}

	public void setLastPos(GeoPoint lastPos) {
		this.lastPos = lastPos;
	}

	public Integer getLastAngle() {
		return lastAngle;
	}

	public void setLastAngle(Integer lastAngle) {
		this.lastAngle = lastAngle;
	}

	public Long getLastPaintTime() {
		return lastPaintTime;
	}

	public void setLastPaintTime(Long lastPaintTime) {
		this.lastPaintTime = lastPaintTime;
	}

	public GeoPoint getPos() {
		return pos;
	}

	public void setPos(GeoPoint pos) {
		this.pos = pos;
	}

	public void setMoved(boolean moved) {
		this.moved = moved;
	}

	public Boolean getMoved() {
		return moved;
	}

	public void setAlive(boolean live) {
		this.alive = live;
	}

	public Boolean getAlive() {
		return alive;
	}

}
