/*
 * Exercises DBAdapter against a Robolectric SQLite database, with the default time zone forced to
 * UTC for each test and put back afterwards. Each test stores readings at offsets from today's
 * midnight and reads them back through getChartData. Its result holds two lists: index 0 has the
 * slot timestamps and index 1 has the values. Further tests check that a version-1 database is
 * dropped on upgrade and that putHistoricalData replaces stored steps from a block's start time
 * on.
 */
package com.dialog.wearableshcs;

import android.database.sqlite.SQLiteDatabase;

import com.dialog.wearableshcs.adapters.DBAdapter;
import com.dialog.wearableshcs.stubs.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The chart slots and the history replacement of the database, in UTC so that stored local
 * time and the database's clock agree.
 */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    private TimeZone timeZone;
    private DBAdapter db;
    private int midnight;

    @Before
    public void openDatabase() {
        // Saved so restoreTimeZone can undo the process-wide default; without it, later tests in
        // the same JVM would run in UTC.
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        db = new DBAdapter(RuntimeEnvironment.getApplication());
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Seconds since the epoch at today's UTC midnight, narrowed to int; every timestamp stored
        // below is an offset from it.
        midnight = (int) (today.getTimeInMillis() / 1000);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void stepsAreSummedPerQuarterHourOfTheDayShown() {
        // 13:45 and 13:59 both fall in quarter-hour slot 13 * 4 + 3 = 55, so their 10 and 5 sum to
        // 15, while 14:00 opens slot 56.
        db.putStepData(midnight + 13 * 3600 + 45 * 60, 10);
        db.putStepData(midnight + 13 * 3600 + 59 * 60, 5);
        db.putStepData(midnight + 14 * 3600, 7);
        // The reading exactly at midnight is asserted below to be in neither day; the one a minute
        // after yesterday's midnight lands in yesterday's slot 0.
        db.putStepData(midnight, 1000);
        db.putStepData(midnight - 86400 + 60, 3);

        // Day offset 0 is today; offset 1, asked for below, is the day before.
        List<Integer> today = db.getChartData(Wearable.STEPS, 0).get(1);
        assertEquals(96, today.size());
        assertEquals(15, (int) today.get(55));
        assertEquals(7, (int) today.get(56));
        // a reading on the stroke of midnight falls outside both days
        assertEquals(0, (int) today.get(0));
        assertEquals(3, (int) db.getChartData(Wearable.STEPS, 1).get(1).get(0));
        // The timestamp list gives each slot's start, so slot 55 starts 55 * 900 = 49500 seconds
        // after midnight.
        assertEquals(midnight + 55 * 15 * 60, (int) db.getChartData(Wearable.STEPS, 0).get(0).get(55));
    }

    @Test
    public void sleepIsChartedMinuteByMinuteFromTenPmToTenAm() {
        // Minute slots count from 22:00 the night before: 22:01 is slot 1, and 09:59 is 11 * 60 +
        // 59 = 719, so the 10:00 reading would be slot 720.
        db.putSleepData(midnight - 2 * 3600, 2);
        db.putSleepData(midnight - 2 * 3600 + 60, 2);
        db.putSleepData(midnight + 9 * 3600 + 59 * 60, 1);
        db.putSleepData(midnight + 10 * 3600, 1);

        List<Integer> night = db.getChartData(Wearable.SLEEP, 0).get(1);
        // minutes without a reading stay "not available" (4); the window's ends are left out
        assertEquals(4, (int) night.get(0));
        assertEquals(2, (int) night.get(1));
        assertEquals(1, (int) night.get(719));
        assertEquals(4, (int) night.get(720));
    }

    @Test
    public void heartRatePacksEachDaysLowestAndHighest() {
        // The zero at 00:03 does not lower today's minimum, which the assertion below keeps at 70.
        db.putHeartRateData(midnight + 60, 70);
        db.putHeartRateData(midnight + 120, 120);
        db.putHeartRateData(midnight + 180, 0);
        // Exactly yesterday's midnight counts for yesterday here, although a step reading at
        // midnight counts for neither day.
        db.putHeartRateData(midnight - 86400, 65);

        List<Integer> days = db.getChartData(Wearable.HEART, 0).get(1);
        assertEquals(30, days.size());
        // The low value goes in the upper 16 bits and the high value in the lower 16: 70 << 16 |
        // 120 = 4587640. Index 29 is today and 28 is yesterday.
        assertEquals(70 << 16 | 120, (int) days.get(29));
        assertEquals(65 << 16 | 65, (int) days.get(28));
        // A day without readings packs to 0.
        assertEquals(0, (int) days.get(27));
    }

    @Test
    public void todaysHeartRateIsTodaysColumnWhereTheLocalDayIsNotUtcs() {
        // a zone whose date differs from UTC's at this moment, ahead of it or behind it
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // At 10:00 UTC or later, +14:00 is already on the next day; before 10:00, -12:00 is still
        // on the previous day.
        TimeZone.setDefault(TimeZone.getTimeZone(utcHour >= 10 ? "GMT+14:00" : "GMT-12:00"));
        int now = (int) (System.currentTimeMillis() / 1000);
        // The reading is stored as now shifted by getOffsetFromUtc, and must show up in the local
        // day's column 29.
        db.putHeartRateData(now + db.getOffsetFromUtc(), 80);

        assertEquals(80 << 16 | 80, (int) db.getChartData(Wearable.HEART, 0).get(1).get(29));
    }

    @Test
    public void aVersionOneDatabaseIsResetOnUpgrade() {
        // Writes a version-1 file under the adapter's database name, with one step row that the
        // upgrade has to drop.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath(DBAdapter.DATABASE_NAME), null);
        old.execSQL("create table steps (timestamp integer primary key, data integer)");
        old.execSQL("insert into steps values (100, 1)");
        old.setVersion(1);
        old.close();

        db.getLatestSteps(); // the opening that upgrades it
        // A fresh adapter reports 0 as the latest steps, so the row at 100 did not survive the
        // upgrade.
        assertEquals(0, new DBAdapter(RuntimeEnvironment.getApplication()).getLatestSteps());
    }

    @Test
    public void historyReplacesWhatWasStoredAfterItsBlockTime() {
        db.putStepData(100, 1);
        db.putStepData(200, 2);
        db.putStepData(300, 3);

        // Block start 150 with values 6 and 7 at 160 and 220. The rows at 200 and 300 go and 100
        // stays. The timestamp array has one entry more than the values, a trailing 0, the same
        // shape getHistoryTimestamps returns.
        db.putHistoricalData(Wearable.STEPS, 150, new int[]{160, 220, 0}, new int[]{6, 7});

        ArrayList<ArrayList> stored = db.getRangedSteps(0, 1000);
        assertEquals(List.of(100, 160, 220), stored.get(0));
        assertEquals(List.of(1, 6, 7), stored.get(1));
        // An unknown data type, 9, makes putHistoricalData return false.
        assertFalse(db.putHistoricalData(9, 150, new int[]{160}, new int[]{6}));
    }
}
