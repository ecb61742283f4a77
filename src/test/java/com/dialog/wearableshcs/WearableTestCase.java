/*
 * Base for the app tests. Before each test it builds a fresh AndroidHost and a Wearable loaded
 * with four kinds of history, one reading a minute. It keeps the generated arrays so subclasses
 * can recompute what screens should show. The helpers follow a user's path: scan launches
 * MainActivity and lets the wearable advertise, connect taps the first scan row, and
 * openDrawerItem and openDetails go on from there. Each helper ends with host.run so pending work
 * finishes before any assertion.
 */
package com.dialog.wearableshcs;

import android.app.Fragment;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dialog.wearableshcs.activities.FragmentActivity;
import com.dialog.wearableshcs.activities.HealthItemDetailsActivity;
import com.dialog.wearableshcs.activities.MainActivity;
import com.dialog.wearableshcs.stubs.AndroidHost;
import com.dialog.wearableshcs.stubs.StartApp;
import com.dialog.wearableshcs.stubs.Wearable;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a user starts it, with the wearable stand-in holding MINUTES of readings, one a
 * minute, ending a minute before now.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WearableTestCase {
    /** More than one history synchronisation of the stand-in */
    protected static final int MINUTES = 400;
    /* Drawer positions with every feature on */
    protected static final int DASHBOARD = 1, GESTURES = 2, GENERAL_SETTINGS = 4, HEALTH_SETTINGS = 5, INFORMATION = 7, DISCLAIMER = 8;

    /**
     * SettingsTest replaces this with a new host to restart the app, so the helpers always read it
     * through this field.
     */
    protected AndroidHost host;
    protected Wearable wearable;
    /**
     * Local seconds of the first generated reading; reading i sits at first + i * 60.
     */
    protected int first;
    protected int[] steps = new int[MINUTES], calories = new int[MINUTES], sleep = new int[MINUTES], heart = new int[MINUTES];

    @Before
    public void setUpWearable() {
        host = new AndroidHost();
        wearable = new Wearable("Wearable HCS", "80:EA:CA:00:00:01");
        // The last reading falls at first + (MINUTES - 1) * 60, one minute before now.
        first = StartApp.localMinute() - MINUTES * 60;
        for (int i = 0; i < MINUTES; i++) {
            // Repeating patterns with known extremes: steps 0 to 290 every 30 minutes, calories 0
            // to 11, sleep 0 to 3, heart 60 to 99.
            steps[i] = (i % 30) * 10;
            calories[i] = i % 12;
            sleep[i] = i % 4;
            heart[i] = 60 + i % 40;
        }
        wearable.addHistory(Wearable.STEPS, first, 60, steps);
        wearable.addHistory(Wearable.CALORIES, first, 60, calories);
        wearable.addHistory(Wearable.SLEEP, first, 60, sleep);
        wearable.addHistory(Wearable.HEART, first, 60, heart);
    }

    protected ListView scan() {
        MainActivity main = host.launch();
        wearable.advertise(-60);
        host.run();
        return (ListView) main.findViewById(R.id.scanListView);
    }

    /** Taps the wearable in the scan list and waits for the dashboard and the download. */
    protected FragmentActivity connect() {
        // Row 0 is the wearable, the only device advertising.
        shadowOf(scan()).performItemClick(0);
        host.run();
        return (FragmentActivity) host.front();
    }

    protected void openDrawerItem(int position) {
        // The activity keeps its drawer in a field named drawer, read by reflection.
        Drawer drawer = ReflectionHelpers.getField(host.front(), "drawer");
        // Passing true fires the drawer's click handling, so the shown screen actually changes.
        drawer.setSelectionAtPosition(position, true);
        host.run();
    }

    /** Opens the details screen of a dashboard row: 0 steps, 1 calories, 2 heart rate, 3 sleep */
    protected HealthItemDetailsActivity openDetails(int row) {
        shadowOf((ListView) host.front().findViewById(R.id.healthListView)).performItemClick(row);
        host.run();
        return (HealthItemDetailsActivity) host.front();
    }

    /** The lines the app wrote to its GATT log */
    protected static List<String> gattLog() throws IOException {
        // A fixed path under external storage, holding whatever the app logged during the test.
        return Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Sample Vendor/Wearables/HCS_data.log").toPath());
    }

    /** The screen the dashboard's container shows */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T screen() {
        // The cast is unchecked: a caller expecting the wrong fragment type gets a
        // ClassCastException at its assignment.
        return (T) host.front().getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected WearablesApplication application() {
        return (WearablesApplication) host.front().getApplication();
    }

    protected static int sum(int[] values) {
        int total = 0;
        for (int value : values)
            total += value;
        return total;
    }

    protected static int count(int[] values, int wanted) {
        int found = 0;
        for (int value : values)
            if (value == wanted)
                found++;
        return found;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Finds the view showing the given text under root */
    protected static View findByText(View root, String text) {
        // Depth first, checking the root before its children in order; returns the first match, or
        // null when no view shows the text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
