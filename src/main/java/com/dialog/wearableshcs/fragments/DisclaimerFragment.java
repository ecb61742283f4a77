/*
 * Shows the static disclaimer layout, with no state or logic.
 */
package com.dialog.wearableshcs.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dialog.wearableshcs.R;

/**
 * Shows the disclaimer text
 */
public class DisclaimerFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment manager adds the returned view.
		return inflater.inflate(R.layout.fragment_disclaimer, container, false);
	}
}
