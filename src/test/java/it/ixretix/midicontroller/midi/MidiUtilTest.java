/*
 * Tests the MIDI helpers: framing SysEx from hex strings with an optional Roland checksum,
 * splitting SysEx into framed chunks, and the string form of MidiFilter's channel map.
 */
package it.ixretix.midicontroller.midi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidiUtilTest {
    /**
     * Takes ints so that values above 7F can be written without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void sysexIsFramedAndRolandGetsItsChecksumBeforeF7() {
        assertArrayEquals(bytes(0xF0, 0x43, 0x10, 0x7f, 0xF7), MidiUtil.finalSysexByteArray("43107f", true));
        // Checksum 41: 40+00+7F+00 = 191, 191 mod 128 = 63, and 128 − 63 = 65, which is 41 hex.
        // The four header bytes stay out of the sum.
        assertArrayEquals(bytes(0xF0, 0x41, 0x10, 0x42, 0x12, 0x40, 0x00, 0x7F, 0x00, 0x41, 0xF7),
                MidiUtil.finalSysexByteArray("411042124000" + "7F00", true));
        assertArrayEquals(bytes(0xF0, 0x41, 0x10, 0x42, 0x12, 0x40, 0x00, 0x7F, 0x00, 0xF7),
                MidiUtil.finalSysexByteArray("4110421240007F00", false));
        // A checksum of 128 wraps to 0.
        assertEquals(0, MidiUtil.computeRolandChecksum(bytes(0x41, 0x10, 0x42, 0x12, 0x40, 0x40)));
        // A string with a non-hex digit gives a single zero byte.
        assertArrayEquals(new byte[1], MidiUtil.finalSysexByteArray("4G", false));
    }

    @Test
    public void sysexSplitsIntoFramedChunksOnF7F0() {
        List<byte[]> chunks = MidiUtil.sysexChunksByteArray("0102F7F00304", false);
        assertEquals(2, chunks.size());
        assertArrayEquals(bytes(0xF0, 1, 2, 0xF7), chunks.get(0));
        assertArrayEquals(bytes(0xF0, 3, 4, 0xF7), chunks.get(1));
    }

    @Test
    public void midiFilterChannelMapRoundTripsThroughItsString() {
        // Sixteen two-digit channels, 01 to 16, one for each position.
        MidiFilter filter = new MidiFilter("0001020304050607080910111213141516".substring(2));
        assertEquals(1, filter.getIthFilter(0));
        assertEquals(16, filter.getIthFilter(15));
        filter.setIthFilter(0, 9);
        assertEquals("09020304050607080910111213141516", filter.toString());
        assertEquals(9, new MidiFilter(filter.toString()).getIthFilter(0));
    }
}
