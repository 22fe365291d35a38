/*
 * Covers the drawbar tab. Bars send their CC when dragged and follow incoming CC, the last values
 * are resent when the tab opens, presets save, recall, rename, link and reset, toggles send
 * latched or momentary CCs, edit mode configures bars, toggles and counts, and a whole drawbar
 * setup goes to a file and back. openDrawbars() turns off the resend of last values and takes the
 * four toggle packets that opening the tab sends, so each test compares from an empty queue.
 * drag() turns a list of shares of a bar's height into a touch sequence.
 */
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
        // With the resend off, only the four toggles send when the tab opens.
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
            // The first share becomes the DOWN, the last the UP and any between are MOVEs, so one
            // share gives only a DOWN and two shares a DOWN then an UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == shares.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x stays in the middle, and y is the height times the share, so 0 is the top and 1
            // the bottom, where the value is largest.
            touch(bar, now, action, bar.getWidth() / 2f, bar.getHeight() * shares[i]);
        }
    }

    @Test
    public void pullingABarSendsItsScaledCcAndIncomingCcMovesItUnderItsNumber() throws Exception {
        // Bar 1 gets CC 7, a maximum of 100 and the offset scaling that the expected packets show.
        setups().edit().putInt("DEFAULT*DB_PREFIX1CC1T", 7).putInt("DEFAULT*DB_PREFIX1MAX_DB_VALUE", 100)
                .putBoolean("DEFAULT*DB_PREFIX1DB_AS_OFFSET_PREFIX", true).commit();
        globals().edit().putInt("GP_MIDIINMODE", 1).commit();
        openDrawbars();
        drag(bar(1), 0.5f, 1f, 1f); // an organ drawbar grows as it is pulled down
        assertEquals("0BB00740 0BB0077F", sent(2)); // 50 and 100 of 100, as offsets: 64, 127
        // The stored progress keeps the bar's own 0..100 value, not the scaled 127.
        assertEquals(100, setups().getInt("DEFAULT*DB_PREFIX1CURRENT_DB_PROGRESS", -1));

        // CC 7 = 3 on channel 0 sets the bar and its stored progress to 3 with no scaling.
        shadowOf(connection()).writeIncomingData(new byte[]{0x0B, (byte) 0xB0, 7, 3});
        await(() -> bar(1).getProgress() == 3);
        assertEquals(3, bar(1).getProgress());
        assertEquals(3, setups().getInt("DEFAULT*DB_PREFIX1CURRENT_DB_PROGRESS", -1));
    }

    @Test
    public void theLastValuesAreSentAgainWhenTheTabOpensIfAsked() throws Exception {
        setups().edit().putInt("DEFAULT*NDRAWBARS_PREFIX", 9).putInt("DEFAULT*DB_PREFIX1CC1T", 7)
                .putInt("DEFAULT*DB_PREFIX1CURRENT_DB_PROGRESS", 50).commit();
        start();
        drawer(1);
        // SendLastDBValues is left at its default here, and under that default the tab resends
        // every bar: bar 1 at 50 (0x32), eight bars at 0, then the four toggles.
        assertEquals("0BB00732" + " 0BB00000".repeat(12), sent(13)); // the nine bars, then the four toggles
        assertEquals(50, bar(1).getProgress());
    }

    @Test
    public void aPresetIsSavedRecalledRenamedLinkedAndReset() throws Exception {
        setups().edit().putInt("DEFAULT*DB_PREFIX1CC1T", 7).commit();
        openDrawbars();
        // Two shares give a DOWN and an UP at the bottom, so bar 1 goes to its full 127 and sends
        // once.
        drag(bar(1), 1f, 1f);
        sent(1);
        Button preset = (Button) activity.findViewById(R.id.drawbar_preset_2);
        contextMenu(preset, 1); // save
        // Preset 2 stores each bar's progress under DB_SETUP_PREFIX2DB_PROGRESS_IN_PRESET<bar>.
        assertEquals(127, setups().getInt("DEFAULT*DB_SETUP_PREFIX2DB_PROGRESS_IN_PRESET1", -1));
        // Moving the bar back to the top gives the recall something to change.
        drag(bar(1), 0f, 0f);
        sent(1);
        preset.performClick(); // recall: every bar goes to the preset and sends
        assertEquals(127, bar(1).getProgress());
        // Bar 1 moves (its listener sends) and is sent; bars 2 to 9 send their 0.
        assertEquals("0BB0077F 0BB0077F" + " 0BB00000".repeat(8), sent(10));
        contextMenu(preset, 0); // rename
        answer("Jazz");
        assertEquals("Jazz", ((Button) activity.findViewById(R.id.drawbar_preset_2)).getText().toString());
        contextMenu(activity.findViewById(R.id.drawbar_preset_2), 2); // link to this page
        assertEquals(1, setups().getInt("DEFAULT*DB_SETUP_PREFIX2DB_SETUP_LINK_TO_PAGE", -1));
        contextMenu(activity.findViewById(R.id.drawbar_preset_2), 3); // reset
        // Reset removes the preset's keys rather than storing zeros, and the button falls back to
        // showing its number.
        assertFalse(setups().contains("DEFAULT*DB_SETUP_PREFIX2DB_PROGRESS_IN_PRESET1"));
        assertFalse(setups().contains("DEFAULT*DB_SETUP_PREFIX2DB_SETUP_LINK_TO_PAGE"));
        assertEquals("2", ((Button) activity.findViewById(R.id.drawbar_preset_2)).getText().toString());
    }

    @Test
    public void togglesSendLatchedOrMomentaryCcs() throws Exception {
        setups().edit().putInt("DEFAULT*TOGGLE_D_PREFIX1CC1T", 80).putInt("DEFAULT*TOGGLE_D_PREFIX2CC1T", 81)
                .putString("DEFAULT*TOGGLE_D_PREFIX2TOGGLE_D_TYPE_PREFIX", "MOMENTARY")
                .putString("DEFAULT*TOGGLE_D_PREFIX2SYSEX", "4300xx").commit();
        openDrawbars();
        View latch = activity.findViewById(R.id.toggle_1);
        latch.performClick();
        latch.performClick();
        activity.findViewById(R.id.toggle_2).performClick();
        idle();
        // toggle_1 is latched, so two clicks send 7F then 00 on CC 80 (0x50). toggle_2 is
        // momentary, so one click sends on and off on CC 81 (0x51), followed by its two SysEx
        // messages with xx filled in. A code 7 packet ends a SysEx with three bytes, the last
        // being F7.
        assertEquals("0BB0507F 0BB05000 0BB0517F 0BB05100"
                + " 04F04300 070F07F7 04F04300 070000F7", sent(8)); // Axe-Fx value 127 as 0F 07, then 0 as 00 00
        // After two latched clicks the stored status is off.
        assertTrue(setups().getBoolean("DEFAULT*TOGGLE_D_PREFIX1TOGGLE_D_STATUS", true) == false);
    }

    private TextView drawerRow(int position) {
        android.widget.ListView list = (android.widget.ListView) MidiCommanderDrawer.mNavigationDrawerFragment.getView();
        // Passing null as the recycled view makes the adapter build the row afresh, so its text
        // reflects the current drawer title.
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textViewName);
    }

    @Test
    public void inEditModeABarAndAToggleAreConfigured() throws Exception {
        openDrawbars();
        menu(0, 37);
        ((View) bar(1).getParent()).findViewById(R.id.drawbar_config_button).performClick();
        idle();
        DrRotConfigureActivity config = next(DrRotConfigureActivity.class);
        ((EditText) config.findViewById(R.id.DB_Label)).setText("Flute");
        config.findViewById(R.id.CCType).performClick();
        idle();
        // Picks CC 12 for bar 1, which the config button afterwards shows as its text.
        pickValue(12);
        ((EditText) config.findViewById(R.id.Sysex)).setText("F07"); // odd length: refused
        screenMenu(config, 0);
        assertFalse(config.isFinishing());
        assertEquals("Invalid SysEx string", toast());
        ((EditText) config.findViewById(R.id.Sysex)).setText("");
        screenMenu(config, 0); // save
        returnFrom(config);
        assertEquals(12, setups().getInt("DEFAULT*DB_PREFIX1CC1T", -1));
        assertEquals("Flute", setups().getString("DEFAULT*DB_PREFIX1LABEL", ""));
        assertEquals("12", ((Button) ((View) bar(1).getParent()).findViewById(R.id.drawbar_config_button)).getText().toString());

        activity.findViewById(R.id.toggle_2).performLongClick();
        idle();
        config = next(DrRotConfigureActivity.class);
        config.findViewById(R.id.toggleswitch).performClick(); // latch off: momentary
        screenMenu(config, 0);
        assertEquals("MOMENTARY", setups().getString("DEFAULT*TOGGLE_D_PREFIX2TOGGLE_D_TYPE_PREFIX", ""));
        screenMenu(config, 1); // help: the toggle page
        // Toggle help passes CONFIGURATOR_MODE 2.
        assertEquals(2, shadowOf(config).getNextStartedActivity().getIntExtra("CONFIGURATOR_MODE", -1));

        contextMenu(activity.findViewById(R.id.settingsButtonD), 0); // number of bars
        pickValue(12);
        assertEquals(12, activity.ndrawbars());
        // With 12 bars, a page holds nine, so bar 10 is not on screen.
        assertTrue(bar(9) != null && bar(10) == null); // nine to a page
        contextMenu(activity.findViewById(R.id.settingsButtonD), 1); // bars per page
        // The per-page picker tops out at the bar count, here 12.
        assertEquals(12, ((android.widget.NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.number_picker)).getMaxValue());
        pickValue(12);
        assertTrue(bar(12) != null);
    }

    @Test
    public void aDrawbarSetupIsSavedToAFileAndLoadedBack() throws Exception {
        setups().edit().putInt("DEFAULT*DB_PREFIX2CC1T", 11).putInt("DEFAULT*TOGGLE_D_PREFIX3CHANNEL", 5)
                .putInt("DEFAULT*TOGGLE_D_PREFIX3CC1T", 90).commit();
        openDrawbars();
        // Saving names the setup, and the drawer row then shows the name in brackets.
        menu(3, 1); // save drawbar setup
        answer("Jazz");
        assertEquals("Drawbars (Jazz)", drawerRow(1).getText().toString());
        // Wipes the three values so that only the load below can bring them back.
        setups().edit().putInt("DEFAULT*DB_PREFIX2CC1T", 0).putInt("DEFAULT*TOGGLE_D_PREFIX3CHANNEL", 0)
                .putInt("DEFAULT*TOGGLE_D_PREFIX3CC1T", 0).commit();
        // Saving from the editor, even with no edits, marks the setup with "*".
        menu(0, 37); // a change through the editor marks the setup modified
        activity.findViewById(R.id.toggle_3).performLongClick();
        idle();
        DrRotConfigureActivity config = next(DrRotConfigureActivity.class);
        screenMenu(config, 0);
        returnFrom(config);
        assertEquals("Drawbars (Jazz *)", drawerRow(1).getText().toString());

        menu(3, 0); // load drawbar setup
        FileBrowserActivity browser = next(FileBrowserActivity.class);
        pick(browser, 1); // "..", then Jazz.dbPref
        returnFrom(browser);
        assertEquals(11, setups().getInt("DEFAULT*DB_PREFIX2CC1T", -1));
        assertEquals(5, setups().getInt("DEFAULT*TOGGLE_D_PREFIX3CHANNEL", -1));
        assertEquals(90, setups().getInt("DEFAULT*TOGGLE_D_PREFIX3CC1T", -1));
        // Loading the file restores the values and clears the "*".
        assertEquals("Drawbars (Jazz)", drawerRow(1).getText().toString());
    }
}
