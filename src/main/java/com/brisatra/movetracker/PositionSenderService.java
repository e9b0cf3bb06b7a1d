/*
 * Uploads recorded positions to a web server from a background thread that runs about once a
 * second while the service lives. A bound client gets the service through pslBinder, hands over
 * the shared LogData stack and the send key, and may call startTimer to go foreground. Each round
 * sends the top entry as an HTTP GET and broadcasts the server's reply. An entry leaves the stack
 * only when the reply holds "OK!", so unsent data survives failures. Until setPositionStack has
 * run, each round fails inside sendPositions and is simply retried.
 */
package com.brisatra.movetracker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PositionSenderService extends Service {
	private static final String TAG = "PositionSenderService";
	private final IBinder gpsBinder = new pslBinder();
	/**
	 * Shared with the client that passes it in. The sender reads and removes entries under the
	 * class lock, so the client's own pushes are not covered by that lock.
	 */
	static Stack<LogData> logDataSendStack;
	static String sendKey;
	static final int myID=481;

	/**
	 * These fields are volatile so the loop sees a new thread or a stop flag set from another
	 * thread.
	 */
	private static volatile Thread thread;
	private static volatile Boolean threadStop;
	static String webPage = "";

	@Override
	public IBinder onBind(Intent arg0) {
		return gpsBinder;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "started");

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		_startService();
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "stopped");

		super.onDestroy();

		_shutdownService();
	}

	private void _startService() {
		threadStop=false;
		// Assigning a new thread makes any older loop exit on its next check, because thread no
		// longer equals that loop.
		thread = new Thread() {
			public void run() {

				// a newer sender thread replaces this one; the lock lets it wait for a send under way
				while (threadStop==false && thread==this) {
					try {
						synchronized (PositionSenderService.class) {
							sendPositions();
						}
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		thread.start();
	}

	private void _shutdownService() {
		// The thread is not interrupted, so it ends only after its current send and one-second
		// sleep.
		threadStop = true;
	}
	private void sendPositions(){
		LogData l;
		Boolean quit = false;
		try {
			while (logDataSendStack.isEmpty()==false && quit==false) {
				l=logDataSendStack.peek();
				
				// Location speed is in metres per second, and the "0.00" pattern keeps two
				// decimals, so 3.456 is sent as "3.46".
				double speed = l.location.getSpeed();
				DecimalFormat nf = new DecimalFormat("0.00");
			    String str="http://positions.example:80/geo_rbl/jsp/PosWrite7.jsp"+
			    			"?sendkey="+sendKey+
			    			"&lat="+l.location.getLatitude()+
			    			"&lon="+l.location.getLongitude()+
			    			"&time="+formatTime(l.location.getTime())+
			    			"&speed="+nf.format(speed)+
			    			"&heartrate="+l.heartRate;
				webPage = getUrlData(str);
				// keep the send key out of the log output
				System.out.println(str.replaceFirst("sendkey=[^&]*", "sendkey=***"));
				Intent i = new Intent("com.brisatra.movetracker.GPS_POSITION");
				i.putExtra("webpage", webPage);
				sendBroadcast(i);
				// the server accepted the entry: drop it, though newer fixes may lie above it by now
				if (webPage.contains("OK!")==true){
					logDataSendStack.remove(l);
				}
				// any other answer waits for the next round
				if (webPage.contains("Wrong")==true || webPage.contains("Problem")==true || webPage.contains("OK!")==false){
					quit=true;
				}

			}
		}
		catch (Exception e) {
			Log.e(TAG,"sendPositions-Problem");
		}
	}
	/**
	 * Waits at most 3 s to connect and 5 s for data. Any failure returns text starting with
	 * "Problem: ", which never holds "OK!", so the entry stays queued.
	 */
	public String getUrlData(String s1) {
		String s = null;
		try {
			URI uri = new URI(s1);
			HttpGet hg = new HttpGet(uri);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			DefaultHttpClient dhc = new DefaultHttpClient(httpParameters);
			HttpResponse hr = dhc.execute(hg);
			InputStream i = hr.getEntity().getContent();

			s = generateString(i);
			i.close();
			dhc.getConnectionManager().shutdown();
		} catch (Exception e) {
			s = "Problem: " + e.getMessage();
			Log.e(TAG, s);
		}
		return s;

	}
	/**
	 * Reads the body line by line and ends each line with "\n". After a read error it returns the
	 * text read so far, and it closes the stream itself.
	 */
	public String generateString(InputStream stream) {
		InputStreamReader reader = new InputStreamReader(stream);
		BufferedReader buffer = new BufferedReader(reader);
		StringBuilder sb = new StringBuilder();
		try {
			String cur;
			while ((cur = buffer.readLine()) != null)
				sb.append(cur + "\n");
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		try {
			stream.close();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		return sb.toString();
	}
	
	/**
	 * Uses the device's default time zone, and the underscore keeps a space out of the URL.
	 */
	static String formatTime(long millis){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd_HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return formatter.format(calendar.getTime());
    }	

	/**
	 * Keeps the service in the foreground with an uncleared notification (ID myID) that opens
	 * Main. It then starts a new sender thread, which replaces any running one.
	 */
	public void startTimer(){
		CharSequence from = "MoveTracker";
		CharSequence message = "Tracking service";
		
		Notification notification = new Notification(R.drawable.mt_service_title, "MT Tracking", System.currentTimeMillis());

		Intent i = new Intent(this,Main.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentIntent = PendingIntent.getActivity(this,0, i, 0);
		notification.setLatestEventInfo(this, from, message, contentIntent);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(myID, notification);
		_startService();
	}
	public void stopTimer(){
		_shutdownService();
	}
	public void setSendKey(String s)
	{
		sendKey=s;
	}
	public void setPositionStack(Stack<LogData> s)
	{
		logDataSendStack=s;
	}
	/**
	 * Needs setPositionStack to have been called first.
	 */
	public int getQueueLength()
	{
		return logDataSendStack.size();
	}
	public String getLastWebPage()
	{
		return webPage;
	}
	/**
	 * Gives local bound clients the service instance so they can call the setters and timer
	 * methods directly.
	 */
	public class pslBinder extends Binder {
		PositionSenderService getService() {
			return PositionSenderService.this;
		}
	}
}
