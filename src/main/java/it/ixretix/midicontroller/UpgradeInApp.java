/*
 * Declares an empty public class with no fields or methods.
 */
package it.ixretix.midicontroller;

public class UpgradeInApp  {
}
