/*
 * Adapts a list of TrackHashMap rows to a SimpleAdapter. Each key in from is read from a row and
 * bound to the matching view id in to.
 */
package com.brisatra.movetracker.track;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;

/**
 * Binds each TrackHashMap's values, read through get(), to the row's views.
 */
public class TrackListAdapter extends SimpleAdapter {

	public TrackListAdapter(Context context, ArrayList<TrackHashMap> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
