// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps.mapgenerator.databaserenderer;

import org.mapsforge.android.maps.mapgenerator.MapGenerator;

/** Renders tiles from a map file; not rebuilt by the stand-in. */
public class DatabaseRenderer implements MapGenerator {
}
