/*
 * Stand-in for the wearable, a device that cannot be had here. Under Robolectric it is found by
 * the scan, accepts the connection, serves the services and characteristics in UUIDS and answers
 * the app's commands, computing each answer from the readings and profile it is given. Every
 * callback reaches the app posted to the main looper, as a real stack answers later.
 */
package com.dialog.wearableshcs.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.dialog.wearableshcs.bluetooth.UUIDS;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class Wearable {
    /* Sensor types as the app sends them */
    public static final int STEPS = 1, HEART = 2, SLEEP = 3, CALORIES = 4;
    /* Sleep quality values */
    public static final int AWAKE = 0, LIGHT = 1, DEEP = 2, REM = 3;

    /** Most epochs announced by one history synchronisation */
    private static final int SYNC_EPOCHS = 360;
    /** Data bytes in one history packet, after its epoch count */
    private static final int PACKET_BYTES = 19;

    private static final Map<Integer, UUID> LIVE = new HashMap<Integer, UUID>();
    /** Counter ids: steps, calories, light and deep sleep */
    private static final List<Integer> COUNTERS = Arrays.asList(1, 4, 224, 225);

    static {
        LIVE.put(STEPS, UUIDS.HCS_STEP_COUNT);
        LIVE.put(HEART, UUIDS.HCS_HEART_RATE);
        LIVE.put(SLEEP, UUIDS.HCS_SLEEP_QUALITY);
        LIVE.put(CALORIES, UUIDS.HCS_CALORIES_COUNT);
    }

    public byte features = 31;
    public String version = "2.1.0";
    /** Age, height, weight and sex, one byte each */
    public byte[] profile = {35, (byte) 180, 75, 0};
    /** The last current time the app wrote, or null */
    public byte[] currentTime;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, TreeMap<Integer, Integer>> readings = new HashMap<Integer, TreeMap<Integer, Integer>>();
    private final Map<Integer, Integer> epochDuration = new HashMap<Integer, Integer>();
    /** Counters count the readings after these timestamps */
    private final Map<Integer, Integer> resetAfter = new HashMap<Integer, Integer>();
    private final Set<Integer> stoppedSensors = new HashSet<Integer>();
    private final Set<UUID> notifying = new HashSet<UUID>();
    private int walkCycleMode;
    private int bodyState;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<UUID, BluetoothGattCharacteristic>();

    public Wearable(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        for (int sensor = STEPS; sensor <= CALORIES; sensor++)
            readings.put(sensor, new TreeMap<Integer, Integer>());
    }

    /**
     * Stores readings taken every epochSeconds from firstTimestamp on (local time, in seconds).
     */
    public void addHistory(int sensor, int firstTimestamp, int epochSeconds, int... values) {
        epochDuration.put(sensor, epochSeconds);
        for (int i = 0; i < values.length; i++)
            readings.get(sensor).put(firstTimestamp + i * epochSeconds, values[i]);
    }

    /**
     * Takes a reading now and notifies it, with the counters it changes, where the app asked.
     */
    public void measure(int sensor, int timestamp, int value) {
        readings.get(sensor).put(timestamp, value);
        ByteBuffer live = ByteBuffer.allocate(sensor == STEPS ? 9 : sensor == HEART ? 7 : 6).order(ByteOrder.LITTLE_ENDIAN);
        live.put((byte) sensor).putInt(timestamp);
        if (sensor == STEPS)
            live.putInt(value);
        else if (sensor == HEART)
            live.putShort((short) value);
        else
            live.put((byte) value);
        notify(LIVE.get(sensor), live.array());
        if (sensor == SLEEP) {
            notify(UUIDS.HCS_ACCUMULATIVE_COUNTERS, counter(225));
            notify(UUIDS.HCS_ACCUMULATIVE_COUNTERS, counter(224));
        } else if (sensor != HEART) {
            notify(UUIDS.HCS_ACCUMULATIVE_COUNTERS, counter(sensor));
        }
    }

    public void setBodyState(int bodyState) {
        this.bodyState = bodyState;
        if (characteristics.containsKey(UUIDS.HCS_CLASSIFICATION)) {
            characteristics.get(UUIDS.HCS_CLASSIFICATION).setValue(new byte[]{(byte) bodyState});
            notify(UUIDS.HCS_CLASSIFICATION, new byte[]{(byte) bodyState});
        }
    }

    /** Answers every scan in progress, received with the given signal strength. */
    public void advertise(final int rssi) {
        for (final BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // The scan record is an empty array here, whereas Android hands onLeScan the bytes of
            // the advertisement the remote device sent.
            handler.post(() -> callback.onLeScan(device, rssi, new byte[0]));
        }
    }

    /** Drops the link, as when the wearable goes out of range. */
    public void dropLink() {
        handler.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        characteristics.clear();
        notifying.clear();

        byte[] featureValue = new byte[23];
        byte[] versionBytes = version.getBytes();
        System.arraycopy(versionBytes, 0, featureValue, 7, Math.min(16, versionBytes.length));

        shadow.addDiscoverableService(service(UUIDS.WEARABLES_SERVICE_UUID,
                characteristic(UUIDS.WEARABLES_CHARACTERISTIC_FEATURES, BluetoothGattCharacteristic.PROPERTY_READ, featureValue)));
        shadow.addDiscoverableService(service(UUIDS.WEARABLES_680_SERVICE_UUID,
                characteristic(UUIDS.HCS_FEATURE, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{features}),
                characteristic(UUIDS.HCS_CONTROL_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(UUIDS.HCS_HISTORICAL_DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(UUIDS.HCS_ACCUMULATIVE_COUNTERS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(UUIDS.HCS_CLASSIFICATION, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{(byte) bodyState}),
                characteristic(UUIDS.HCS_STEP_COUNT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(UUIDS.HCS_HEART_RATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(UUIDS.HCS_SLEEP_QUALITY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(UUIDS.HCS_CALORIES_COUNT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null),
                characteristic(UUIDS.HCS_USER_PROFILE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, profile.clone())));
        shadow.addDiscoverableService(service(UUIDS.CURRENT_TIME_SERVICE,
                characteristic(UUIDS.CURRENT_TIME_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[10])));
        for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                shadow.allowCharacteristicNotification(characteristic);
        }
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics)
            service.addCharacteristic(characteristic);
        return service;
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUIDS.CLIENT_CONFIG_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        characteristics.put(uuid, characteristic);
        return characteristic;
    }

    /** Sends a notification if the app enabled them on that characteristic. */
    private void notify(UUID uuid, final byte[] value) {
        if (!notifying.contains(uuid))
            return;
        final BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        handler.post(() -> {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
        });
    }

    /** Hands a callback to the app later, with the value the characteristic had at the call. */
    private void deliver(final BluetoothGattCharacteristic characteristic, final Runnable callback) {
        final byte[] value = characteristic.getValue();
        handler.post(() -> {
            characteristic.setValue(value);
            callback.run();
        });
    }

    private void received(UUID uuid, byte[] value) {
        if (uuid.equals(UUIDS.HCS_CONTROL_CHARACTERISTIC))
            command(value);
        else if (uuid.equals(UUIDS.HCS_USER_PROFILE))
            profile = value.clone();
        else if (uuid.equals(UUIDS.CURRENT_TIME_CHARACTERISTIC))
            currentTime = value.clone();
    }

    private void command(byte[] command) {
        int opcode = command[0] & 0xFF;
        if (opcode == 5 || opcode == 6) {
            // 5: walking, 6: cycling
            walkCycleMode = opcode - 5;
            control(0, opcode);
            return;
        }
        if (opcode == 3 || opcode == 4 || opcode > 9) {
            control(1, opcode);
            return;
        }
        if (command.length < (opcode == 7 ? 6 : 2)) {
            control(2, opcode);
            return;
        }
        int sensor = command[1] & 0xFF;
        if (opcode == 9 ? !COUNTERS.contains(sensor) : sensor < STEPS || sensor > CALORIES) {
            notify(UUIDS.HCS_CONTROL_CHARACTERISTIC, new byte[]{3, (byte) opcode, (byte) sensor});
            return;
        }
        switch (opcode) {
            case 0:
                stoppedSensors.add(sensor);
                control(0, opcode);
                break;
            case 1:
                stoppedSensors.remove(sensor);
                control(0, opcode);
                break;
            case 2:
                TreeMap<Integer, Integer> sensorReadings = readings.get(sensor);
                resetAfter.put(sensor, sensorReadings.isEmpty() ? 0 : sensorReadings.lastKey());
                control(0, opcode);
                break;
            case 7:
                history(sensor, ByteBuffer.wrap(command, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
                break;
            case 8: {
                byte state = (byte) (stoppedSensors.contains(sensor) ? 0 : 1);
                notify(UUIDS.HCS_CONTROL_CHARACTERISTIC, sensor == CALORIES
                        ? new byte[]{6, (byte) sensor, state, (byte) walkCycleMode}
                        : new byte[]{6, (byte) sensor, state});
                break;
            }
            case 9:
                notify(UUIDS.HCS_ACCUMULATIVE_COUNTERS, counter(sensor));
                control(0, opcode);
                break;
        }
    }

    private void control(int response, int opcode) {
        notify(UUIDS.HCS_CONTROL_CHARACTERISTIC, new byte[]{(byte) response, (byte) opcode});
    }

    /**
     * Counter 1 is the steps, 4 the calories, 225 the minutes of deep and 224 of light sleep,
     * all since the last reset of that sensor.
     */
    private byte[] counter(int counterId) {
        int sensor = counterId > 4 ? SLEEP : counterId;
        int total = 0;
        SortedMap<Integer, Integer> counted = readings.get(sensor).tailMap(resetAfter.getOrDefault(sensor, 0) + 1);
        for (Map.Entry<Integer, Integer> reading : counted.entrySet()) {
            if (sensor != SLEEP)
                total += reading.getValue();
            else if (reading.getValue() == (counterId == 225 ? DEEP : LIGHT))
                total += epochDuration.getOrDefault(SLEEP, 60) / 60;
        }
        return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) counterId).putInt(total).array();
    }

    /**
     * Sends the readings after the given timestamp that follow one another epoch by epoch: a
     * code 5 response, then the packets. With nothing after it, code 4 ends the sensor's history.
     */
    private void history(int sensor, int after) {
        SortedMap<Integer, Integer> newer = readings.get(sensor).tailMap(after + 1);
        if (newer.isEmpty()) {
            notify(UUIDS.HCS_CONTROL_CHARACTERISTIC, new byte[]{4, 7, (byte) sensor});
            return;
        }
        int duration = epochDuration.getOrDefault(sensor, 60);
        int first = newer.firstKey();
        List<Integer> values = new ArrayList<Integer>();
        int max = 0;
        while (values.size() < SYNC_EPOCHS && newer.containsKey(first + values.size() * duration)) {
            int value = newer.get(first + values.size() * duration);
            values.add(value);
            max = Math.max(max, value);
        }
        int sampleSize = max < 4 ? 1 : max < 16 ? 2 : max < 256 ? 3 : 4;
        notify(UUIDS.HCS_CONTROL_CHARACTERISTIC, ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 5).putInt(first).putShort((short) values.size()).put((byte) sampleSize)
                .put((byte) sensor).putInt(duration).array());

        // 4, 2, 1 or 1/2 epochs to a byte
        int perPacket = sampleSize == 4 ? PACKET_BYTES / 2 : PACKET_BYTES * (sampleSize == 1 ? 4 : sampleSize == 2 ? 2 : 1);
        for (int start = 0; start < values.size(); start += perPacket) {
            List<Integer> epochs = values.subList(start, Math.min(values.size(), start + perPacket));
            notify(UUIDS.HCS_HISTORICAL_DATA, packet(epochs, sampleSize));
        }
    }

    private byte[] packet(List<Integer> epochs, int sampleSize) {
        int bits = sampleSize == 1 ? 2 : sampleSize == 2 ? 4 : sampleSize == 3 ? 8 : 16;
        byte[] packet = new byte[1 + (epochs.size() * bits + 7) / 8];
        packet[0] = (byte) epochs.size();
        for (int i = 0; i < epochs.size(); i++) {
            int value = epochs.get(i);
            if (bits == 16) {
                packet[1 + 2 * i] = (byte) value;
                packet[2 + 2 * i] = (byte) (value >> 8);
            } else {
                // The first value of a byte takes its highest bits
                int shift = 8 - bits - (i * bits) % 8;
                packet[1 + i * bits / 8] |= (byte) (value << shift);
            }
        }
        return packet;
    }

    /**
     * Stands between the Bluetooth shadow, which calls back inside the app's own call, and the
     * app: each callback is posted to the main looper, and writes are carried out here.
     */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
                notifying.clear();
            handler.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            deliver(characteristic, () -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            deliver(characteristic, () -> app.onCharacteristicWrite(gatt, characteristic, status));
            received(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                notifying.add(uuid);
            else
                notifying.remove(uuid);
            handler.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }
    }
}
