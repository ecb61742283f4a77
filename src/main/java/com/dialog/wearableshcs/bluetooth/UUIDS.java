/*
 * UUIDs the app uses to find the wearable's GATT services, characteristics and descriptors. The
 * custom ones share every group but the first, which tells them apart; the others are standard
 * Bluetooth SIG assigned numbers in the SIG base UUID.
 */
package com.dialog.wearableshcs.bluetooth;

import java.util.UUID;

/**
 * GATT services, characteristics and descriptors used to talk to the wearable
 */
public class UUIDS {

    /* Wearable service: features and firmware version */
    public static final UUID WEARABLES_SERVICE_UUID = UUID.fromString("5a1e0001-7c4d-4b8e-9f3a-2d6c8e1b4a70");
    public static final UUID WEARABLES_CHARACTERISTIC_FEATURES = UUID.fromString("5a1e0002-7c4d-4b8e-9f3a-2d6c8e1b4a70");

    /* Health care service */
    public static final UUID WEARABLES_680_SERVICE_UUID = UUID.fromString("5a1e0680-7c4d-4b8e-9f3a-2d6c8e1b4a70");
    public static final UUID HCS_FEATURE = UUID.fromString("5a1e0681-7c4d-4b8e-9f3a-2d6c8e1b4a70");
    /**
     * Requests are written here, such as 9 followed by a counter id and 7 followed by a history
     * download request; the wearable's control responses arrive on it as notifications.
     */
    public static final UUID HCS_CONTROL_CHARACTERISTIC = UUID.fromString("5a1e0682-7c4d-4b8e-9f3a-2d6c8e1b4a70");
    /**
     * History arrives here as notifications, chunk by chunk, after a control response announcing
     * them.
     */
    public static final UUID HCS_HISTORICAL_DATA = UUID.fromString("5a1e0683-7c4d-4b8e-9f3a-2d6c8e1b4a70");
    public static final UUID HCS_ACCUMULATIVE_COUNTERS = UUID.fromString("5a1e0684-7c4d-4b8e-9f3a-2d6c8e1b4a70");
    public static final UUID HCS_CLASSIFICATION = UUID.fromString("5a1e0685-7c4d-4b8e-9f3a-2d6c8e1b4a70");
    public static final UUID HCS_STEP_COUNT = UUID.fromString("5a1e0686-7c4d-4b8e-9f3a-2d6c8e1b4a70");
    /**
     * After heart history ends, notifications are enabled through this characteristic's client
     * config descriptor.
     */
    public static final UUID HCS_HEART_RATE = UUID.fromString("5a1e0687-7c4d-4b8e-9f3a-2d6c8e1b4a70");
    public static final UUID HCS_SLEEP_QUALITY = UUID.fromString("5a1e0688-7c4d-4b8e-9f3a-2d6c8e1b4a70");
    public static final UUID HCS_CALORIES_COUNT = UUID.fromString("5a1e0689-7c4d-4b8e-9f3a-2d6c8e1b4a70");
    public static final UUID HCS_USER_PROFILE = UUID.fromString("5a1e068a-7c4d-4b8e-9f3a-2d6c8e1b4a70");

    /* Bluetooth SIG: client characteristic configuration and current time */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID CURRENT_TIME_SERVICE = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    public static final UUID CURRENT_TIME_CHARACTERISTIC = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
}
