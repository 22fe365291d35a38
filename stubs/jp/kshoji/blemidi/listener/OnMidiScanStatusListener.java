/* Stand-in for the BLE MIDI library's scan listener (no registry serves it); the code only names the type. */
package jp.kshoji.blemidi.listener;

/**
 * Declares no method here, unlike the library's listener, which reports scan status changes.
 */
public interface OnMidiScanStatusListener {
}
