package it.ixretix.midicontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DrawbarsTest extends AppTest {

    private void openDrawbars() throws Exception {
        globals().edit().putBoolean("SendLastDBValues", false).commit();
        start();
        drawer(1);
        sent(4); // the four toggles send their state as the tab opens
    }

    private SeekBar bar(int number) {
        return (SeekBar) activity.findViewById(number);
    }

    /**
     * Drags bar from the top to the given share of its length.
     */
    private static void drag(SeekBar bar, float... shares) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < shares.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == shares.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, bar.getHeight() * shares[i], 0));
        }
        idle();
    }

    @Test
    public void pullingABarSendsItsScaledCcAndIncomingCcMovesItUnderItsNumber() throws Exception {
        setups().edit().putInt("DEFAULT*DB_PREFIX1CC1T", 7).putInt("DEFAULT*DB_PREFIX1MAX_DB_VALUE", 8)
                .putBoolean("DEFAULT*DB_PREFIX1DB_AS_OFFSET_PREFIX", true).commit();
        globals().edit().putInt("GP_MIDIINMODE", 1).commit();
        openDrawbars();
        drag(bar(1), 0.5f, 1f, 1f); // an organ drawbar grows as it is pulled down
        assertEquals("0BB00740 0BB0077F", sent(2)); // 4 and 8 of 8, as offsets: 4 * 16, 127
        assertEquals(8, setups().getInt("DEFAULT*DB_PREFIX1CURRENT_DB_PROGRESS", -1));

        shadowOf(connection()).writeIncomingData(new byte[]{0x0B, (byte) 0xB0, 7, 3});
        await(() -> bar(1).getProgress() == 3);
        assertEquals(3, bar(1).getProgress());
        assertEquals(3, setups().getInt("DEFAULT*DB_PREFIX1CURRENT_DB_PROGRESS", -1));
    }

    @Test
    public void aPresetIsSavedRecalledRenamedLinkedAndReset() throws Exception {
        setups().edit().putInt("DEFAULT*DB_PREFIX1CC1T", 7).commit();
        openDrawbars();
        drag(bar(1), 1f, 1f);
        sent(1);
        Button preset = (Button) activity.findViewById(R.id.drawbar_preset_2);
        contextMenu(preset, 1); // save
        assertEquals(127, setups().getInt("DEFAULT*DB_SETUP_PREFIX2DB_PROGRESS_IN_PRESET1", -1));
        drag(bar(1), 0f, 0f);
        sent(1);
        preset.performClick(); // recall: every bar goes to the preset and sends
        assertEquals(127, bar(1).getProgress());
        // Bar 1 moves (its listener sends) and is sent; bars 2 to 9 send their 0.
        assertEquals("0BB0077F 0BB0077F" + " 0BB00000".repeat(8), sent(10));
        contextMenu(preset, 0); // rename
        ((EditText) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("Jazz");
        positive();
        assertEquals("Jazz", ((Button) activity.findViewById(R.id.drawbar_preset_2)).getText().toString());
        contextMenu(activity.findViewById(R.id.drawbar_preset_2), 2); // link to this page
        assertEquals(1, setups().getInt("DEFAULT*DB_SETUP_PREFIX2DB_SETUP_LINK_TO_PAGE", -1));
        contextMenu(activity.findViewById(R.id.drawbar_preset_2), 3); // reset
        assertFalse(setups().contains("DEFAULT*DB_SETUP_PREFIX2DB_PROGRESS_IN_PRESET1"));
        assertFalse(setups().contains("DEFAULT*DB_SETUP_PREFIX2DB_SETUP_LINK_TO_PAGE"));
        assertEquals("2", ((Button) activity.findViewById(R.id.drawbar_preset_2)).getText().toString());
    }

    @Test
    public void togglesSendLatchedOrMomentaryCcs() throws Exception {
        setups().edit().putInt("DEFAULT*TOGGLE_D_PREFIX1CC1T", 80).putInt("DEFAULT*TOGGLE_D_PREFIX2CC1T", 81)
                .putString("DEFAULT*TOGGLE_D_PREFIX2TOGGLE_D_TYPE_PREFIX", "MOMENTARY").commit();
        openDrawbars();
        View latch = activity.findViewById(R.id.toggle_1);
        latch.performClick();
        latch.performClick();
        activity.findViewById(R.id.toggle_2).performClick();
        idle();
        assertEquals("0BB0507F 0BB05000 0BB0517F 0BB05100", sent(4));
        assertTrue(setups().getBoolean("DEFAULT*TOGGLE_D_PREFIX1TOGGLE_D_STATUS", true) == false);
    }
}
