/*
 * Keeps at most maxTrackPoints positions per buddy in a ring buffer: the list grows by appending
 * until it is full, then each new point overwrites the oldest slot, and trackListPointer marks the
 * newest entry so readers can walk from oldest to newest.
 */
package com.brisatra.movetracker.map;

import java.util.ArrayList;

import org.mapsforge.core.GeoPoint;

/**
 * holder for a buddies tracking-points
 */
public class DynamicTrack {
	private ArrayList<GeoPoint> trackList;
	private int trackListPointer;
	private int maxTrackPoints;
	private String name;

	public DynamicTrack(String name, int maxTrackPoints) {
		this.name = name;
		this.maxTrackPoints = maxTrackPoints;
		// Starting the pointer at maxTrackPoints makes the first add wrap to index 0.
		this.trackListPointer = maxTrackPoints;
		this.trackList = new ArrayList<GeoPoint>();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/*
	 * Add position to buddies track history
	 */
	public void add(GeoPoint pos) {
		int i = 0;
		// Example with maxTrackPoints 3: the pointer goes 0, 1, 2 while the list fills by
		// appending, then wraps to 0 and the fourth point overwrites the first.
		if (trackListPointer < maxTrackPoints - 1)
			i = trackListPointer + 1;
		else
			i = 0;

		if (trackList.size() < maxTrackPoints)
			trackList.add(pos);
		else
			trackList.set(i, pos);

		trackListPointer = i;

	}

	public int getTrackListPointer() {
		return trackListPointer;
	}

	public ArrayList<GeoPoint> getTrackList() {
		return trackList;
	}

}
