package com.dialog.wearableshcs.fragments;

import android.app.Fragment;

/**
 * NFC payments screen; no drawer item leads to it yet.
 */
public class NfcFragment extends Fragment {
}
