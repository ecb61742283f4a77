/*
 * Keeps a GATT connection to one Bluetooth device open from a started, unbound service.
 * onStartCommand reads the "address" extra, resolves it through the default adapter and passes the
 * device to connect. connect stores the connection in the application-wide bluetoothGatt field,
 * with the shared Callback singleton receiving its events. onDestroy resets the application state,
 * then disconnects and closes that same connection, so other components see no stale handle.
 */
package com.dialog.wearableshcs.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dialog.wearableshcs.WearablesApplication;
import com.dialog.wearableshcs.bluetooth.async.Callback;

public class DialogHCSConnectionService extends Service {

    public static final String TAG = "ConnectionService";

    private WearablesApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = (WearablesApplication) getApplication();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);

        // Android redelivers a null intent when it restarts a START_STICKY service; that case
        // skips connecting and stays sticky.
        if (intent != null) {
            try {
                String deviceAddress = intent.getStringExtra("address");

                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);

                connect(bluetoothDevice);
                return START_STICKY;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return START_NOT_STICKY;
            }
        }

        return START_STICKY;
    }

    /**
     * synchronized so overlapping start commands cannot interleave the close and the reassignment
     * of the shared handle.
     */
    public synchronized void connect(BluetoothDevice device) {
        Log.d(TAG, "connect()");
        // autoConnect is false, so this makes one direct connection attempt. Each call closes
        // and replaces the shared application.bluetoothGatt.
        if (application.bluetoothGatt != null)
            application.bluetoothGatt.close();
        application.bluetoothGatt = device.connectGatt(this, false, Callback.getInstance());
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        application.resetToDefaults();

        if (application.bluetoothGatt != null) {
            // disconnect comes before close so the link is torn down before the handle's resources
            // are released.
            application.bluetoothGatt.disconnect();
            application.bluetoothGatt.close();
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be driven through startService
        // intents.
        return null;
    }
}
