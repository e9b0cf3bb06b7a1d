/*
 * Lets the user walk the directory tree and pick one file, returning its path to the caller.
 * onCreate reads the "filePath" extra and an optional "fileExtension" filter, removes the choose
 * button from the shared layout, then calls fill. fill shows a file path as its containing
 * directory and lists subdirectories, then matching files, each group sorted, with ".." first. A
 * path that does not exist shows the storage roots instead. Tapping a directory refills the list,
 * and tapping a file finishes with RESULT_OK and the path in "FILE".
 */
package com.brisatra.dirfileselector;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FileSelector extends ListActivity {

  private FileArrayAdapter adapter;
  private File currentDir;
  private String fileExtension;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String filePath = getIntent().getExtras().getString("filePath");
    // When the extra is absent this is null and fill lists every file.
    fileExtension = getIntent().getExtras().getString("fileExtension");
    currentDir = new File(filePath);
    currentDir = new File(currentDir.getPath());
    setContentView(R.layout.dirselector);
    // Remove button for file select
    Button chooseBtn = (Button) findViewById(R.id.btnChoose);
    ((ViewManager) chooseBtn.getParent()).removeView(chooseBtn);
    
    fill(currentDir);
  }

  private void fill(File f) {
    List<FileOption> dir = new ArrayList<FileOption>();
    List<FileOption> fls = new ArrayList<FileOption>();

    // For a file, list the directory containing it
    if (f.isFile()) {
      // Cut the path at the last separator to list the parent, e.g. "/sdcard/a/b.gpx" becomes
      // "/sdcard/a".
      int seperator = f.getPath().lastIndexOf(System.getProperty("file.separator"));
      String path = f.getPath().substring(0, seperator);
      f = new File(path);
    }
    // Only a non-existent path shows the storage roots; the ".." entry below is still added from
    // that path's parent.
    if (!f.exists()) {
      setTitle("media:");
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
      setTitle("Current dir: " + f.getName());
      File[] dirs = f.listFiles();
      try {
        for (File ff : dirs) {
          if (ff.isDirectory()) {
            dir.add(new FileOption(ff.getName(), getString(R.string.fSelDirectory), ff.getAbsolutePath(), "folder"));
          } else {
            // No filter accepts every file; otherwise the text after the last dot must match
            // ignoring case, e.g. filter "gpx" accepts "Run.GPX" but not "run.gpx.bak".
            if (fileExtension == null) {
              // The data text holds the size in bytes, so it never equals the directory strings
              // and onListItemClick treats the row as a file.
              fls.add(new FileOption(ff.getName(), getString(R.string.fSelFilesize) + ": " + ff.length(), ff.getAbsolutePath(),
                  "file"));
            } else {
              if (getFileExtension(ff.getName()).equalsIgnoreCase(fileExtension)) {
                fls.add(new FileOption(ff.getName(), getString(R.string.fSelFilesize) + ": " + ff.length(), ff.getAbsolutePath(),
                    "file"));
              }
            }
          }
        }
      } catch (Exception e) {

      }
    }

    // Each group is sorted on its own, then files are appended so every directory comes before
    // every file.
    Collections.sort(dir);
    Collections.sort(fls);
    dir.addAll(fls);

    // Inserted after sorting so the parent entry stays first.
    if (f != null && f.getParent() != null) {
      dir.add(0, new FileOption("..", getString(R.string.fSelParentDirectory), f.getParent(), "folder"));
    }

    adapter = new FileArrayAdapter(FileSelector.this, R.layout.dirselector_entry, dir);

    this.setListAdapter(adapter);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    FileOption o = adapter.getItem(position);
    // dirs
    if (o.getData().equalsIgnoreCase(getString(R.string.fSelDirectory))
        || o.getData().equalsIgnoreCase(getString(R.string.fSelParentDirectory))) {
      currentDir = new File(o.getPath());
      fill(currentDir);
    } else {
      onFileClick(o);
    }
  }

  private void onFileClick(FileOption o) {
    // The result reuses the launching intent, so its extras such as "filePath" go back along with
    // "FILE".
    Intent intent = getIntent();
    intent.putExtra("FILE", o.getPath());
    setResult(RESULT_OK, intent);
    finish();
  }

  private String getFileExtension(String fileName) {
    String actFileExtension = "";

    // The dot must be past index 0, so ".hidden" has no extension; "a.tar.gz" gives "gz" and a
    // name without a dot gives an empty string.
    if (fileName.lastIndexOf(".") > 0)
      actFileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);

    return actFileExtension;
  }
}
