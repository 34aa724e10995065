/*
 * Shows a list of NamedValue entries as rows of the notification_info_list layout, one name and
 * one value per row. getView inflates a row only when the list passes no recycled view, stores the
 * row's two text views in a NotificationInfoHolder set as the view's tag, and on later calls reads
 * that holder back instead of searching the row again.
 */
package com.obridor.tracker.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obridor.tracker.express.activity.R;
import com.obridor.tracker.model.NamedValue;

import java.util.List;

public final class NotificationInfoAdapter extends BaseAdapter {
	private Context context;
	private List items;
	private LayoutInflater inflater;
	
	public NotificationInfoAdapter(Context context, List items) {
		this.context = context;
		this.items   = items;
		inflater     = LayoutInflater.from(context);
	}
	
	@Override
	public final int getCount() {
		return items.size();
	}
	
	@Override
	public final Object getItem(int position) {
		// Returns the position itself, not the NamedValue; callers index items directly.
		return position;
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		NotificationInfoHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.notification_info_list, null);
			holder      = new NotificationInfoHolder();
			
			holder.nameView  = (TextView) convertView.findViewById(R.id.notification_info_name);
			holder.valueView  = (TextView) convertView.findViewById(R.id.notification_info_value);  
			convertView.setTag(holder);
		}
		else {
			holder = (NotificationInfoHolder)convertView.getTag();
		}
		// Each element must be a NamedValue, or this cast throws.
		holder.nameView.setText(((NamedValue)items.get(position)).getName());
		holder.valueView.setText(((NamedValue)items.get(position)).getValue());
		
		return convertView;
	}
	
}
