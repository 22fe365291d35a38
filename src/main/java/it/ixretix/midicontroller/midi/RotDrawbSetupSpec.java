/*
 * Plain holder of a setup button and two flags, with no behaviour.
 */
package it.ixretix.midicontroller.midi;

import android.widget.Button;

public class RotDrawbSetupSpec {
    public Button setupButton;
    public boolean active;
    public boolean linkToPageActive;
}
