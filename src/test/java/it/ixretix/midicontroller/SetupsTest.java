/*
 * Tests the setup lifecycle from the main activity's setup group (menu 2) and backup group (menu
 * 1). The tests create, rename and duplicate a setup, export, share and import one setup file, and
 * back up and restore all setups through the system document picker. Results are read from the
 * activity title, which shows the setup prefix and then the device name, and from the stored keys,
 * each prefixed by the setup name and an asterisk.
 */
package it.ixretix.midicontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SetupsTest extends AppTest {

    private String title() {
        return activity.getTitle().toString();
    }

    /**
     * Answers the system document picker the app opened with the given file.
     */
    private Intent answerPicker(File file) {
        // The previous menu action started the picker. Idling after the result lets the app handle
        // it before the caller asserts.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return asked;
    }

    @Test
    public void aNewSetupIsCreatedThenRenamedAndDuplicated() throws Exception {
        start();
        menu(2, 1); // new
        NewSetupActivity form = next(NewSetupActivity.class);
        ((EditText) form.findViewById(R.id.Label)).setText("Live");
        // nButtons opens a number picker, and 8 is chosen.
        form.findViewById(R.id.nButtons).performClick();
        idle();
        pickValue(8);
        ViewGroup root = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        // The create button is reached as the last child of the form's root.
        root.getChildAt(root.getChildCount() - 1).performClick(); // create
        await(form::isFinishing);
        returnFrom(form);
        assertEquals("Live* -- Maker -- Synth/", title());
        assertEquals(8, activity.nbuttons());
        // Button ids run from 1 to the count, so 8 exists and 9 does not.
        assertTrue(activity.findViewById(8) != null && activity.findViewById(9) == null);

        menu(2, 2); // rename
        // Rename takes the new name from a text dialog and moves the keys to the new prefix.
        answer("Gig");
        await(() -> title().startsWith("Gig*"));
        assertEquals(8, setups().getInt("Gig*NBUTTONS_PREFIX", -1));
        assertFalse(setups().contains("Live*NBUTTONS_PREFIX"));

        menu(2, 3); // duplicate
        answer("Gig");
        assertEquals("Gig* -- Maker -- Synth/", title()); // the name is taken: nothing happens
        menu(2, 3);
        answer("Gig2");
        await(() -> title().startsWith("Gig2*"));
        assertEquals(8, setups().getInt("Gig2*NBUTTONS_PREFIX", -1));
        assertEquals(8, setups().getInt("Gig*NBUTTONS_PREFIX", -1));

        // Checks that a picker dialog survives recreation: the nDrawbars picker is opened, the
        // state saved and the activity destroyed.
        ActivityController<NewSetupActivity> died = Robolectric.buildActivity(NewSetupActivity.class).setup();
        died.get().findViewById(R.id.nDrawbars).performClick();
        idle();
        Bundle state = new Bundle();
        died.saveInstanceState(state).pause().stop().destroy();
        Robolectric.buildActivity(NewSetupActivity.class).setup(state); // the framework restores the picker
        positive(); // OK on the restored picker closes it
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSetupIsExportedSharedAndImported() throws Exception {
        // DEFAULT has 12 buttons and a label. DEFAULT2 is another setup that must stay out of the
        // export.
        setups().edit().putInt("DEFAULT*NBUTTONS_PREFIX", 12).putString("DEFAULT*BUT1LABEL", "Intro")
                .putInt("DEFAULT2*NBUTTONS_PREFIX", 4).commit();
        start();
        menu(2, 5); // export
        File dir = new File(GenericUtils.getStoragePath(activity), "MidiCommander");
        // The exported file is named after the setup without its asterisk, with .setup added.
        assertTrue(new File(dir, "DEFAULT.setup").isFile());
        positive(); // share
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent, whose stream is a content URI from the app's file
        // provider for the exported file.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://it.ixretix.midicontroller.provider/external/Android/data/it.ixretix.midicontroller/files/MidiCommander/DEFAULT.setup",
                shared.toString());

        // The file is renamed so that the import takes the name Intro from it. Clearing the
        // preferences means every key found afterwards came from the file.
        new File(dir, "DEFAULT.setup").renameTo(new File(dir, "Intro.setup"));
        setups().edit().clear().commit();
        menu(2, 6); // import
        FileBrowserActivity browser = next(FileBrowserActivity.class);
        // Entry 1 is the file, listed after "..".
        pick(browser, 1);
        returnFrom(browser);
        assertEquals("Intro* -- Maker -- Synth/", title());
        assertEquals("Intro", setups().getString("DEFAULT*BUT1LABEL", ""));
        assertFalse(setups().contains("DEFAULT2*NBUTTONS_PREFIX")); // another setup's keys were left out
    }

    @Test
    public void allSetupsAreBackedUpAndRestoredOnlyFromAPlainSetupsFile() throws Exception {
        setups().edit().putInt("Live*NBUTTONS_PREFIX", 8).putString("Live*BUT1LABEL", "Intro").commit();
        start();
        File backup = new File(GenericUtils.getStoragePath(activity), "all.backup");
        menu(1, 0); // backup
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answerPicker(backup).getAction());
        assertTrue(backup.length() > 0);

        // Other exists only after the backup was made, so its absence after the restore shows that
        // the restore replaces all setups.
        setups().edit().clear().putInt("Other*NBUTTONS_PREFIX", 6).commit();
        menu(1, 1); // restore
        // The overwrite confirmation comes before the document picker opens.
        positive(); // overwrite all
        answerPicker(backup);
        assertEquals(8, setups().getInt("Live*NBUTTONS_PREFIX", -1));
        assertFalse(setups().contains("Other*NBUTTONS_PREFIX"));
        assertEquals("DEFAULT* -- Maker -- Synth/", title());

        // A serialized map holding a list value is written over the backup file. The keys restored
        // earlier must survive the restore attempt.
        HashMap<String, Object> foreign = new HashMap<>();
        foreign.put("Evil*LIST", new ArrayList<String>());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(backup))) {
            out.writeObject(foreign);
        }
        menu(1, 1);
        positive();
        answerPicker(backup);
        assertEquals(8, setups().getInt("Live*NBUTTONS_PREFIX", -1)); // refused: nothing changed
    }
}
