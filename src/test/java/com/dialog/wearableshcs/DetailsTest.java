/*
 * Drives the details screens opened from the dashboard rows after a full connect and download. The
 * totals shown are compared with sums recomputed from the base class's generated minute arrays.
 * Steps are paged day by day with the previous and next buttons, and sleep totals deep and light
 * minutes between 22:00 and 10:00. Heart rate shows the thirty-day extremes, and the options
 * menu's start/stop item follows the sensor state. The dashboard's second menu item is checked
 * through the GATT log for the order of its control writes.
 */
package com.dialog.wearableshcs;

import android.view.Menu;
import android.view.MenuItem;

import com.dialog.wearableshcs.activities.HealthItemDetailsActivity;
import com.dialog.wearableshcs.bluetooth.UUIDS;
import com.dialog.wearableshcs.fragments.SensorFragment;
import com.dialog.wearableshcs.global.Utils;
import com.dialog.wearableshcs.stubs.StartApp;
import com.dialog.wearableshcs.stubs.Wearable;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The details screens and their charts, starting and stopping a sensor, walk / cycle mode.
 */
public class DetailsTest extends WearableTestCase {

    @Test
    public void stepsDetailsPageThroughFourteenDaysOfQuarterHours() {
        connect();
        HealthItemDetailsActivity details = openDetails(0);
        // Start of today, on the same local-seconds scale that localMinute returns.
        int midnight = StartApp.localMinute() - StartApp.localMinute() % 86400;

        // Today's total counts only readings strictly inside the day, matching the midnight
        // exclusion the database applies.
        assertEquals(String.valueOf(sumBetween(steps, midnight, midnight + 86400)), text(details.getWindow().getDecorView(), R.id.firstValueTextView));

        details.findViewById(R.id.previousButton).performClick();
        assertEquals(String.valueOf(sumBetween(steps, midnight - 86400, midnight)), text(details.getWindow().getDecorView(), R.id.firstValueTextView));
        // Thirteen more presses reach fourteen days back, where no generated reading lies, since
        // 400 minutes span under seven hours.
        for (int day = 2; day <= 14; day++)
            details.findViewById(R.id.previousButton).performClick();
        assertEquals("0", text(details.getWindow().getDecorView(), R.id.firstValueTextView));
        // A fifteenth press back is refused with a toast.
        details.findViewById(R.id.previousButton).performClick();
        assertEquals("You can't look back past 14 days", ShadowToast.getTextOfLatestToast());

        // Fourteen presses bring the page back to today; the next press is refused, and today's
        // total is shown again.
        for (int day = 14; day > 0; day--)
            details.findViewById(R.id.nextButton).performClick();
        details.findViewById(R.id.nextButton).performClick();
        assertEquals("You can't look into future days", ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(sumBetween(steps, midnight, midnight + 86400)), text(details.getWindow().getDecorView(), R.id.firstValueTextView));
    }

    @Test
    public void sleepDetailsTotalDeepAndLightSleepFromTenPmToTenAm() {
        int midnight = StartApp.localMinute() - StartApp.localMinute() % 86400;
        // From 21:00 to 23:00 last night: an hour deep, then an hour light
        int[] night = new int[120];
        Arrays.fill(night, 0, 60, Wearable.DEEP);
        Arrays.fill(night, 60, 120, Wearable.LIGHT);
        wearable.addHistory(Wearable.SLEEP, midnight - 3 * 3600, 60, night);
        // Later puts win, so the added night overrides any generated reading at the same minute.
        TreeMap<Integer, Integer> readings = new TreeMap<Integer, Integer>();
        for (int i = 0; i < MINUTES; i++)
            readings.put(first + i * 60, sleep[i]);
        for (int i = 0; i < night.length; i++)
            readings.put(midnight - 3 * 3600 + i * 60, night[i]);
        int deep = 0, light = 0;
        // Both ends are excluded, matching the sleep window in the database's chart.
        for (Map.Entry<Integer, Integer> reading : readings.subMap(midnight - 2 * 3600, false, midnight + 10 * 3600, false).entrySet()) {
            deep += reading.getValue() == Wearable.DEEP ? 1 : 0;
            light += reading.getValue() == Wearable.LIGHT ? 1 : 0;
        }

        connect();
        HealthItemDetailsActivity details = openDetails(3);

        // At least the 59 light minutes from 22:01 to 22:59 are counted, besides any light minutes
        // among the generated readings.
        assertTrue(light >= 59);
        assertEquals(Utils.formatHoursAndMinutes(deep), text(details.getWindow().getDecorView(), R.id.firstValueTextView));
        assertEquals(Utils.formatHoursAndMinutes(light), text(details.getWindow().getDecorView(), R.id.secondValueTextView));
    }

