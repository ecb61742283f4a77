/*
 * A mutable value object with public fields, set by one of two constructors and read directly by
 * whatever renders a row.
 */
package com.dialog.wearableshcs.view;

/**
 * Holds what one dashboard row shows: its icon, name, values and their descriptions
 */

public class HealthItem {

    public int sensorIcon;
    public String sensorName;
    public String sensorDescription;
    public String sensorValue;
    public String secondSensorValue;
    public String secondSensorDescription;

    /**
     * Leaves both second fields null, so a renderer must treat null as a row with a single value.
     */
    public HealthItem(int sensorIcon, String sensorName, String sensorDescription, String sensorValue) {
        this.sensorIcon = sensorIcon;
        this.sensorName = sensorName;
        this.sensorDescription = sensorDescription;
        this.sensorValue = sensorValue;
    }

    /**
     * The parameters take the second description before the second value, the reverse of the field
     * declaration order.
     */
    public HealthItem(int sensorIcon, String sensorName, String sensorDescription,
                      String sensorValue, String secondSensorDescription, String secondSensorValue) {

        this.sensorIcon = sensorIcon;
        this.sensorName = sensorName;
        this.sensorDescription = sensorDescription;
        this.sensorValue = sensorValue;
        this.secondSensorValue = secondSensorValue;
        this.secondSensorDescription = secondSensorDescription;

    }
}
