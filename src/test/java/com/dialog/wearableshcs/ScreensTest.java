/*
 * Opens drawer screens after connecting and reads their text views. The gestures screen follows
 * body-state changes the wearable makes after the screen is shown. The information screen shows
 * the firmware version, and the disclaimer's text sits directly in the container.
 */
package com.dialog.wearableshcs;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The drawer's gestures, information and disclaimer screens.
 */
public class ScreensTest extends WearableTestCase {

    @Test
    public void gesturesShowTheBodyStateReadAndNotified() {
        // Set before connecting, so the first value shown comes from the read at connect.
        wearable.setBodyState(1);
        connect();
        openDrawerItem(GESTURES);
        View screen = host.front().findViewById(R.id.fragment_container);
        assertEquals("Body state: 1", text(screen, R.id.bodyStateTextView));

        wearable.setBodyState(3);
        // Running the host delivers the change to the open screen without reopening it.
        host.run();
        assertEquals("Body state: 3", text(screen, R.id.bodyStateTextView));
    }

    @Test
    public void informationShowsTheFirmwareVersionReadAtConnect() {
        connect();
        openDrawerItem(INFORMATION);

        assertEquals("Firmware version: 2.1.0", text(host.front().findViewById(R.id.fragment_container), R.id.versionTextView));
    }

    @Test
    public void disclaimerShowsItsText() {
        connect();
        openDrawerItem(DISCLAIMER);

        View screen = host.front().findViewById(R.id.fragment_container);
        assertEquals(screen, findByText(screen, host.front().getString(R.string.disclaimer)).getParent());
    }
}
