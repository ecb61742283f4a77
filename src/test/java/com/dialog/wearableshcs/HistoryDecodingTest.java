/*
 * Feeds hand-built packets to the GlobalDataProcessor of a launched app and checks getHistoryData
 * for each sample-width code from 1 to 4. It also checks getHistoryTimestamps for the slot times.
 * The decoder must stop at the packet's count and ignore leftover bits.
 */
package com.dialog.wearableshcs;

import com.dialog.wearableshcs.global.GlobalDataProcessor;

import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;

/**
 * Decoding of history packets: byte 0 is the epoch count, the samples follow.
 */
public class HistoryDecodingTest extends WearableTestCase {

    private GlobalDataProcessor processor;

    @Before
    public void startApp() {
        host.launch();
        processor = GlobalDataProcessor.getInstance();
    }

    @Test
    public void twoBitSamplesAreTakenFromTheHighBitsDownAndStopAtTheCount() {
        // 0xB4 = 10 11 01 00, 0xC0 = 11 00 00 00
        ByteBuffer packet = ByteBuffer.wrap(new byte[]{6, (byte) 0xB4, (byte) 0xC0});
        // Six 2-bit samples use 12 bits; the low four bits of 0xC0 are padding and are not read.
        assertArrayEquals(new int[]{2, 3, 1, 0, 3, 0}, processor.getHistoryData(6, 1, packet));
    }

    @Test
    public void fourBitSamplesTakeTheHighNibbleFirst() {
        ByteBuffer packet = ByteBuffer.wrap(new byte[]{3, (byte) 0xF1, (byte) 0x70});
        // F and 1 come from the first byte and 7 from the high nibble of the second; its low
        // nibble is not read.
        assertArrayEquals(new int[]{15, 1, 7}, processor.getHistoryData(3, 2, packet));
    }

    @Test
    public void byteSamplesAreUnsigned() {
        ByteBuffer packet = ByteBuffer.wrap(new byte[]{2, (byte) 0xFF, 72});
        assertArrayEquals(new int[]{255, 72}, processor.getHistoryData(2, 3, packet));
    }

    @Test
    public void twoByteSamplesAreLittleEndian() {
        ByteBuffer packet = ByteBuffer.wrap(new byte[]{2, 0x34, 0x12, (byte) 0xFF, 0x00});
        // 0x34 0x12 reads as 0x1234 = 4660, and FF 00 reads as 255, so the high byte is not
        // sign-extended.
        assertArrayEquals(new int[]{0x1234, 255}, processor.getHistoryData(2, 4, packet));
    }

    @Test
    public void timestampsStepByTheEpochDurationWithAnEmptyLastSlot() {
        // Three epochs from 1000 at 60 seconds each give 1000, 1060 and 1120 plus a trailing 0, so
        // the array has count + 1 entries.
        assertArrayEquals(new int[]{1000, 1060, 1120, 0}, processor.getHistoryTimestamps(3, 1000, 60));
    }
}
