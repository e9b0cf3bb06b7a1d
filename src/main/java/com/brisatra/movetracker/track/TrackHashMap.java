/*
 * Holds the five display strings of one parsed track in plain fields and answers map lookups by
 * key name through the overridden get. The constructor stores values only in these fields and puts
 * nothing into the inherited map entries.
 */
package com.brisatra.movetracker.track;

import java.util.HashMap;

public class TrackHashMap extends HashMap<String, String>{
            
    private static final long serialVersionUID = 1L;
    
    /**
     * These key names equal the element names that TrackHandler.endElement matches, so lookup keys
     * and XML tags share spelling.
     */
    public static String KEY_TITLE = "title";
    public static String KEY_DOWNLOADLINK ="downloadLink";
    public static String KEY_TRACKLENGTHM ="trackLengthM";
    public static String KEY_COUNTTRACKPOINTS ="countTrackpoints";
    public static String KEY_TOTALASCENTM ="totalAscentM";

    String title;
    String downloadLink;
    String trackLengthM;
    String countTrackpoints;
    String totalAscentM;
    
    public TrackHashMap(String titleParam, String downloadLinkParam, String trackLengthMParam, String countTrackpointsParam, String totalAscentMParam){
        this.title = titleParam;
        this.downloadLink = downloadLinkParam;
        this.trackLengthM = trackLengthMParam;
        this.countTrackpoints = countTrackpointsParam;
        this.totalAscentM = totalAscentMParam;
    }

    @Override
    public String get(Object keyObject) {
        // A key that is not a String throws ClassCastException here; a null key passes the cast
        // and falls through to null, as does any name matching none of the five keys.
        String key = (String) keyObject;
        if(KEY_TITLE.equals(key)){
            return this.title;
        }else if(KEY_DOWNLOADLINK.equals(key)){
            return this.downloadLink;
        }else if(KEY_TRACKLENGTHM.equals(key)){
            return this.trackLengthM;
        }else if(KEY_COUNTTRACKPOINTS.equals(key)){
            return this.countTrackpoints;
        }else if(KEY_TOTALASCENTM.equals(key)){
            return this.totalAscentM;
        }
        return null;
    }
    
}
