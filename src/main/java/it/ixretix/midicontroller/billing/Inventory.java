/*
 * Declares an empty public class with no fields or methods at all.
 */
package it.ixretix.midicontroller.billing;

public class Inventory {
}
