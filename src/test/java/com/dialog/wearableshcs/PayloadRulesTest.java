/*
 * Calls each health-setting validator directly through its preference's change listener and reads
 * any alert the listener raises. It then checks that changing the sex list sends the four-byte
 * profile to the wearable. It also checks the ten bytes GeneralSettingsManager builds for the
 * clock sync against a Calendar read just before.
 */
package com.dialog.wearableshcs;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checks on profile edits, the 4-byte profile and the 10-byte current time.
 */
public class PayloadRulesTest extends WearableTestCase {

    @Test
    public void profileEditsMustBeNumbersWithinTheirBounds() {
        connect();
        openDrawerItem(HEALTH_SETTINGS);
        PreferenceFragment settings = screen();
        String[][] cases = {
                {"HCSAge", "ten", "Please insert a number."},
                {"HCSAge", "0", "Your age has to be between 1 and 120."},
                {"HCSAge", "121", "Your age has to be between 1 and 120."},
                {"HCSHeight", "0", "Your height has to be between 1 and 255."},
                {"HCSHeight", "256", "Your height has to be between 1 and 255."},
                {"HCSWeight", "0", "Your weight has to be between 1 and 255."},
                {"HCSWeight", "256", "Your weight has to be between 1 and 255."},
                {"HCSAge", "120", null},
                {"HCSHeight", "255", null},
                {"HCSWeight", "1", null},
        };
        for (String[] edit : cases) {
            // Cleared per case, so an accepted edit is seen to raise no dialog rather than finding
            // an earlier case's.
            ShadowAlertDialog.reset();
            Preference preference = settings.findPreference(edit[0]);
            // Calling the listener alone writes nothing: the final profile still holds age 35,
            // height 180 and weight 75.
            boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, edit[1]);
            assertEquals(edit[0] + " " + edit[1], edit[2] == null, accepted);
            assertEquals(edit[2], ShadowAlertDialog.getLatestAlertDialog() == null ? null
                    : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }

        ((ListPreference) settings.findPreference("HCSSex")).setValue("1");
        host.run();
        // Profile order is age, height, weight, sex; 180 does not fit a signed byte, hence the
        // cast.
        assertArrayEquals(new byte[]{35, (byte) 180, 75, 1}, wearable.profile);
    }

    @Test
    public void currentTimeIsTenBytesWithMondayAsDayOne() {
        connect();
        openDrawerItem(GENERAL_SETTINGS);
        PreferenceFragment settings = screen();
        GeneralSettingsManager manager = (GeneralSettingsManager) settings.findPreference("GenSyncClock").getOnPreferenceClickListener();

        Calendar now = Calendar.getInstance();
        byte[] time = manager.getCurrentTimeInBytes();

        // Calendar counts Sunday as 1 and Saturday as 7; (d + 5) % 7 + 1 maps Monday (2) to 1 and
        // Sunday (1) to 7.
        int weekday = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // The expected bytes are the year's low byte then high byte, the month counted from 1, the
        // day, the hour and the minute. The seconds byte is copied from the result and checked
        // separately, then come the weekday and fixed 0 and 1.
        assertArrayEquals(new byte[]{(byte) now.get(Calendar.YEAR), (byte) (now.get(Calendar.YEAR) >> 8),
                        (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH),
                        (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), time[6], (byte) weekday, 0, 1},
                time);
        // Allows one second of drift between the two clock reads.
        assertEquals(now.get(Calendar.SECOND), time[6], 1);
    }
}
