/*
 * Binds ScanItem entries to rows showing an icon, a name, a description, the signal value as text
 * and a SignalBar drawn from the same value. getView follows the view-holder pattern: it inflates
 * and looks up child views only for a new row, stores them in a Views holder set as the tag, and
 * on recycled rows just rebinds the current item's fields. The context must be an Activity,
 * because getView casts it to get the layout inflater.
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
import com.dialog.wearableshcs.view.ScanItem;
import com.dialog.wearableshcs.view.SignalBar;

import java.util.ArrayList;

public class ScanAdapter extends ArrayAdapter<ScanItem>{

	/**
	 * The same list is passed to the superclass, so positions here match the adapter's count.
	 */
	private ArrayList<ScanItem> data = null;
	private int layoutResourceId;
	private Context mContext;
	
	public ScanAdapter(Context mContext, int layoutResourceId, ArrayList<ScanItem> data){
		super(mContext, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.data = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View customView = convertView;
		Views views;
		if(customView == null){
			// The cast throws ClassCastException unless the adapter was built with an Activity
			// context.
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			customView = inflater.inflate(layoutResourceId, parent, false);
			
			views = new Views();
			views.icon = (ImageView) customView.findViewById(R.id.scanItemIcon);
			views.name = (TextView) customView.findViewById(R.id.scanItemName);
			views.description = (TextView) customView.findViewById(R.id.scanItemDescription);
			views.rssi = (TextView) customView.findViewById(R.id.scanItemRssi);
			views.signalBar = (SignalBar) customView.findViewById(R.id.signalBar);
			
			customView.setTag(views);
		}
		else{
			views = (Views) customView.getTag();
		}
		ScanItem scanItem = data.get(position);
		
		views.icon.setImageResource(scanItem.scanIcon);
		views.name.setText(scanItem.scanName);
		views.description.setText(scanItem.scanDescription);
		// The raw signal number is shown with "dB" appended.
		views.rssi.setText(scanItem.scanSignal + "dB");
		views.signalBar.setRssi(scanItem.scanSignal);
		
		return customView;
	}
	
	/**
	 * Holds the row's child views, including the SignalBar, so that rebinding needs no view
	 * lookups.
	 */
	private static class Views{
		ImageView icon;
		TextView name;
		TextView description;
		TextView rssi;
		SignalBar signalBar;		
	}
}
