// Stand-in for the maps SDK (a map renderer is not rebuilt here): a plain activity that hosts a
// MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
