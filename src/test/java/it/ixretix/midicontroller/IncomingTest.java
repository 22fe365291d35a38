/*
 * Feeds raw USB-MIDI packets into the attached connection and checks how the app reacts. The tests
 * cover the monitor's type filters, knobs following CC and program changes recalling presets or
 * pressing buttons while MIDI in is on, and thru mode remapping channels and dropping filtered
 * types. receive() writes the bytes as incoming data, so each group of four is one packet.
 */
package it.ixretix.midicontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import it.ixretix.midicontroller.graphics.RoundKnobButton;

public class IncomingTest extends AppTest {

    /**
     * Takes ints so that bytes above 0x7F such as 0x90 need no casts; the cast keeps the low eight
     * bits.
     */
    private void receive(int... bytes) {
        byte[] packet = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
        }
        shadowOf(connection()).writeIncomingData(packet);
    }

    @Test
    public void theMonitorShowsWhatItsCheckBoxesLetThrough() throws Exception {
        start();
        drawer(4);
        activity.findViewById(R.id.NOTECheck).performClick(); // notes off
        // A note-on, a CC and a single-byte clock packet (code F, status F8) arrive in one write;
        // the expected text shows that neither the note nor the clock appears.
        receive(0x09, 0x90, 60, 100, 0x0B, 0xB1, 7, 99, 0x0F, 0xF8, 0, 0);
        TextView text = (TextView) activity.findViewById(R.id.monitorText);
        await(() -> text.getText().length() > 0);
        // The wait proves only that the first line arrived; sleeping and idling lets any later
        // line appear before the exact comparison.
        Thread.sleep(100);
        idle();
        assertEquals("ControlChange cable: 0, channel: 1, function: 7, value: 99\n", text.getText().toString());
    }

    @Test
    public void withMidiInOnKnobsFollowTheirCcAndProgramChangesRecallPresetsAndPressButtons() throws Exception {
        globals().edit().putInt("GP_MIDIINMODE", 1).commit();
        setups().edit().putInt("DEFAULT*ROT_PREFIX1CC1T", 10).putInt("DEFAULT*ROT_PREFIX1CURRENT_ROT_VALUE", 127)
                .putInt("DEFAULT*NROTARYS_PREFIX", 1).commit();
        start();
        drawer(2);
        contextMenu(activity.findViewById(202), 1); // save knob preset 2 with the knob full up
        RoundKnobButton knob = (RoundKnobButton) activity.findViewById(1);
        receive(0x0B, 0xB0, 10, 64);
        // 64 of 127 is 50.4%, which the knob reports as 50.
        await(() -> knob.getRotorPercentage() == 50);
        assertEquals(64, setups().getInt("DEFAULT*ROT_PREFIX1CURRENT_ROT_VALUE", -1));
        assertEquals("64", ((TextView) ((View) knob.getParent().getParent()).findViewById(R.id.value)).getText().toString());

        receive(0x0C, 0xC0, 1, 0); // program 1 recalls preset 2
        await(() -> knob.getRotorPercentage() == 100);
        // The recall also sends the knob's CC: CC 10 (0x0A) at 127.
        assertEquals("0BB00A7F", sent(1));

        drawer(0);
        receive(0x0C, 0xC0, 20, 0); // program 20 presses button 1
        // Button 1's defaults are CC 0 and CC 32 at 0, then PC 0.
        assertEquals("0BB00000 0BB02000 0CC00000", sent(3));
    }

    @Test
    public void inThruModeNotesGoOutThroughTheChannelMapAndFilteredMessagesDoNot() throws Exception {
        globals().edit().putInt("GP_MIDIINMODE", 2).commit();
        setups().edit().putBoolean("DEFAULT*BUT1MIDIFILTERENABLED_PREFIX", true)
                .putString("DEFAULT*BUT1MIDIFILTER_PREFIX", "00010503040506070809101112131415") // 2 goes to 5
                .putBoolean("DEFAULT*BUT1PCFILTERENABLED_PREFIX", false).commit();
        start();
        View button = activity.findViewById(1);
        touch(button, MotionEvent.ACTION_DOWN);
        sent(3); // the button's own messages
        receive(0x09, 0x92, 60, 100, 0x0B, 0xB2, 7, 99, 0x0C, 0xC2, 4, 0);
        assertEquals("09953C64 0CC20400", sent(2)); // note mapped to channel 5, CC filtered, PC passed
    }
}
