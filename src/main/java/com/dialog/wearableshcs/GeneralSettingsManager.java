/*
 * Drives the general settings screen. The constructor looks up three preferences and routes their
 * clicks to onPreferenceClick. A click either hands off to another installed app and closes the
 * activity, or asks for confirmation before wiping the local database and resetting the shared
 * application state, or sends the current local time to the device. Bluetooth handles come from
 * the WearablesApplication object, so each action uses whatever connection it holds at click time.
 */
package com.dialog.wearableshcs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dialog.wearableshcs.adapters.DBAdapter;
import com.dialog.wearableshcs.global.WearablesLogger;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class GeneralSettingsManager implements Preference.OnPreferenceClickListener {
	
	// debug
	private static final String TAG = "GeneralSettingsManager";
	
	// context related 
	private PreferenceFragment context;
	private PreferenceManager preferenceManager;
	
	String[] prefkeys = {
		"GenResetDB",
		"GenSuota",
		"GenSyncClock"
	};
	boolean preferenceListener = false;
	
	// application
	WearablesApplication application;
	SharedPreferences sharedPreferences;
	
	// db 
	private DBAdapter dbAdapter;

	// template
	Preference GenSuota;
	Preference GenResetDB;
	Preference GenSyncClock;
	
	/**
	 * Must run once the fragment is attached and its preferences are inflated: getActivity is
	 * dereferenced directly and each findPreference result is used without a null check, so a
	 * missing key throws here.
	 */
	public GeneralSettingsManager(PreferenceFragment context, PreferenceManager preferenceManager) {
		this.context = context;
		this.preferenceManager = preferenceManager;
		// preferences
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getActivity());
		// application
		this.application = ((WearablesApplication)context.getActivity().getApplication());
		// db
		this.dbAdapter = new DBAdapter(context.getActivity());
		// templates 
		GenSuota = context.findPreference("GenSuota");
		GenResetDB = context.findPreference("GenResetDB");
		GenSyncClock = context.findPreference("GenSyncClock");
		// initiate listeners
		GenSuota.setOnPreferenceClickListener(this);
		GenResetDB.setOnPreferenceClickListener(this);
		GenSyncClock.setOnPreferenceClickListener(this);
	}
	
	/**
	 * Launches the package's main activity when one is installed, otherwise opens a market details
	 * view for it; NEW_TASK is needed in both branches because the caller passes a base context,
	 * not an activity.
	 */
	public void startApplication(Context context, String packageName) {
		Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (i != null) {
			// We found the activity now start the activity
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else {
			// Bring user to the market
			i = new Intent(Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse("market://details?id=" + packageName));
			context.startActivity(i);
		}
	}

	/**
	 * Builds a 10-byte time record from the local clock: year low byte then high byte, then month,
	 * day, hour, minute and second one byte each, weekday in byte 7, and two fixed trailing bytes.
	 */
	public byte[] getCurrentTimeInBytes() {
		byte[] bytes = new byte[10];
		
		Calendar c = new GregorianCalendar();
		
		// year 
		bytes[0] = (byte) (c.get(Calendar.YEAR) & 0xff);
		bytes[1] = (byte) ((c.get(Calendar.YEAR) >> 8) & 0xff);
		// month
		bytes[2] = (byte) (c.get(Calendar.MONTH) + 1);
		// day of month
		bytes[3] = (byte) (c.get(Calendar.DAY_OF_MONTH));
		// hour
		bytes[4] = (byte) (c.get(Calendar.HOUR_OF_DAY));
		// minute
		bytes[5] = (byte) (c.get(Calendar.MINUTE));
		// second
		bytes[6] = (byte) (c.get(Calendar.SECOND));
		// day of week
		switch (c.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				bytes[7] = (byte) 0x01;
				break;
			case Calendar.TUESDAY:
				bytes[7] = (byte) 0x02;
				break;
			case Calendar.WEDNESDAY:
				bytes[7] = (byte) 0x03;
				break;
			case Calendar.THURSDAY:
				bytes[7] = (byte) 0x04;
				break;
			case Calendar.FRIDAY:
				bytes[7] = (byte) 0x05;
				break;
			case Calendar.SATURDAY:
				bytes[7] = (byte) 0x06;
				break;
			case Calendar.SUNDAY:
				bytes[7] = (byte) 0x07;
				break;
			default:
				// default, "unknown"
				bytes[7] = (byte) 0x00;
				break;
		}
		// fractions 256  
		bytes[8] = 0;
		// adjust reason
		bytes[9] = 1;
		return bytes; 
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Log.d(TAG, "onPreferenceClick: " + preference.getKey());
		switch (preference.getKey()) {
			case "GenSuota" :
				startApplication(context.getActivity().getBaseContext(),"com.dialog.suota");
				// After starting the other app, any existing GATT connection is dropped and the
				// Bluetooth manager's command queue is cleared before the activity finishes.
				if(application.bluetoothGatt != null)
				{
					application.bluetoothGatt.disconnect();
					application.bluetoothManager.clearCommandQueue();
				}
				context.getActivity().finish();
				break;
			case "GenResetDB":
				new AlertDialog.Builder(context.getActivity())
						.setTitle("Are you sure?")
						.setMessage("Do you really want to reset the database?")
						.setIcon(new IconicsDrawable(context.getActivity())
								.icon(GoogleMaterial.Icon.gmd_warning)
								.color(Color.BLACK)
								.sizeDp(24))
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The finally block runs even if resetDB throws, so the connection
								// is still dropped and resetToDefaults still clears the shared
								// device state.
								try {
									dbAdapter.resetDB();
								} finally {
									Toast.makeText(context.getActivity(), "Cleared database",
											Toast.LENGTH_SHORT).show();
									if (application.bluetoothGatt != null) {
										application.bluetoothGatt.disconnect();
									}
									application.resetToDefaults();
								}
							}
						})
						.setNegativeButton(android.R.string.no, null).show();
				break;
			case "GenSyncClock":
				Log.e(TAG, "onPreferenceClick: " + WearablesLogger.getLogStringFromBytes(getCurrentTimeInBytes()));
				// Sends freshly built time bytes; the toast shows as soon as syncClock returns.
				application.bluetoothManager.syncClock(getCurrentTimeInBytes());
				Toast.makeText(context.getActivity(), "Clock synced", Toast.LENGTH_SHORT).show();
				break;
		}
		// we want to return false in all cases! so no notification of editing values
		return false;
	
	}

	
	
}
