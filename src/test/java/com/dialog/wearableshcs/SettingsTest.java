/*
 * Works through the health and general settings screens the way a user would. Edits go through the
 * preference dialog's close, clicks through each preference's click listener, and confirmations
 * through the latest alert's positive button. Each is followed by host.run so the wearable's
 * replies arrive. Results are checked on the wearable's stored bytes, a fresh DBAdapter, intents
 * handed to other apps and Google Fit lines captured by ShadowLog.
 */
package com.dialog.wearableshcs;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dialog.wearableshcs.activities.MainActivity;
import com.dialog.wearableshcs.adapters.DBAdapter;
import com.dialog.wearableshcs.global.GoogleFitHelper;
import com.dialog.wearableshcs.stubs.AndroidHost;
import com.dialog.wearableshcs.stubs.StartApp;
import com.dialog.wearableshcs.stubs.Wearable;
import com.dialog.wearableshcs.view.HealthItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * Health settings, general settings and Google Fit.
 */
public class SettingsTest extends WearableTestCase {

    @Test
    public void profileIsReadEditedAndSentBack() {
        connect();
        openDrawerItem(HEALTH_SETTINGS);
        PreferenceFragment settings = settings();
        // Summaries show the profile read from the wearable at connect.
        assertEquals("35", settings.findPreference("HCSAge").getSummary());
        assertEquals("180", settings.findPreference("HCSHeight").getSummary());
        assertEquals("75", settings.findPreference("HCSWeight").getSummary());
        assertEquals("0", ((ListPreference) settings.findPreference("HCSSex")).getValue());

        edit(settings, "HCSAge", "40");
        // Pressing OK sends the whole profile with only the age changed.
        assertArrayEquals(new byte[]{40, (byte) 180, 75, 0}, wearable.profile);
        assertEquals("40", settings.findPreference("HCSAge").getSummary());

        // Out of range: an alert appears and the wearable keeps its previous profile bytes.
        edit(settings, "HCSWeight", "300");
        assertEquals("Your weight has to be between 1 and 255.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertArrayEquals(new byte[]{40, (byte) 180, 75, 0}, wearable.profile);
    }

    @Test
    public void stepCounterIsResetAfterConfirming() {
        connect();
        openDrawerItem(HEALTH_SETTINGS);
        click(settings(), "HCSStep");
        confirm();
        openDrawerItem(DASHBOARD);

        ListAdapter rows = ((ListView) host.front().findViewById(R.id.healthListView)).getAdapter();
        // Row 0 is steps, now 0 after the reset; row 1 still sums calories over all generated
        // minutes, so only steps were cleared.
        assertEquals("0", ((HealthItem) rows.getItem(0)).sensorValue);
        assertEquals(String.valueOf(sum(calories)), ((HealthItem) rows.getItem(1)).sensorValue);
    }

    @Test
    public void clockSyncWritesTheCurrentTime() {
        connect();
        openDrawerItem(GENERAL_SETTINGS);
        Calendar now = Calendar.getInstance();
        click(settings(), "GenSyncClock");

        assertEquals(10, wearable.currentTime.length);
        // The year sits in two little-endian bytes, each masked to undo sign extension.
        assertEquals(now.get(Calendar.YEAR), (wearable.currentTime[0] & 0xFF) | (wearable.currentTime[1] & 0xFF) << 8);
        assertEquals(now.get(Calendar.MONTH) + 1, wearable.currentTime[2]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), wearable.currentTime[3]);
    }

    @Test
    public void firmwareUpdateHandsOverToTheUpdateAppAndDisconnects() {
        connect();
        openDrawerItem(GENERAL_SETTINGS);
        click(settings(), "GenSuota");
        host.run();

        // The first intent the app passed to another app.
        Intent handedOver = host.otherApps.get(0);
        assertEquals(Intent.ACTION_VIEW, handedOver.getAction());
        assertEquals("market://details?id=com.dialog.suota", handedOver.getDataString());
        // After disconnecting, the front activity is MainActivity again, the one that holds the
        // scan list.
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void resetDatabaseClearsTheHistoryAndDisconnects() {
        connect();
        openDrawerItem(GENERAL_SETTINGS);
        click(settings(), "GenResetDB");
        confirm();

        // Fresh adapters read the database file itself, which now has no steps and no heart
        // reading.
        assertEquals(0, new DBAdapter(host.front()).getLatestSteps());
        assertEquals(0, new DBAdapter(host.front()).getLastHeart()[0]);
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test
    public void googleFitLoginIsKeptAndReadingsAreSent() {
        connect();
        openDrawerItem(HEALTH_SETTINGS);
        click(settings(), "GenGoogleFit");
        host.run();
        // The title changes once the client's posted onConnected has run.
        assertEquals("Disconnect from Google Fit", settings().findPreference("GenGoogleFit").getTitle());

        int now = StartApp.localMinute();
        wearable.measure(Wearable.STEPS, now, 123);
        host.runFor(Duration.ofMinutes(1));
        // The logged dataset is in UTC seconds: the local time minus the adapter's offset,
        // covering the minute just before.
        int utc = now - new DBAdapter(host.front()).getOffsetFromUtc(now);
        assertTrue(logged("GoogleFitHelper", "Inserting the dataset in the History API. DataSet{step_count.delta (GoogleFitHelper - step count), ["
                + (utc - 60) + "-" + utc + " {steps=123}]}"));
        assertTrue(logged("GoogleFitHelper", "Data insert was successful!"));

        // a restart reconnects to Google Fit, and new history is sent at the end of the steps
        wearable.dropLink();
        host.run();
        // Cleared so the checks below see only the lines logged after the reconnect.
        ShadowLog.clear();
        wearable.addHistory(Wearable.STEPS, now + 60, 60, 7, 8);
        host = new AndroidHost();
        connect();
        assertTrue(logged("GoogleFitHelper", "Connected to Google Fit"));
        // Both new minutes go in one dataset, in UTC and following the minute sent before.
        assertTrue(logged("GoogleFitHelper", "Inserting the dataset in the History API. DataSet{step_count.delta (GoogleFitHelper - step count), ["
                + utc + "-" + (utc + 60) + " {steps=7}, " + (utc + 60) + "-" + (utc + 120) + " {steps=8}]}"));

        openDrawerItem(HEALTH_SETTINGS);
        click(settings(), "GenGoogleFit");
        assertEquals("Connect to Google Fit", settings().findPreference("GenGoogleFit").getTitle());
        // Disconnecting clears the account, so the helper no longer reports a login.
        assertFalse(GoogleFitHelper.getInstance().isLoggedIn());
    }

    private PreferenceFragment settings() {
        return screen();
    }

    /** Types a value into an edit preference and presses OK */
    private void edit(PreferenceFragment settings, String key, String value) {
        EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
        preference.getEditText().setText(value);
        // onDialogClosed is not public, so it is called by reflection with true, as the OK button
        // would call it.
        ReflectionHelpers.callInstanceMethod(preference, "onDialogClosed", from(boolean.class, true));
        host.run();
    }

    private void click(PreferenceFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        // Calls the listener directly rather than clicking the row.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        host.run();
    }

    private void confirm() {
        // Presses the positive button of the most recent dialog; with no dialog shown this throws
        // a NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private static boolean logged(String tag, String message) {
        // Matches the whole message exactly, so any change in the helper's wording fails these
        // checks.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }
}
