/*
 * Runs a recording session. startRecording reads the preferences, opens a LogFile and asks for GPS
 * fixes. Each fix goes through logPosition, which adds to the distance, writes the log, updates
 * the screen and broadcasts the own position to the map. With live tracking on, each fix is also
 * pushed onto a stack that is handed to the bound PositionSenderService. The registered receiver
 * turns the server replies and SMS positions into toasts and map updates. stopRecording undoes
 * startRecording, and the recording flag keeps both idempotent.
 */
package com.brisatra.movetracker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brisatra.movetracker.altitude.Altitude;
import com.brisatra.movetracker.map.Map;
import com.brisatra.movetracker.tools.BuddyEntry;
import com.brisatra.movetracker.tools.MessageEntry;
import com.brisatra.movetracker.tools.NamedCoord;
import com.brisatra.movetracker.tools.SMTPSender;
import com.brisatra.movetracker.tools.Tools;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Stack;

/**
 * The launcher: records GPS fixes into a log file, hands them to the live tracking service and
 * the map, and reacts to SMS activation and SMS positions.
 */
public class Main extends Activity {

	private static final String TAG = "MainActivity";

	// preferences
	int log_format;
	/**
	 * Read only at startRecording and passed to LogFile.logFileInit; a change takes effect with
	 * the next recording.
	 */
	boolean mapsource;
	/**
	 * Seconds between GPS updates; startRecording multiplies it by 1000 for the location manager.
	 */
	int interval;
	/**
	 * Taken at startRecording and not read again until the next start, so stopRecording unbinds
	 * exactly when startRecording bound.
	 */
	boolean livetracking;
	String sendkey;

	/**
	 * A path relative to the storage root, built in onCreate from the package name and given to
	 * the LogFile calls.
	 */
	String filePath;
	String fileName;
	LogFile logFile;
	/**
	 * Last fix recorded, or null before the first one; logPosition needs it for the distance step
	 * and sendEMail for its message.
	 */
	LogData lastLogData;
	long startTime;
	/**
	 * Running total of the steps between successive fixes, shown with a km unit.
	 */
	double distance;
	int positionCount;
	/**
	 * Guards startRecording and stopRecording against running twice, which would open a second log
	 * or unbind a service that is not bound.
	 */
	boolean recording = false;
	/**
	 * Each fix's altitude as text, in arrival order; handed to the Altitude screen and cleared at
	 * each new recording.
	 */
	ArrayList<String> altitudes = new ArrayList<String>();
	String speedText = "";
	String heartRateText = "";

