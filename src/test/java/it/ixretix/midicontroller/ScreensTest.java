/*
 * Checks navigation from the main activity and the screens it reaches. Drawer rows must open their
 * tab fragments, and the MIDI monitor must print an incoming USB-MIDI note. The tests also load
 * and delete setups through their lists, check that the file browser returns a picked path, and
 * check that help opens on the current tab's page. Setups are stored in one preferences file, with
 * each key prefixed by the setup name and an asterisk.
 */
package it.ixretix.midicontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;

import it.ixretix.midicontroller.fragments.DrawbarsFragment;
import it.ixretix.midicontroller.fragments.MidiMonitorFragment;
import it.ixretix.midicontroller.fragments.RotaryFragment;
import it.ixretix.midicontroller.fragments.XYPadsFragment;

public class ScreensTest extends AppTest {

    @Test
    public void eachDrawerRowOpensItsTab() {
        start();
        // Index 0 is unused, so each index matches its drawer row.
        Class<?>[] tabs = {null, DrawbarsFragment.class, RotaryFragment.class, XYPadsFragment.class, MidiMonitorFragment.class};
        for (int position = 1; position < tabs.length; position++) {
            drawer(position);
            assertEquals(tabs[position], activity.getFragmentManager().findFragmentById(R.id.container).getClass());
        }
        // Visiting row 4 turns MIDI_MONITOR on, and the loop ends on that row.
        assertTrue(MidiCommanderDrawer.MIDI_MONITOR);
    }

    @Test
    public void theMonitorShowsAnIncomingNote() throws Exception {
        start();
        drawer(4);
        // 0x19 is cable 1 with a note-on, and 0x92 is a note-on with channel nibble 2. The monitor
        // prints that nibble as it stands, with note 60 and velocity 100.
        shadowOf(connection()).writeIncomingData(new byte[]{0x19, (byte) 0x92, 60, 100});
        TextView text = (TextView) activity.findViewById(R.id.monitorText);
        // The test polls because the incoming data is shown after the write returns.
        await(() -> text.getText().length() > 0);
        assertEquals("NoteOn cable: 1,  channel: 2, note: 60, velocity: 100\n", text.getText().toString());
    }

    @Test
    public void aSetupIsLoadedAndAnotherDeletedThroughTheirScreens() {
        SharedPreferences setups = RuntimeEnvironment.getApplication().getSharedPreferences(
                "it.ixretix.midiController.Preferences", Context.MODE_PRIVATE);
        // Live has 8 buttons and Old has 4, and their names come from the text before the
        // asterisk.
        setups.edit().putInt("Live*NBUTTONS_PREFIX", 8).putInt("Old*NBUTTONS_PREFIX", 4).commit();
        start();
        menu(2, 0);
        LoadSetupActivity load = next(LoadSetupActivity.class);
        // Entry 1 of the list is Live. Picking it sets the current prefix at once, before the
        // screen returns.
        pick(load, 1);
        assertEquals("Live*", MidiCommanderDrawer.currentPreferencePrefix);
        returnFrom(load);
        assertEquals("Live* -- Maker -- Synth/", activity.getTitle().toString());
        assertEquals(8, activity.nbuttons());

        menu(2, 4);
        DeleteSetupActivity delete = next(DeleteSetupActivity.class);
        // Entry 2 is Old, and deleting it takes the confirm dialog's positive button.
        pick(delete, 2);
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(delete.isFinishing());
        // Only the keys with the Old* prefix are removed.
        assertFalse(setups.contains("Old*NBUTTONS_PREFIX"));
        assertTrue(setups.contains("Live*NBUTTONS_PREFIX"));
    }

    @Test
    public void theFileBrowserReturnsThePickedFileToItsCaller() throws Exception {
        start();
        menu(2, 6);
        Intent asked = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // Import starts the browser with the directory in an extra. The files are created there
        // before the browser is built, so its listing includes them.
        File dir = new File(asked.getStringExtra("it.ixretix.midicommander.filebrowser.directoryPath"));
        new File(dir, "sub").mkdirs();
        new File(dir, "notes.txt").createNewFile();
        File setup = new File(dir, "Live.setup");
        setup.createNewFile();
        FileBrowserActivity browser = next(FileBrowserActivity.class);
        // notes.txt is left out of the listing.
        assertEquals(3, list(browser).getCount()); // "..", "sub/", "Live.setup"
        pick(browser, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(setup.getAbsolutePath(), shadowOf(browser).getResultIntent()
                .getStringExtra("it.ixretix.midicommander.filebrowser.filePathRet"));
    }

    @Test
    public void helpOpensThePageOfTheTab() {
        start();
        menu(0, 35);
        HelpPages help = next(HelpPages.class);
        // The help text is a TextView inside a ScrollView, which is the first child of the content
        // view.
        TextView text = (TextView) ((ScrollView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Buttons:"));
    }
}
