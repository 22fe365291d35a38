/*
 * Holds a mutable active flag, initially false, paired with an Android setup button.
 */
package it.ixretix.midicontroller.midi;

import android.widget.Button;

public class KnobSetupSpec {

    public boolean active = false;
    /**
     * Null until assigned; nothing in this class sets it.
     */
    public Button setupButton;

}
