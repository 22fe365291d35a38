/*
 * Holds one knob's MIDI setup: CC type, channel, current value and a maxVal of 127 by default. It
 * also holds the knob, drawbar and label views that show it.
 */
package it.ixretix.midicontroller.midi;

import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import it.ixretix.midicontroller.graphics.RoundKnobButton;

public class KnobSpec {
    public int ccType=0;
    public int maxVal=127;
    public int currentVal=0;
    public int channel=0;
    public boolean enabled=true;
    public RoundKnobButton knob =null;
    public TextView knobValueLabel=null;
    public SeekBar drawbar=null;
    public Button drawbarValueLabel=null;
}
