/*
 * Exercises the knob tab (drawer row 2) and the XY pad tab (row 3). The tests cover turning and
 * tapping a knob, saving and recalling presets, and editing, copying, moving and resetting knobs.
 * They also drag a pad and configure it. Setups are seeded under the DEFAULT* prefix before
 * start(), so the tabs are built from them. Each expected packet is a USB-MIDI control change
 * whose value comes from a position or a stored value. menu(0, 37) toggles edit mode.
 */
package it.ixretix.midicontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import it.ixretix.midicontroller.graphics.RoundKnobButton;
import it.ixretix.midicontroller.graphics.XYPad;

public class RotaryAndXYTest extends AppTest {

    /**
     * Each knob is found by a view id equal to its number, and each preset by its number plus 200.
     */
    private RoundKnobButton knob(int number) {
        return (RoundKnobButton) activity.findViewById(number);
    }

    private Button preset(int number) {
        return (Button) activity.findViewById(number + 200);
    }

    /**
     * Returns the view's vertical position in the window, for comparison with the window height or
     * with another view's top.
     */
    private static int top(android.view.View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text as the screen measures it
    public void turningAKnobSendsItsScaledCcAndATapPushes() throws Exception {
        // Knob 1 sends CC 10 and scales to 100, so the value sent equals the percentage the knob
        // shows.
        setups().edit().putInt("DEFAULT*ROT_PREFIX1CC1T", 10).putInt("DEFAULT*ROT_PREFIX1MAX_DB_VALUE", 100).commit();
        start();
        drawer(2);
        for (int number = 1; number <= activity.maxShownRotarys(); number++) { // the page's knobs lie in the window
            assertTrue(number + " below", top(knob(number)) + knob(number).getHeight() <= activity.getWindow().getDecorView().getHeight());
        }
        RoundKnobButton knob = knob(1);
        float x = knob.getWidth() / 2f;
        float y = knob.getHeight() / 2f;
        // Every event of one gesture shares the same down time.
        long down = SystemClock.uptimeMillis();
        touch(knob, down, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            // Ten moves of 3 pixels each make 30 pixels upward in total.
            touch(knob, down, MotionEvent.ACTION_MOVE, x, y - 3 * step); // dragging up turns it up
        }
        touch(knob, down, MotionEvent.ACTION_UP, x, y - 30);
        int percent = knob.getRotorPercentage();
        assertTrue(percent > 0);
        String sent = sent(percent > 9 ? 2 : 1);
        // 0B is cable 0 with a control change, B0 is channel 1, 0A is controller 10, and the
        // percentage follows in hex. For example, 42 percent gives 0BB00A2A.
        assertTrue(sent, sent.endsWith(String.format("0BB00A%02X", percent))); // 100 steps of 100
        // The percentage is also stored as the knob's current value.
        assertEquals(percent, setups().getInt("DEFAULT*ROT_PREFIX1CURRENT_ROT_VALUE", -1));

        // Each tap is a down and an up at the centre with no move. Idling between taps lets each
        // one be handled before the next down.
        for (int tap = 0; tap < 2; tap++) {
            down = SystemClock.uptimeMillis();
            touch(knob, down, MotionEvent.ACTION_DOWN, x, y);
            touch(knob, down, MotionEvent.ACTION_UP, x, y);
            idle();
        }
        // 40 hex is controller 64 and 7F is 127.
        assertEquals("0BB0407F 0BB04000", sent(2)); // push toggles CC 64 on and off
    }

    @Test
    public void aKnobPresetIsSavedRecalledAndReset() throws Exception {
        // Knob 1 uses CC 10 and holds 64, and the setup has two knobs.
        setups().edit().putInt("DEFAULT*ROT_PREFIX1CC1T", 10).putInt("DEFAULT*ROT_PREFIX1CURRENT_ROT_VALUE", 64)
                .putInt("DEFAULT*NROTARYS_PREFIX", 2).commit();
        start();
        drawer(2);
        contextMenu(preset(3), 1); // save
        // The stored value is cleared after saving, which shows that the recall comes from the
        // preset and not from the knob's state.
        setups().edit().putInt("DEFAULT*ROT_PREFIX1CURRENT_ROT_VALUE", 0).commit();
        preset(3).performClick();
        idle();
        // One control change is sent per knob: knob 1 goes back to 64 (40 hex), and knob 2 has CC
        // and value 0.
        assertEquals("0BB00A40 0BB00000", sent(2));
        // The recalled 64 shows as 50 percent.
        assertEquals(50, knob(1).getRotorPercentage());
        contextMenu(preset(3), 0); // rename
        answer("Lead");
        assertEquals("Lead", preset(3).getText().toString());
        contextMenu(preset(3), 3); // reset
        assertEquals("3", preset(3).getText().toString());
        preset(3).performClick();
        // After the reset, pressing the preset sends nothing.
        assertEquals("", sent(0));
    }

    @Test
    public void inEditModeAKnobIsConfiguredCopiedMovedAndReset() throws Exception {
        // Knob 1 uses CC 10 and knob 2 uses CC 20, so copies and moves can be told apart by the CC
        // found under the target number.
        setups().edit().putInt("DEFAULT*ROT_PREFIX1CC1T", 10).putInt("DEFAULT*ROT_PREFIX2CC1T", 20).commit();
        start();
        drawer(2);
        menu(0, 37);
        contextMenu(knob(1), 0); // modify
        DrRotConfigureActivity config = next(DrRotConfigureActivity.class);
        ((RadioButton) config.findViewById(R.id.pc_radio)).performClick(); // the push sends a program change
        // Item 0 of the configuration screen's menu stores the change before it returns.
        screenMenu(config, 0);
        returnFrom(config);
        assertEquals(1, setups().getInt("DEFAULT*ROT_PREFIX1TOGGLE_PC_ENABLED_PREFIX", -1));

        contextMenu(knob(1), 1); // copy 1 to 3
        pickValue(3);
        // The test awaits, because the copy reaches the preferences after the picker closes.
        await(() -> setups().getInt("DEFAULT*ROT_PREFIX3CC1T", -1) == 10);
        contextMenu(knob(2), 2); // move 2 to 4
        pickValue(4);
        await(() -> setups().getInt("DEFAULT*ROT_PREFIX4CC1T", -1) == 20);
        // Unlike a copy, a move removes the source's keys.
        assertFalse(setups().contains("DEFAULT*ROT_PREFIX2CC1T"));
        contextMenu(knob(3), 3); // reset 3
        await(() -> !setups().contains("DEFAULT*ROT_PREFIX3CC1T"));
        // Resetting knob 3 leaves knob 1, the source of the copy, untouched.
        assertEquals(10, setups().getInt("DEFAULT*ROT_PREFIX1CC1T", -1));

        contextMenu(activity.findViewById(R.id.settingsButtonR), 0); // number of knobs
        pickValue(20);
        assertEquals(20, activity.nrotarys());
        menu(0, 37); // out of edit mode, to the second page, and back
        activity.findViewById(R.id.plusButton).performClick();
        idle();
        menu(0, 37);
        contextMenu(activity.findViewById(R.id.settingsButtonR), 0);
        pickValue(6); // fewer knobs than a page: the grid returns to page 1
        assertTrue(knob(1) != null);
        // With six knobs there is only one page, and the label says so.
        assertEquals("1/1", ((android.widget.TextView) activity.findViewById(R.id.pageNLabel)).getText().toString());
    }

    @Test
    public void draggingThePadSendsXAndYAndEditModeConfiguresIt() throws Exception {
        // Pad 1 sends x on CC 10 and y on CC 11, with y on second channel 1, which shows as B1
        // (channel 2) in the packet.
        setups().edit().putInt("DEFAULT*XY_PREFIX1CC1T", 10).putInt("DEFAULT*XY_PREFIX1CC2T", 11)
                .putInt("DEFAULT*XY_PREFIX1CHANNEL2", 1).commit();
        start();
        drawer(3);
        ViewGroup area = (ViewGroup) activity.findViewById(R.id.linear);
        XYPad pad = (XYPad) area.getChildAt(area.getChildCount() - 1);
        long down = SystemClock.uptimeMillis();
        // The touch is at half the width and a quarter of the height from the top. y grows upward,
        // so it reads 75 percent.
        touch(pad, down, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 4f);
        touch(pad, down, MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 4f);
        // 127 × 0.5 = 63.5 gives 3F (63), and 127 × 0.75 = 95.25 gives 5F (95), so both are
        // truncated.
        assertEquals("0BB00A3F 0BB10B5F", sent(2)); // x 50% and y 75% of 127
        android.view.View label = activity.findViewById(R.id.xyValueLabel);
        assertTrue(((android.widget.TextView) label).getText().toString().contains("63"));
        assertTrue(top(label) + label.getHeight() <= top(pad)); // the pad leaves its label uncovered

        menu(0, 37);
        down = SystemClock.uptimeMillis();
        touch(pad, down, MotionEvent.ACTION_DOWN, 10, 10);
        // Holding one second without an up event counts as a long press, which in edit mode opens
        // the pad's configuration.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // a long press
        DrRotConfigureActivity config = next(DrRotConfigureActivity.class);
        config.findViewById(R.id.CC2Type).performClick();
        idle();
        // 12 replaces 11 as the CC for y.
        pickValue(12);
        screenMenu(config, 0);
        assertEquals(12, setups().getInt("DEFAULT*XY_PREFIX1CC2T", -1));
    }
}
