/*
 * Stand-in for the USB MIDI driver library's output device (no registry serves it), written from
 * its callers and the USB MIDI class: each message becomes 4-byte event packets (cable and code
 * index number, then the MIDI bytes) sent with one bulk transfer to the OUT endpoint.
 */
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;

public final class MidiOutputDevice {
    private final UsbDevice usbDevice;
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;

    public MidiOutputDevice(UsbDevice usbDevice, UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.usbDevice = usbDevice;
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public UsbDeviceConnection getUsbConnection() {
        return connection;
    }

    /**
     * Sends on the calling thread and waits up to 100 ms for each bulk transfer, unlike the
     * library's output device, which queues packets and sends them from its own thread so that its
     * send calls return at once.
     */
    private void send(byte[] packets) {
        synchronized (connection) {
            connection.bulkTransfer(endpoint, packets, packets.length, 100);
        }
    }

    private void sendChannelMessage(int cable, int codeIndex, int status, int byte1, int byte2) {
        send(new byte[]{(byte) (((cable & 0xf) << 4) | codeIndex), (byte) status, (byte) (byte1 & 0x7f), (byte) (byte2 & 0x7f)});
    }

    public void sendMidiNoteOff(int cable, int channel, int note, int velocity) {
        sendChannelMessage(cable, 0x8, 0x80 | (channel & 0xf), note, velocity);
    }

    public void sendMidiNoteOn(int cable, int channel, int note, int velocity) {
        sendChannelMessage(cable, 0x9, 0x90 | (channel & 0xf), note, velocity);
    }

    public void sendMidiPolyphonicAftertouch(int cable, int channel, int note, int pressure) {
        sendChannelMessage(cable, 0xa, 0xa0 | (channel & 0xf), note, pressure);
    }

    public void sendMidiControlChange(int cable, int channel, int function, int value) {
        sendChannelMessage(cable, 0xb, 0xb0 | (channel & 0xf), function, value);
    }

    public void sendMidiProgramChange(int cable, int channel, int program) {
        sendChannelMessage(cable, 0xc, 0xc0 | (channel & 0xf), program, 0);
    }

    public void sendMidiPitchWheel(int cable, int channel, int amount) {
        sendChannelMessage(cable, 0xe, 0xe0 | (channel & 0xf), amount & 0x7f, amount >> 7);
    }

    /**
     * systemExclusive holds the whole message, F0 to F7; it goes out in 3-byte packets, the last
     * one marked with how many bytes it ends with.
     */
    public void sendMidiSystemExclusive(int cable, byte[] systemExclusive) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int head = (cable & 0xf) << 4;
        for (int i = 0; i < systemExclusive.length; i += 3) {
            int left = systemExclusive.length - i;
            out.write(head | (left > 3 ? 0x4 : 0x4 + Math.min(left, 3)));
            for (int j = 0; j < 3; j++) {
                out.write(j < left ? systemExclusive[i + j] : 0);
            }
        }
        send(out.toByteArray());
    }

    /**
     * Selects the parameter with CC 101/100, writes the value with CC 6 (and CC 38 for its low 7
     * bits when it needs them), then deselects it.
     */
    public void sendRPNMessage(int cable, int channel, int parameterMsb, int parameterLsb, int value) {
        sendParameter(cable, channel, 101, 100, parameterMsb, parameterLsb, value);
    }

    /**
     * Like sendRPNMessage, but selects the parameter with CC 99/98.
     */
    public void sendNRPNMessage(int cable, int channel, int parameterMsb, int parameterLsb, int value) {
        sendParameter(cable, channel, 99, 98, parameterMsb, parameterLsb, value);
    }

    private void sendParameter(int cable, int channel, int msbControl, int lsbControl, int parameterMsb, int parameterLsb, int value) {
        sendMidiControlChange(cable, channel, msbControl, parameterMsb);
        sendMidiControlChange(cable, channel, lsbControl, parameterLsb);
        if (value >> 7 > 0) {
            sendMidiControlChange(cable, channel, 6, value >> 7);
            sendMidiControlChange(cable, channel, 38, value);
        } else {
            sendMidiControlChange(cable, channel, 6, value);
        }
        sendMidiControlChange(cable, channel, 101, 0x7f);
        sendMidiControlChange(cable, channel, 100, 0x7f);
    }
}
