/*
 * Stand-in for Google Play services, which cannot be had here: only the members the app calls.
 */
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One reading: a time or time interval in seconds, and a value per field.
 */
public class DataPoint {

    private long start, end;
    private final Map<Field, Value> values = new LinkedHashMap<Field, Value>();

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
        start = timeUnit.toSeconds(startTime);
        end = timeUnit.toSeconds(endTime);
        return this;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit timeUnit) {
        return setTimeInterval(timestamp, timestamp, timeUnit);
    }

    public Value getValue(Field field) {
        if (!values.containsKey(field))
            values.put(field, new Value());
        return values.get(field);
    }

    @Override
    public String toString() {
        return (start == end ? String.valueOf(start) : start + "-" + end) + " " + values;
    }
}
