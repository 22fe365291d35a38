/*
 * Exercises the button editor that a button's context menu opens in edit mode. It covers saving a
 * label and a colour, the Test action sending the pending messages, the help link and the second
 * tab, and a refused SysEx that leaves the earlier save in place. modify() opens the editor,
 * click() presses a view and drains the main looper, and the results are read back from the stored
 * setup keys and from the button itself.
 */
package it.ixretix.midicontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;

public class ButtonEditorTest extends AppTest {

    private Button button(int number) {
        return (Button) activity.findViewById(number);
    }

    /**
     * Opens the editor of a button through edit mode and the button's menu.
     */
    private ButtonCATab modify(int number) {
        // menu(0, 37) switches edit mode, so it is chosen only while edit mode is off, which lets
        // modify() be called again during the same start.
        if (!MidiCommanderDrawer.isEditOn()) {
            menu(0, 37);
        }
        contextMenu(button(number), 0);
        return next(ButtonCATab.class);
    }

    private static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
        // Runs the work the click posted, such as opening a dialog, before the next step looks for
        // it.
        idle();
    }

    @Test
    public void aSavedChangeShowsOnTheButton() {
        start();
        ButtonCATab editor = modify(2);
        ((EditText) editor.findViewById(R.id.Label)).setText("Bass");
        click(editor, R.id.ColorCheck); // "no colour" off
        click(editor, R.id.color_button); // the colour picker, taken as it opens
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        screenMenu(editor, 0); // Save
        assertTrue(editor.isFinishing());
        returnFrom(editor);
        // Setup keys take the form DEFAULT*BUT<number><field>, so button 2's label lives under
        // DEFAULT*BUT2LABEL.
        assertEquals("Bass", setups().getString("DEFAULT*BUT2LABEL", ""));
        assertEquals("Bass", button(2).getText().toString());
        assertEquals("#444444", setups().getString("DEFAULT*BUT2COLOR", ""));
    }

    @Test
    public void theEditorTestsPendingMessagesAndHelpOpensItsPage() throws Exception {
        start();
        ButtonCATab editor = modify(1);
        click(editor, R.id.PCCheck); // program change off
        click(editor, R.id.CC2Check); // CC2 off
        click(editor, R.id.NOTECheck); // note on
        click(editor, R.id.TestButton);
        // With PC and CC2 off, only CC1 and the note remain, each as one 4-byte USB-MIDI packet.
        assertEquals("0BB00000 09903C64", sent(2)); // CC1 0 = 0, then middle C at 100
        screenMenu(editor, 1);
        // Help starts another activity, and only its CONFIGURATOR_MODE extra is checked, here 8.
        assertEquals(8, shadowOf(editor).getNextStartedActivity().getIntExtra("CONFIGURATOR_MODE", -1));
        editor.getFragmentManager();
        ((android.support.v4.app.FragmentTabHost) editor.findViewById(R.id.tabhost)).setCurrentTab(1);
        idle();
        assertTrue(editor.findViewById(R.id.MidiFilterCheck) != null);
    }

    @Test
    public void eachOpeningStartsAtSlotOneAndNoColourIsSaved() {
        setups().edit().putString("DEFAULT*BUT1COLOR", "#FF0000").putInt("DEFAULT*BUT1CHANNEL", 4).commit();
        start();
        ButtonCATab editor = modify(1);
        click(editor, R.id.PCCC3_radio);
        screenMenu(editor, 0);
        returnFrom(editor);
        editor = modify(1);
        // The editor was left on slot 3 but opens on slot 1 again, while the stored channel 4 is
        // still shown.
        assertTrue(((RadioButton) editor.findViewById(R.id.PCCC1_radio)).isChecked());
        assertEquals("4", ((Button) editor.findViewById(R.id.Channel)).getText().toString());
        CheckBox noColour = (CheckBox) editor.findViewById(R.id.ColorCheck);
        assertFalse(noColour.isChecked());
        click(editor, R.id.ColorCheck);
        ((EditText) editor.findViewById(R.id.Sysex)).setText("F07"); // odd length: refused
        screenMenu(editor, 0);
        assertFalse(editor.isFinishing());
        assertEquals("Invalid SysEx string", toast());
        assertEquals("", setups().getString("DEFAULT*BUT1SYSEX", null)); // the earlier save stands
        assertEquals("", setups().getString("DEFAULT*BUT1COLOR", null));
    }
}
