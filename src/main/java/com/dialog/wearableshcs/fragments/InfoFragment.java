/*
 * Shows the wearable's firmware version from WearablesApplication.version. The text is set when
 * the view is created and again on each local "SensorDataUpdate" broadcast, which may fire before
 * or after the view exists. The receiver lives from onCreate to onDestroy.
 */
package com.dialog.wearableshcs.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dialog.wearableshcs.R;
import com.dialog.wearableshcs.WearablesApplication;

/**
 * Shows the wearable's firmware version, refreshed when "SensorDataUpdate" reports it.
 */
public class InfoFragment extends Fragment {
	private WearablesApplication application;
	private BroadcastReceiver sensorDataUpdate;
	private TextView versionTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (WearablesApplication) getActivity().getApplication();

		sensorDataUpdate = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The intent's extras are ignored; the version is always read again from the
				// application.
				showVersion();
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				sensorDataUpdate,
				new IntentFilter("SensorDataUpdate"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info, container, false);
		versionTextView = (TextView) view.findViewById(R.id.versionTextView);
		showVersion();
		return view;
	}

	private void showVersion() {
		// Skips the update when a broadcast comes before onCreateView has found the view.
		if (versionTextView != null)
			versionTextView.setText(getString(R.string.info_version, application.version));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				sensorDataUpdate);
	}
}