	LocationManager locationManager;
	/**
	 * The same Stack object is handed to the service in onServiceConnected; logPosition pushes
	 * fixes onto it and the tests see it empty out as fixes are sent.
	 */
	Stack<LogData> logDataSendStack = new Stack<LogData>();
	PositionSenderService positionSenderService;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The key and the stack are set before startTimer, so the first timer run already has
			// both.
			positionSenderService = ((PositionSenderService.pslBinder) service).getService();
			positionSenderService.setSendKey(sendkey);
			positionSenderService.setPositionStack(logDataSendStack);
			positionSenderService.startTimer();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			positionSenderService = null;
		}
	};

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			logPosition(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Handles GPS_POSITION broadcasts. A "webpage" extra holds a server reply with buddies and
	 * messages, and an "sms_content" extra holds SMS positions. Both feed a single list of
	 * fellows.
	 */
	private BroadcastReceiver positionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<String> fellows = new ArrayList<String>();
			String webPage = intent.getStringExtra("webpage");
			if (webPage != null) {
				// The queue length shows 0 when no service is bound, e.g. when live tracking is
				// off.
				int queueLength = positionSenderService != null ? positionSenderService.getQueueLength() : 0;
				((TextView) findViewById(R.id.TextView07)).setText(webPage.trim() + " (" + queueLength + ")");
				ArrayList<BuddyEntry> buddies = new ArrayList<BuddyEntry>();
				ArrayList<MessageEntry> messages = new ArrayList<MessageEntry>();
				Tools.parseWebPage2(webPage, buddies, messages);
				for (MessageEntry m : messages) {
					// A reply of "OK!\n1;anna;see you at the lake\n" gives the toast "anna: see
					// you at the lake".
					Toast.makeText(Main.this, m.getName() + ": " + m.getMessage(), Toast.LENGTH_LONG).show();
				}
				for (BuddyEntry b : buddies) {
					addFellow(fellows, b.getBuddyName(), b.getPos().getLatitude(), b.getPos().getLongitude(), b.getAlive());
				}
			}
			String smsContent = intent.getStringExtra("sms_content");
			if (smsContent != null) {
				for (NamedCoord c : Tools.parseWebPage(smsContent)) {
					// SMS lines without coordinates leave pos null and are skipped instead of
					// being drawn.
					if (c.getPos() != null) {
						addFellow(fellows, c.getName(), c.getPos().getLatitude(), c.getPos().getLongitude(), true);
					}
				}
			}
			// No map broadcast is sent when neither extra produced a fellow.
			if (fellows.size() > 0) {
				actualizeMap(fellows);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "started");
		setContentView(R.layout.main);

		// Set before anything can start recording, because startRecording passes it to LogFile.
		filePath = "Android/data/" + getPackageName() + "/files";
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Registered here and unregistered in onDestroy, so replies reach the screen even while
		// the map is in front.
		registerReceiver(positionReceiver, new IntentFilter("com.brisatra.movetracker.GPS_POSITION"));

		// started by an activation SMS
		String smsNumber = getIntent().getStringExtra("sms_number");
		// Any non-null sms_content starts recording; the reply SMS goes out only when the sender's
		// number came along too.
		if (getIntent().getStringExtra("sms_content") != null) {
			startRecording();
			if (smsNumber != null) {
				SmsManager.getDefault().sendTextMessage(smsNumber, null, getString(R.string.mainActivatedTracking), null,
						null);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stopping first removes the GPS listener and closes the log before the activity goes
		// away; if nothing is recording, it returns at once.
		stopRecording();
		unregisterReceiver(positionReceiver);
		super.onDestroy();
	}

	public void getPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// List preferences are stored as strings and parsed here; a value that is not a number
		// throws NumberFormatException.
		log_format = Integer.parseInt(prefs.getString("log_format", "1"));
		mapsource = prefs.getBoolean("mapsource", false);
		interval = Integer.parseInt(prefs.getString("interval", "5"));
		livetracking = prefs.getBoolean("livetracking", false);
		sendkey = prefs.getString("sendkey", "");
	}

	public void myClickHandler(View target) {
		switch (target.getId()) {
		case R.id.Button01:
			startRecording();
			break;
		case R.id.Button02:
			stopRecording();
			break;
		case R.id.Button03:
			startActivity(new Intent(this, Map.class));
			break;
		}
	}

	void startRecording() {
		// A second start would open another log file and register the listener again.
		if (recording) {
			return;
		}
		// Reads the preferences on every start, so settings changed between recordings apply to
		// the new one.
		getPreferences();
		logFile = new LogFile();
		fileName = logFile.getFileName();
		logFile.logFileInit(filePath, log_format, mapsource, fileName, true);
		startTime = System.currentTimeMillis();
		// Clearing lastLogData makes the first fix of the new recording add no distance and no
		// direction.
		lastLogData = null;
		distance = 0;
		positionCount = 0;
		altitudes.clear();
		recording = true;
		// Minimum distance 0: every fix the provider reports is logged, spaced only by the
		// interval, e.g. 5 gives 5000 ms.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval * 1000L, 0, locationListener);
		if (livetracking) {
			bindService(new Intent(this, PositionSenderService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	void stopRecording() {
		if (!recording) {
			return;
		}
		// Cleared first so that a repeated call, e.g. from the menu and then onDestroy, does
		// nothing.
		recording = false;
		locationManager.removeUpdates(locationListener);
		logFile.gpxFileExit(filePath, fileName);
		logFile.gpxFileClose();
		if (livetracking) {
			// The connection may not have arrived yet, leaving the service null; the unbind still
			// runs, matching the bind in startRecording.
			if (positionSenderService != null) {
				positionSenderService.stopTimer();
			}
			unbindService(serviceConnection);
			positionSenderService = null;
		}
	}

	void logPosition(Location location) {
		LogData l = new LogData();
		l.location = location;
		// With a previous fix, the step to it is added to the running distance, and the direction
		// is computed from the new point back to the previous one.
		if (lastLogData != null) {
			distance += Tools.calcExactDistance(lastLogData.location.getLatitude(), lastLogData.location.getLongitude(),
					location.getLatitude(), location.getLongitude());
			l.direction = Tools.calcAngle(location.getLatitude(), location.getLongitude(),
					lastLogData.location.getLatitude(), lastLogData.location.getLongitude());
		}
		l.distance = distance;
		// The new entry becomes the previous one for the next fix.
		lastLogData = l;
		positionCount++;
		altitudes.add(String.valueOf(location.getAltitude()));
		logFile.gpxFileWrite(l, startTime);
		if (livetracking) {
			// A copy() goes onto the send stack, while l itself stays in lastLogData.
			logDataSendStack.push(l.copy());
		}

		DecimalFormat coordFormat = new DecimalFormat("0.00000");
		DecimalFormat oneDecimal = new DecimalFormat("0.0");
		// getSpeed is in m/s, so multiplying by 3.6 gives km/h: 5 m/s shows as 18.0.
		speedText = oneDecimal.format(location.getSpeed() * 3.6) + " " + getString(R.string.mapSpeedUnity);
		heartRateText = l.heartRate + " " + getString(R.string.mapHeartrateUnity);
		((TextView) findViewById(R.id.TextView01)).setText(coordFormat.format(location.getLatitude()));
		((TextView) findViewById(R.id.TextView02)).setText(coordFormat.format(location.getLongitude()));
		((TextView) findViewById(R.id.TextView03)).setText(new DecimalFormat("0.00").format(distance) + " km");
		((TextView) findViewById(R.id.TextView04))
				.setText(new SimpleDateFormat("HH:mm:ss").format(Long.valueOf(location.getTime())));
		((TextView) findViewById(R.id.TextView05)).setText(speedText);
		((TextView) findViewById(R.id.TextView06)).setText(String.valueOf(positionCount));

		ArrayList<String> fellows = new ArrayList<String>();
		// The own position is always sent as alive; the map receives it on every fix, even without
		// buddies.
		addFellow(fellows, getString(R.string.mainMapOwnPosition), location.getLatitude(), location.getLongitude(), true);
		actualizeMap(fellows);
	}

	/**
	 * Flattens one fellow into four consecutive strings (name, latitude, longitude, alive), so
	 * receivers read the list in groups of four.
	 */
	private void addFellow(ArrayList<String> fellows, String name, double latitude, double longitude, boolean alive) {
		fellows.add(name);
		fellows.add(String.valueOf(latitude));
		fellows.add(String.valueOf(longitude));
		fellows.add(String.valueOf(alive));
	}

	private void actualizeMap(ArrayList<String> fellows) {
		Intent i = new Intent("com.brisatra.movetracker.ACTUALIZE_MAP");
		// Setting the package limits the broadcast to components of this app.
		i.setPackage(getPackageName());
		i.putStringArrayListExtra("fellows", fellows);
		// The last speed and heart rate go along with every update, including those that carry
		// only buddies.
		i.putExtra("speed", speedText);
		i.putExtra("heartRate", heartRateText);
		sendBroadcast(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item01:
			startActivity(new Intent(this, MainPreferences.class));
			break;
		case R.id.item02:
			startActivity(new Intent(this, Help.class));
			break;
		case R.id.item03: {
			// The altitude profile gets the recorded altitude strings, e.g. "30.0", in the order
			// they were logged.
			Intent intent = new Intent(this, Altitude.class);
			intent.putStringArrayListExtra("track", altitudes);
			startActivity(intent);
			break;
		}
		case R.id.item04:
			sendEMail();
			break;
		case R.id.item05:
			// Stopping before finish closes the log file while the activity is still alive.
			stopRecording();
			finish();
			break;
		}
		return false;
	}

	void sendEMail() {
		// Without a fix there is nothing to send, and only a toast is shown.
		if (lastLogData == null) {
			Toast.makeText(this, getString(R.string.mainNoLocation), Toast.LENGTH_LONG).show();
			return;
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Location location = lastLogData.location;
		// The message text is built on the UI thread from the last fix; only the SMTP exchange
		// runs in the background.
		final String message = getString(R.string.mainEMailLastPosition) + " " + location.getLatitude() + " "
				+ location.getLongitude() + " " + PositionSenderService.formatTime(location.getTime());
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				// Reads the mail settings at send time, with empty strings where one is missing.
				return new SMTPSender().sendMail(prefs.getString("email_sender", ""), prefs.getString("email_receiver", ""),
						prefs.getString("smtp_server", ""), prefs.getString("smtp_username", ""),
						prefs.getString("smtp_password", ""), getString(R.string.mainEMailLastPosition), message);
			}

			@Override
			protected void onPostExecute(String result) {
				// "OK!" means the mail went out; any other result is shown as it is, e.g. an error
				// text from the sender.
				Toast.makeText(Main.this, "OK!".equals(result) ? getString(R.string.mainEMailSended) : result,
						Toast.LENGTH_LONG).show();
			}
		}.execute();
	}
}
