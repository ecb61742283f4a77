/*
 * End-to-end tests of the app against the stub wearable, from scan to disconnect. Each test drives
 * the real activities, fragments and BluetoothManager on a simulated host, then checks what the
 * user sees, the database, the written GATT bytes and the logs. connect brings the app to the
 * dashboard with history downloaded; assertScanListIsBack and dashboardRows read the state shared
 * by several tests.
 */
package com.dialog.wearableshcs;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dialog.wearableshcs.activities.FragmentActivity;
import com.dialog.wearableshcs.activities.MainActivity;
import com.dialog.wearableshcs.adapters.DBAdapter;
import com.dialog.wearableshcs.bluetooth.UUIDS;
import com.dialog.wearableshcs.fragments.SensorFragment;
import com.dialog.wearableshcs.global.Utils;
import com.dialog.wearableshcs.stubs.StartApp;
import com.dialog.wearableshcs.stubs.Wearable;
import com.dialog.wearableshcs.view.HealthItem;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finding the wearable, connecting, the history download, the dashboard, live readings,
 * disconnecting and the GATT log.
 */
public class ConnectionTest extends WearableTestCase {

    @Test
    public void scanListsTheWearableOnceAndUpdatesItsSignal() {
        ListView list = scan();
        // A further advertisement must update the existing row, not add one, and its RSSI appears
        // with a "dB" suffix.
        wearable.advertise(-75);
        host.run();

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Wearable HCS", text(row, R.id.scanItemName));
        assertEquals("80:EA:CA:00:00:01", text(row, R.id.scanItemDescription));
        assertEquals("-75dB", text(row, R.id.scanItemRssi));
    }

    @Test
    public void tapConnectsAndBuildsTheDrawerAndDashboard() {
        FragmentActivity dashboard = connect();

        assertTrue(shadowOf(application().bluetoothGatt).isConnected());
        assertEquals(31, application().features);
        Drawer drawer = ReflectionHelpers.getField(dashboard, "drawer");
        assertEquals(8, drawer.getDrawerItems().size());
        assertTrue(screen() instanceof SensorFragment);
    }

