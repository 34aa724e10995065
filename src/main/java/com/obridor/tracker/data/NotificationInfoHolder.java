/*
 * Holds one row's name and value text views, kept as the row's tag.
 */
package com.obridor.tracker.data;

import android.widget.TextView;

final class NotificationInfoHolder {
	TextView nameView;
	TextView valueView;
}
