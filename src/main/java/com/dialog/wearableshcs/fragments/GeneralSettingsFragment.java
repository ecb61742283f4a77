/*
 * Loads the general settings screen from XML and hands its preferences to GeneralSettingsManager.
 */
package com.dialog.wearableshcs.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dialog.wearableshcs.GeneralSettingsManager;
import com.dialog.wearableshcs.R;

/**
 * General settings: database reset, firmware update and clock sync
 */
public class GeneralSettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.general_settings);
		// Created after the preferences are loaded, so the manager is given a populated preference
		// manager; the object is not kept in a field.
		new GeneralSettingsManager(this, getPreferenceManager());
	}
}