    @Test
    public void heartRateDetailsShowHighestAndLowestOfThirtyDays() {
        connect();
        HealthItemDetailsActivity details = openDetails(2);

        // Generated heart values run 60 + i % 40, so with 400 minutes the extremes are 99 and 60.
        assertEquals("99", text(details.getWindow().getDecorView(), R.id.firstValueTextView));
        assertEquals("60", text(details.getWindow().getDecorView(), R.id.secondValueTextView));
        // The current value is the last generated minute.
        assertEquals(String.valueOf(heart[MINUTES - 1]), text(details.getWindow().getDecorView(), R.id.heartValue));
    }

    @Test
    public void startStopFollowsTheSensorStateTheWearableReports() {
        connect();
        HealthItemDetailsActivity details = openDetails(0);
        Menu menu = new RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        MenuItem startStop = menu.findItem(R.id.startStopButton);
        // The wearable reports the sensor running, so the item offers Stop.
        assertEquals("Stop", startStop.getTitle().toString());
        assertTrue(startStop.isEnabled());

        details.onOptionsItemSelected(startStop);
        // The item stays disabled while the request is pending; host.run delivers the reply that
        // re-enables it.
        assertFalse(startStop.isEnabled());
        host.run();

        assertEquals("Start", startStop.getTitle().toString());
        assertTrue(startStop.isEnabled());
    }

    @Test
    public void cyclingIsSentThenTheCalorieStateIsAsked() throws Exception {
        connect();
        SensorFragment dashboard = screen();
        Menu menu = new RoboMenu(host.front());
        dashboard.onCreateOptionsMenu(menu, host.front().getMenuInflater());
        // Selects the second menu item, whose write the log check below names cycling.
        dashboard.onOptionsItemSelected(menu.getItem(1));
        host.run();

        List<String> log = gattLog();
        String control = UUIDS.HCS_CONTROL_CHARACTERISTIC.toString();
        int cycling = indexOf(log, 0, "SEND\t" + control + "\t06 ");
        int stateRequest = indexOf(log, cycling, "SEND\t" + control + "\t");
        assertTrue(cycling >= 0);
        assertTrue(log.get(stateRequest).endsWith("SEND\t" + control + "\t08 04 "));
        assertTrue(indexOf(log, stateRequest, "RECEIVE\t" + control + "\t06 04 01 01 ") > stateRequest);
    }

    /**
     * Sums the generated readings whose time falls strictly between from and to, the same edge
     * rule the day totals follow.
     */
    private int sumBetween(int[] values, int from, int to) {
        int total = 0;
        for (int i = 0; i < MINUTES; i++)
            if (first + i * 60 > from && first + i * 60 < to)
                total += values[i];
        return total;
    }

    /** The first line after the given one that holds entry, or -1 */
    private static int indexOf(List<String> log, int after, String entry) {
        // Scanning starts one past after, so an after of -1 scans from the top.
        for (int i = after + 1; i < log.size(); i++)
            if (log.get(i).contains(entry))
                return i;
        return -1;
    }
}
