/*
 * Shows the help screen: the raw manual resource is read into a string with Tools.readTxt and
 * loaded into the layout's WebView as UTF-8 HTML.
 */
package com.brisatra.movetracker;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.brisatra.movetracker.tools.Tools;

public class Help extends Activity {

	private static final String TAG = "HelpActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "started");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);

		WebView webview = (WebView) findViewById(R.id.WebView01);

		String data = Tools.readTxt(getResources().openRawResource(R.raw.manual));

		webview.loadData(data, "text/html", "utf-8");
	}

	public void onDestroy(int startId) {
		Log.i(TAG, "stopped");
	}}
