/*
 * Turns FileOption rows into list views for the selectors. A row view is reused when the list
 * offers one and inflated from the layout otherwise. It is then filled with the name, the data
 * text and an icon chosen from the option's type.
 */
package com.brisatra.dirfileselector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each FileOption with its name, its data and a folder or file icon.
 */
public class FileArrayAdapter extends ArrayAdapter<FileOption> {

	/**
	 * The layout resource passed to the constructor, kept here so getView can inflate new rows
	 * from it.
	 */
	private int id;

	public FileArrayAdapter(Context context, int textViewResourceId, List<FileOption> objects) {
		super(context, textViewResourceId, objects);
		id = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reusing convertView avoids inflating a new layout for every row while scrolling; it
		// always comes from this same layout.
		View v = convertView;
		if (v == null) {
			// Passing the parent with false gives the row the parent's layout parameters without
			// attaching it, which the ListView does itself.
			v = LayoutInflater.from(getContext()).inflate(id, parent, false);
		}
		// Only a type exactly equal to "folder" gets the folder icon; every other type, including
		// "file", shows the file icon.
		FileOption o = getItem(position);
		((TextView) v.findViewById(R.id.TextView01)).setText(o.getName());
		((TextView) v.findViewById(R.id.TextView02)).setText(o.getData());
		((ImageView) v.findViewById(R.id.imageView1))
				.setImageResource(o.getType().equals("folder") ? R.drawable.folder : R.drawable.file);
		return v;
	}
}
