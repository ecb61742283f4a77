/*
 * Connects the app to a wearable over BLE GATT: it queues reads and writes to the device, parses
 * its notifications, stores the results through DBAdapter, forwards them to GoogleFitHelper and
 * announces them with local broadcasts. All GATT operations go through mCommandQueue, which sends
 * one at a time; the read, write and descriptor callbacks and a 5-second timeout each pull the
 * next command. After service discovery, processServices queues notification setup and starts the
 * activation sequence. That sequence reads feature data, requests counters and begins the
 * historical download. The download then moves from sensor to sensor as the device reports that
 * each one is finished.
 */
package com.dialog.wearableshcs.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dialog.wearableshcs.WearablesApplication;
import com.dialog.wearableshcs.activities.FragmentActivity;
import com.dialog.wearableshcs.activities.WearablesActivity;
import com.dialog.wearableshcs.adapters.DBAdapter;
import com.dialog.wearableshcs.global.Context;
import com.dialog.wearableshcs.global.GlobalDataProcessor;
import com.dialog.wearableshcs.global.GoogleFitHelper;
import com.dialog.wearableshcs.global.WearablesLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Process-wide singleton. The command queue, waiting flag, cached characteristics and history
 * cursor fields are all shared state that the GATT callbacks and the UI-facing send methods
 * modify.
 */
public class BluetoothManager {
    /**
     * Milliseconds to wait for a GATT callback before the queue gives up on the pending command
     * and sends the next one.
     */
    private static final int COMMAND_QUEUE_TIMEOUT = 5000;
    private static final String TAG = "BluetoothManager";
    private WearablesApplication application;
    private Handler mHandler;
    /**
     * True only between a successful platform send and the dequeCommand that follows its callback
     * or timeout. While it is true, new commands wait in the queue instead of going out at once.
     */
    private boolean mWaitingCommandResponse;
    private static BluetoothManager instance;
    /**
     * FIFO of pending GATT operations. Commands are added at the tail by the queue* methods and
     * polled from the head by dequeCommand.
     */
    private LinkedList<BluetoothCommand> mCommandQueue = new LinkedList<>();
    /**
     * Drained one entry per processDisconnectionStep call. Once it is empty, that method resets
     * the app and disconnects.
     */
    private Queue<BluetoothGattCharacteristic> characteristicsDisconnectionQueue = new LinkedList<>();

    /**
     * Cached by processServices so that notifications for each sensor can be enabled only after
     * its historical download finishes (control code 4). Each one stays null if the device does
     * not expose it.
     */
    BluetoothGattCharacteristic stepCountCharacteristic;
    BluetoothGattCharacteristic heartRateCharacteristic;
    BluetoothGattCharacteristic sleepQualityCharacteristic;
    BluetoothGattCharacteristic calorieCountCharacteristic;

    /* Historical data loading // synchronizing */
    private int historyTimestamp;
    /**
     * Cursor for the current historical download, filled by control code 5. Each
     * HCS_HISTORICAL_DATA packet reads and advances it; historyEpochCount counts down to zero to
     * mark the end of a chunk.
     */
    private int historyEpochCount;
    private int historySampleSize;
    private int historyEpochDuration;
    private int historyCurrentSensor;

