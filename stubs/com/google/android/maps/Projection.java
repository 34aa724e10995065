// Stand-in for the maps SDK (a map renderer is not rebuilt here): turns map points into pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}
