/*
 * Shows a map in an activity and draws the live positions of the user and their buddies on it,
 * along with up to three stored GPX tracks. Map settings and track paths are read from default
 * shared preferences, and initMap applies them to the MapView. Position updates arrive as an
 * ACTUALIZE_MAP broadcast while the activity is resumed, and drawBuddies turns each one into
 * direction-arrow markers, tail points and optional move alarms. The centering state (centerObject
 * plus centerBtnActive) is shared by tap, dialog, button and alarm handlers, and drawBuddies
 * applies it on the next update. Menu actions start other activities, and onActivityResult loads
 * their results.
 */
package com.brisatra.movetracker.map;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brisatra.dirfileselector.FileSelector;
import com.brisatra.movetracker.R;
import com.brisatra.movetracker.tools.CoordinateConversion;
import com.brisatra.movetracker.tools.Tools;
import com.brisatra.movetracker.track.Track;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapController;
import org.mapsforge.android.maps.MapScaleBar;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.MapViewPosition;
import org.mapsforge.android.maps.mapgenerator.databaserenderer.DatabaseRenderer;
import org.mapsforge.android.maps.mapgenerator.tiledownloader.MapnikTileDownloader;
import org.mapsforge.android.maps.mapgenerator.tiledownloader.OpenCycleMapTileDownloader;
import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;

/**
 * Activity that owns the map view, its three overlays and the per-buddy state built up from the
 * broadcasts it receives.
 */
public class Map extends MapActivity {
	static ArrayList<GeoPoint> trackList = new ArrayList<GeoPoint>();
	static ArrayList<GeoPoint> polylineList = new ArrayList<GeoPoint>();

	/**
	 * One buddy entry decoded from a broadcast: a name, a position and whether the sender reports
	 * the buddy as alive.
	 */
	public class NamedCoord {
		String name;
		GeoPoint pos;
		Boolean alive;
	}

	private static final String TAG = "GPSMapActivity";

	/**
	 * Marker overlay whose items carry a buddy name as title and formatted coordinates as snippet.
	 */
	public class MapItemizedOverlay extends ArrayItemizedOverlay {
		Context ctx;

		public MapItemizedOverlay(Drawable defaultMarker, Context context) {
			super(defaultMarker);
			ctx = context;
		}

		/**
		 * Shows the tapped item's title and snippet in a dialog, then makes that buddy the
		 * followed object at zoom 16. The map only moves when the next broadcast reaches
		 * drawBuddies.
		 */
		@Override
		protected boolean onTap(int index) {
			OverlayItem item = createItem(index);

			if (item != null) {

				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

				builder.setIcon(android.R.drawable.ic_menu_info_details);
				builder.setTitle(item.getTitle());
				builder.setMessage(item.getSnippet());
				builder.setPositiveButton("OK", null);
				builder.show();
			}

			// Centering is matched by name, so following works through the title rather than
			// through the item index.
			centerObject = item.getTitle();
			centerBtnActive = true;

			centerBtn.setImageResource(R.drawable.center_on);

			mapController.setZoom(16);

			return true;
		}
	}

	/**
	 * Screen density scale, used to enlarge the arrow bitmaps before they become markers.
	 */
	float density;
	int dpi;
	Button centerToBuddy;
	Button centerToBuddies;
	ImageButton centerBtn;
	TextView heartRateView;
	TextView speedView;
	View heartRateLayout;
	View speedLayout;
	/**
	 * Name of the buddy the map follows. It starts as ownName, and drawBuddies re-centers on it
	 * whenever centerBtnActive is true.
	 */
	String centerObject;
	/**
	 * Kept as a field because the dialog click listener in centerToBuddy looks up the chosen name
	 * by index after the method has returned.
	 */
	String[] items;
	String ownName;
	/**
	 * Last position the map was centered on by drawBuddies.
	 */
	GeoPoint globalPos;

	Integer distance = 0;

	Drawable normalBitmap;
	Bitmap moveBitmap;
	Bitmap noMoveBitmap;
	Bitmap noSignalBitmap;
	Bitmap startFlag;
	Bitmap checkeredFlag;

	// move detection
	int check_for_move_delay;
	/**
	 * When true, the first detected move of any buddy other than the user plays an alarm and
	 * switches following to that buddy.
	 */
	boolean start_detection;
	NamedCoord[] buddies;
	/**
	 * Per-name state that persists across broadcasts. Insertion order decides the order of the
	 * buddy selection list and of marker creation.
	 */
	LinkedHashMap<String, BuddyData> buddyDataMap;
	DynamicTrackOverlay dynamicTrackOverlay;
	TrackOverlay trackOverlay;

	// preferences
	int map_mode;
	boolean show_names;
	boolean show_data;
	boolean show_buttons;
	int coord_format;
	String map_path;
	String theme_path;
	String filePath;
	String trackFile1;
	String trackFile2;
	String trackFile3;
	int max_tail_points;
	/**
	 * Values from before the last preference reload. initMap compares against them to decide
	 * whether the dynamic overlay must restart.
	 */
	int max_tail_points_old = 0;
	boolean show_names_old = false;

