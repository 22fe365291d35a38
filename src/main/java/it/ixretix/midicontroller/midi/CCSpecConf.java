/*
 * Adds an enabled flag and two editing buttons to a CC spec.
 */
package it.ixretix.midicontroller.midi;

import android.widget.Button;

public class CCSpecConf extends CCSpec{
    public boolean enabled=false;
    public Button buttonType=null;
    public Button buttonValue=null;
}
