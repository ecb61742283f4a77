package com.dialog.wearableshcs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dialog.wearableshcs.activities.WearablesActivity;
import com.dialog.wearableshcs.global.GoogleFitHelper;
import com.dialog.wearableshcs.global.WearablesLogger;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.nio.ByteBuffer;
import java.util.Arrays;

/*
 * This class is used to represent the profile settings of the application.
 * 
 * We use a preferenceListener to make sure, that the application doesn't 
 * alter and save the current profile on initial load.
 */
public class HCSSettingsManager implements 
		SharedPreferences.OnSharedPreferenceChangeListener, 
		Preference.OnPreferenceClickListener, 
		Preference.OnPreferenceChangeListener {
	
	private static final String TAG = "HCSSettingsManager";

	/**
	 * The upper bounds of 255 match the single unsigned byte each value is sent as in
	 * setSettingsBytes.
	 */
	private static final int MAX_AGE = 120;//years
	private static final int MAX_HEIGHT = 255;//cm
	private static final int MAX_WEIGHT = 255;//kg
	private static final int MIN_AGE = 1;//years
	private static final int MIN_HEIGHT = 1;//cm
	private static final int MIN_WEIGHT = 1;//kg
	
	// context related 
	private PreferenceFragment context;
	private PreferenceManager preferenceManager;
	private boolean loadingSettings;
	
	// keys whose changes are sent to the device
	String[] prefkeys = {
		"HCSStep",
		"HCSHeart",
		"HCSSleep",
		"HCSCalories",
		"HCSAge",
		"HCSHeight",
		"HCSWeight",
		"HCSSex",
		"GenGoogleFit"
	};
	boolean preferenceListener = false;
	
	// application
	WearablesApplication application;
	SharedPreferences sharedPreferences;
	
	// byte array;
	int[] bytes;
	
	// template
	Preference resetStep;
	Preference resetSleep;
	Preference resetCalories;
	Preference GenGoogleFit;
	
	/**
	 * Sends a profile read request immediately; the reply arrives later through
	 * processNotificationData and fills the preferences.
	 */
	public HCSSettingsManager(PreferenceFragment context, PreferenceManager preferenceManager) {
		this.context = context;
		this.preferenceManager = preferenceManager;
		// preferences
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getActivity());
		// application
		this.application = ((WearablesApplication)context.getActivity().getApplication());
		// templates 
		resetStep = context.findPreference("HCSStep");
		resetSleep = context.findPreference("HCSSleep");
		resetCalories = context.findPreference("HCSCalories");
		//set click listeners
		resetStep.setOnPreferenceClickListener(this);
		resetSleep.setOnPreferenceClickListener(this);
		resetCalories.setOnPreferenceClickListener(this);
		// Google fit 
		GenGoogleFit = context.findPreference("GenGoogleFit");
		GenGoogleFit.setOnPreferenceClickListener(this);
		//set preference change input validation listeners
		context.findPreference("HCSAge").setOnPreferenceChangeListener(this);
		context.findPreference("HCSHeight").setOnPreferenceChangeListener(this);
		context.findPreference("HCSWeight").setOnPreferenceChangeListener(this);
		//initial Google Fit button state
		if(GoogleFitHelper.getInstance().isLoggedIn()) GenGoogleFit.setTitle("Disconnect from Google Fit");

		readConfiguration();
	}
	
	public void readConfiguration() {
		// send command to hcs
		application.bluetoothManager.sendHCSReadProfileCommand();
	}
	
	// parse info
	public void processNotificationData(byte[] data) {
		// wrap the data
		ByteBuffer notificationWrapper = ByteBuffer.wrap(data);
		// print data
		Log.d(TAG, "processNotificationData");
		// load settings from characteristic
		loadSettingsFromCharacteristic(notificationWrapper);
	}
	
	// register for preference changes, we always receive values when we load
	// the profile fragment, so we have to check if it was an edit or a load
	public void register() { 
		 preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	public void unregister() { 
		preferenceManager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this); 
	}
	
	/*
	 * In this listener, we have updated preferences. Based on these updated 
	 * preferences, we send the profile to the device.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The first change event after creation is swallowed, whatever its key, and only enables
		// the listener. Later events send the profile only for keys in prefkeys.
		if (preferenceListener && Arrays.asList(prefkeys).contains(key)) {
			setSettingsBytes();
		} else {
			// don't do anything when we just created the listener 
			preferenceListener = true;
		}
	}
	
	/**
	 * Validate if changes can be submitted and the settings are saved.
	 * Is invoked when trying to edit a preference.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Assumes the new value is a String; this listener is only registered on age, height and
		// weight.
		return validateInput(preference.getKey(), (String) newValue);
	}

	/**
	 * This loads the settings from a ByteBuffer into the profile.
	 * The ByteBuffer is a notification from the HCS.
	 * @param notificationWrapper
	 */
	private void loadSettingsFromCharacteristic(ByteBuffer notificationWrapper) {
		Log.d(TAG, "loadSettingsFromCharacteristic");
		
		loadingSettings = true;

		// fill the view with newly read user profile
		preferenceManager.getSharedPreferences().edit().putString("HCSAge", String.valueOf(notificationWrapper.get(0) & 0xFF)).commit();
		preferenceManager.findPreference("HCSAge").setSummary(String.valueOf(notificationWrapper.get(0) & 0xFF));
		preferenceManager.getSharedPreferences().edit().putString("HCSHeight", String.valueOf(notificationWrapper.get(1) & 0xFF)).commit();
		preferenceManager.findPreference("HCSHeight").setSummary(String.valueOf(notificationWrapper.get(1) & 0xFF));
		preferenceManager.getSharedPreferences().edit().putString("HCSWeight", String.valueOf(notificationWrapper.get(2) & 0xFF)).commit();
		preferenceManager.findPreference("HCSWeight").setSummary(String.valueOf(notificationWrapper.get(2) & 0xFF));
		preferenceManager.getSharedPreferences().edit().putString("HCSSex", String.valueOf(notificationWrapper.get(3) & 0xFF)).commit();
		// lists have a custom way of setting the summary
		((ListPreference)preferenceManager.findPreference("HCSSex")).setValue(String.valueOf(notificationWrapper.get(3) & 0xFF));
		loadingSettings = false;
		// Edits are enabled once a profile has loaded, even if no change event has arrived yet.
		preferenceListener = true; // allow for edits
	}
	
	/**
	 * @param key the preference key that has been changed
	 * @param newValue the new Value to be set which was entered by the user
	 * @return true if valid otherwise false and displays a message to the user for invalid input
	 */
	private boolean validateInput(String key, String newValue) {
		int convertedValue;
		try {
			convertedValue = Integer.parseInt(newValue);
		} catch (Exception e) {
			displayInputValidationMessage("Please insert a number.");
			return false;
		}
		
		switch(key) { 
        case "HCSAge": 
            if (convertedValue < MIN_AGE || convertedValue > MAX_AGE) {
            	displayInputValidationMessage("Your age has to be between " + MIN_AGE + " and " + MAX_AGE + ".");
            } else {
            	return true;
            }
            break; 
        case "HCSHeight": 
        	if (convertedValue < MIN_HEIGHT || convertedValue > MAX_HEIGHT) {
        		displayInputValidationMessage("Your height has to be between " + MIN_HEIGHT + " and " + MAX_HEIGHT + ".");
        	} else {
        		return true;
        	}
            break; 
        case "HCSWeight": 
        	if (convertedValue < MIN_WEIGHT || convertedValue > MAX_WEIGHT) {
        		displayInputValidationMessage("Your weight has to be between " + MIN_WEIGHT + " and " + MAX_WEIGHT + ".");
        	} else {
        		return true;
        	}
            break;
		} 
		
		return false;
	}
	
	private void displayInputValidationMessage(String message) {
		new AlertDialog.Builder(context.getActivity())
		.setTitle("Invalid input")
		.setMessage(message)
		.setIcon(new IconicsDrawable(context.getActivity())
				.icon(GoogleMaterial.Icon.gmd_warning)
				.color(Color.BLACK)
				.sizeDp(24))
		.setPositiveButton(android.R.string.yes, null).show();
	}
	
	/**
	 * Sets all settings inputs from the shared preferences to the correct byte array 
	 */
	private void setSettingsBytes() {
		// Payload is age, height, weight, sex, one byte each. An unset preference becomes 0.
		// Masking keeps only the low byte, so a stored 300 would be sent as 44.
		bytes = new int[4];
		bytes[0] = Integer.parseInt(sharedPreferences.getString("HCSAge", "0")) & 0xFF;
		bytes[1] = Integer.parseInt(sharedPreferences.getString("HCSHeight", "0")) & 0xFF;
		bytes[2] = Integer.parseInt(sharedPreferences.getString("HCSWeight", "0")) & 0xFF;
		bytes[3] = Integer.parseInt(sharedPreferences.getString("HCSSex", "0")) & 0xFF;
		// During a load only the array is refreshed; nothing is sent or shown.
		if (!loadingSettings) {
			// The listener can still fire after the fragment has been detached, when getActivity
			// returns null. Nothing is shown when sending failed.
			if(sendUpdateSettings() && context.getActivity() != null) Toast.makeText(context.getActivity(), "Settings saved", Toast.LENGTH_SHORT).show();
		}
	}
	
	// send data to the Watch
	private boolean sendUpdateSettings() {
		Log.d(TAG, "sendUpdateSettings");
		// Exceptions while sending are logged and reported to the caller as false.
		try {
			byte b[] = new byte[bytes.length];
		    int index = 0;
		    for(int aBytes: bytes) {
		        b[index++] = (byte)aBytes;
		    }
		    Log.d(TAG, WearablesLogger.getLogStringFromBytes(b));

			application.bluetoothManager.sendHCSUpdateProfile(b);
			// Re-reads the profile after writing so the summaries show what the device now holds.
			readConfiguration();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Log.d(TAG, "onPreferenceClick: " + preference.getKey());
		switch (preference.getKey()) {
			case "HCSStep" :
				new AlertDialog.Builder(context.getActivity())
					.setTitle("Are you sure?")
					.setMessage("Do you really want to reset the step counter?")
					.setIcon(new IconicsDrawable(context.getActivity())
							.icon(GoogleMaterial.Icon.gmd_warning)
							.color(Color.BLACK)
							.sizeDp(24))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						application.bluetoothManager.sendResetHCSSensor(0x01);
						Toast.makeText(context.getActivity(), "Counter has been reset", Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(android.R.string.no, null).show();
				break;
			case "HCSSleep":
				new AlertDialog.Builder(context.getActivity())
					.setTitle("Are you sure?")
					.setMessage("Do you really want to reset the sleep counter?")
					.setIcon(new IconicsDrawable(context.getActivity())
							.icon(GoogleMaterial.Icon.gmd_warning)
							.color(Color.BLACK)
							.sizeDp(24))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						application.bluetoothManager.sendResetHCSSensor(0x03);
						Toast.makeText(context.getActivity(), "Counter has been reset", Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(android.R.string.no, null).show();
				break;
			case "HCSCalories":
				new AlertDialog.Builder(context.getActivity())
					.setTitle("Are you sure?")
					.setMessage("Do you really want to reset the calorie counter?")
					.setIcon(new IconicsDrawable(context.getActivity())
							.icon(GoogleMaterial.Icon.gmd_warning)
							.color(Color.BLACK)
							.sizeDp(24))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						application.bluetoothManager.sendResetHCSSensor(0x04);
						Toast.makeText(context.getActivity(), "Counter has been reset", Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(android.R.string.no, null).show();
				break;
			case "GenGoogleFit":
				GoogleFitHelper googleFitHelper = GoogleFitHelper.getInstance();
				if(!googleFitHelper.isLoggedIn()) {
					// The hosting activity must be a WearablesActivity, or this cast throws.
					googleFitHelper.googleFitLogin((WearablesActivity) context.getActivity());
					Toast.makeText(context.getActivity(), "Logged in to Google Fit", Toast.LENGTH_SHORT).show();
					// The toast and title follow the login state read at click time, not the
					// outcome of the login call.
					GenGoogleFit.setTitle("Disconnect from Google Fit");
				} else {
					googleFitHelper.googleFitLogout();
					Toast.makeText(context.getActivity(), "Logged out of Google Fit", Toast.LENGTH_SHORT).show();
					GenGoogleFit.setTitle("Connect to Google Fit");
				}
		}
		// we want to return false in all cases! so no notification of editing values
		return false;
	}
}
