/*
 * Shows the body state the wearable classifies. onCreate registers a receiver for local
 * "GestureReceiver" broadcasts and then asks the BluetoothManager to read the current
 * classification; onCreateView finds the TextView, which each broadcast fills with its "bodyState"
 * value. The receiver is unregistered in onDestroy, mirroring its registration in onCreate.
 */
package com.dialog.wearableshcs.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dialog.wearableshcs.R;
import com.dialog.wearableshcs.WearablesApplication;

/**
 * Shows the body state the wearable classifies, read when the screen opens and updated by
 * "GestureReceiver" broadcasts.
 */
public class GestureFragment extends Fragment {
	public final static String TAG = "GestureFragment";
	private WearablesApplication application;
	private BroadcastReceiver gestureReceiver;
	private TextView bodyStateTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (WearablesApplication) getActivity().getApplication();

		gestureReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra shows 0.
				int bodyState = intent.getIntExtra("bodyState", 0);
				Log.d(TAG, "GestureFragment - gestureReceiver - bodyState: " + bodyState);
				// A broadcast can arrive between onCreate and onCreateView, before the view
				// exists; it is then dropped rather than touching a null view.
				if (bodyStateTextView != null)
					bodyStateTextView.setText(getString(R.string.gesture_body_state, bodyState));
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				gestureReceiver,
				new IntentFilter("GestureReceiver"));

		// Called after the receiver is registered, so any broadcast the read leads to has a
		// receiver waiting for it.
		refreshSensors();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gesture, container, false);
		bodyStateTextView = (TextView) view.findViewById(R.id.bodyStateTextView);
		return view;
	}

	public void refreshSensors() {
		// Without the application there is no bluetooth manager to read through.
		if (application == null)
			return;
		application.bluetoothManager.readCurrentClassificationState();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				gestureReceiver);
	}
}
