/*
 * Builds a map of the storage roots a selector can show, keyed by fixed names. The primary
 * external storage directory is always added, and a second root is added only when the
 * SECONDARY_STORAGE variable names an existing directory.
 */
package com.brisatra.dirfileselector;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The storage roots a selector offers: "sdCard", the external storage directory, and
 * "externalSdCard", a second storage where the device reports one in SECONDARY_STORAGE.
 */
public class ExternalStorage {

	/**
	 * Returns a new HashMap on every call, so callers may change it freely and must not rely on
	 * its key order.
	 */
	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> map = new HashMap<String, File>();
		map.put("sdCard", Environment.getExternalStorageDirectory());
		// SECONDARY_STORAGE may be unset or empty; both cases leave only "sdCard" in the map.
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null && secondary.length() > 0) {
			// The variable can list several paths separated by ':'; only the first is used, so
			// "/a:/b" gives /a.
			File externalSdCard = new File(secondary.split(":")[0]);
			// A path that does not exist or is a plain file is dropped instead of being offered as
			// a root.
			if (externalSdCard.isDirectory()) {
				map.put("externalSdCard", externalSdCard);
			}
		}
		return map;
	}
}
