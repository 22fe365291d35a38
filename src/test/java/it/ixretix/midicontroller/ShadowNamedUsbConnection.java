/*
 * Answers the two USB reads the app makes for a device's names. The raw device descriptor points
 * at string indexes 1 and 2. Each string request then fills the caller's buffer with one name.
 */
package it.ixretix.midicontroller;

import android.hardware.usb.UsbDeviceConnection;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Robolectric's USB connection with the string descriptors of a device made by "Maker" and
 * called "Synth", which the app reads for the title.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowNamedUsbConnection extends ShadowUsbDeviceConnection {
    @Implementation
    protected byte[] getRawDescriptors() {
        // 18 bytes is the size of a standard device descriptor, and every other field stays 0.
        byte[] device = new byte[18];
        device[14] = 1; // manufacturer string index
        device[15] = 2; // product string index
        return device;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // The low byte of value is the string index: 1 gives Maker, and anything else gives Synth.
        byte[] text = ((value & 0xff) == 1 ? "Maker" : "Synth").getBytes(StandardCharsets.UTF_16LE);
        // The length counts the two header bytes, so Maker (10 bytes in UTF-16LE) gives 12. Type 3
        // is a string descriptor.
        buffer[0] = (byte) (text.length + 2);
        buffer[1] = 3;
        System.arraycopy(text, 0, buffer, 2, text.length);
        return text.length + 2;
    }
}
