package it.ixretix.midicontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import it.ixretix.midicontroller.fragments.ButtonsFragment;

public class StartTest extends AppTest {
    @Test
    public void startsOnTheButtonsTabWithSetupAndDeviceInTheTitle() {
        start();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof ButtonsFragment);
        assertEquals("DEFAULT* -- Maker -- Synth/", activity.getTitle().toString());
        assertNotNull(activity.myGetMidiOutputDevice());
    }
}
