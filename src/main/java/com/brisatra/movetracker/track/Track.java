/*
 * Searches a track web service around the position passed in the intent, lists the tracks found,
 * and downloads a chosen one as a GPX file to external storage. onCreate reads the position, then
 * prepAndGetTrackList reloads the preferences, builds the query URL and starts GetTrackList, which
 * parses the XML reply with TrackHandler in the background and fills the list. A tap asks for
 * confirmation, and the dialog listener starts GetTrack with the track's link and a file-safe
 * name. Both tasks share mProgressDialog, created through showDialog in their onPreExecute; in
 * oneTourMode a successful download finishes the activity and returns the file name.
 */
package com.brisatra.movetracker.track;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brisatra.movetracker.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Track extends ListActivity {

	private static final String TAG = "TrackActivity";

	/**
	 * Replaced each time onCreateDialog runs; the tasks, the cancel listeners and TrackHandler use
	 * whichever dialog is current.
	 */
	private ProgressDialog mProgressDialog;

	String trackType;
	String trackProperty;
	/**
	 * Refreshed by getPreferences before each search; maxTrackpoints is also used when a download
	 * starts.
	 */
	int tracksPerimeter, tracksLimit, maxTrackpoints;

	/**
	 * Relative to the external storage root; GetTrack prefixes that root and appends the file
	 * name.
	 */
	String filePath;
	Double latitude, longitude;
	/**
	 * Set by GetTrackList.onPostExecute; indexed by list position in the click handling.
	 */
	ArrayList<TrackHashMap> trackList;
	int selectedTrackID;
	ListAdapter adapter;

	public static final int GET_TRACKLIST_PROGRESS = 1;
	public static final int GET_TRACK_PROGRESS = 2;

	Boolean oneTourMode;

	/**
	 * Kept in fields so each progress dialog's cancel listener can cancel its running task.
	 */
	AsyncTask<String, String, String> getTrackList, getTrack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "TrackActivity started ...");

		try {

			Intent myLocalIntent = getIntent();
			// Missing extras make getExtras return null; the resulting NullPointerException is
			// caught below, and no search starts.
			Bundle myBundle = myLocalIntent.getExtras();
			// getDouble and getBoolean return 0.0 and false when a key is absent.
			latitude = myBundle.getDouble("latitude");
			longitude = myBundle.getDouble("longitude");
			oneTourMode = myBundle.getBoolean("oneTourMode");

			filePath = "Android/data/" + getPackageName() + "/files";

			prepAndGetTrackList();

		} catch (Exception e) {
			System.out.println("XML parsing exception = " + e.getMessage());
		}

	}

	public void prepAndGetTrackList() {
		// Reloaded on every search so that changes made in TrackPreferences take effect on the
		// search that onActivityResult triggers.
		getPreferences();

		String url = "http://www.gpsies.com/api.do?key=YOUR_GPSIES_API_KEY";


		// The boxed Double is appended in Java's decimal format, for example "48.1".
		url += "&lat=" + latitude;
		url += "&lon=" + longitude;
		url += "&perimeter=" + tracksPerimeter;
		url += "&limit=" + tracksLimit;
		url += "&trackTypes=" + trackType;

		// "all" is the preference default and means no filter, so the parameter is left out.
		if (!trackProperty.equals("all")) {
			url += "&trackProperty=" + trackProperty;
		}

		url += "&filetype=gpxTrk";

		// execute calls onPreExecute on the UI thread first, so the progress dialog exists before
		// doInBackground hands it to TrackHandler.
		getTrackList = new GetTrackList().execute(url);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.track_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent preferencesActivity;

		switch (item.getItemId()) {
		// Request code 0 is what onActivityResult checks to start a new search.
		case R.id.item01:
			preferencesActivity = new Intent(getBaseContext(),
					TrackPreferences.class);
			startActivityForResult(preferencesActivity, 0);
			break;
		}
		// Returns false even for a handled item.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any result code, including a back press in the preferences screen, starts a new search.
		if (requestCode == 0) {
			prepAndGetTrackList();
		}
	}

	public void getPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		trackType = prefs.getString("track_type", "biking");
		trackProperty = prefs.getString("track_property", "all");
		// Stored as strings, so a non-numeric value throws NumberFormatException here; the
		// defaults give a perimeter of 20, a limit of 20 and 3000 track points.
		tracksPerimeter = Integer.parseInt(prefs.getString("tracks_perimeter",
				"20"));
		tracksLimit = Integer.parseInt(prefs.getString("tracks_limit", "20"));
		maxTrackpoints = Integer.parseInt(prefs.getString("max_track_points",
				"3000"));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case GET_TRACKLIST_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(getString(R.string.tselSearchTracksTitle));
			mProgressDialog.setMessage(getString(R.string.tselSearchTracks));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							getTrackList.cancel(true);
							mProgressDialog.dismiss();
							// Cancelling the search also closes the activity, while cancelling a
							// download (below) only closes the dialog and keeps the list open.
							finish();
						}
					});

			return mProgressDialog;
		case GET_TRACK_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(getString(R.string.tselLoadTrackTitle));
			mProgressDialog.setMessage(getString(R.string.tselLoadTrack));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							getTrack.cancel(true);
							mProgressDialog.dismiss();
						}
					});

			return mProgressDialog;
		default:
			return null;
		}
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

		case GET_TRACKLIST_PROGRESS:
			removeDialog(GET_TRACKLIST_PROGRESS);
			break;

		case GET_TRACK_PROGRESS:
			removeDialog(GET_TRACK_PROGRESS);
			break;

		}

	}

	/**
	 * Runs the search request off the UI thread; a null result means success, and otherwise the
	 * result is the error text.
	 */
	class GetTrackList extends AsyncTask<String, String, String> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(GET_TRACKLIST_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {

			try {
				URL url = new URL(aurl[0]);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();
				// do not resolve external entities
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
				}
				// Gets the spinner dialog created by onPreExecute's showDialog.
				TrackHandler trackHandler = new TrackHandler(mProgressDialog);
				xr.setContentHandler(trackHandler);


				// The HTTP stream is parsed directly as XML while it downloads.
				xr.parse(new InputSource(url.openStream()));


			} catch (Exception e) {

				Log.e(TAG, e.toString());
				return e.toString();

			}

			// No result is returned on success; onPostExecute reads TrackHandler's static list
			// instead.
			return null;

		}

		@Override
		protected void onPostExecute(String error) {
			// Dismisses the dialog before the list is shown, on success and on failure alike.
			mProgressDialog.dismiss();
			// a failed search shows its error and no list, not the one of an earlier search
			trackList = error == null ? TrackHandler.getTrackList() : new ArrayList<TrackHashMap>();

			// An empty list still gets an adapter below, so the screen shows an empty list rather
			// than stale entries.
			if (trackList.size() == 0) {

				Toast.makeText(getBaseContext(),
						error == null ? getString(R.string.prefNoTracksFound) : error,
						Toast.LENGTH_LONG).show();
			}

			// The four keys map in order to the four text views of each row layout.
			setListAdapter(new TrackListAdapter(Track.this, trackList,
					R.layout.tracklist_entry, new String[] { TrackHashMap.KEY_TITLE,
							TrackHashMap.KEY_TRACKLENGTHM, TrackHashMap.KEY_TOTALASCENTM,
							TrackHashMap.KEY_COUNTTRACKPOINTS }, new int[] { R.id.textView1,
							R.id.textView2, R.id.textView3, R.id.textView4 }));

		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Kept for dialogClickListener, which is not given the list position.
		selectedTrackID = position;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setMessage("'" + trackList.get(position).title + "' "
				+ getString(R.string.tselDownloadQuestion));
		dialog.setPositiveButton("Yes", dialogClickListener);
		dialog.setNegativeButton("No", dialogClickListener);
		dialog.show();

	}

	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Spaces, double quotes, slashes and colons become underscores so that the title
				// can be used as a file name; "Lake Tour: 2/3" becomes "Lake_Tour__2_3".
				String trackName = trackList.get(selectedTrackID).title
						.replace(' ', '_').replace('"', '_').replace('/', '_')
						.replace(':', '_');
				String downloadLink = trackList.get(selectedTrackID).downloadLink;
				String countTrackpoints = trackList
						.get(selectedTrackID).countTrackpoints;

				// let the server reduce tracks with too many points
				if (Integer.parseInt(countTrackpoints.substring(0,
						countTrackpoints.indexOf(" "))) > maxTrackpoints) {
					downloadLink += "&maxTrackpoints=" + maxTrackpoints;
				}

				// The link and file name are passed as the task's first and second parameters.
				getTrack = new GetTrack().execute(downloadLink, trackName);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};

	private void backToMap(String fileName) {

		// Reuses the launching intent so the caller gets back the same intent with the file name
		// added under "FILE".
		Intent intent = getIntent();
		intent.putExtra("FILE", fileName);
		setResult(RESULT_OK, intent);
		finish();

	}

	class GetTrack extends AsyncTask<String, String, String> {

		/**
		 * Set in doInBackground and read in onPostExecute, which runs after it.
		 */
		String fileName;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(GET_TRACK_PROGRESS);
		}
		
		@Override
		protected String doInBackground(String... aurl) {

			int count;

			try {
				URL url = new URL(aurl[0]);
				fileName = aurl[1];
				URLConnection conexion = url.openConnection();
				conexion.connect();

				// URLConnection returns -1 when the server sends no length.
				int lenghtOfFile = conexion.getContentLength();

				mProgressDialog.setMax(lenghtOfFile);
				
				InputStream input = conexion.getInputStream();

				try {
					String root = Environment.getExternalStorageDirectory()
							.toString();

					// Built as <storage root>/Android/data/<package>/files/<trackName>.gpx; a
					// missing directory makes FileOutputStream throw, which becomes the error
					// text, and an existing file of that name is overwritten.
					String filePathName = root + "/" + filePath + "/" + fileName + ".gpx";

					OutputStream output = new FileOutputStream(filePathName);

					byte data[] = new byte[1024];

					long total = 0;

					try {

						// A cancel ends the loop after the current read; the bytes written so far
						// stay in the file.
						while ((count = input.read(data, 0, data.length)) >= 0 && !isCancelled()) {

							// Progress counts bytes, matching the maximum set from the content
							// length.
							total += count;
							mProgressDialog.setProgress((int) total);
							// Both branches write exactly count bytes, since count equals
							// data.length in the else branch.
							if (count < data.length) {
								output.write(data, 0, count);
							} else {
								output.write(data, 0, data.length);
							}
						}
					} finally {
						// The output file is closed before the input stream, and each close also
						// runs when an earlier step throws.
						output.close();
					}
				} finally {
					input.close();
				}

			} catch (Exception e) {

				Log.e(TAG, e.toString());
				return e.toString();

			}

			return null;

		}

		@Override
		protected void onPostExecute(String error) {
			// Dismissed first so that the dialog is gone before a toast shows or the activity
			// finishes.
			mProgressDialog.dismiss();

			// A failed download shows its error and keeps the list open. Outside oneTourMode the
			// list stays open for further downloads.
			if (error != null) {
				Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
			} else if (oneTourMode) {
				backToMap(fileName);
			}

		}

	}

}
