package com.dialog.wearableshcs.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One queued GATT operation: 0 = read, 1 = write characteristic, 2 = write descriptor.
 * The value is taken when the command is queued, because the characteristic or descriptor
 * may be given another value before the command is sent.
 */
public class BluetoothCommand {

    private int type;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor descriptor;
    private byte[] value;

    public BluetoothCommand(int type, BluetoothGattCharacteristic characteristic) {
        this.type = type;
        this.characteristic = characteristic;
        this.value = characteristic.getValue();
    }

    public BluetoothCommand(int type, BluetoothGattDescriptor descriptor) {
        this.type = type;
        this.descriptor = descriptor;
        this.value = descriptor.getValue();
    }

    public int getType() {
        return type;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }

    public byte[] getValue() {
        return value;
    }
}
