package com.obridor.tracker.testing;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Takes the place of Robolectric's own TabHost shadow, which keeps tabs in a list of its own and
 * never adds their indicators or switches their content: with this one the platform's TabHost
 * runs as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Likewise for the tab specs, so that their indicators and contents are kept. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
