/*
 * Lists nearby Bluetooth LE devices and opens a connection to the one the user taps. onResume
 * starts an LE scan and onPause stops it; each scan result is moved to the UI thread and merged
 * into scanItems by address. A tap stops the scan and starts DialogHCSConnectionService with the
 * device address. The local "ConnectionState" broadcast, sent by the GATT Callback, then opens
 * FragmentActivity when the link is up and stops the service when it drops.
 */
package com.dialog.wearableshcs.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dialog.wearableshcs.R;
import com.dialog.wearableshcs.WearablesApplication;
import com.dialog.wearableshcs.adapters.ScanAdapter;
import com.dialog.wearableshcs.bluetooth.BluetoothManager;
import com.dialog.wearableshcs.global.WearablesLogger;
import com.dialog.wearableshcs.services.DialogHCSConnectionService;
import com.dialog.wearableshcs.view.ScanItem;

import java.util.ArrayList;

/**
 * Start of the app: scans for wearables and connects to the one the user taps. The dashboard
 * opens once the connection is made; when it closes, the scan list is back.
 */
public class MainActivity extends WearablesActivity {
    public static final String TAG = "MainActivity";

    private WearablesApplication application;
    private ArrayList<ScanItem> scanItems = new ArrayList<ScanItem>();
    private ScanAdapter scanAdapter;
    private BroadcastReceiver connectionStateReceiver;

    /**
     * The platform calls onLeScan off the UI thread, so the result is posted with runOnUiThread,
     * because scanItems and the adapter backing the ListView may only be changed there.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addScanResult(device, rssi);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WearablesLogger.configure(true);
        // The application object carries the logger, adapter and manager that other classes, such
        // as Callback, reach through it.
        application = (WearablesApplication) getApplication();
        application.logger = WearablesLogger.getLogger(MainActivity.class);
        application.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        application.bluetoothManager = BluetoothManager.getInstance();

        scanAdapter = new ScanAdapter(this, R.layout.scan_item, scanItems);
        ListView scanListView = (ListView) findViewById(R.id.scanListView);
        scanListView.setAdapter(scanAdapter);
        scanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int i, long l) {
                // Scanning is stopped before the connection service starts, so no further results
                // arrive while connecting.
                stopScan();
                Intent intent = new Intent(MainActivity.this, DialogHCSConnectionService.class);
                // scanDescription holds the device address (see addScanResult), and that address
                // is what the service receives as "address".
                intent.putExtra("address", scanItems.get(i).scanDescription);
                startService(intent);
            }
        });

        connectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the extra counts as disconnected.
                int state = intent.getIntExtra("state", BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    startActivity(new Intent(MainActivity.this, FragmentActivity.class));
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    stopService();
                }
            }
        };
        // Registered in onCreate and removed only in onDestroy, so it keeps listening while
        // FragmentActivity is in front; a drop seen there still stops the service.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver,
                new IntentFilter("ConnectionState"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Start scanning");
        // Runs on every return to this screen, for example after the dashboard closes, so scanning
        // restarts then; scanItems keeps the devices already listed.
        application.bluetoothAdapter.startLeScan(scanCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the scan, so exactly one scan callback is registered at any
        // time.
        stopScan();
    }

    private void stopScan() {
        application.bluetoothAdapter.stopLeScan(scanCallback);
    }

    /**
     * Lists a device once; a device seen again only gets its RSSI updated.
     */
    private void addScanResult(BluetoothDevice device, int rssi) {
        // Linear search by address: a repeated advertisement from a listed device replaces its
        // RSSI instead of adding a second row.
        for (ScanItem item : scanItems) {
            if (item.scanDescription.equals(device.getAddress())) {
                item.scanSignal = rssi;
                scanAdapter.notifyDataSetChanged();
                return;
            }
        }
        scanItems.add(new ScanItem(R.drawable.wearable_icon, device.getName(), device.getAddress(), rssi));
        scanAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
    }
}
