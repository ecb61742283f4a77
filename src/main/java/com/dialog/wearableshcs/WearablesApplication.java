/*
 * Holds process-wide state shared by the app's screens: the logger and Bluetooth handles, plus
 * flags and identity values for the connected device that resetToDefaults restores.
 */
package com.dialog.wearableshcs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.dialog.wearableshcs.bluetooth.BluetoothManager;

import org.apache.log4j.Logger;

public class WearablesApplication extends Application {
	public volatile Logger logger;
	public volatile BluetoothGatt bluetoothGatt;
	public volatile BluetoothManager bluetoothManager;
    public volatile BluetoothAdapter bluetoothAdapter;

    
    public boolean configurationFound = false;
    public boolean isStarted = true;
    public boolean hasDownloadedHistoricalData = false;

    public int deviceType = 0;
    public byte features = 0;
    public String version = "Unknown";
    
    /**
     * Sets isStarted to false even though the field starts as true, and clears the command queue
     * only when a Bluetooth manager exists.
     */
    public void resetToDefaults() {
    	configurationFound = false;
        isStarted = false;
        deviceType = 0;
        version = "Unknown";
        features = 0;
        hasDownloadedHistoricalData = false;
        if(bluetoothManager != null)
        {
        	bluetoothManager.clearCommandQueue();
        }
    }
}
