// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps.overlay;

/** An overlay of ways; MoveTracker only declares a field of this type. */
public class ArrayWayOverlay {
}
