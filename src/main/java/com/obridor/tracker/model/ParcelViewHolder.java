package com.obridor.tracker.model;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds references to the title and icon views of a list row.
 */
public final class ParcelViewHolder {
	/**
	 * Set by the code that builds the row; both getters return null until then.
	 */
	private ImageView iconView;
	private TextView titleView;
	public final TextView getTitleView() {
		return titleView;
	}
	public final void setIconView(ImageView iconView) {
		this.iconView = iconView;
	}
	public final void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}
	public final ImageView getIconView() {
		return iconView;
	}
}
