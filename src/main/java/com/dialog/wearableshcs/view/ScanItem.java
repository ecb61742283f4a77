package com.dialog.wearableshcs.view;

/**
 * One device found by the scan: icon, name, address and signal strength (RSSI)
 */
public class ScanItem {

    public int scanIcon;
    public String scanName;
    public String scanDescription;
    public int scanSignal;

    public ScanItem(int scanIcon, String scanName, String scanDescription, int scanSignal) {
        this.scanIcon = scanIcon;
        this.scanName = scanName;
        this.scanDescription = scanDescription;
        this.scanSignal = scanSignal;
    }
}
