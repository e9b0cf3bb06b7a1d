package com.brisatra.movetracker.track;

import android.app.ProgressDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Handler class for parsing external XML data and providing
 * it as an arraylist of HashMaps
 *
 */
public class TrackHandler extends DefaultHandler {
	
    /**
     * Static, so the last parsed list stays readable through getTrackList() without the handler;
     * each new document replaces it instead of appending.
     */
    static ArrayList<TrackHashMap> trackList = new ArrayList<TrackHashMap>();
    
    String title;
    String downloadLink;
    String trackLengthM;
    String countTrackpoints;
    String totalAscentM;

    StringBuffer currentJunks = new StringBuffer();
    String currentValue=null;
    int progressValue = 0;
	ProgressDialog pb;
	Boolean trackTag = false;
	
    public TrackHandler(ProgressDialog pb) {
	  this.pb = pb;
	}
	
	/**
	 * called on the beginning of the document
	 * inizializes the track array
	 */
	@Override
	public void startDocument() throws SAXException {
        trackList = new ArrayList<TrackHashMap>();        
	}

	/**
	 * Returns the parsed tracks as list of hashmaps
	 */
    public static ArrayList<TrackHashMap> getTrackList() {
            return trackList ;
    }

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
        //advance the progress by the length of the current XML element
        progressValue += localName.length() * 4.4;
        // The compound assignment truncates to int after each add. From 0, a "downloadLink" tag
        // (12 chars) adds 52.8 and leaves 52; "track" adds 22.
        pb.setProgress(progressValue);
        
        // Text may reach characters() in several chunks. It is gathered in this buffer and cleared
        // at each opening tag, so endElement reads only the text since the last start tag.
        currentJunks.setLength(0);
        
        // if the fetched tag is a track, we set the flag true
        // for fetching the track parameters
        if(localName.equals("track")){
                trackTag = true;
        }
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

        // The track is stored before the flag drops. Child values are captured only between a
        // track's start and end tags.
        if(localName.equals("track")){
            
                //end of a track: store the collected values as a new entry
                TrackHashMap track = new TrackHashMap(title, downloadLink, trackLengthM, countTrackpoints, totalAscentM);
                                
                trackList.add(track);
                trackTag = false;
        }
        
        
        // put the current read value as corresponding xml value into an string for checking,
        if (trackTag) {
            currentValue = currentJunks.toString();

            if (localName.equals("title")) {
                title = currentValue;
            } else if (localName.equals("downloadLink")) {
                downloadLink = currentValue;
            } else if (localName.equals("trackLengthM")) {
                DecimalFormat twoDForm = new DecimalFormat("0.00");
                // Converts metres to kilometres, e.g. 12340 gives "12.34 km". The separator
                // follows the default locale. Non-numeric text throws NumberFormatException out of
                // the parse.
                trackLengthM = twoDForm.format(Double.parseDouble(currentValue)/1000) + " km";
            } else if (localName.equals("countTrackpoints")) {
                countTrackpoints = currentValue + " Punkte";
            } else if (localName.equals("totalAscentM")) {
                totalAscentM = currentValue + " hm";
            }
        }
	}
	
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        currentJunks.append(new String(ch, start, length));
    }

}
