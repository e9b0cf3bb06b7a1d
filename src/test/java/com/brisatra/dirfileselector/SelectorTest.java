/*
 * Runs DirSelector and FileSelector under Robolectric on a temporary folder and checks the rows
 * they list. It also checks what a folder click returns, how files are filtered by extension, and
 * the fallback to storage roots when a path is missing.
 */
package com.brisatra.dirfileselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Joins the shown names of all rows with single spaces, so a list compares as one string such
	 * as ".. a b".
	 */
	static String names(ListAdapter adapter) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			s.append(((FileOption) adapter.getItem(i)).getName()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void dirSelectorReturnsTheFolderEntered() throws Exception {
		folder.newFolder("b");
		folder.newFolder("a", "inner");
		folder.newFile("c.gpx");
		Intent intent = new Intent().putExtra("filePath", folder.getRoot().getPath());
		DirSelector selector = Robolectric.buildActivity(DirSelector.class, intent).setup().get();
		ListView list = selector.getListView();
		// The parent row ".." comes first; the folders follow sorted by name, and c.gpx is not
		// listed because this selector shows folders only.
		assertEquals(".. a b", names(list.getAdapter()));
		// Position 1 is "a", so the click enters it and lists its own contents.
		shadowOf(list).performItemClick(1);
		assertEquals(".. inner", names(list.getAdapter()));
		selector.findViewById(R.id.btnChoose).performClick();
		assertTrue(selector.isFinishing());
		// Choosing after entering "a" returns "a" itself as the "DIR" extra, not one of its
		// subfolders.
		assertEquals(new File(folder.getRoot(), "a").getAbsolutePath(), shadowOf(selector).getResultIntent().getStringExtra("DIR"));
	}

	@Test
	public void fileSelectorFiltersByExtensionWithFoldersFirst() throws Exception {
		folder.newFolder("zeta");
		folder.newFile("Tour.GPX");
		folder.newFile("notes.txt");
		folder.newFile(".gpx");
		folder.newFile("alpha.gpx");
		Intent intent = new Intent().putExtra("filePath", folder.getRoot().getPath()).putExtra("fileExtension", "gpx");
		FileSelector selector = Robolectric.buildActivity(FileSelector.class, intent).setup().get();
		// Folders come before files. The extension matches regardless of case, ".gpx" with nothing
		// before the dot is dropped, and files sort ignoring case.
		assertEquals(".. zeta alpha.gpx Tour.GPX", names(selector.getListView().getAdapter()));
	}

	@Test
	public void missingPathShowsStorageRoots() {
		String missing = folder.getRoot().getPath() + "/gone/away";
		FileSelector files = Robolectric.buildActivity(FileSelector.class, new Intent().putExtra("filePath", missing)).setup().get();
		String sdCard = Environment.getExternalStorageDirectory().getName();
		// The file selector still offers ".." above the roots, while the folder selector lists the
		// roots alone; here only the primary storage root appears.
		assertEquals(".. " + sdCard, names(files.getListView().getAdapter()));
		DirSelector dirs = Robolectric.buildActivity(DirSelector.class, new Intent().putExtra("filePath", missing)).setup().get();
		assertEquals(sdCard, names(dirs.getListView().getAdapter()));
		// On the root list, the choose button shows the fSelButtonStart text.
		assertEquals(dirs.getString(R.string.fSelButtonStart), ((Button) dirs.findViewById(R.id.btnChoose)).getText().toString());
	}
}
