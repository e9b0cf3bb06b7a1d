// Stand-in for the mapsforge map library (not served by any registry): only what MoveTracker calls.
package org.mapsforge.android.maps;

import android.app.Activity;

/** The activity that hosts a MapView. */
public abstract class MapActivity extends Activity {
}
