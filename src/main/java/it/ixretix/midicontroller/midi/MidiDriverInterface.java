/*
 * Operations a MIDI driver activity exposes: the current output device, attach and detach hooks,
 * and the list of connected USB devices.
 */
package it.ixretix.midicontroller.midi;

import android.hardware.usb.UsbDevice;

import java.util.List;

import jp.kshoji.driver.midi.device.MidiOutputDevice;

public interface MidiDriverInterface {

	public MidiOutputDevice myGetMidiOutputDevice();

	public void myDeviceAttached(UsbDevice usbDevice);
	
	public void myDeviceDetached(UsbDevice usbDevice);
	
	public List<UsbDevice> getConnectedDevices();
}
