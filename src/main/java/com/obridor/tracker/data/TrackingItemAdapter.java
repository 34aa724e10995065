/*
 * Shows a list of Parcels as rows of numbers_view_item with a carrier icon, a title, an optional
 * second line and a status. Each bind copies the parcel so that, when a memo exists, the memo can
 * be shown as the title and the tracking number as the second line without changing the stored
 * Parcel. The row's ParcelViewHolder is stored as its tag at the end of each successful bind and
 * read back when the row is recycled.
 */
package com.obridor.tracker.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obridor.tracker.express.activity.R;
import com.obridor.tracker.model.CarrierIcon;
import com.obridor.tracker.model.Parcel;
import com.obridor.tracker.model.ParcelViewHolder;

import java.util.LinkedList;

/**
 * Every element of items must be a Parcel.
 */
public final class TrackingItemAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private LinkedList items;

	public TrackingItemAdapter(Context context, LinkedList items) {
		this.context  = context;
		inflater      = LayoutInflater.from(context);
		this.items    = items;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		// Returns the position itself rather than the Parcel.
		return position;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ParcelViewHolder holder;
		try {
			if (convertView == null) {
				view    = inflater.inflate(R.layout.numbers_view_item, null);
	            holder  = new ParcelViewHolder();
	            
	            holder.setTitleView((TextView)view.findViewById(R.id.manage_item_text));
	            holder.setIconView((ImageView)view.findViewById(R.id.manage_item_icon));
			}
			else {
				view   = convertView;
				holder = (ParcelViewHolder)view.getTag();
			}
			Parcel parcel        = (Parcel)items.get(position);
			Parcel editingParcel = new Parcel();
			editingParcel.setCarrier(parcel.getCarrier());
			editingParcel.setId(parcel.getId());
			editingParcel.setMemo(parcel.getMemo());
			editingParcel.setTrackingNumber(parcel.getTrackingNumber());
			
	        //when a memo is present, swap it with the tracking number so the memo becomes the title
			if(editingParcel.getMemo() != null && editingParcel.getMemo().length() > 0 ){
			    editingParcel.setTrackingNumber(parcel.getMemo());
			    editingParcel.setMemo(parcel.getTrackingNumber());
			}


			TextView statusText = (TextView)view.findViewById(R.id.track_status_text);
			// Status text comes from the original parcel, since the copy carries no status; a null
			// status shows as 'null '.
			if (parcel.isDelivered())
			{
			    statusText.setText("Delivered  ");
			}
			else
			{
			    statusText.setText(parcel.getStatus() + " ");
			}


            CarrierIcon carrierIcon = new CarrierIcon(editingParcel.getCarrier());
			holder.getTitleView().setText(editingParcel.getTrackingNumber());
    		// The icon bitmap is decoded from resources on every bind, including recycled rows.
    		holder.getIconView().setImageBitmap(BitmapFactory.decodeResource(context.getResources(), carrierIcon.getIconResId()));
            if(editingParcel.getMemo() != null && editingParcel.getMemo().length() != 0) {
                TextView memo = (TextView)view.findViewById(R.id.track_memo_text);
                memo.setText(editingParcel.getMemo());
                memo.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE, not GONE, so the row keeps the memo line's space.
                view.findViewById(R.id.track_memo_text).setVisibility(View.INVISIBLE);
            }
			view.setTag(holder);
		} catch (Exception e) {
			view = null;
		}

		return view;
	}
}
