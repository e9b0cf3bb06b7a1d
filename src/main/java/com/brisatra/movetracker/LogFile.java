/*
 * Writes a recorded track to external storage in one of three XML formats chosen by logFormat: 1
 * is GPX, 2 is KML, 3 is fitlog. A caller opens the file with logFileInit, which either creates it
 * and writes the format's header or reopens it for appending. Samples then go through
 * gpxFileWrite, gpxFileExit appends the closing tags, and gpxFileClose closes the file. logWriter,
 * logFormat and mapsource are set in logFileInit and read by every later call, so it must succeed
 * first. Write errors are logged, not thrown.
 */
package com.brisatra.movetracker;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LogFile {

  private static final String TAG = "logFile";
  /**
   * Null until logFileInit opens a file; every write and close call dereferences it.
   */
  BufferedWriter logWriter;
  Date date;
  /**
   * When false, GPX points also get elevation, time, speed and heart rate; when true only latitude
   * and longitude are written.
   */
  Boolean mapsource;
  /**
   * Any value other than 1, 2 or 3 leaves the file name empty in logFileInit, so the open fails
   * and it returns false.
   */
  int logFormat;

  // --------------------------------------------------------------------------
  // public

  public String getFileName() {
    // Local time with dashes and an underscore as separators, so the name holds no '.' or ':'; the
    // moment is also stored in date.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    date = new Date();
    String fileNameStr;
    fileNameStr = dateFormat.format(date);
    return fileNameStr;
  }

  // Start a new track
  public boolean logFileInit(String path, int logFormat, Boolean mapsource, String fileName, Boolean newFile) {
    Boolean returnValue = false;
    String pathFileName = "";

    this.logFormat = logFormat;
    this.mapsource = mapsource;

    try {
      String trackNameStr = fileName;
      // The header keeps the raw name, while the file name has '.' and ':' turned into '-', e.g.
      // "12:30.5" becomes "12-30-5".
      fileName = modifyFileName(fileName);

      File root = Environment.getExternalStorageDirectory();

      // When the storage root is not writable nothing is opened, the method returns false and
      // logWriter keeps its previous value.
      if (root.canWrite()) {
        // SD card
        File fullPath = new File(root + "/" + path);
        // Creates any missing folders under the storage root; folders that already exist are left
        // as they are.
        fullPath.mkdirs();

        switch (logFormat) {
        case 1:
          pathFileName = path + "/" + fileName + ".gpx";
          break;
        case 2:
          pathFileName = path + "/" + fileName + ".kml";
          break;
        case 3:
          pathFileName = path + "/" + fileName + ".fitlog";
          break;
        }

        // path is relative to the storage root, e.g. path "tracks", format 1 and name "run" give
        // <root>/tracks/run.gpx.
        File logFile = new File(root, pathFileName);

        // A new file is truncated and gets the header once; a resumed track is opened in append
        // mode without a header, so the earlier header stays the only one.
        if (newFile == true) {
          logWriter = new BufferedWriter(new FileWriter(logFile));
          // write init once
          switch (logFormat) {
          case 1:
            gpxWriteInit(trackNameStr);
            break;
          case 2:
            kmlWriteInit(trackNameStr);
            break;
          case 3:
            fitlogWriteInit(trackNameStr);
            break;
          }
          // Flushes so the header reaches the file even if no point is written before a failure.
          logWriter.flush();
          returnValue = true;
        } else {
          logWriter = new BufferedWriter(new FileWriter(logFile, true));
          returnValue = true;
        }
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
      returnValue = false;
    }
    return returnValue;
  }

  // Close current track with exit
  public void gpxFileExit(String path, String fileName) {
    try {
      // Only the closing tags are written here; for GPX and fitlog the writer stays open until
      // gpxFileClose, while the KML exit closes it itself.
      switch (logFormat) {
      case 1:
        gpxWriteExit();
        break;
      case 2:
        kmlWriteExit();
        break;
      case 3:
        fitlogWriteExit();
        break;
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  // Close file
  public void gpxFileClose() {
    try {
      // Closing flushes any buffered closing tags to the file.
      logWriter.close();
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * date is the track start on the same millisecond clock as Location.getTime; only the fitlog
   * format uses it, for relative point times.
   */
  public void gpxFileWrite(LogData l, long date) {
    try {
      switch (logFormat) {
      case 1:
        gpxWritePosition(l);
        break;
      case 2:
        kmlWritePosition(l);
        break;
      case 3:
        fitlogWritePosition(l, date);
        break;
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }
  
  // --------------------------------------------------------------------------
  // private

  private String modifyFileName(String fileName) {
    // modify filename
    return fileName.replace('.', '-').replace(':', '-');
  }

  // ------------------------------------------------------------------------
  // private
  // gpx
  private void gpxWriteInit(String trackNameStr) {
    try {
      // Opens gpx, trk and trkseg; gpxWriteExit closes them in reverse order and each point goes
      // between them.
      logWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\r\n");
      logWriter.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"MoveTracker\" version=\"1.1\">\r\n");
      logWriter.write("  <trk>\r\n");
      logWriter.write("    <name>" + "MoveTracker_" + trackNameStr + "</name>\r\n");
      logWriter.write("    <trkseg>\r\n");
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  private void gpxWriteExit() {
    try {
      logWriter.write("    </trkseg>\r\n");
      logWriter.write("  </trk>\r\n");
      logWriter.write("</gpx>\r\n");
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  private void gpxWritePosition(LogData l) {
    try {
      logWriter.write("      <trkpt lat=\"");
      // Five decimals with HALF_EVEN rounding, e.g. 48.1234567 becomes 48.12346; the ',' replace
      // turns a locale decimal comma into the '.' XML readers expect.
      DecimalFormat decimalFormat = new DecimalFormat("0.00000");
      logWriter.write(decimalFormat.format(l.location.getLatitude()).replace(',', '.'));
      logWriter.write("\" lon=\"");
      logWriter.write(decimalFormat.format(l.location.getLongitude()).replace(',', '.'));
      logWriter.write("\">");
      if (mapsource == false) {
        logWriter.write(" <ele>");
        DecimalFormat decimalFormat1 = new DecimalFormat("0");
        // Altitude is rounded to a whole number with no decimals.
        logWriter.write(decimalFormat1.format(l.location.getAltitude()));
        logWriter.write("</ele>");
        logWriter.write(" <time>");
        // A '_' is formatted and then replaced with 'T', giving UTC time with the zone suffix 'Z'.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String TimeStr = dateFormat.format(Long.valueOf(l.location.getTime())).replace('_', 'T');
        logWriter.write(TimeStr);
        logWriter.write("</time>");
        logWriter.write(" <speed>");
        DecimalFormat decimalFormat2 = new DecimalFormat("0.00");
        // Speed gets two decimals, with the same comma-to-dot replacement as the coordinates.
        logWriter.write(decimalFormat2.format(l.location.getSpeed()).replace(',', '.'));
        logWriter.write("</speed>");
        logWriter.write(" <heartrate>");
        logWriter.write("" + l.heartRate);
        logWriter.write("</heartrate>");
      }
      logWriter.write(" </trkpt>\r\n");
      // Flushed after each point so it reaches the file without waiting for the exit and close
      // calls.
      logWriter.flush();
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  // ------------------------------------------------------------------------
  // private
  // kml
  private void kmlWriteInit(String trackNameStr) {
    try {
      // Writes the document, two pushpin styles and a style map that links them, then opens
      // Folder, Placemark and gx:Track, which kmlWriteExit closes in reverse.
      logWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      logWriter.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\r\n");
      logWriter.write("<Document>\r\n");
      logWriter.write("  <Style id=\"s_ylw-pushpin\">\r\n");
      logWriter.write("    <IconStyle>\r\n");
      logWriter.write("      <scale>1.1</scale>\r\n");
      logWriter.write("      <Icon>\r\n");
      logWriter.write("        <href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>\r\n");
      logWriter.write("      </Icon>\r\n");
      logWriter.write("      <hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>\r\n");
      logWriter.write("    </IconStyle>\r\n");
      logWriter.write("    <LineStyle>\r\n");
      logWriter.write("      <color>ffffaa00</color>\r\n");
      logWriter.write("      <width>6</width>\r\n");
      logWriter.write("    </LineStyle>\r\n");
      logWriter.write("  </Style>\r\n");
      logWriter.write("  <StyleMap id=\"m_ylw-pushpin\">\r\n");
      logWriter.write("    <Pair>\r\n");
      logWriter.write("      <key>normal</key>\r\n");
      logWriter.write("      <styleUrl>#s_ylw-pushpin</styleUrl>\r\n");
      logWriter.write("    </Pair>\r\n");
      logWriter.write("    <Pair>\r\n");
      logWriter.write("      <key>highlight</key>\r\n");
      logWriter.write("      <styleUrl>#s_ylw-pushpin_hl</styleUrl>\r\n");
      logWriter.write("    </Pair>\r\n");
      logWriter.write("    </StyleMap>\r\n");
      logWriter.write("      <Style id=\"s_ylw-pushpin_hl\">\r\n");
      logWriter.write("      <IconStyle>\r\n");
      logWriter.write("      <scale>1.3</scale>\r\n");
      logWriter.write("      <Icon>\r\n");
      logWriter.write("        <href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>\r\n");
      logWriter.write("      </Icon>\r\n");
      logWriter.write("      <hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>\r\n");
      logWriter.write("    </IconStyle>\r\n");
      logWriter.write("    <LineStyle>\r\n");
      logWriter.write("      <color>ffffaa00</color>\r\n");
      logWriter.write("      <width>6</width>\r\n");
      logWriter.write("    </LineStyle>\r\n");
      logWriter.write("  </Style>\r\n");
      logWriter.write("  <Folder>\r\n");
      logWriter.write("    <name>" + trackNameStr + "</name>\r\n");
      logWriter.write("    <Placemark>\r\n");
      logWriter.write("      <styleUrl>#m_ylw-pushpin</styleUrl>\r\n");
      // Left open so each kmlWritePosition call can add its when and gx:coord pair inside the
      // track.
      logWriter.write("      <gx:Track>\r\n");
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  private void kmlWriteExit() {
    try {
      logWriter.write("      </gx:Track>\r\n");
      logWriter.write("    </Placemark>\r\n");
      logWriter.write("  </Folder> \r\n");
      logWriter.write("</Document>\r\n");
      logWriter.write("</kml>\r\n");
      // Unlike the GPX and fitlog exits, this closes the writer, which also flushes it.
      logWriter.close();
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * Each sample becomes a when element and a gx:coord element; KML orders coordinates as
   * longitude, latitude, altitude, the reverse of the GPX lat/lon attributes.
   */
  private void kmlWritePosition(LogData l) {
    try {
      logWriter.write("        <when>");
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss'Z'");
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      String TimeStr = dateFormat.format(Long.valueOf(l.location.getTime())).replace('_', 'T');
      logWriter.write(TimeStr);
      logWriter.write("</when>\r\n");
      logWriter.write("        <gx:coord>");
      DecimalFormat decimalFormat = new DecimalFormat("0.00000");
      logWriter.write(decimalFormat.format(l.location.getLongitude()).replace(',', '.'));
      logWriter.write(" ");
      logWriter.write(decimalFormat.format(l.location.getLatitude()).replace(',', '.'));
      logWriter.write(" ");
      DecimalFormat decimalFormat1 = new DecimalFormat("0");
      logWriter.write(decimalFormat1.format(l.location.getAltitude()));
      logWriter.write("</gx:coord>\r\n");
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  // ------------------------------------------------------------------------
  // private
  // fitlog
  private void fitlogWriteInit(String trackNameStr) {
    // The activity start time is taken when the header is written, while point offsets are
    // measured from the date passed to gpxFileWrite.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    date = new Date();
    String s = dateFormat.format(date);

    try {
      logWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
      logWriter
          .write("<FitnessWorkbook xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://www.zonefivesoftware.com/xmlschemas/FitnessLogbook/v2\">\r\n");
      logWriter.write("  <AthleteLog>\r\n");
      logWriter.write("    <Activity StartTime=\"" + s + "\">\r\n");
      logWriter.write("      <Name>MoveTracker_ " + s + "</Name>\r\n");
      logWriter.write("      <Track StartTime=\"" + s + "\">\r\n");
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  private void fitlogWriteExit() {
    try {
      logWriter.write("      </Track>\r\n");
      logWriter.write("    </Activity>\r\n");
      logWriter.write("  </AthleteLog>\r\n");
      logWriter.write("</FitnessWorkbook>\r\n");
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  private void fitlogWritePosition(LogData l, long date) {
    try {
      // tm is the elapsed time since the start, in seconds
      long seconds = (l.location.getTime() - date) / 1000;
      // Integer division drops the remainder: a fix 61,500 ms after the start gives tm="61".
      logWriter.write("      <pt tm=\"" + seconds);
      logWriter.write("\" lat=\"");
      DecimalFormat decimalFormat = new DecimalFormat("0.00000");
      logWriter.write(decimalFormat.format(l.location.getLatitude()).replace(',', '.'));
      logWriter.write("\" lon=\"");
      logWriter.write(decimalFormat.format(l.location.getLongitude()).replace(',', '.'));
      logWriter.write("\" ele=\"");
      DecimalFormat decimalFormat1 = new DecimalFormat("0");
      logWriter.write(decimalFormat1.format(l.location.getAltitude()));
      logWriter.write("\" hr=\"");
      logWriter.write("" + l.heartRate);
      logWriter.write("\" />\r\n");
      // Flushed per point, like the GPX writer, so points reach the file before the exit and close
      // calls.
      logWriter.flush();
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

}
