/*
 * Pairs a control-change type with its value, both zero by default.
 */
package it.ixretix.midicontroller.midi;

public class CCSpec {
    public int type=0;
    public int value=0;
}