    /**
     * The Handler is built on the calling thread's Looper, so that thread's looper runs the queue
     * timeouts.
     */
    private BluetoothManager() {
        application = (WearablesApplication) Context.getContext().getApplication();
        mHandler = new Handler();
    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    /**
     * Drops every pending command and every scheduled timeout. It does not reset
     * mWaitingCommandResponse, so a command already in flight still dequeues on its callback.
     */
    public void clearCommandQueue() {
        mHandler.removeCallbacks(mQueueTimeout);
        mCommandQueue.clear();
    }

    /**
     * Turns off notifications for a characteristic of WEARABLES_SERVICE_UUID. It returns after
     * only a log if the GATT, service, characteristic or CCC descriptor is missing. Unlike the
     * enable path, it writes the descriptor straight to BluetoothGatt instead of going through
     * mCommandQueue.
     */
    public void disableNotification(UUID characteristicUuid) {
        Log.d(TAG, "disableNotification()");

        if (application.bluetoothGatt != null) {
            BluetoothGattService lBluetoothService;
            BluetoothGattDescriptor descriptor;
            BluetoothGattCharacteristic lCharacteristics;

            lBluetoothService = application.bluetoothGatt.getService(UUIDS.WEARABLES_SERVICE_UUID);
            if (lBluetoothService == null) {
                Log.e(TAG, "BluetoothService is null");
                return;
            }
            lCharacteristics = lBluetoothService.getCharacteristic(characteristicUuid);
            if (lCharacteristics == null) {
                Log.e(TAG, "Characteristic not found, UUID: " + characteristicUuid.toString());
                return;
            }
            // Remove the Notifications.
            application.bluetoothGatt.setCharacteristicNotification(lCharacteristics, false);

            descriptor = lCharacteristics
                    .getDescriptor(UUIDS.CLIENT_CONFIG_DESCRIPTOR);

            if (descriptor == null) {
                Log.d(TAG, "Descriptor not found for characteristic: " + lCharacteristics.getUuid().toString());
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            application.bluetoothGatt.writeDescriptor(descriptor);
        } else {
            Log.e(TAG, "BluetoothGatt is null");
        }
    }

    /**
     * Fires COMMAND_QUEUE_TIMEOUT ms after a command was queued or sent. It abandons whatever
     * response is pending and moves to the next command, so a lost callback cannot stall the queue
     * forever.
     */
    private Runnable mQueueTimeout = new Runnable() {

        @Override
        public void run() {
            // With nothing left to send, a late timeout does nothing and the waiting flag is left
            // as it is.
            if (mCommandQueue.isEmpty())
                return;
            Log.e(TAG, "Queue item timed out! Remaining items: "
                    + mCommandQueue.size());
            dequeCommand();
        }
    };

    /**
     * Called from every GATT callback and from the timeout. It clears the waiting flag, cancels
     * all scheduled timeouts and sends the head command if there is one. The flag is set again
     * only if the platform accepts the send, so after a rejected send the next enqueue goes out
     * directly, or the timeout posted here moves the queue on after 5 s.
     */
    private synchronized void dequeCommand() {
        mWaitingCommandResponse = false;
        // removeCallbacks removes every posted copy of the runnable, including the extra ones
        // scheduled by each enqueue, so only the timeout posted below remains.
        mHandler.removeCallbacks(mQueueTimeout);
        if (!mCommandQueue.isEmpty()) {
            // The type codes match the three queue* builders: 0 for read, 1 for characteristic
            // write, 2 for descriptor write.
            BluetoothCommand cmd = mCommandQueue.poll();
            mHandler.postDelayed(mQueueTimeout, COMMAND_QUEUE_TIMEOUT);
            Log.d(TAG, "Process a command");
            // 0 = read, 1 = write characteristic, 2 = write descriptor
            switch (cmd.getType()) {
                case 0:
                    sendReadCommand(cmd.getCharacteristic());
                    break;
                case 1:
                    BluetoothGattCharacteristic charc = cmd.getCharacteristic();
                    charc.setValue(cmd.getValue());
                    sendWriteCommand(charc);
                    break;
                case 2:
                    BluetoothGattDescriptor desc = cmd.getDescriptor();
                    desc.setValue(cmd.getValue());
                    sendWriteDescriptorCommand(desc);
                    break;
            }
        } else
            Log.d(TAG, "No more commands left.");
    }

    /**
     * Appends a write of the characteristic's current value. It sends immediately if nothing is
     * awaiting a response; otherwise the command waits for dequeCommand.
     */
    private synchronized void queueWriteCommand(BluetoothGattCharacteristic characteristic) {
        BluetoothCommand cmd = new BluetoothCommand(1, characteristic);
        mCommandQueue.add(cmd);
        // A timeout is scheduled on every enqueue, even when the command will wait. If the device
        // never answers, this still forces the queue forward.
        mHandler.postDelayed(mQueueTimeout, COMMAND_QUEUE_TIMEOUT);
        // Synchronized together with dequeCommand, so checking the flag and starting a send cannot
        // interleave with a callback dequeuing.
        if (!mWaitingCommandResponse) {
            Log.d(TAG, "Not waiting for commands, executing directly");
            dequeCommand();
        } else {
            Log.d(TAG, "Commands still running, waiting... "
                    + mCommandQueue.size());
        }
    }

    /**
     * The read counterpart of queueWriteCommand, with identical scheduling; the result arrives in
     * processCharacteristicRead.
     */
    private synchronized void queueReadCommand(BluetoothGattCharacteristic characteristic) {
        BluetoothCommand cmd = new BluetoothCommand(0, characteristic);
        mCommandQueue.add(cmd);
        mHandler.postDelayed(mQueueTimeout, COMMAND_QUEUE_TIMEOUT);
        if (!mWaitingCommandResponse) {
            Log.d(TAG, "Not waiting for commands, executing directly");
            dequeCommand();
        } else {
            Log.d(TAG, "Commands still running, waiting... "
                    + mCommandQueue.size());
        }
    }

    /**
     * Enables local notification delivery at once, then queues the CCC descriptor write that tells
     * the device to start notifying. A characteristic without that descriptor would make
     * getDescriptor return null here. Callers pass the cached sensor fields, which stay null when
     * processServices did not find them.
     */
    private synchronized void queueDescriptorEnNotifyCommand(BluetoothGattCharacteristic characteristic) {
        BluetoothCommand cmd;
        application.bluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDS.CLIENT_CONFIG_DESCRIPTOR);

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        cmd = new BluetoothCommand(2,
                descriptor);
        mCommandQueue.add(cmd);
        mHandler.postDelayed(mQueueTimeout, COMMAND_QUEUE_TIMEOUT);
        if (!mWaitingCommandResponse) {
            Log.d(TAG, "Not waiting for commands, executing directly");
            dequeCommand();
        } else {
            Log.d(TAG, "Commands still running, waiting... "
                    + mCommandQueue.size());
        }
    }

    /**
     * Writes an integer, encoded as formatType, at offset 0 and queues the write. It returns after
     * logging if the GATT, service or characteristic is missing.
     */
    public synchronized void writeCharacteristic(UUID uuid_service,
                                                 UUID uuid_characteristic, int commands, int formatType) {
        Log.d(TAG, "writeCharacteristic()");
        if (application.bluetoothGatt != null) {
            BluetoothGattService bluetoothService;
            BluetoothGattCharacteristic characteristic;
            bluetoothService = application.bluetoothGatt.getService(uuid_service);
            if (bluetoothService == null) {
                Log.e(TAG, "Service is null");
                return;
            }
            characteristic = bluetoothService.getCharacteristic(uuid_characteristic);
            if (characteristic == null) {
                Log.e(TAG, "Characteristic is null");
                return;
            }
            // Clearing the value first makes Android's integer setter allocate a new array sized
            // for formatType, so no trailing bytes from an earlier, longer value are sent.
            characteristic.setValue((byte[]) null);
            characteristic.setValue(commands, formatType, 0);
            queueWriteCommand(characteristic);
        } else {
            Log.e(TAG, "BluetoothGatt is null");
        }

    }

    /**
     * Same lookup as the integer overload, but sends the given byte array as the value. Every
     * write helper below ends up here.
     */
    public synchronized void writeCharacteristic(UUID uuid_service,
                                                 UUID uuid_characteristic, byte[] dataWrite) {
        Log.d(TAG, "writeCharacteristic()");
        if (application.bluetoothGatt != null) {
            BluetoothGattService bluetoothService;
            BluetoothGattCharacteristic characteristic;

            bluetoothService = application.bluetoothGatt.getService(uuid_service);
            if (bluetoothService == null) {
                Log.e(TAG, "Service is null");
                return;
            }
            characteristic = bluetoothService.getCharacteristic(uuid_characteristic);
            if (characteristic == null) {
                Log.e(TAG, "Characteristic is null");
                return;
            }
            characteristic.setValue(dataWrite);
            queueWriteCommand(characteristic);
        } else {
            Log.e(TAG, "BluetoothGatt is null");
        }
    }

    /**
     * Queues a read after the same GATT, service and characteristic checks. It is not synchronized
     * because queueReadCommand takes the lock.
     */
    public void readCharacteristic(UUID uuid_service,
                                   UUID uuid_characteristic) {
        Log.d(TAG, "readCharacteristic()");
        if (application.bluetoothGatt != null) {
            BluetoothGattService bluetoothService;
            BluetoothGattCharacteristic characteristic;
            bluetoothService = application.bluetoothGatt.getService(uuid_service);
            if (bluetoothService == null) {
                Log.e(TAG, "Service is null");
                return;
            }
            characteristic = bluetoothService.getCharacteristic(uuid_characteristic);
            if (characteristic == null) {
                Log.e(TAG, "Characteristic is null");
                return;
            }
            queueReadCommand(characteristic);
        } else {
            Log.e(TAG, "BluetoothGatt is null");
        }
    }

    /**
     * The flag is set only when Android accepts the request. A false return leaves it false, so
     * the queue does not wait for a callback that will not come.
     */
    private void sendWriteCommand(
            BluetoothGattCharacteristic characteristic) {
        if (application.bluetoothGatt.writeCharacteristic(characteristic)) {
            mWaitingCommandResponse = true;
        } else {
            Log.e(TAG, "Error writing characteristic:" + characteristic.getUuid());
        }
    }

    /**
     * Same acceptance rule as sendWriteCommand, for reads.
     */
    private void sendReadCommand(BluetoothGattCharacteristic characteristic) {
        if (application.bluetoothGatt.readCharacteristic(characteristic)) {
            mWaitingCommandResponse = true;
        } else {
            Log.e(TAG, "Error reading characteristic:" + characteristic.getUuid());
        }
    }

    /**
     * Same acceptance rule, for descriptor writes. The log names both the descriptor and its
     * parent characteristic.
     */
    private void sendWriteDescriptorCommand(BluetoothGattDescriptor descriptor) {
        if (application.bluetoothGatt.writeDescriptor(descriptor)) {
            mWaitingCommandResponse = true;
        } else {
            Log.e(TAG, "Error writing descriptor:" + descriptor.getUuid() + " of " + descriptor.getCharacteristic().getUuid());
        }
    }

    /**
     * Everything here is queued behind the notification descriptor writes that processServices
     * queued just before. The device therefore sees, in order: the enables, two feature reads,
     * four counter requests and then the step history request.
     */
    public void startActivationSequence() {
        Log.d(TAG, "startActivationSequence()");
        /*
        *   Read features, read the counters and start the historical data download
        */
        application.bluetoothManager.readCharacteristic(UUIDS.WEARABLES_SERVICE_UUID, UUIDS.WEARABLES_CHARACTERISTIC_FEATURES);

        application.bluetoothManager.readCharacteristic(UUIDS.WEARABLES_680_SERVICE_UUID, UUIDS.HCS_FEATURE);

        // Each counter ID is sent as a single byte in a 0x09 control command. For example, 225 is
        // cast to (byte) and goes out as 0xE1.
        int wantedCounters[] = new int[]{1, 225, 224, 4};
        for (int counter : wantedCounters) {
            sendReadCounter(counter);
        }

        // Sensor 1 starts the download chain. Control code 4 in processCharacteristicChanged then
        // moves it on through 4, 3 and 2.
        downloadHistoricalData(1);
    }

    /**
     * Delegates to processDisconnectionStep, which begins working through
     * characteristicsDisconnectionQueue.
     */
    public void startDeactivationSequence(FragmentActivity activity) {
        Log.d(TAG, "startDeactivationSequence()");
        processDisconnectionStep();
    }

    /**
     * Each call disables notifications for one queued characteristic. When the queue is empty, it
     * resets the application state, disconnects the GATT and drops any pending commands.
     */
    public synchronized void processDisconnectionStep() {
        Log.d(TAG, "processDisconnectionStep " + characteristicsDisconnectionQueue.size());
        if (!characteristicsDisconnectionQueue.isEmpty()) {
            disableNotification(characteristicsDisconnectionQueue.poll().getUuid());
        } else {
            // Runs before the disconnect, so app state is back to defaults even when there is no
            // GATT to disconnect.
            application.resetToDefaults();
            if (application.bluetoothGatt != null)
                application.bluetoothGatt.disconnect();
            mCommandQueue.clear();
        }
    }

    /*
    * -----------------
    *   Write commands
    *------------------
    */
    public void sendHCSUpdateControl(byte[] commands) {
        // Every HCS control command is a queued byte-array write to the control characteristic;
        // the device answers with notifications parsed in processCharacteristicChanged.
        application.bluetoothManager.writeCharacteristic(UUIDS.WEARABLES_680_SERVICE_UUID, UUIDS.HCS_CONTROL_CHARACTERISTIC, commands);
    }

    public void sendHCSUpdateProfile(byte[] commands) {
        // Sends the raw profile bytes as the new user profile value; the format is set by the
        // caller.
        application.bluetoothManager.writeCharacteristic(UUIDS.WEARABLES_680_SERVICE_UUID, UUIDS.HCS_USER_PROFILE, commands);
    }

    /*
     * ----------------------------
     * Process read/write commands
     * ----------------------------
     */
    public void processServices(android.content.Context context) {
        // Called after service discovery. For the matching service, it queues notification enables
        // for four characteristics, caches the four sensor characteristics and starts activation.
        // Other services are ignored.
        Log.d(TAG, "processServices()");
        for (BluetoothGattService service : application.bluetoothGatt.getServices()) {
            //In case we'd need to do something for any other service, just add another if
            if (service.getUuid().compareTo(UUIDS.WEARABLES_680_SERVICE_UUID) == 0) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // These four notify as soon as activation begins. The sensor characteristics
                    // below wait until their history has been downloaded.
                    if (characteristic.getUuid().compareTo(UUIDS.HCS_CONTROL_CHARACTERISTIC) == 0
                            || characteristic.getUuid().compareTo(UUIDS.HCS_HISTORICAL_DATA) == 0
                            || characteristic.getUuid().compareTo(UUIDS.HCS_ACCUMULATIVE_COUNTERS) == 0
                            || characteristic.getUuid().compareTo(UUIDS.HCS_CLASSIFICATION) == 0) {
                        queueDescriptorEnNotifyCommand(characteristic);
                    }
                    // Kept for enabling notifications once their historical data is downloaded
                    if (characteristic.getUuid().compareTo(UUIDS.HCS_STEP_COUNT) == 0) {
                        stepCountCharacteristic = characteristic;
                    } else if (characteristic.getUuid().compareTo(UUIDS.HCS_HEART_RATE) == 0) {
                        heartRateCharacteristic = characteristic;
                    } else if (characteristic.getUuid().compareTo(UUIDS.HCS_SLEEP_QUALITY) == 0) {
                        sleepQualityCharacteristic = characteristic;
                    } else if (characteristic.getUuid().compareTo(UUIDS.HCS_CALORIES_COUNT) == 0) {
                        calorieCountCharacteristic = characteristic;
                    }
                }
                // Runs once, after every characteristic of the matching service has been handled,
                // so the enable commands are already queued ahead of the activation reads and
                // writes.
                startActivationSequence();
            }
        }
    }

    /**
     * Dispatches a notification by characteristic UUID. Counter and control packets become
     * broadcasts or drive the history state machine; history and sensor packets are decoded
     * little-endian, stored, broadcast and, except for sleep, sent to GoogleFitHelper. Every
     * branch falls through to the RECEIVE log at the end.
     */
    public void processCharacteristicChanged(BluetoothGattCharacteristic characteristic, android.content.Context context) {
        if (characteristic.getUuid().compareTo(UUIDS.HCS_ACCUMULATIVE_COUNTERS) == 0) {
            Intent intent = new Intent();
            intent.setAction("HealthUpdate");
            intent.putExtra("details", characteristic.getValue());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (characteristic.getUuid().compareTo(UUIDS.HCS_CONTROL_CHARACTERISTIC) == 0) {
            Log.d(TAG, "HCS control: " + WearablesLogger.getLogStringFromBytes(characteristic.getValue()));
            byte[] m_data = characteristic.getValue();

            // Little-endian order applies to the getInt calls below; single-byte reads are
            // unaffected.
            ByteBuffer buf = ByteBuffer.wrap(m_data);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            // Byte 0 is the response code and byte 1 the command it answers; some codes carry one
            // more byte at index 2.
            switch (buf.get(0)) {
                case 0:
                    Log.d(TAG, "Command success: " + buf.get(1));
                    break;
                case 1:
                    Log.e(TAG, "Unsupported command: " + buf.get(1));
                    break;
                case 2:
                    Log.e(TAG, "Missing command data: " + buf.get(1));
                    break;
                case 3:
                    Log.e(TAG, "Invalid operation code: " + buf.get(2) + ". Command: " + buf.get(1));
                    break;
                // Byte 2 names the sensor whose history is exhausted. This advances the chain
                // started by startActivationSequence: steps (1) lead to calories (4), calories to
                // sleep (3), sleep to heart (2), and heart ends it with the done broadcast. For
                // each finished sensor, its live notifications are enabled.
                case 4: {
                    Log.e(TAG, "No more historical data to download for: " + String.valueOf((buf.get(2) & 0xFF)));
                    int currentSensor = buf.get(2) & 0xFF;

                    GoogleFitHelper gf = GoogleFitHelper.getInstance();
                    switch (currentSensor) {
                        // Besides the next download, it queues a counter 1 read so the live step
                        // total is refreshed after the history.
                        case 1:
                            //send steps to GF encapsulated in a Request
                            gf.sendData(1);
                            queueDescriptorEnNotifyCommand(stepCountCharacteristic);
                            //start downloading CALORIE DATA
                            downloadHistoricalData(4);
                            //Retrieve the current step count from the CounterID 1
                            sendReadCounter(1);
                            break;
                        case 2:
                            queueDescriptorEnNotifyCommand(heartRateCharacteristic);
                            //send heart to GF encapsulated in a Request
                            gf.sendData(2);
                            // Heart is the last sensor in the chain, so this flag and the
                            // doneHistoricalData broadcast mark the whole download as complete.
                            application.hasDownloadedHistoricalData = true;
                            Intent generalIntent = new Intent();
                            generalIntent.putExtra("doneHistoricalData", true);
                            generalIntent.setAction("HistoryDataUpdate");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(generalIntent);
                            break;
                        case 3:
                            queueDescriptorEnNotifyCommand(sleepQualityCharacteristic);
                            //start downloading HEART DATA
                            downloadHistoricalData(2);
                            break;
                        case 4:
                            gf.sendData(4);
                            queueDescriptorEnNotifyCommand(calorieCountCharacteristic);
                            //start downloading SLEEP DATA
                            downloadHistoricalData(3);
                            break;
                    }
                    break;
                }
                case 5:
                    /*
                    * Historical data parsing must start after this command has been received.
                    *
                    * 4 (int) - Timestamp
                    * 2 (dbyte) - Epoch count; the number of epochs in this synchronization
                    * 1 (byte) - Sample size
                    * 1 (byte)  - Sensor Type
                    * 4 (int) - Epoch duration
                    * */
                    historyTimestamp = buf.getInt(1);
                    // The epoch count is assembled by hand from bytes 5 and 6, low byte first. For
                    // example, bytes 0x2C and 0x01 give 0x012C = 300 epochs expected in this
                    // chunk.
                    historyEpochCount = ((buf.get(6) & 0xFF) << 8) | (buf.get(5) & 0xFF);
                    historySampleSize = buf.get(7) & 0xFF;
                    historyCurrentSensor = buf.get(8) & 0xFF;
                    // The epoch duration is read from bytes 9 to 12, so this packet must be at
                    // least 13 bytes long or getInt throws.
                    historyEpochDuration = buf.getInt(9);

                    Log.d(TAG, "historyTimestamp: " + String.valueOf(historyTimestamp) + " historyEpochCount: " + String.valueOf(historyEpochCount));
                    break;
                case 6: {
                    Intent intent = new Intent();
                    intent.setAction("OperationStateUpdate");
                    intent.putExtra("details", characteristic.getValue());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                }
            }
        } else if (characteristic.getUuid().compareTo(UUIDS.HCS_HISTORICAL_DATA) == 0) {
            // A chunk of history for historyCurrentSensor, decoded with the sample size and time
            // base set by the preceding code 5 packet.
            ByteBuffer buf = ByteBuffer.wrap(characteristic.getValue());
            buf.order(ByteOrder.LITTLE_ENDIAN);
            DBAdapter adapter = new DBAdapter(context);
            // Byte 0 is the number of epochs in this packet. GlobalDataProcessor uses it to split
            // the remaining bytes into samples and to derive one timestamp per epoch.
            int epoch = (buf.get(0) & 0xFF);

            int[] data = GlobalDataProcessor.getInstance().getHistoryData(epoch, historySampleSize, buf);
            int[] timestamps = GlobalDataProcessor.getInstance().getHistoryTimestamps(epoch, historyTimestamp, historyEpochDuration);

            // The DB keeps local-time timestamps; only the Google Fit copies below are shifted to
            // UTC.
            adapter.putHistoricalData(historyCurrentSensor, historyTimestamp, timestamps, data);

            // continue
            historyTimestamp += historyEpochDuration * epoch;

            // Advances the cursor before the per-sample hand-off; for example, 4 epochs of 60 s
            // add 240 to historyTimestamp. The loop below decrements historyEpochCount once for
            // each sample returned.
            for (int i = 0; i < data.length; i++) {
                historyEpochCount--;

                int timestamp = timestamps[i];
                //Revert the timestamp to UTC before handing it to GF
                timestamp = timestamp - adapter.getOffsetFromUtc(timestamp);
                int datum = data[i];

                //TODO: check for null data
                GoogleFitHelper gf = GoogleFitHelper.getInstance();
                // Sleep samples (3) are stored in the DB above but are not forwarded to Google
                // Fit.
                switch (historyCurrentSensor) {
                    case 1:
                        gf.putStepData((WearablesActivity) Context.getContext(), timestamp, datum);
                        break;
                    case 2:
                        gf.putHeartData((WearablesActivity) Context.getContext(), timestamp, datum);
                        break;
                    case 3:
                        break;
                    case 4:
                        gf.putCalorieData((WearablesActivity) Context.getContext(), timestamp, datum);
                        break;
                    default:
                        Log.e(TAG, "CurrentSensor not found: " + String.valueOf(historyCurrentSensor) + " Timestamp: " + String.valueOf(timestamp) + " Data: " + String.valueOf(datum));
                }
            }

            // check existence of more data by sending the current sensor's control point
            Log.e(TAG, "EpochCount: " + String.valueOf(historyEpochCount));
            // Only an exact zero asks for the next chunk of the same sensor. The device replies
            // with a new code 5 header, or with code 4 if none remain, which moves the chain to
            // the next sensor.
            if (historyEpochCount == 0) {
                Log.e(TAG, "Done with current history chunk. Requesting next one.");
                downloadHistoricalData(historyCurrentSensor);
            }
        } else if (characteristic.getUuid().compareTo(UUIDS.HCS_STEP_COUNT) == 0) {
            /*
            * Data will be in the following order
            * 4 bytes for the timestamp, starting at offset 1
            * 4 bytes for the number of steps taken
            * */

            ByteBuffer buf = ByteBuffer.wrap(characteristic.getValue());
            buf.order(ByteOrder.LITTLE_ENDIAN);
            int timestamp = buf.getInt(1);
            // The step total is a full little-endian int taken from bytes 5 to 8.
            int steps = buf.getInt(5);

            DBAdapter adapter = new DBAdapter(context);
            adapter.cleanDatabase(timestamp, "steps");
            adapter.putStepData(timestamp, steps);

            // THE INTENT WHICH UPDATES THE ANDROID VIEW
            Intent intent = new Intent();
            intent.setAction("HistoryDataUpdate");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            GoogleFitHelper gf = GoogleFitHelper.getInstance();
            gf.putStepData((WearablesActivity) Context.getContext(), timestamp - adapter.getOffsetFromUtc(timestamp), steps);
        } else if (characteristic.getUuid().compareTo(UUIDS.HCS_HEART_RATE) == 0) {
            /*
            * Data will be in the following order
            * 4 bytes for the timestamp, starting at offset 1
            * 2 bytes for the heart rate value
            * */

            ByteBuffer buf = ByteBuffer.wrap(characteristic.getValue());
            buf.order(ByteOrder.LITTLE_ENDIAN);
            int timestamp = buf.getInt(1);
            // Heart rate is an unsigned 16-bit value from bytes 5 and 6, low byte first. For
            // example, 0x48 and 0x00 give 72 bpm.
            int bpm = ((buf.get(6) & 0xFF) << 8) | (buf.get(5) & 0xFF);

            DBAdapter adapter = new DBAdapter(context);
            adapter.cleanDatabase(timestamp, "heartRate");
            adapter.putHeartRateData(timestamp, bpm);

            //Send the heart rate counter id to trigger a health update
            byte[] details = new byte[]{2};
            Intent i = new Intent();
            i.setAction("HealthUpdate");
            i.putExtra("details", details);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

            Intent generalIntent = new Intent();
            generalIntent.setAction("HistoryDataUpdate");
            LocalBroadcastManager.getInstance(context).sendBroadcast(generalIntent);

            GoogleFitHelper gf = GoogleFitHelper.getInstance();
            gf.putHeartData((WearablesActivity) Context.getContext(), timestamp - adapter.getOffsetFromUtc(timestamp), bpm);
        } else if (characteristic.getUuid().compareTo(UUIDS.HCS_SLEEP_QUALITY) == 0) {
            ByteBuffer buf = ByteBuffer.wrap(characteristic.getValue());
            buf.order(ByteOrder.LITTLE_ENDIAN);
            int timestamp = buf.getInt(1);
            // Sleep quality is one unsigned byte, 0 to 255, at offset 5.
            int sleep = buf.get(5) & 0xFF;

            DBAdapter adapter = new DBAdapter(context);
            adapter.cleanDatabase(timestamp, "sleep");
            adapter.putSleepData(timestamp, sleep);

            Intent generalIntent = new Intent();
            generalIntent.setAction("HistoryDataUpdate");
            LocalBroadcastManager.getInstance(context).sendBroadcast(generalIntent);
        } else if (characteristic.getUuid().compareTo(UUIDS.HCS_CALORIES_COUNT) == 0) {
            ByteBuffer buf = ByteBuffer.wrap(characteristic.getValue());
            buf.order(ByteOrder.LITTLE_ENDIAN);
            int timestamp = buf.getInt(1);
            // Calories are one unsigned byte at offset 5, so a single notification reports at most
            // 255.
            int calories = buf.get(5) & 0xFF;

            DBAdapter adapter = new DBAdapter(context);
            adapter.cleanDatabase(timestamp, "calories");
            adapter.putCaloriesData(timestamp, calories);

            Intent generalIntent = new Intent();
            generalIntent.setAction("HistoryDataUpdate");
            LocalBroadcastManager.getInstance(context).sendBroadcast(generalIntent);

            GoogleFitHelper gf = GoogleFitHelper.getInstance();
            gf.putCalorieData((WearablesActivity) Context.getContext(), timestamp - adapter.getOffsetFromUtc(timestamp), calories);
        } else if (characteristic.getUuid().compareTo(UUIDS.HCS_CLASSIFICATION) == 0) {
            byte[] value = characteristic.getValue();
            // Byte 0, read as unsigned, is broadcast unchanged as the body state; the read path in
            // processCharacteristicRead does the same.
            int gesture = value[0] & 0xFF;
            Intent generalIntent = new Intent();
            generalIntent.setAction("GestureReceiver");
            generalIntent.putExtra("bodyState", gesture);
            LocalBroadcastManager.getInstance(context).sendBroadcast(generalIntent);
        } else {
            Log.d(TAG, "Other UUID: " + characteristic.getUuid().toString());
        }

        // Logs every notification, handled or not, after its branch has run.
        application.logger.debug("\tRECEIVE\t" + characteristic.getUuid() + "\t" + WearablesLogger.getLogStringFromBytes(characteristic.getValue()));
    }

    /**
     * Logs the outcome and always dequeues, so a failed write still releases the queue to the next
     * command.
     */
    public void processCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "processCharacteristicWrite: " + characteristic.getUuid());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i(TAG, "write succeeded");
            application.logger.debug("\tSEND\t" + characteristic.getUuid() + "\t" + WearablesLogger.getLogStringFromBytes(characteristic.getValue()));
        } else {
            Log.e(TAG, "write failed: " + status);
        }
        dequeCommand();
    }

    /**
     * Handles read results by UUID; results for other UUIDs are only logged. The queue advances
     * whatever the status.
     */
    public void processCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "processCharacteristicRead: " + characteristic.getUuid());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i(TAG, "read succeeded");
            if (characteristic.getUuid().compareTo(UUIDS.WEARABLES_CHARACTERISTIC_FEATURES) == 0) {
                GlobalDataProcessor.getInstance().processFeatureCharacteristic(characteristic);
            } else if (characteristic.getUuid().compareTo(UUIDS.HCS_USER_PROFILE) == 0) {
                Log.d(TAG, "Read HCS_USER_PROFILE: " + WearablesLogger.getLogStringFromBytes(characteristic.getValue()));
                Activity activity = Context.getContext();
                Intent intent = new Intent();
                intent.setAction("UserProfileUpdate");
                intent.putExtra("details", characteristic.getValue());
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            } else if (characteristic.getUuid().compareTo(UUIDS.HCS_FEATURE) == 0) {
                Log.d(TAG, "Read HCS_FEATURE: " + WearablesLogger.getLogStringFromBytes(characteristic.getValue()));
                // Only the first byte of the HCS feature value is kept; an empty value would throw
                // here.
                application.features = characteristic.getValue()[0];
                Activity activity = Context.getContext();
                Intent intent = new Intent();
                intent.setAction("FeaturesSet");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            } else if (characteristic.getUuid().compareTo(UUIDS.HCS_CLASSIFICATION) == 0) {
                Log.d(TAG, "Read HCS_CLASSIFICATION: " + WearablesLogger.getLogStringFromBytes(characteristic.getValue()));
                Activity activity = Context.getContext();
                Intent intent = new Intent();
                intent.setAction("GestureReceiver");
                intent.putExtra("bodyState", characteristic.getValue()[0] & 0xFF);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        } else {
            Log.e(TAG, "read failed: " + status);
        }
        dequeCommand();
    }

    /**
     * Descriptor writes only advance the queue; their status is logged but changes nothing else.
     */
    public void processDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "processDescriptorWrite: " + descriptor.getCharacteristic().getUuid() + ", status=" + status);

        dequeCommand();
    }


    /*
     * -----------------
     *     Write HCS
     *------------------
     */
    public void sendStartHCSSensor(int sensorMode) {
        Log.d(TAG, "sendStartHCSSensor");
        // Control commands have two bytes: an opcode, here 0x01, followed by the sensor mode
        // truncated to one byte.
        byte[] commands = new byte[]{0x01, (byte) sensorMode};
        sendHCSUpdateControl(commands);
    }

    public void sendStopHCSSensor(int sensorMode) {
        Log.d(TAG, "sendStopHCSSensor");
        // The same two-byte layout as sendStartHCSSensor, with opcode 0x00.
        byte[] commands = new byte[]{0x00, (byte) sensorMode};
        sendHCSUpdateControl(commands);
    }

    public void sendGetSensorState(int sensorMode) {
        Log.d(TAG, "sendGetSensorState");
        // Opcode 0x08. The device's answer arrives as a control notification, which code 6
        // rebroadcasts as OperationStateUpdate.
        byte[] commands = new byte[]{0x08, (byte) sensorMode};
        sendHCSUpdateControl(commands);
    }

    public void sendResetHCSSensor(int sensorMode) {
        Log.d(TAG, "sendResetHCSSensor");
        // Opcode 0x02, with the sensor mode in the second byte.
        byte[] commands = new byte[]{0x02, (byte) sensorMode};
        sendHCSUpdateControl(commands);
    }

    public void sendReadCounter(int sensorMode) {
        Log.d(TAG, "sendReadCounter");
        // Opcode 0x09. startActivationSequence and history code 4 reuse it with counter IDs.
        byte[] commands = new byte[]{0x09, (byte) sensorMode};
        sendHCSUpdateControl(commands);
    }

    public void sendHCSReadProfileCommand() {
        Log.d(TAG, "sendHCSReadProfileCommand");
        // Queued read; the result is broadcast as UserProfileUpdate by processCharacteristicRead.
        readCharacteristic(UUIDS.WEARABLES_680_SERVICE_UUID, UUIDS.HCS_USER_PROFILE);
    }

    /**
     * Requests history for sensor type starting at the newest timestamp already stored for that
     * type. A type other than 1 to 4 leaves the start at 0.
     */
    public void downloadHistoricalData(int type) {
        Log.d(TAG, "downloadHistoricalData");
        DBAdapter db = new DBAdapter(Context.getContext());
        byte[] input = new byte[6];                             //1(control)b + 1(type)b + 4(timestamp)b = 6
        int offset = 0;
        input[0] = 7;
        input[1] = (byte) type;
        switch (type) {
            case 1:
                offset = db.getLatestSteps();
                break;
            case 2:
                offset = db.getLatestHeart();
                break;
            case 3:
                offset = db.getLatestSleep();
                break;
            case 4:
                offset = db.getLatestCalories();
                break;
        }
        // The start time is packed little-endian into bytes 2 to 5. For example, offset 0x12345678
        // for type 1 gives the bytes 07 01 78 56 34 12.
        input[2] = (byte) (offset & 0xFF);
        input[3] = (byte) ((offset >> 8) & 0xFF);
        input[4] = (byte) ((offset >> 16) & 0xFF);
        input[5] = (byte) ((offset >> 24) & 0xFF);
        Log.d(TAG, "Sending Historical data download request: " + WearablesLogger.getLogStringFromBytes(input) + " From timestamp: " + String.valueOf(offset));
        sendHCSUpdateControl(input);
    }

    public void sendSetWalkCycle(int sensorMode) {
        Log.d(TAG, "sendSetWalkCycle");
        byte[] commands = new byte[1];
        // The command is a single byte: 0x05 for mode 0 and 0x06 for mode 1. Any other mode leaves
        // it at 0x00.
        switch (sensorMode) {
            case 0:
                commands[0] = 0x05;
                break;
            case 1:
                commands[0] = 0x06;
                break;
        }
        sendHCSUpdateControl(commands);
    }

    public void syncClock(byte[] commands) {
        // Writes the caller's bytes unchanged to the current time characteristic through the same
        // queue as every other write.
        application.bluetoothManager.writeCharacteristic(UUIDS.CURRENT_TIME_SERVICE, UUIDS.CURRENT_TIME_CHARACTERISTIC, commands);
    }

    public void readCurrentClassificationState() {
        // Queued read of the classification characteristic; the result becomes a GestureReceiver
        // broadcast, the same as a classification notification.
        application.bluetoothManager.readCharacteristic(UUIDS.WEARABLES_680_SERVICE_UUID, UUIDS.HCS_CLASSIFICATION);
    }
}
