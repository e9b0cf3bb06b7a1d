/*
 * Lets the user walk the directory tree and pick one directory, then returns its absolute path to
 * the caller. onCreate reads the start path from the "filePath" extra and calls fill, which lists
 * only subdirectories, with a ".." entry first, or the storage roots from ExternalStorage when the
 * path is not an existing directory. Each tap on a directory row relabels the choose button and
 * refills the list. Pressing the button passes currentDir to returnDir, which finishes with
 * RESULT_OK and a "DIR" extra.
 */
package com.brisatra.dirfileselector;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DirSelector extends ListActivity {

	/**
	 * Replaced on every fill, so onListItemClick positions always index the listing on screen.
	 */
	private FileArrayAdapter adapter;
	/**
	 * The choose button's listener reads this at click time, so it returns the directory that is
	 * current when pressed.
	 */
	private File currentDir;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String filePath = getIntent().getExtras().getString("filePath");
		currentDir = new File(filePath);
		setContentView(R.layout.dirselector);
		fill(currentDir);
	}

	private void fill(File f) {
		List<FileOption> dir = new ArrayList<FileOption>();
		// A missing path or a regular file shows the storage roots instead; a root is skipped when
		// the map has no entry for its key.
		if (!f.exists() || !f.isDirectory()) {
			setTitle(getString(R.string.fSelMedia));

			Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();
			File sdCard = externalLocations.get("sdCard");
			if (sdCard != null) {
				dir.add(new FileOption(sdCard.getName(), getString(R.string.fSelDirectory), sdCard.getAbsolutePath(), "folder"));
			}
			File externalSdCard = externalLocations.get("externalSdCard");
			if (externalSdCard != null) {
				dir.add(new FileOption(externalSdCard.getName(), getString(R.string.fSelDirectory), externalSdCard.getAbsolutePath(),
						"folder"));
			}

		} else {
			setTitle(getString(R.string.fSelCurrentDir) + " " + f.getName());
			// listFiles returns null for an unreadable directory; the loop then throws and the
			// catch leaves dir empty, so only the ".." entry is shown.
			File[] dirs = f.listFiles();
			try {
				for (File ff : dirs) {
					if (ff.isDirectory()) {
						dir.add(new FileOption(ff.getName(), getString(R.string.fSelDirectory), ff.getAbsolutePath(), "folder"));
					}
				}
			} catch (Exception e) {

			}
			// Sorting happens before ".." is inserted so the parent entry stays at index 0.
			Collections.sort(dir);
			if (f != null && f.getParent() != null) {
				dir.add(0, new FileOption("..", getString(R.string.fSelParentDirectory), f.getParent(), "folder"));
			}
		}
		adapter = new FileArrayAdapter(DirSelector.this, R.layout.dirselector_entry, dir);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		FileOption o = adapter.getItem(position);
			// Rows are told apart by their data text, so this matches against the same localized
			// strings fill stored.
			if (o.getData().equalsIgnoreCase(getString(R.string.fSelDirectory))
					|| o.getData().equalsIgnoreCase(getString(R.string.fSelParentDirectory))) {
				currentDir = new File(o.getPath());
				if (currentDir.isDirectory()) {
					setTitle(currentDir.getAbsolutePath());
					Button btnChoose = (Button) findViewById(R.id.btnChoose);
					String name = currentDir.getName();
					// getName gives an empty string for the root path, so the button shows '/'
					// instead.
					if (name.length() == 0) {
						name = "/";
					}
					btnChoose.setText(getString(R.string.fSelButton) + " " + "'" + name + "'");
					btnChoose.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							returnDir(currentDir.getAbsolutePath());
						}
					});
				}
				fill(currentDir);
			}
	}
	
	private void returnDir(String path) {
		Intent intend = new Intent();
		intend.putExtra("DIR", path);
		setResult(RESULT_OK, intend);
		finish();
	}

}
