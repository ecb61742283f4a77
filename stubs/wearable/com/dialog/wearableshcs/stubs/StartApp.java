/*
 * Start of the app under Robolectric, with the wearable stand-in holding a day of readings:
 * launches MainActivity, taps the wearable the scan finds and prints what the dashboard shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
package com.dialog.wearableshcs.stubs;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.dialog.wearableshcs.R;
import com.dialog.wearableshcs.view.HealthItem;
import com.dialog.wearableshcs.view.ScanItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Local time in seconds, as the wearable keeps it, at the start of the current minute */
    public static int localMinute() {
        long now = System.currentTimeMillis();
        int local = (int) ((now + TimeZone.getDefault().getOffset(now)) / 1000);
        return local - local % 60;
    }

    /** A wearable holding the last 24 hours of readings, one a minute */
    public static Wearable wearableWithADay() {
        Wearable wearable = new Wearable("Wearable HCS", "80:EA:CA:00:00:01");
        Random random = new Random(1);
        int first = localMinute() - 24 * 3600;
        int[] steps = new int[24 * 60], calories = new int[24 * 60], sleep = new int[24 * 60], heart = new int[24 * 60];
        for (int i = 0; i < 24 * 60; i++) {
            int hour = (first + i * 60) / 3600 % 24;
            boolean asleep = hour >= 23 || hour < 7;
            steps[i] = asleep ? 0 : hour == 18 ? 250 + random.nextInt(50) : random.nextInt(80);
            calories[i] = 1 + steps[i] / 25;
            sleep[i] = asleep ? new int[]{Wearable.LIGHT, Wearable.DEEP, Wearable.REM}[i / 30 % 3] : Wearable.AWAKE;
            heart[i] = (asleep ? 52 : 68) + random.nextInt(20) + steps[i] / 10;
        }
        wearable.addHistory(Wearable.STEPS, first, 60, steps);
        wearable.addHistory(Wearable.CALORIES, first, 60, calories);
        wearable.addHistory(Wearable.SLEEP, first, 60, sleep);
        wearable.addHistory(Wearable.HEART, first, 60, heart);
        return wearable;
    }

    @Test
    public void start() {
        Wearable wearable = wearableWithADay();
        AndroidHost host = new AndroidHost();
        ListView scanList = (ListView) host.launch().findViewById(R.id.scanListView);
        wearable.advertise(-58);
        host.run();

        System.out.println("Scan list:");
        for (int i = 0; i < scanList.getAdapter().getCount(); i++) {
            ScanItem item = (ScanItem) scanList.getAdapter().getItem(i);
            System.out.println("  " + item.scanName + "  " + item.scanDescription + "  " + item.scanSignal + "dB");
        }

        shadowOf(scanList).performItemClick(0);
        host.run();

        System.out.println("Dashboard (" + host.front().getClass().getSimpleName() + "):");
        ListAdapter rows = ((ListView) host.front().findViewById(R.id.healthListView)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            HealthItem row = (HealthItem) rows.getItem(i);
            System.out.println("  " + row.sensorName + ": " + row.sensorValue + " " + row.sensorDescription
                    + (row.secondSensorValue != null ? ", " + row.secondSensorValue + " " + row.secondSensorDescription : ""));
        }
    }
}
