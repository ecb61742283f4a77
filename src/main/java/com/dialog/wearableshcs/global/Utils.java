package com.dialog.wearableshcs.global;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Utility class with static methods for use in any activity / fragment
 */
public class Utils {

    /**
     * Shows progress bar and a view
     *
     * @param context      in Android application
     * @param showProgress determines if progress is shown or not
     */
    public static void showProgress(final android.content.Context context, final View view, final View progress, final boolean showProgress) {
        // If showProgress is true: hide the view and then show progress.
        // Otherwise, show the view and then hide progress.

        showView(view, !showProgress);
        // Visibility is set at once, and the fade then runs on the alpha; the end listener sets
        // the same visibility again when the fade finishes.
        animate(context, view, !showProgress);
        showView(progress, showProgress);
        animate(context, progress, showProgress);
    }

    /**
     * Shows or hides a view, depending on value of showView param
     *
     * @param view     to show or hide
     * @param showView determines if view is shown or not
     */
    private static void showView(View view, final boolean showView) {
        if (showView) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Do an animation to fade in/out a view
     *
     * @param context  in Android application
     * @param view     to animate
     * @param showView determines if view is shown or not
     */
    private static void animate(final android.content.Context context, final View view, final boolean showView) {
        int shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        ViewPropertyAnimator animator = view.animate();
        animator.setDuration(shortAnimTime);
        if (showView) {
            animator.alpha(1);
        } else {
            animator.alpha(0);
        }
        // setListener replaces any listener left on the view's animator by an earlier call, so
        // only the latest show/hide is applied at the end.
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showView(view, showView);
            }
        });

    }

    /**
     * Read BufferedReader content to String
     *
     * @param reader
     * @return string with content of reader
     */
    public static String readerToString(BufferedReader reader) {
        StringBuilder builder = new StringBuilder();
        String line;

        try {
            // Every line gets a trailing "\n", even the last one. An IOException stops reading and
            // returns what was read so far; an empty reader gives "".
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }


    public static void replaceFragment(Activity activity, Fragment fragment, int layoutId, boolean addToBackStack) {
        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction fTransaction = manager.beginTransaction();

        fTransaction.replace(layoutId, fragment);
        if (addToBackStack) {
            // The back stack entry is named after the fragment's class.
            fTransaction.addToBackStack(fragment.getClass().getName());
        }
        fTransaction.commit();
    }

    public int safeLongToInt(long in) {
        // Throws instead of letting the cast wrap. Example: 2147483648L is rejected.
        if (in < Integer.MIN_VALUE || in > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(in + " cannot be cast to int without changing its value.");
        }
        return (int) in;
    }

    public Integer getCurrentTimezoneOffset(Long timestamp) {

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        String offsetInMinutes = String.format("%02d", Math.abs(offsetInMillis / 60000));
        String offset = offsetInMillis >= 0 ? "-" + offsetInMinutes : "+" + offsetInMinutes;

        long offsetTimestamp = timestamp - TimeUnit.MINUTES.toSeconds(Integer.valueOf(offset));

        return safeLongToInt(offsetTimestamp);
    }


    public Integer offsetInMillis(Long timestamp) {

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        // The offset is for the current instant, including daylight saving. Example: UTC+2 gives
        // 7200000.
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        return safeLongToInt(offsetInMillis);
    }

    /**
     * Gets the total of a list of integer values
     *
     * @param list of integer datapoints
     * @return total sum of the values in the list
     */
    public int getTotal(ArrayList<Integer> list) {

        int total = 0;

        for (int i = 0; i < list.size(); i++) {

            // The sum wraps silently on int overflow; a null element throws NullPointerException
            // on unboxing.
            total = total + list.get(i);
        }

        return total;
    }

    /**
     * Used to count the number of times a specific value occurs within a list
     */
    public int getDatapointsWithValue(ArrayList<Integer> list, int selectedValue) {

        int datapoints = 0;

        for (int i = 0; i < list.size(); i++) {
            // Comparing Integer with int unboxes, so values are compared, not references.
            if (list.get(i) == (selectedValue)) {
                datapoints++;
            }
        }

        return datapoints;
    }

    /**
     * Gets current timestamp of phone and applies timezone offset
     *
     * @return integer timestamp with offset applied
     */
    public int getCurrentTimestamp() {

        Calendar cal = Calendar.getInstance();
        // Setting the time zone does not change getTime, since epoch milliseconds do not depend on
        // the zone.
        cal.setTimeZone(TimeZone.getDefault());
        Date currentTimestamp = cal.getTime();
        long timestamp = TimeUnit.MILLISECONDS.toSeconds(currentTimestamp.getTime());
        return getCurrentTimezoneOffset(timestamp);

    }

    /**
     * @return timestamp value from 23 hours ago, with timezone offset applied
     */
    public int getTimestamp24HAgo() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -23);
        Date currentTimestamp = cal.getTime();
        long timestamp = TimeUnit.MILLISECONDS.toSeconds(currentTimestamp.getTime());
        return getCurrentTimezoneOffset(timestamp);
    }

    /**
     * Calculates the mode of the list of integers
     *
     * @param list of integers to determine mode from
     * @return most common occurring value in the list
     */
    public int calculateMode(ArrayList<Integer> list) {

        int number = 0;
        int modeCount = 0;
        int countNumber = 0;

        for (int i = 0; i < list.size(); i++) {
            countNumber = 0;
            for (int j = 0; j < list.size(); j++) {

                if (Objects.equals(list.get(j), list.get(i))) {
                    countNumber++;
                }
            }

            // Strict greater-than keeps the first value in list order on a tie. Example: [3, 5, 5,
            // 3] gives 3. An empty list gives 0. Every element is counted against every other, so
            // cost grows with the square of the size.
            if (countNumber > modeCount) {
                modeCount = countNumber;
                number = list.get(i);
            }

        }

        return number;
    }

    /**
     * Calculates the average of a list of integers
     *
     * @param list of integers to determine average from
     * @return integer average of the values, 0 for an empty list
     */
    public int calculateAverage(ArrayList<Integer> list) {

        int total = 0;
        int average = 0;

        for (int i = 0; i < list.size(); i++) {

            total = total + list.get(i);
        }

        if (list.size() != 0) {
            // Integer division truncates. Example: [1, 2] gives 1.
            average = total / list.size();
        } else {
            average = 0;
        }

        return average;
    }

    /**
     * Gets highest and lowest values from a list of integers
     *
     * @param list of integers to determine highest and lowest values
     * @return an empty array list
     */
    public ArrayList<Integer> getHighestLowest(ArrayList<Integer> list) {

        ArrayList<Integer> highestLowest = new ArrayList<Integer>();

        return highestLowest;
    }

    public static int adjustAlphaColor(int color, float factor) {
        // Only alpha is scaled. Example: alpha 255 with factor 0.5 is 127.5, which rounds to 128.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Formats minutes to display in hours/mins format
     *
     * @param timeInMins
     * @return string in hours and minutes format
     */
    public static String formatHoursAndMinutes(int timeInMins) {
        // Minutes are padded to two digits, hours are not. Example: 125 gives "2:05", and 600
        // gives "10:00".
        String minutes = Integer.toString(timeInMins%60);
        if(minutes.length() == 1)
            minutes = "0" + minutes;
        int h = timeInMins/60;

        return h + ":" + minutes;
    }

    /**
     * Determines if the peripheral has health-related sensors using the sensor list bitfield
     *
     * @param bitfield from peripheral sensor list
     * @return always true
     */
    public static boolean hasHealthSensors(byte bitfield) {
        return	true;
    }

    /**
     * Determines if the specified feature is enabled within the bitfield
     *
     * @param bitfield of features
     * @return true if feature is enabled, false otherwise; only feature 16 is checked, any other is reported enabled
     */
    public static boolean isFeatureEnabled(byte bitfield, byte feature) {

        if(feature != 16)
            return true;

        // Only feature 16 is tested against the bitfield; it is on when bit 4 of the bitfield is
        // set.
        return (bitfield & feature) != 0;
    }

}
