/*
 * Receives every GATT event of the wearable connection and passes it on. The connection state is
 * broadcast locally, and on connect service discovery is started; the remaining events go to the
 * application's BluetoothManager, which is looked up through the activity currently set as the
 * global Context. One shared instance serves the whole app, and tests call it directly to inject
 * events.
 */
package com.dialog.wearableshcs.bluetooth.async;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dialog.wearableshcs.WearablesApplication;
import com.dialog.wearableshcs.global.Context;

/**
 * Receives the GATT events of the connection and hands them to the BluetoothManager. The
 * connection state is broadcast as "ConnectionState" with the int extra "state".
 */
public class Callback extends BluetoothGattCallback {

    private static final String TAG = "Callback";

    private static Callback instance;

    private Callback() {
    }

    /**
     * Lazily creates the single instance; every caller gets the same object.
     */
    public static Callback getInstance() {
        if (instance == null) {
            instance = new Callback();
        }
        return instance;
    }

    /**
     * Depends on an activity having been set as the global Context, which WearablesActivity does
     * in onCreate and onResume.
     */
    private WearablesApplication getApplication() {
        return (WearablesApplication) Context.getContext().getApplication();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(TAG, "onConnectionStateChange: status=" + status + ", newState=" + newState);

        // The broadcast goes out for every state change, including disconnects, and MainActivity
        // reacts to it.
        Intent intent = new Intent();
        intent.setAction("ConnectionState");
        intent.putExtra("state", newState);
        LocalBroadcastManager.getInstance(Context.getContext()).sendBroadcast(intent);

        // Discovery is only started on connect; its result arrives in onServicesDiscovered, which
        // hands the services to the manager.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(TAG, "onServicesDiscovered: status=" + status);
        getApplication().bluetoothManager.processServices(Context.getContext());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The status is passed on unchanged, so the manager decides how to handle a failed read.
        getApplication().bluetoothManager.processCharacteristicRead(characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        getApplication().bluetoothManager.processCharacteristicWrite(characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications carry no status; the value is read from the characteristic itself.
        getApplication().bluetoothManager.processCharacteristicChanged(characteristic, Context.getContext());
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        getApplication().bluetoothManager.processDescriptorWrite(descriptor, status);
    }
}
