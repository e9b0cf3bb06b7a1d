/*
 * Static helpers that read text from files and streams, split plain-text server responses into
 * coordinate, buddy and message entries, run a GPX file through GPXHandler, and compute distances
 * and bearings between latitude and longitude pairs. The response parsers work by repeated indexOf
 * and substring on a separator, then convert decimal commas to dots before parseDouble. parseGPX
 * relies on GPXHandler's static track list, which holds the points of the most recent parse.
 */
package com.brisatra.movetracker.tools;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.mapsforge.core.GeoPoint;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Tools {

	private final static String TAG = "Tools";

	public static String readFileAsString(String filePath) throws java.io.IOException {

		// The buffer is sized from the file length when the method is called; File.length() gives
		// 0 for a missing file, and FileInputStream then throws FileNotFoundException.
		byte[] buffer = new byte[(int) new File(filePath).length()];
		BufferedInputStream f = null;
		try {
			f = new BufferedInputStream(new FileInputStream(filePath));
			f.read(buffer);
		} finally {
			// A failure on close is swallowed so that it cannot replace an exception already
			// thrown by the read.
			try {
				if (f != null) {
					f.close();
				}
			} catch (IOException ignored) {
			}
		}
		// Bytes are decoded with the platform default charset.
		return new String(buffer);
	}

	public static ArrayList<NamedCoord> parseWebPage(String webPage) {

		ArrayList<NamedCoord> valueList = new ArrayList<NamedCoord>();

		// Only text followed by "<br>" becomes an entry; for "a;1;2<br>b;3;4" only "a;1;2" is
		// parsed, because the tail has no separator.
		int separatorPos = webPage.indexOf("<br>");
		while (separatorPos != -1) {
			String line = webPage.substring(0, separatorPos);
			valueList.add(parseLine(line));
			webPage = webPage.substring(separatorPos + 4);
			separatorPos = webPage.indexOf("<br>");
		}

		return valueList;
	}

	public static NamedCoord parseLine(String line) {

		NamedCoord namedCoord = new NamedCoord();

		// Newlines are removed anywhere in the line, so a line break inside a field does not end
		// up in the name.
		line = line.replace("\n", "");

		// format: name;latitude;longitude
		int separatorPos = line.indexOf(";");
		// A line with no ";" gives an empty NamedCoord, and one with a single ";" gives only a
		// name with no position.
		if (separatorPos != -1) {
			String Token = line.substring(0, separatorPos);
			namedCoord.setName(Token);
			line = line.substring(separatorPos + 1);

			separatorPos = line.indexOf(";");
			if (separatorPos != -1) {
				Token = line.substring(0, separatorPos);
				String Token_2 = line.substring(separatorPos + 1);
				// Everything after the second ";" is the longitude; "home;48,1;11,5" gives the
				// name "home" and position (48.1, 11.5).
				namedCoord.setPos(new GeoPoint(Double.parseDouble(Token
						.replace(',', '.')), Double.parseDouble(Token_2
						.replace(',', '.'))));
			}

		}

		return namedCoord;
	}

	public static void parseWebPage2(String webPage,
			ArrayList<BuddyEntry> buddiesList, ArrayList<MessageEntry> messagesList) {

		// Text after the last "\n" is not parsed, so the final line counts only if it ends with a
		// newline.
		int separatorPos = webPage.indexOf("\n");
		while (separatorPos != -1) {
			String line = webPage.substring(0, separatorPos);

			// Blank lines and "OK!" status lines are skipped; any other line is handed on whole.
			if ((!line.substring(0, line.length()).equals(""))
					&& (!line.substring(0, line.length()).equals("OK!"))) {
				parseResultListLine(line, buddiesList, messagesList);
			}

			webPage = webPage.substring(separatorPos + 1);
			separatorPos = webPage.indexOf("\n");
		}

	}

	public static void parseResultListLine(String line,
			ArrayList<BuddyEntry> buddiesList, ArrayList<MessageEntry> messagesList) {

		ArrayList<String> valueList = new ArrayList<String>();

		int TokenCounter = 0;

		// Splits on every ";", so there is one more value than separators; empty fields are kept
		// as empty strings.
		int separatorPos = line.indexOf(";");
		while (separatorPos != -1) {
			String Token = line.substring(0, separatorPos);
			valueList.add(Token);
			line = line.substring(separatorPos + 1);
			separatorPos = line.indexOf(";");
			TokenCounter++;
		}

		String Token = line.substring(0, line.length());
		valueList.add(Token);

		// type "0" is a buddy position, type "1" a message
		if (valueList.get(0).equals("0")) {
			BuddyEntry buddyEntry = new BuddyEntry();
			buddyEntry.setBuddyName(valueList.get(1));
			// "0;buddy;48,1;11,5;1" gives name "buddy", position (48.1, 11.5) and alive true; with
			// fewer than four fields get() throws IndexOutOfBoundsException to the caller.
			buddyEntry.setPos(new GeoPoint(Double.parseDouble(valueList.get(2)
					.replace(',', '.')), Double.parseDouble(valueList.get(3)
					.replace(',', '.'))));
			buddyEntry.setAlive(false);
			// The alive field is optional; a missing field or any value other than "1" leaves it
			// false.
			if (valueList.size() > 4) {
				if (valueList.get(4).equals("1")) {
					buddyEntry.setAlive(true);
				}
			}
			buddiesList.add(buddyEntry);

		} else if (valueList.get(0).equals("1")) {
			MessageEntry messageEntry = new MessageEntry();
			messageEntry.setName(valueList.get(1));
			messageEntry.setMessage(valueList.get(2));
			messagesList.add(messageEntry);
		}

	}

	public static ArrayList<GeoPoint> parseGPX(String trackFile) {

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Needed so the handler sees filled localName values such as "trkpt".
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			// do not resolve external entities
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			GPXHandler gPXHandler = new GPXHandler();
			xr.setContentHandler(gPXHandler);


			// The path is turned into a file URI that the reader opens itself.
			xr.parse("file://" + trackFile);


		} catch (Exception e) {

			Log.e(TAG, e.toString());
			// a file that can't be read or parsed gives no points
			return new ArrayList<GeoPoint>();
		}

		// Returns the static list of the last parse.
		return GPXHandler.getTrackList();
	}

	/**
	 * Reads until end of stream and returns the bytes decoded with the platform default charset.
	 */
	public static String readTxt(InputStream inputStream) {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			// Reads one byte per call.
			for (int i = inputStream.read(); i != -1; i = inputStream.read()) {
				byteArrayOutputStream.write(i);
			}

			inputStream.close();

		} catch (IOException e) {
			// On an IOException the stream is not closed here, and the bytes read so far are still
			// returned.
			Log.e(TAG, e.getMessage());
		}

		return byteArrayOutputStream.toString();
	}

	public static double calcSimpleDistance(double lat1, double lng1,
			double lat2, double lng2) {
		// A flat approximation: the longitude difference is scaled by the cosine of the mean
		// latitude, then Pythagoras is applied; points one degree of latitude apart on the same
		// meridian give dx 0 and dist 111.3.
		double dx = 111.3 * Math.cos((lat1 + lat2) / 2 * 0.01745)
				* (lng1 - lng2);
		double dy = 111.3 * (lat1 - lat2);
		double dist = Math.sqrt(dx * dx + dy * dy);

		return dist;
	}

	public static double calcExactDistance(double lat1, double lng1,
			double lat2, double lng2) {
		double a, distance;

		a = 57.2958;
		// Spherical law of cosines with an earth radius of 6371 km; 57.2958 is degrees per radian.
		// A rounding error above 1 for two equal points is cut off, giving 0 and not NaN.
		distance = 6371 * Math.acos(Math.min(1, Math.sin(lat1 / a) * Math.sin(lat2 / a)
				+ Math.cos(lat1 / a) * Math.cos(lat2 / a)
				* Math.cos(lng2 / a - lng1 / a)));
		// The result is in the unit of the radius, kilometres.
		return distance;
	}

	public static double calcAngle(double lat1, double lng1, double lat2,
			double lng2) {
		// Differences run from point 2 to point 1, so the angle is the direction of point 1 as
		// seen from point 2.
		double dx = (71.5 * (lng1 - lng2));
		double dy = (111.3 * (lat1 - lat2));

		double temp;
		// atan2 takes dx first, so 0 means due north (dy > 0) and 90 means east (dx > 0).
		temp = Math.atan2(dx, dy) * (180.0 / Math.PI);
		// Shifts the range of atan2 from (-180, 180] to [0, 360); a point due west, with dx < 0
		// and dy = 0, gives -90 and then 270.
		if (temp < 0)
			temp = 360 + temp;
		return temp;

	}

}
