package com.dialog.wearableshcs.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dialog.wearableshcs.HCSSettingsManager;
import com.dialog.wearableshcs.R;

/**
 * Health settings: the user profile stored on the wearable and the counter resets
 */
public class HCSSettingsFragment extends PreferenceFragment {
	public final static String TAG = "HCSSettingsFragment";
	private HCSSettingsManager hcsSettingsManager;
	private BroadcastReceiver userProfileReceiver;
	/**
	 * Kept so that a status set before the fragment is created takes effect in onCreate.
	 */
	private boolean active = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.hcs_settings);
		hcsSettingsManager = new HCSSettingsManager(this, getPreferenceManager());

		userProfileReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "HCSSettingsFragment - userProfileReceiver");
				hcsSettingsManager.processNotificationData(intent.getByteArrayExtra("details"));
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				userProfileReceiver,
				new IntentFilter("UserProfileUpdate"));

		setStatus(active);
	}

	/**
	 * Registers or unregisters the listener that sends edited settings to the wearable
	 */
	public void setStatus(boolean status) {
		active = status;
		if (hcsSettingsManager == null)
			return;
		if (status)
			hcsSettingsManager.register();
		else
			hcsSettingsManager.unregister();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				userProfileReceiver);
		// A later onCreate makes a new manager; this one must not send any more.
		hcsSettingsManager.unregister();
		hcsSettingsManager = null;
	}
}
