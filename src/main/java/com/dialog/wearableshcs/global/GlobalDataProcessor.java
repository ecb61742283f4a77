package com.dialog.wearableshcs.global;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dialog.wearableshcs.WearablesApplication;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class to handle data processing across fragments and activities
 * <p>
 * This class handles processing and storing data from events to other saved versions. The singleton is used to provide
 * access the data processing methods from other fragments or activities.
 */

public class GlobalDataProcessor {

    private static final String TAG = "GlobalDataProcessor";

    WearablesApplication application;

    /**
     * Lazily created on first getInstance call; Context.setContext must already have been called
     * with an Activity, since the constructor reads the application from it.
     */
    private static GlobalDataProcessor instance;

    private GlobalDataProcessor() { // Constructor
        this.application = (WearablesApplication) Context.getContext().getApplication();
    }

    public static GlobalDataProcessor getInstance() {
        if (instance == null) {
            instance = new GlobalDataProcessor();
        }
        return instance;
    }

    public void processFeatureCharacteristic(BluetoothGattCharacteristic value) {
        Log.d(TAG, "processFeatureCharacteristic");
        // The characteristic value must hold at least 23 bytes: the version is read from bytes 7
        // through 22, and a shorter value throws BufferUnderflowException.
        ByteBuffer data = ByteBuffer.wrap(value.getValue());
        data.order(ByteOrder.LITTLE_ENDIAN);

        // The cast to Buffer calls Buffer.position(int) directly, so the call does not depend on
        // the covariant ByteBuffer override present only on newer JDKs.
        byte[] version = new byte[16];
        ((Buffer) data).position(7);
        data.get(version, 0, 16);

        // trim drops leading and trailing characters up to and including space, which also strips
        // NUL padding in the 16-byte field.
        application.version = new String(version).trim();
        Log.d(TAG, "version: " + application.version);

        Intent intent = new Intent();
        // Receivers of the "SensorDataUpdate" action tell this update apart by the "status" extra.
        intent.putExtra("status", 4);
        intent.setAction("SensorDataUpdate");
        LocalBroadcastManager.getInstance(Context.getContext()).sendBroadcast(intent);
    }

    /**
     * Gets history data
     *
     * @param epCount number of data points to decode
     * @param epSize  encoding of each data point (1: 2 bits, 2: 4 bits, 3: 1 byte, 4: 2 bytes little endian)
     * @param records raw history records, the data starting at index 1
     * @return decoded data points
     */
    public int[] getHistoryData(int epCount, int epSize, ByteBuffer records) {
        // Byte 0 of records is not data; decoding starts at byte 1 and uses absolute gets, so the
        // buffer position is not moved.
        int index = 1;
        int[] intData = new int[epCount];

        Log.d(TAG, "getHistoryData: " + WearablesLogger.getLogStringFromBytes(records.array()));
        // In the packed cases the inner i++ steps consume extra values from the same byte, so each
        // pass of the loop reads exactly one byte (two for case 4). The last byte may be only
        // partly used. An epSize outside 1 to 4 leaves every value at 0.
        for (int i = 0; i < epCount; i++) {
            switch (epSize) {
                case 1:
                    // Values are taken from the high bits down. Example: byte 0xB4 (10110100)
                    // gives 2, 3, 1, 0. The mask drops the sign bits that the shift of a negative
                    // byte carries in.
                    intData[i] = (records.get(index) >> 6) & 0x03;
                    if ((i + 1) != epCount) {
                        i++;
                        intData[i] = (records.get(index) >> 4) & 0x03;
                    }
                    if ((i + 1) != epCount) {
                        i++;
                        intData[i] = (records.get(index) >> 2) & 0x03;
                    }
                    if ((i + 1) != epCount) {
                        i++;
                        intData[i] = records.get(index) & 0x03;
                    }
                    index++;
                    break;
                case 2:
                    intData[i] = (records.get(index) >> 4) & 0x0F;
                    if ((i + 1) != epCount) {
                        i++;
                        intData[i] = records.get(index) & 0x0F;
                    }
                    index++;
                    break;
                case 3:
                    // The mask reads the byte unsigned, so 0xFF gives 255, not -1.
                    intData[i] = records.get(index) & 0XFF;
                    index++;
                    break;
                case 4:
                    // Little endian: bytes 0x34, 0x12 give 0x1234 = 4660.
                    intData[i] = (((records.get(index + 1) & 0xFF) << 8) | (records.get(index) & 0xFF));
                    index += 2;
                    break;
            }
        }
        return intData;
    }

    /**
     * Generates timestamps for the history data
     *
     * @param epToReceive    number of data points the watch is sending
     * @param timestamp      the timestamp of first stored epoch in this chunk of history
     * @param epochDuration  duration of each epoch in seconds
     * @return list of timestamps for the data points
     */
    public int[] getHistoryTimestamps(int epToReceive, int timestamp, int epochDuration) {

        // The array has one more slot than epochs, and the last slot stays 0. Example: epToReceive
        // 3, timestamp 1000, epochDuration 60 gives 1000, 1060, 1120, 0.
        int[] timestampArray = new int[epToReceive + 1];

        for (int i = 0; i < epToReceive; i++) {
            timestampArray[i] = timestamp;
            Log.d(TAG, "getHistoryTimestamps: " + String.valueOf(timestamp));
            timestamp += epochDuration;
        }

        return timestampArray;
    }
}
