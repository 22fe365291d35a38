/*
 * Declares an empty checked exception type with no members of its own.
 */
package it.ixretix.midicontroller.billing;

public class IabException extends Exception {
}
