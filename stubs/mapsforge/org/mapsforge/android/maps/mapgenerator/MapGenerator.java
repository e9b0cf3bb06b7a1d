// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps.mapgenerator;

/** A source of map tiles; the stand-in renders and downloads none. */
public interface MapGenerator {
}