    @Test
    public void historyIsDownloadedSensorBySensorIntoTheDatabase() {
        connect();

        DBAdapter db = new DBAdapter(host.front());
        // MINUTES one-minute epochs from first: the last starts (MINUTES − 1) × 60 s later.
        int last = first + (MINUTES - 1) * 60;
        assertEquals(toList(steps), db.getRangedSensor(first, last, Wearable.STEPS).get(1));
        assertEquals(toList(calories), db.getRangedSensor(first, last, Wearable.CALORIES).get(1));
        assertEquals(toList(sleep), db.getRangedSensor(first, last, Wearable.SLEEP).get(1));
        assertEquals(toList(heart), db.getRangedSensor(first, last, Wearable.HEART).get(1));
        assertTrue(application().hasDownloadedHistoricalData);
        SensorFragment dashboard = screen();
        // The progress dialog shown during the download must be closed once the history is in.
        assertFalse(((ProgressDialog) ReflectionHelpers.getField(dashboard, "progress")).isShowing());

        // Collects the sensor byte of each download request in order, merging consecutive repeats,
        // because one sensor may need several requests for its chunks.
        List<Integer> order = new ArrayList<Integer>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothManager")) {
            if (item.msg.startsWith("Sending Historical data download request: 07 ")) {
                // Characters 45–46 are the hex byte right after "07 " in the logged request.
                int sensor = Integer.parseInt(item.msg.substring(45, 47), 16);
                if (order.isEmpty() || order.get(order.size() - 1) != sensor)
                    order.add(sensor);
            }
        }
        // Sensors are downloaded in the order 1, 4, 3, 2, each finishing before the next starts.
        assertEquals(List.of(1, 4, 3, 2), order);
    }

    @Test
    public void dashboardShowsCountersAndLatestHeartRate() {
        connect();

        List<HealthItem> rows = dashboardRows();
        // Rows 0 and 1 show the totals of the step and calorie history.
        assertEquals(String.valueOf(sum(steps)), rows.get(0).sensorValue);
        assertEquals(String.valueOf(sum(calories)), rows.get(1).sensorValue);
        assertEquals(String.valueOf(heart[MINUTES - 1]), rows.get(2).sensorValue);
        int last = first + (MINUTES - 1) * 60;
        // Times are stored in local seconds; subtracting the stored offset gives UTC, and ×1000
        // gives Date milliseconds formatted as H:mm.
        long utc = last - new DBAdapter(host.front()).getOffsetFromUtc(last);
        assertEquals("bpm at " + new SimpleDateFormat("H:mm").format(new Date(utc * 1000)), rows.get(2).sensorDescription);
        // The sleep row shows deep sleep time as its value and light sleep as its second value.
        assertEquals(Utils.formatHoursAndMinutes(count(sleep, Wearable.DEEP)), rows.get(3).sensorValue);
        assertEquals(Utils.formatHoursAndMinutes(count(sleep, Wearable.LIGHT)), rows.get(3).secondSensorValue);

        // a row view recycled from sleep shows no second value for steps
        ListView list = (ListView) host.front().findViewById(R.id.healthListView);
        // Row 3's view is passed as the recycled view for row 0, to prove the steps row hides the
        // second value that sleep had shown.
        View row = list.getAdapter().getView(0, list.getAdapter().getView(3, null, list), list);
        assertEquals(View.GONE, row.findViewById(R.id.textViewSecondHealthValue).getVisibility());
    }

    @Test
    public void liveReadingsAreStoredAndShown() {
        connect();
        // A reading in the current local minute, so it lands after the downloaded history.
        int now = StartApp.localMinute();

        wearable.measure(Wearable.STEPS, now, 123);
        wearable.measure(Wearable.HEART, now, 77);
        host.run();

        DBAdapter db = new DBAdapter(host.front());
        assertEquals(List.of(123), db.getRangedSensor(now, now, Wearable.STEPS).get(1));
        assertEquals(77, db.getLastHeart()[0]);
        List<HealthItem> rows = dashboardRows();
        // The live step count adds to the history total, and the heart rate row shows the latest
        // reading.
        assertEquals(String.valueOf(sum(steps) + 123), rows.get(0).sensorValue);
        assertEquals("77", rows.get(2).sensorValue);
    }

    @Test
    public void eachWayOfDisconnectingBringsTheScanListBack() {
        // the drawer's sticky Disconnect button
        FragmentActivity dashboard = connect();
        Drawer drawer = ReflectionHelpers.getField(dashboard, "drawer");
        View button = findByText(drawer.getStickyFooter(), "Disconnect");
        // The view holding the text may sit inside the clickable item, so this walks up to the
        // first ancestor with a click listener.
        while (!button.hasOnClickListeners())
            button = (View) button.getParent();
        button.performClick();
        host.run();
        assertScanListIsBack();

        // the back key
        ListView list = (ListView) host.front().findViewById(R.id.scanListView);
        // Tapping the first scan row reconnects before each further way of disconnecting.
        shadowOf(list).performItemClick(0);
        host.run();
        host.front().onBackPressed();
        host.run();
        assertScanListIsBack();

        // the wearable drops the link while a details screen is open
        shadowOf(list).performItemClick(0);
        host.run();
        openDetails(0);
        // The link is dropped from the wearable's side while a details screen, not the dashboard,
        // is in front.
        wearable.dropLink();
        host.run();
        assertScanListIsBack();
    }

    @Test
    public void gattExchangesAreWrittenToTheLogFile() throws Exception {
        connect();

        String written = String.join("\n", gattLog());
        // Each log line has the direction, the characteristic UUID and the bytes as hex, tab
        // separated; the first download request starts 07 01 00 00 00 00.
        assertTrue(written.contains("\tSEND\t" + UUIDS.HCS_CONTROL_CHARACTERISTIC + "\t07 01 00 00 00 00 "));
        assertTrue(written.contains("\tRECEIVE\t" + UUIDS.HCS_HISTORICAL_DATA + "\t"));
    }

    private void assertScanListIsBack() {
        assertTrue(host.front() instanceof MainActivity);
        // the connection service closes the connection when it stops
        assertTrue(shadowOf(application().bluetoothGatt).isClosed());
        // The features read at connect are cleared again on disconnect.
        assertEquals(0, application().features);
        // Exactly one scan callback: MainActivity restarted scanning on resume and did not add a
        // second one.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    private List<HealthItem> dashboardRows() {
        ListAdapter adapter = ((ListView) host.front().findViewById(R.id.healthListView)).getAdapter();
        List<HealthItem> rows = new ArrayList<HealthItem>();
        // Reads the HealthItems straight from the adapter rather than from views, so rows scrolled
        // off screen are included.
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add((HealthItem) adapter.getItem(i));
        return rows;
    }

    private static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<Integer>();
        for (int value : values)
            list.add(value);
        return list;
    }
}
