package com.dialog.wearableshcs.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dialog.wearableshcs.global.Context;
import com.dialog.wearableshcs.global.GoogleFitHelper;
import com.dialog.wearableshcs.services.DialogHCSConnectionService;

/**
 * Base of every activity: the activity in front is the global Context, which the data
 * processor, the Bluetooth manager and the Google Fit helper use.
 */
public class WearablesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context.setContext(this);
        GoogleFitHelper.getInstance().checkForActive(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Context.setContext(this);
    }

    /**
     * Stops the connection service, which closes the connection to the wearable
     */
    public void stopService() {
        stopService(new Intent(this, DialogHCSConnectionService.class));
    }
}
