// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps.mapgenerator.tiledownloader;

import org.mapsforge.android.maps.mapgenerator.MapGenerator;

/** Downloads OpenCycleMap tiles; not rebuilt by the stand-in. */
public class OpenCycleMapTileDownloader implements MapGenerator {
}
