/*
 * Binds HealthItem entries to list rows showing an icon, title, value, description and an optional
 * second value with its description. getView inflates the row layout only when the list passes no
 * recycled view, then stores the row's child views in a Views holder set as the view's tag;
 * recycled rows read the holder back instead of calling findViewById again. The context must be an
 * Activity, because getView casts it to get the layout inflater.
 */
package com.dialog.wearableshcs.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dialog.wearableshcs.R;
import com.dialog.wearableshcs.view.HealthItem;

import java.util.ArrayList;

public class HealthAdapter extends ArrayAdapter<HealthItem>{
	
	/**
	 * The same list is handed to the ArrayAdapter superclass, so data.get(position) reads the list
	 * whose size the adapter reports.
	 */
	private ArrayList<HealthItem> data = null;
	private int layoutResourceId;
	private Context mContext;
	
	public HealthAdapter(Context mContext, int layoutResourceId, ArrayList<HealthItem> data){
		super(mContext, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.data = data;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View customView = convertView;
		Views views;
		if(customView == null){
			// The cast throws ClassCastException unless the adapter was built with an Activity
			// context.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			customView = inflater.inflate(layoutResourceId, parent, false);
			
			views = new Views();
			views.icon = (ImageView) customView.findViewById(R.id.imageViewHealthIcon);
			views.title = (TextView) customView.findViewById(R.id.textViewHealthTitle);
			views.value = (TextView) customView.findViewById(R.id.textViewHealthValue);
			views.description = (TextView) customView.findViewById(R.id.textViewHealthDescription);
			views.secondValue = (TextView) customView.findViewById(R.id.textViewSecondHealthValue);
			views.secondDescription = (TextView) customView.findViewById(R.id.textViewSecondHealthDescription);
			
			// The holder set as the tag here is read back when this view is recycled.
			customView.setTag(views);
		}
		else{
			views = (Views) customView.getTag();
		}
		// Every field is rebound on each call, because a recycled view still shows the previous
		// item's values.
		HealthItem healthItem = data.get(position);
		
		views.icon.setImageResource(healthItem.sensorIcon);
		views.title.setText(healthItem.sensorName);
		views.value.setText(healthItem.sensorValue);
		views.description.setText(healthItem.sensorDescription);
		
		// The second value and description are set and made visible only when both are non-null,
		// and hidden otherwise, since a recycled row may still show another item's.
		if(healthItem.secondSensorValue != null && healthItem.secondSensorDescription != null){
			views.secondValue.setText(healthItem.secondSensorValue);
			views.secondValue.setVisibility(View.VISIBLE);
			views.secondDescription.setText(healthItem.secondSensorDescription);
			views.secondDescription.setVisibility(View.VISIBLE);
		}
		else{
			views.secondValue.setVisibility(View.GONE);
			views.secondDescription.setVisibility(View.GONE);
		}
		
		return customView;
	}
	/**
	 * Holds the row's child views so that rebinding needs no view lookups.
	 */
	private static class Views{
		ImageView icon;
		TextView title;
		TextView value;
		TextView description;
		TextView secondValue;
		TextView secondDescription;
	}
}
