/*
 * Checks BluetoothManager's GATT command queue and its handling of history responses. Each test
 * connects first, then replaces the GATT callback so the stub wearable's own replies never arrive;
 * the test feeds events through Callback itself and reads back what the manager wrote. The tests
 * cover one outstanding request at a time with a timeout, storing a history chunk and requesting
 * the next, and the end of heart history.
 */
package com.dialog.wearableshcs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.dialog.wearableshcs.adapters.DBAdapter;
import com.dialog.wearableshcs.bluetooth.BluetoothManager;
import com.dialog.wearableshcs.bluetooth.UUIDS;
import com.dialog.wearableshcs.bluetooth.async.Callback;
import com.dialog.wearableshcs.stubs.Wearable;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The command queue and the history responses, on a connection whose wearable has gone quiet:
 * the test gives the answers.
 */
public class CommandQueueTest extends WearableTestCase {

    private BluetoothGatt gatt;
    private BluetoothManager bluetoothManager;
    private BluetoothGattCharacteristic control;

    @Before
    public void connectAndSilence() {
        connect();
        gatt = application().bluetoothGatt;
        bluetoothManager = application().bluetoothManager;
        control = gatt.getService(UUIDS.WEARABLES_680_SERVICE_UUID).getCharacteristic(UUIDS.HCS_CONTROL_CHARACTERISTIC);
        // The empty callback takes over from the one that answered as the wearable, so every
        // answer below comes only from the test.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });
    }

    @Test
    public void oneRequestIsOutstandingUntilItsCallbackOrTheTimeout() {
        // Three counter reads are queued; each is written as 9 followed by the counter id.
        bluetoothManager.sendReadCounter(1);
        bluetoothManager.sendReadCounter(4);
        bluetoothManager.sendReadCounter(224);
        // Only the first command goes out; the other two wait until it completes.
        host.run();
        assertArrayEquals(new byte[]{9, 1}, shadowOf(gatt).getLatestWrittenBytes());

        // The write callback completes the first command, so the second is written at once.
        Callback.getInstance().onCharacteristicWrite(gatt, control, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(new byte[]{9, 4}, shadowOf(gatt).getLatestWrittenBytes());

        // Without a callback the second command blocks the queue: still nothing new at 4900 ms,
        // and the third is written once 5000 ms have passed.
        host.runFor(Duration.ofMillis(4900));
        assertArrayEquals(new byte[]{9, 4}, shadowOf(gatt).getLatestWrittenBytes());
        host.runFor(Duration.ofMillis(100));
        assertArrayEquals(new byte[]{9, (byte) 224}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void historyChunkIsStoredAndTheNextIsAskedOnceAllItsEpochsArrived() {
        BluetoothGattCharacteristic history = gatt.getService(UUIDS.WEARABLES_680_SERVICE_UUID).getCharacteristic(UUIDS.HCS_HISTORICAL_DATA);
        // Starts history one MINUTES span after the first stored minute, so these five epochs
        // follow the connect-time download.
        int start = first + MINUTES * 60;
        // code 5: timestamp, 5 epochs, 2-bit samples, sleep, 60 s epochs
        byte[] before = shadowOf(gatt).getLatestWrittenBytes();
        // Timestamp bytes go least significant first, matching (start >> 8), (start >> 16) and
        // (start >> 24).
        changed(control, new byte[]{5, (byte) start, (byte) (start >> 8), (byte) (start >> 16), (byte) (start >> 24), 5, 0, 1, 3, 60, 0, 0, 0});
        changed(history, new byte[]{3, (byte) 0b01101100});
        // Same array reference proves nothing was written: one chunk does not yet complete the
        // five announced epochs.
        assertSame(before, shadowOf(gatt).getLatestWrittenBytes());

        changed(history, new byte[]{2, (byte) 0b11000000});
        // Five epochs 60 s apart: the last one starts 4 × 60 = 240 s after start.
        int last = start + 4 * 60;
        // The next request is 7, then 3, then the last epoch's time, least significant byte first.
        assertArrayEquals(new byte[]{7, 3, (byte) last, (byte) (last >> 8), (byte) (last >> 16), (byte) (last >> 24)},
                shadowOf(gatt).getLatestWrittenBytes());
        // Index 0 of the ranged result holds the epoch times and index 1 the stored states.
        assertEquals(List.of(start, start + 60, start + 120, start + 180, last),
                new DBAdapter(host.front()).getRangedSleep(start, last).get(0));
        assertEquals(List.of(Wearable.LIGHT, Wearable.DEEP, Wearable.REM, Wearable.REM, Wearable.AWAKE),
                new DBAdapter(host.front()).getRangedSleep(start, last).get(1));
    }

    @Test
    public void endOfHeartHistoryEnablesItsNotificationsAndEndsTheDownload() {
        BluetoothGattDescriptor heartConfig = gatt.getService(UUIDS.WEARABLES_680_SERVICE_UUID)
                .getCharacteristic(UUIDS.HCS_HEART_RATE).getDescriptor(UUIDS.CLIENT_CONFIG_DESCRIPTOR);
        // Starts with notifications off, so the enabled value below can only come from the
        // manager.
        heartConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        application().hasDownloadedHistoricalData = false;
        // Per the test's name, this control response ends the heart history download.
        changed(control, new byte[]{4, 7, 2});

        assertTrue(application().hasDownloadedHistoricalData);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, heartConfig.getValue());
        // The enable value as the latest write proves the descriptor write was actually sent, not
        // only set locally.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    /**
     * Sets the value, delivers it as a notification and runs pending work so queued writes happen
     * before the asserts.
     */
    private void changed(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        Callback.getInstance().onCharacteristicChanged(gatt, characteristic);
        host.run();
    }
}