	/**
	 * True while the map follows centerObject. Fitting the view to a track or to all buddies sets
	 * it to false, so the next update does not pull the view away.
	 */
	Boolean centerBtnActive = true;

	MapView mapView;
	MapController mapController;
	MapItemizedOverlay itemizedOverlay;

	/**
	 * Preferences must be loaded before initMap and before the overlays are built, because both
	 * read the preference fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "GPSMapActivity started ...");

		// display metrics
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Density scales the marker bitmaps; dpi is handed to both track overlays.
		density = metrics.density;
		dpi = metrics.densityDpi;

		// get bitmaps
		normalBitmap = getResources().getDrawable(R.drawable.vehicle_bike);
		moveBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.direction_arrow_move);
		noMoveBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.direction_arrow_nomove);
		noSignalBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.direction_arrow_nosignal);
		startFlag = BitmapFactory.decodeResource(getResources(),
				R.drawable.start_flag);
		checkeredFlag = BitmapFactory.decodeResource(getResources(),
				R.drawable.checkered_flag);

		// get path for track files
		filePath = "Android/data/" + this.getPackageName() + "/files";

		// include layout
		setContentView(R.layout.map);

		// get mapview
		mapView = (MapView) findViewById(R.id.mapView);

		// get button to toggle centering
		centerBtn = (ImageButton) findViewById(R.id.imageButton1);

		// get heart rate
		heartRateView = (TextView) findViewById(R.id.heartRate);
		heartRateLayout = findViewById(R.id.heartRateLayout);

		// get button to buddy selection popup
		centerToBuddy = (Button) findViewById(R.id.button1);

		// get button to center to all buddies
		centerToBuddies = (Button) findViewById(R.id.button2);

		// init speed
		speedView = (TextView) findViewById(R.id.speed);
		speedLayout = findViewById(R.id.speedLayout);

		// get preferences
		getPreferences();

		// set flags
		show_names_old = show_names;
		// Copying the current values means initMap sees no change on this first call. The dynamic
		// overlay does not exist yet either.
		max_tail_points_old = max_tail_points;

		// Applies the visibility flags and picks the tile source; the view lookups above must
		// already have run.
		initMap();

		// Clickable map
		mapView.setClickable(true);

		// Show zoom buttons
		mapView.setBuiltInZoomControls(true);

		// Initialize controller
		mapController = mapView.getController();

		// Initialize scale bar
		MapScaleBar mapScaleBar = mapView.getMapScaleBar();
		mapScaleBar.setImperialUnits(false);
		mapScaleBar.setShowMapScaleBar(true);

		// Init map data
		buddyDataMap = new LinkedHashMap<String, BuddyData>();

		// Init own name and center object
		ownName = getString(R.string.mainMapOwnPosition);
		// Own position is tracked under this localized name, so broadcasts use the same string to
		// mark the user's entry.
		centerObject = ownName;

		// init track overlay
		trackOverlay = new TrackOverlay(dpi, max_tail_points, show_names,
				ownName, moveBitmap.getWidth(), moveBitmap.getHeight());
		// Both track overlays are sized from the move arrow bitmap, so its dimensions must be
		// known before this point.
		mapView.getOverlays().add(trackOverlay);

		// init dynamic track overlay
		dynamicTrackOverlay = new DynamicTrackOverlay(density, dpi,
				max_tail_points, show_names, ownName, moveBitmap.getWidth(),
				moveBitmap.getHeight());
		mapView.getOverlays().add(dynamicTrackOverlay);

		// add tracks
		if (!trackFile1.equals(""))
			trackOverlay.addTrack("1", trackFile1);
		// An empty preference string means the slot is unused. Slots are keyed "1" to "3" so they
		// can be removed individually later.
		if (!trackFile2.equals(""))
			trackOverlay.addTrack("2", trackFile2);
		if (!trackFile3.equals(""))
			trackOverlay.addTrack("3", trackFile3);

		// init itemized overlay
		itemizedOverlay = new MapItemizedOverlay(getResources().getDrawable(
				R.drawable.vehicle_bike), this);
		// Marker overlay added last; drawBuddies clears and refills it on every update.
		mapView.getOverlays().add(itemizedOverlay);
	}

	/**
	 * Applies the display preferences to the view. It runs at creation and again after the
	 * preference screen returns, so it has to cope with existing overlays.
	 */
	private void initMap() {
		// show data views
		if (show_data) {
			heartRateLayout.setVisibility(View.VISIBLE);
			speedLayout.setVisibility(View.VISIBLE);
		} else {
			heartRateLayout.setVisibility(View.INVISIBLE);
			speedLayout.setVisibility(View.INVISIBLE);
		}

		// show buttons
		if (show_buttons) {
			centerToBuddy.setVisibility(View.VISIBLE);
			centerToBuddies.setVisibility(View.VISIBLE);
		} else {
			centerToBuddy.setVisibility(View.INVISIBLE);
			centerToBuddies.setVisibility(View.INVISIBLE);

		}

		// map mode selection
		switch (map_mode) {
		case 1: // database map
			// check if file exists
			File mapFile = new File(map_path);
			// A map file that is missing or unreadable falls back to online Mapnik tiles instead
			// of leaving the view without a generator.
			if (!mapFile.canRead()) {
				// no, mapnik map
				MapnikTileDownloader mapnikTileDownloader = new MapnikTileDownloader();
				mapView.setMapGenerator(mapnikTileDownloader);
			} else {
				// yes, database map
				DatabaseRenderer dataBaseRenderer = new DatabaseRenderer();
				mapView.setMapGenerator(dataBaseRenderer);
				// The render theme is applied only when a readable map file was set; if the theme
				// file is missing, the default rendering is kept.
				mapView.setMapFile(mapFile);

				// theme
				File themeFile = new File(theme_path);
				if (themeFile.canRead()) {
					try {
						mapView.setRenderTheme(themeFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			break;

		case 2: // mapnik map
			MapnikTileDownloader mapnikTileDownloader = new MapnikTileDownloader();
			mapView.setMapGenerator(mapnikTileDownloader);
			break;

		case 3: // opencyclemap
			OpenCycleMapTileDownloader openCycleMapTileDownloader = new OpenCycleMapTileDownloader();
			mapView.setMapGenerator(openCycleMapTileDownloader);
			break;

		}

		// max tail points or show names changed
		if ((max_tail_points != max_tail_points_old || show_names != show_names_old)
				&& dynamicTrackOverlay != null) {
			// Restarting applies the new tail length and name labels to the live overlay. It is
			// skipped during onCreate, when the overlay is still null.
			dynamicTrackOverlay.restart(max_tail_points, show_names);
		}

	}

	/**
	 * Detaches all three overlays and drops the references. Once dynamicTrackOverlay is null,
	 * drawBuddies does nothing.
	 */
	@Override
	protected void onDestroy() {
		Log.i(TAG, "destroy");
		mapView.getOverlays().remove(itemizedOverlay);
		itemizedOverlay = null;

		mapView.getOverlays().remove(trackOverlay);
		trackOverlay = null;

		mapView.getOverlays().remove(dynamicTrackOverlay);
		dynamicTrackOverlay = null;

		mapView = null;

		super.onDestroy();
	}

	/**
	 * The screen stays on and updates are received only while the activity is in the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Prevent screen from dimming
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brisatra.movetracker.ACTUALIZE_MAP");
		// Registration here pairs with unregistration in onPause, so the receiver is never
		// registered twice across resume cycles.
		registerReceiver(httpResultReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Map updates sent while paused are not received; the markers catch up on the next
		// broadcast after resuming.
		unregisterReceiver(httpResultReceiver);

		// Allow screen dimming again
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Inflate the currently selected menu XML resource.
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.map_menu, menu);
		return (true);
	}

	/**
	 * Request codes link each action to onActivityResult: 0 is preferences, 1 to 3 are track slots
	 * from the file selector, and 4 is the track activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences settings;
		SharedPreferences.Editor edit;

		switch (item.getItemId()) {

		// remove all tracks
		case R.id.item01: {
			// Remove
			if (!trackFile1.equals(""))
				trackOverlay.remove("1");
			if (!trackFile2.equals(""))
				trackOverlay.remove("2");
			if (!trackFile3.equals(""))
				trackOverlay.remove("3");

			// update preferences

			settings = PreferenceManager.getDefaultSharedPreferences(this);
			// Clears all three slots both in memory and in preferences, so onCreate does not
			// reload them next time.
			edit = settings.edit();

			// remove from preferences
			trackFile1 = "";
			trackFile2 = "";
			trackFile3 = "";
			edit.putString("trackFile1", trackFile1);
			edit.putString("trackFile2", trackFile2);
			edit.putString("trackFile3", trackFile3);
			edit.commit();

			trackOverlay.requestRedraw();

			break;
		}

		// Every file selector starts in the app's track folder on external storage. Only the
		// request code differs, and it decides which slot the chosen file fills.
		case R.id.item02: {
			Intent startIntent = new Intent(getBaseContext(), FileSelector.class);

			startIntent.putExtra("filePath", Environment
					.getExternalStorageDirectory()
					+ "/" + filePath);
			startActivityForResult(startIntent, 1);

			break;
		}

		case R.id.item03: {
			Intent startIntent = new Intent(getBaseContext(), FileSelector.class);

			startIntent.putExtra("filePath", Environment
					.getExternalStorageDirectory()
					+ "/" + filePath);
			startActivityForResult(startIntent, 2);

			break;
		}

		case R.id.item04: {
			Intent startIntent = new Intent(getBaseContext(), FileSelector.class);

			startIntent.putExtra("filePath", Environment
					.getExternalStorageDirectory()
					+ "/" + filePath);
			startActivityForResult(startIntent, 3);

			break;
		}

		// open track activity
		case R.id.item05: {
			// Passes the current map center so the track activity opens at the position being
			// viewed.
			Intent startIntent = new Intent(getBaseContext(), Track.class);

			// pass position
			Bundle myData = new Bundle();
			MapViewPosition mapPosition = mapView.getMapPosition();

			myData.putDouble("latitude", mapPosition.getMapCenter()
					.getLatitude());
			myData.putDouble("longitude", mapPosition.getMapCenter()
					.getLongitude());
			myData.putBoolean("oneTourMode", true);

			startIntent.putExtras(myData);

			// The result of request 4 is a bare name; onActivityResult adds ".gpx" and loads the
			// file into slot 1.
			startActivityForResult(startIntent, 4);
			break;
		}

		case R.id.item06: {
			Intent startIntent = new Intent(getBaseContext(),
					MapPreferences.class);
			startActivityForResult(startIntent, 0);
			break;
		}
		}
		// Every handled and unhandled item alike returns false.
		return false;
	}

	/**
	 * Request 0 reloads settings whatever its result code. Track requests act only when the result
	 * is not RESULT_CANCELED.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		if (requestCode == 0) {
			// remember old values
			max_tail_points_old = max_tail_points;
			// These must be saved before getPreferences overwrites the current values, or initMap
			// could never detect a change.
			show_names_old = show_names;

			// reload preferences and map
			getPreferences();
			initMap();

			// show track 1
		} else if (requestCode == 1) {
			// if not back key pushed
			if (resultCode != RESULT_CANCELED) {
				// The chosen path is stored in the slot field before addOverlayWay runs, so its
				// removal check always sees a non-empty value for that slot.
				Bundle b = data.getExtras();
				trackFile1 = b.getString("FILE");

				addOverlayWay(trackFile1, 1, true);
			}

			// show track 2
		} else if (requestCode == 2) {
			// if not back key pushed
			if (resultCode != RESULT_CANCELED) {
				Bundle b = data.getExtras();
				trackFile2 = b.getString("FILE");

				addOverlayWay(trackFile2, 2, true);
			}

			// show track 3
		} else if (requestCode == 3) {
			// if not back key pushed
			if (resultCode != RESULT_CANCELED) {
				Bundle b = data.getExtras();
				trackFile3 = b.getString("FILE");

				addOverlayWay(trackFile3, 3, true);
			}

			// show current track
		} else if (requestCode == 4) {

			// if not back key pushed
			if (resultCode != RESULT_CANCELED) {

				Bundle b = data.getExtras();
				// For example, a returned name "tour" becomes "<external
				// storage>/Android/data/<package>/files/tour.gpx", which replaces track slot 1.
				String fName = b.getString("FILE") + ".gpx";

				// fill fields
				trackFile1 = Environment.getExternalStorageDirectory() + "/"
						+ filePath + "/" + fName;

				addOverlayWay(trackFile1, 1, true);
			}

		}
	}

	/**
	 * Saves the path for the slot, parses the GPX file and redraws the slot's track, optionally
	 * fitting the view to it. Any exception is only logged, and in that case the preference edit
	 * is never committed.
	 */
	public void addOverlayWay(String trackFile, int trackNbr, Boolean center) {
		// Tools.parseGPX runs inside this try, so a parse failure skips both drawing and the
		// commit below.
		try {

			// get Prefs
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Create shared Preferences
			SharedPreferences.Editor edit = settings.edit();

			// way set
			if (!trackFile.equals("")) {
				// put in preferences
				edit.putString("trackFile" + trackNbr, trackFile);

				// add to map
				ArrayList<GeoPoint> localtrackList = Tools.parseGPX(trackFile);

				// at least three points
				if (localtrackList.size() > 2) {
					// convert track
					GeoPoint[][] tmpTrack = new GeoPoint[1][localtrackList
							.size()];
					// fast copy
					convertGeoPointArrayListToArray(tmpTrack, localtrackList);

					// Remove
					switch (trackNbr) {
					// The old overlay for this slot is removed by key before the new track is
					// added under the same key.
					case 1:
						if (!trackFile1.equals(""))
							trackOverlay.remove("1");
						break;
					case 2:
						if (!trackFile2.equals(""))
							trackOverlay.remove("2");
						break;
					case 3:
						if (!trackFile3.equals(""))
							trackOverlay.remove("3");
						break;
					}

					// The overlay is given the file path, not the parsed points. tmpTrack is used
					// only for centering.
					trackOverlay.addTrack(String.valueOf(trackNbr), trackFile);

					// center to track
					if (center)
						centerToTrack(tmpTrack);
				}

				// not set
			} else {
				// An empty path clears the slot's stored preference without touching the overlay.
				edit.putString("trackFile" + trackNbr, "");
			}

			// Commit
			edit.commit();
		} catch (Exception e) {
			// Errors are only logged at debug level, and the caller gets no signal.
			Log.d(TAG, e.toString());
		}

	}

	/**
	 * Click target for the layout's buttons, dispatched by view id.
	 */
	public void myClickHandler(View target) {
		switch (target.getId()) {
		case R.id.button1:
			centerToBuddy();
			break;
		case R.id.button2:
			centerToBuddies();
			break;
		case R.id.imageButton1:
			// Toggles following. Switching it on resumes centering on the current centerObject at
			// the next update.
			if (centerBtnActive) {
				centerBtnActive = false;
				centerBtn.setImageResource(R.drawable.center_off);
			} else {
				centerBtnActive = true;
				centerBtn.setImageResource(R.drawable.center_on);
			}
			break;
		}
	}

	/**
	 * setDefaultValues fills in only keys that have never been set, from the XML defaults. The
	 * numeric settings are stored as strings and parsed here. check_for_move_delay is in seconds.
	 */
	public void getPreferences() {
		// Set unset default
		PreferenceManager.setDefaultValues(this, R.xml.map_preferences, false);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		map_path = settings.getString("map_path", "");
		theme_path = settings.getString("theme_path", "");
		map_mode = Integer.parseInt(settings.getString("map_mode", ""));
		show_data = settings.getBoolean("show_data", false);
		show_buttons = settings.getBoolean("show_buttons", false);
		show_names = settings.getBoolean("show_names", false);
		max_tail_points = Integer.parseInt(settings.getString(
				"max_tail_points", ""));
		trackFile1 = settings.getString("trackFile1", "");
		trackFile2 = settings.getString("trackFile2", "");
		trackFile3 = settings.getString("trackFile3", "");
		check_for_move_delay = Integer.parseInt(settings.getString(
				"check_for_move_delay", ""));
		start_detection = settings.getBoolean("start_detection", false);
		coord_format = Integer.parseInt(settings.getString("coord_format", ""));

	}

	/**
	 * Handles each map update broadcast: markers are redrawn first, then the optional heart rate
	 * and speed texts are copied from the extras.
	 */
	private BroadcastReceiver httpResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context serviceContext, Intent httpResultIntent) {
			Log.i(TAG, "drawFellows");

			// Runs even when show_data is off; only the text fields depend on that flag.
			drawBuddies(httpResultIntent);

			if (show_data) {
				Bundle extras = httpResultIntent.getExtras();
				if (extras != null) {

					String heartRate = extras.getString("heartRate");
					heartRateView.setText(heartRate);

					String speed = extras.getString("speed");
					speedView.setText(speed);
				}
			}

		}
	};

	/**
	 * Merges the broadcast's buddy list into buddyDataMap, then rebuilds every marker from the
	 * whole map. A buddy missing from this broadcast keeps its last known position and is still
	 * drawn.
	 */
	public void drawBuddies(Intent httpResultIntent) {
		NamedCoord pos;
		Bitmap bmp;
		// After onDestroy the overlay is null, so late broadcasts are ignored.
		if (dynamicTrackOverlay != null) {
			// Markers are rebuilt from scratch each time, so the overlay never holds stale items.
			itemizedOverlay.clear();
			ArrayList<String> stringListBuddies = httpResultIntent
					.getStringArrayListExtra("fellows");
			if (stringListBuddies != null) {
				// The extra is a flat list of four strings per buddy: name, latitude, longitude
				// and alive flag. For example, 8 strings give 2 entries.
				buddies = new NamedCoord[stringListBuddies.size() / 4];

				// add buddies to map datamap
				convertStringListToFellows(buddies, stringListBuddies);

				String name;
				GeoPoint pos2;
				Boolean alive;
				for (int i = 0; i < buddies.length; i++) {
					pos = buddies[i];
					name = pos.name;
					pos2 = pos.pos;
					alive = pos.alive;

					// A new name gets fresh state. For a known name, the previous position becomes
					// lastPos before the new one is stored, which is what move detection compares
					// against.
					if (!buddyDataMap.containsKey(name)) {
						BuddyData bData = new BuddyData(pos2, 0,
								System.currentTimeMillis(), alive);
						buddyDataMap.put(name, bData);
					} else {
						BuddyData bData = buddyDataMap.get(name);
						bData.setLastPos(bData.getPos());
						bData.setPos(pos2);
						bData.setAlive(alive);
					}
				}
			}

			String name;
			GeoPoint pos2;
			GeoPoint lastPos;
			int lastAngle;
			long lastPaintTime;
			// The loop runs over every known buddy, not just those in this broadcast.
			for (java.util.Map.Entry<String, BuddyData> e : buddyDataMap.entrySet()) {
				BuddyData bData = e.getValue();
				name = e.getKey();
				pos2 = bData.getPos();
				lastPos = bData.getLastPos();
				lastAngle = bData.getLastAngle();
				lastPaintTime = bData.getLastPaintTime();

				// add position to dynamic track overlay
				dynamicTrackOverlay.addTrackPos(name, pos2);
				// Every entry adds one tail point, so a buddy that did not report is appended
				// again at its old position.
				dynamicTrackOverlay.requestRedraw();

				// position info in snippet field
				String positionString = null;
				// Format 1 gives five-decimal latitude and longitude; format 2 gives UTM. Any
				// other value leaves the snippet null.
				switch (coord_format) {
				case 1:
					DecimalFormat df = new DecimalFormat("0.00000");
					positionString = df.format(pos2.getLatitude()) + " "
							+ df.format(pos2.getLongitude());
					break;
				case 2:
					CoordinateConversion coordinateConversion = new CoordinateConversion();
					positionString = coordinateConversion.latLon2UTM(
							pos2.getLatitude(), pos2.getLongitude());
					break;
				}

				// Marker choice: move arrow when moved, or for others still within the delay after
				// their last move; no-signal arrow for others flagged not alive; otherwise the
				// no-move arrow.
				Boolean moved = false;
				Boolean intime = false;
				Boolean alive = true;
				if (lastPos != null) {
					moved = Math.abs(lastPos.getLatitude() - pos2.getLatitude()) > 0.00002
							|| Math.abs(lastPos.getLongitude()
									- pos2.getLongitude()) > 0.00002;

					// For example, with check_for_move_delay 30, a buddy whose last recorded move
					// was 20 s ago is in time (20000 <= 30000 ms) and keeps the move arrow.
					intime = System.currentTimeMillis() - lastPaintTime <= check_for_move_delay * 1000;

					// A change of more than 0.00002 degrees in latitude or longitude counts as a
					// move. For example, 48.00000 to 48.00003 moves, while 48.00000 to 48.00001
					// does not.
					if (moved) {

						bmp = Bitmap.createScaledBitmap(moveBitmap,
								(int) (moveBitmap.getWidth() * density),
								(int) (moveBitmap.getHeight() * density), true);
						// lastPos is reset to the current position, so the next comparison
						// measures only the step after this one.
						bData.setLastPos(pos2);
						// The heading is computed from the new position to the old one and kept,
						// so a buddy that stops keeps pointing in its last direction.
						lastAngle = (int) Tools.calcAngle(pos2.getLatitude(),
								pos2.getLongitude(), lastPos.getLatitude(),
								lastPos.getLongitude());
						bData.setLastAngle(lastAngle);

						// move detection on and not own name
						if (start_detection && !name.equals(ownName)) {
							// trigger move alarm, if not already moved
							if (!bData.getMoved()) {
								// The alarm fires once per moving streak; the moved flag blocks
								// repeats until the buddy is seen standing still. The player is
								// released when playback completes.
								MediaPlayer alarm = MediaPlayer.create(this,
										R.raw.gpssendhorn);
								alarm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
										mp.release();
									}
								});
								alarm.start();
								Toast.makeText(getBaseContext(),
										name + " "
												+ getString(R.string.mapDetectionName), Toast.LENGTH_LONG)
										.show();
								// The flag is reset only in the no-move branch below, not while a
								// buddy is still within the in-time window.
								bData.setMoved(true);

								// The buddy that moved becomes the followed object at zoom 16, so
								// the next centering step below jumps to it.
								centerObject = name;
								centerBtnActive = true;

								centerBtn
										.setImageResource(R.drawable.center_on);

								mapController.setZoom(16);
							}
						}
					} else if (!name.equals(ownName) && intime) {
						// The user's own entry never takes this branch; it shows the move arrow
						// only in an update where it actually moved.
						bmp = Bitmap.createScaledBitmap(moveBitmap,
								(int) (moveBitmap.getWidth() * density),
								(int) (moveBitmap.getHeight() * density), true);
					} else {
						// The alive flag matters only for other buddies; the own position never
						// gets the no-signal arrow.
						alive = bData.getAlive();
						if (!name.equals(ownName) && !alive) {
							bmp = Bitmap.createScaledBitmap(noSignalBitmap,
									(int) (noSignalBitmap.getWidth() * density),
									(int) (noSignalBitmap.getHeight() * density),
									true);
						} else
							bmp = Bitmap
									.createScaledBitmap(
											noMoveBitmap,
											(int) (noMoveBitmap.getWidth() * density),
											(int) (noMoveBitmap.getHeight() * density),
											true);
						// Standing still re-arms the move alarm for this buddy.
						bData.setMoved(false);
					}

					// Only other buddies' move times are recorded, which is what the in-time check
					// relies on.
					if (!name.equals(ownName) && moved)
						bData.setLastPaintTime(System.currentTimeMillis());

					// Every arrow in this branch, including the no-move and no-signal ones, is
					// rotated to the stored heading.
					bmp = Map.rotateBitmap(bmp, lastAngle);
				} else
					bmp = Bitmap.createScaledBitmap(noMoveBitmap,
							(int) (moveBitmap.getWidth() * density),
							(int) (moveBitmap.getHeight() * density), true);

				// boundCenter anchors the marker at the bitmap's center, so the arrow's middle
				// sits on the position.
				OverlayItem overlayitem = new OverlayItem();
				overlayitem.setMarker(ItemizedOverlay.boundCenter(new BitmapDrawable(bmp)));

				overlayitem.setPoint(pos2);
				overlayitem.setTitle(e.getKey());
				overlayitem.setSnippet(positionString);

				// Add current point
				itemizedOverlay.addItem(overlayitem);

				// write memory to title
				int megs = (int) (Debug.getNativeHeapAllocatedSize() / 1048576L);
				// The window title is set to the native heap size in MB for each entry, so the
				// last entry's call leaves the final value.
				String stats = String.format("Memory Used: %d MB", megs);
				getWindow().setTitle(stats);

				// center?
				if (centerBtnActive && centerObject.equals(name)) {
					// Following is applied here, once per update, only when the entry's name
					// matches centerObject exactly.
					mapController.setCenter(pos2);
					globalPos = pos2;
				}
			}
		}
	}

	/**
	 * Lists all known names in the map's insertion order. Picking one makes it the followed object
	 * at zoom 16, and the view moves on the next update.
	 */
	public void centerToBuddy() {
		if (buddyDataMap.size() > 0) {
			// With no buddies known yet, no dialog is shown.
			items = new String[buddyDataMap.size()];
			int i = 0;
			for (java.util.Map.Entry<String, BuddyData> e : buddyDataMap.entrySet()) {
				items[i] = e.getKey();
				i++;
			}
			// if not empty set to dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.mapBuddyPopupTitle));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// The index refers to the items field built just before the dialog opened.
					centerObject = items[item];

					centerBtnActive = true;

					centerBtn.setImageResource(R.drawable.center_on);

					mapController.setZoom(16);

				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}
	}

	/**
	 * Fits the view to the bounding box of all buddies currently flagged alive, and turns
	 * following off so the next update does not re-center.
	 */
	private void centerToBuddies() {
		if (buddyDataMap.size() > 0) {
			GeoPoint pos;
			double x;
			double y;
			BuddyData bData;
			Boolean alive;
			// The bounds start at the opposite extremes, so the first alive position replaces all
			// four.
			double minx = 180;
			double maxx = -180;
			double miny = 90;
			double maxy = -90;

			for (java.util.Map.Entry<String, BuddyData> e : buddyDataMap.entrySet()) {
				bData = e.getValue();
				alive = bData.getAlive();
				// Buddies not flagged alive are left out of the box.
				if (alive) {
					pos = bData.getPos();
					y = pos.getLatitude();
					x = pos.getLongitude();
					if (x < minx)
						minx = x;
					if (x > maxx)
						maxx = x;
					if (y < miny)
						miny = y;
					if (y > maxy)
						maxy = y;
				}
			}

			// deactivate centering
			centerBtnActive = false;
			// Following is switched off before zooming, so later updates keep this overview.
			centerBtn.setImageResource(R.drawable.center_off);

			// compute range and center
			Display display = getWindowManager().getDefaultDisplay();
			int mapdisplay = display.getWidth();

			// Distance between the box's south-west and north-east corners, computed by
			// Tools.calcExactDistance.
			double distance = Tools.calcExactDistance(miny, minx, maxy, maxx);

			// min distance if only one buddy
			if (distance == 0) {
				// A zero span, for example a single alive buddy, cannot be put through the
				// logarithm, so a fixed zoom of 16 is used.
				mapController.setZoom(16);
			} else {
				// dynamic zoom formula (WGS84)
				int zoomLevel = (int) Math.floor(8 - (Math.log(1.6446 * distance
						/ Math.sqrt((mapdisplay * mapdisplay) * 2)) / Math
						.log(2)));

				// One level is subtracted from the formula's result, so the box fits with some
				// margin.
				mapController.setZoom(zoomLevel - 1);
			}
			// The center is the midpoint of the box in plain degrees.
			GeoPoint center = new GeoPoint(((maxy - miny) / 2 + miny),
					((maxx - minx) / 2 + minx));
			mapController.setCenter(center);

		}
	}

	/**
	 * Calculate distance and center of coordinate array Set zoom level and
	 * center to map controller
	 * 
	 * @param track
	 *            track points in track[0]
	 */
	private void centerToTrack(GeoPoint[][] track) {

		// Same bounding-box fit as centerToBuddies, but over all points in track[0] and with the
		// corner distance computed inline.
		int zoomLevel;
		double x;
		double y;
		double minx = 180;
		double maxx = -180;
		double miny = 90;
		double maxy = -90;

		// Callers pass more than two points, so every bound is set from real data.
		for (int i = 0; i < track[0].length; i++) {
			y = track[0][i].getLatitude();
			x = track[0][i].getLongitude();
			if (x < minx)
				minx = x;
			if (x > maxx)
				maxx = x;
			if (y < miny)
				miny = y;
			if (y > maxy)
				maxy = y;
		}

		// deactivate centering
		centerBtnActive = false;
		// Following is turned off so the next broadcast does not pull the view back from the
		// track.
		centerBtn.setImageResource(R.drawable.center_off);

		// compute range and center
		Display display = getWindowManager().getDefaultDisplay();
		// The zoom adapts to the screen width in pixels. The diagonal of a square of that width
		// enters the formula.
		int mapdisplay = display.getWidth();
		// great circle distance between the bounding box corners
		double distance = 6371 * Math
				.acos(Math.sin(miny / 57.2958) * Math.sin(maxy / 57.2958)
						+ Math.cos(miny / 57.2958) * Math.cos(maxy / 57.2958)
				* Math.cos((maxx / 57.2958) - (minx / 57.2958)));

		// dynamic zoom formula (WGS84)
		zoomLevel = (int) Math.floor(8 - (Math.log(1.6446 * distance
				/ Math.sqrt((mapdisplay * mapdisplay) * 2)) / Math.log(2)));

		// Example: a 10 km span on a 480 px wide display gives sqrt(480*480*2) = 678.8,
		// log2(1.6446*10/678.8) = -5.37, floor(8 + 5.37) = 13, so the zoom is set to 12.
		mapController.setZoom(zoomLevel - 1);
		GeoPoint center = new GeoPoint(((maxy - miny) / 2 + miny),
				((maxx - minx) / 2 + minx));
		mapController.setCenter(center);

	}

	/**
	 * Reads latitude and longitude strings in pairs; the pair at i and i+1 becomes point i/2 of
	 * track[0].
	 */
	public void convertStringListToTrack(GeoPoint[][] track,
			ArrayList<String> stringlist) {
		for (int i = 0; i < stringlist.size(); i += 2) {
			String latitude = stringlist.get(i);
			String longitude = stringlist.get(i + 1);
			track[0][i / 2] = new GeoPoint(Double.parseDouble(latitude),
					Double.parseDouble(longitude));

		}
	}

	/**
	 * Copies the list into track[0] in order. track[0] must be at least as long as the list.
	 */
	public void convertGeoPointArrayListToArray(GeoPoint[][] track,
			ArrayList<GeoPoint> pos) {
		for (int i = 0; i < pos.size(); i++) {
			track[0][i] = pos.get(i);
		}
	}

	/**
	 * Fills fellows from four-string groups. The loop condition skips a trailing group with fewer
	 * than four strings, which matches the size/4 array length. For example, 9 strings give
	 * entries 0 and 1 only.
	 */
	public void convertStringListToFellows(NamedCoord[] fellows,
			ArrayList<String> stringlist) {
		String name;
		String latitude;
		String longitude;
		Boolean live;
		GeoPoint geo;
		NamedCoord fellow;

		for (int i = 0; i + 3 < stringlist.size(); i += 4) {
			name = stringlist.get(i);
			latitude = stringlist.get(i + 1);
			longitude = stringlist.get(i + 2);
			live = Boolean.parseBoolean(stringlist.get(i + 3));
			geo = new GeoPoint(Double.parseDouble(latitude),
					Double.parseDouble(longitude));
			fellow = new NamedCoord();
			fellow.name = name;
			fellow.pos = geo;
			fellow.alive = live;

			// Group i starting at string i lands at index i/4, so entries are dense and in list
			// order.
			fellows[i / 4] = fellow;

		}
	}

	/**
	 * Returns a copy rotated about its center by degree. A zero angle or a null source returns src
	 * unchanged.
	 */
	public static Bitmap rotateBitmap(Bitmap src, int degree) {
		// create new matrix object
		Matrix matrix = new Matrix();
		// The matrix is used only when there is a non-zero angle to apply.
		if (degree != 0 && src != null) {
			// setup rotation degree
			matrix.setRotate(degree, src.getWidth() / (float) 2, src
					.getHeight()
					/ (float) 2);
			Bitmap converted = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), matrix, true);
			// Bitmap.createBitmap may return the source itself; only a distinct result replaces
			// src.
			if (src != converted) {
				// Below Honeycomb the source is recycled once a separate rotated copy exists, so
				// callers must not reuse the bitmap they passed in on those platforms.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					src.recycle();
				}
				src = converted;
			}
		}

		// The result is the rotated copy when one was made, otherwise the original bitmap.
		return src;
	}
}
