/*
 * Checks the first launch: the buttons tab, the setup and device in the title, and the permissions
 * explanation leading to a system request. It also checks that the change log shows on the first
 * start but not on a second start of the same install.
 */
package it.ixretix.midicontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import it.ixretix.midicontroller.fragments.ButtonsFragment;

public class StartTest extends AppTest {
    @Test
    public void startsOnTheButtonsTabWithSetupAndDeviceInTheTitleAndExplainsPermissions() {
        start();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof ButtonsFragment);
        assertEquals("DEFAULT* -- Maker -- Synth/", activity.getTitle().toString());
        assertNotNull(activity.myGetMidiOutputDevice());

        AlertDialog permissions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permissions", shadowOf(permissions).getTitle());
        positive(); // the explanation leads to the system request
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
        assertEquals(1, changeLogs());
        controller.pause().stop().destroy();
        // The dialog record is reset so the second start counts only its own dialogs.
        ShadowDialog.reset();
        start(); // the change log shows once per version
        assertEquals(0, changeLogs());
    }

    /**
     * Counts the shown dialogs titled "What is new".
     */
    private static long changeLogs() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> "What is new".equals(shadowOf((AlertDialog) d).getTitle())).count();
    }
}
