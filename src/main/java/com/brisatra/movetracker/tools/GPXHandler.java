/*
 * A SAX content handler that turns the trkpt and wpt elements of a GPX document into two lists of
 * GeoPoints. Coordinates are read from the start tag's lat and lon attributes, kept in fields, and
 * turned into a point when the matching end tag arrives. The lists are static, so Tools.parseGPX
 * reads the result through the static getters after the parse has finished.
 */
package com.brisatra.movetracker.tools;

import java.util.ArrayList;

import org.mapsforge.core.GeoPoint;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GPXHandler extends DefaultHandler {

	/**
	 * Shared by every instance; startDocument replaces both lists, so a getter returns only the
	 * points of the most recent parse.
	 */
	static ArrayList<GeoPoint> trackList = new ArrayList<GeoPoint>(),
			waypointList = new ArrayList<GeoPoint>();
	/**
	 * Set by a start tag and read by the matching end tag; nested or interleaved point elements
	 * would overwrite them.
	 */
	Double lat, lon;
	/**
	 * Cleared at each start tag and filled by characters; nothing in this handler reads it back.
	 */
	StringBuffer currentJunks = new StringBuffer();
	String currentValue = null;
	int progressValue = 0;
	Boolean trackTag = false;

	public GPXHandler() {
	}

	@Override
	public void startDocument() throws SAXException {
		// Fresh lists rather than clear(), so a list handed out after an earlier parse keeps its
		// points.
		trackList = new ArrayList<GeoPoint>();
		waypointList = new ArrayList<GeoPoint>();
	}

	public static ArrayList<GeoPoint> getTrackList() {
		return trackList;
	}

	public static ArrayList<GeoPoint> getWaypointList() {
		return waypointList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		currentJunks.setLength(0);

		if (localName.equals("trkpt")) {
			// A missing lat or lon attribute gives parseDouble a null, which throws
			// NullPointerException and aborts the parse.
			lat = Double.parseDouble(attributes.getValue("lat"));
			lon = Double.parseDouble(attributes.getValue("lon"));
		}
		
		if (localName.equals("wpt")) {
			lat = Double.parseDouble(attributes.getValue("lat"));
			lon = Double.parseDouble(attributes.getValue("lon"));
		}		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Matched on localName, which the parser fills only when namespace awareness is on, as
		// Tools.parseGPX sets it.
		if (localName.equals("trkpt")) {
			GeoPoint track = new GeoPoint(lat, lon);
			trackList.add(track);
			trackTag = false;
		}
		
		if (localName.equals("wpt")) {
			GeoPoint waypoint = new GeoPoint(lat, lon);
			waypointList.add(waypoint);
			trackTag = false;
		}		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

			currentJunks.append(new String(ch, start, length));
	}

}
