/*
 * Stand-in for the USB MIDI driver library's input device (no registry serves it), written from
 * its callers and the USB MIDI class: a thread reads 4-byte event packets from the IN endpoint through UsbRequest and
 * turns each into a listener call, SysEx put back together.
 */
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import jp.kshoji.driver.midi.listener.OnMidiInputEventListener;

public final class MidiInputDevice {
    private final UsbDevice usbDevice;
    private final OnMidiInputEventListener listener;
    private final ByteArrayOutputStream sysex = new ByteArrayOutputStream();
    private final int[] parameter = new int[2];
    private boolean parameterIsRpn;
    private volatile boolean running = true;

    public MidiInputDevice(UsbDevice usbDevice, final UsbDeviceConnection connection, UsbEndpoint endpoint, OnMidiInputEventListener listener) {
        this.usbDevice = usbDevice;
        this.listener = listener;
        final UsbRequest request = new UsbRequest();
        request.initialize(connection, endpoint);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // One 4-byte event per request here; the driver library reads a whole endpoint
                // packet, which can hold several events.
                ByteBuffer packet = ByteBuffer.allocate(4);
                while (running) {
                    packet.clear();
                    if (!request.queue(packet) || connection.requestWait() != request) {
                        break;
                    }
                    onPacket(packet.get(0) & 0xff, packet.get(1) & 0xff, packet.get(2) & 0xff, packet.get(3) & 0xff);
                }
                request.close();
            }
        }, "UsbMidiInput");
        reader.setDaemon(true);
        reader.start();
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void stop() {
        running = false;
    }

    private void onPacket(int header, int b1, int b2, int b3) {
        if (header == 0 && b1 == 0) {
            return; // padding
        }
        int cable = header >> 4;
        int channel = b1 & 0xf;
        switch (header & 0xf) {
            case 0x0:
                listener.onMidiMiscellaneousFunctionCodes(this, cable, b1, b2, b3);
                break;
            case 0x1:
                listener.onMidiCableEvents(this, cable, b1, b2, b3);
                break;
            case 0x2:
                listener.onMidiSystemCommonMessage(this, cable, new byte[]{(byte) b1, (byte) b2});
                break;
            case 0x3:
                listener.onMidiSystemCommonMessage(this, cable, new byte[]{(byte) b1, (byte) b2, (byte) b3});
                break;
            case 0x4:
                sysex.write(b1);
                sysex.write(b2);
                sysex.write(b3);
                break;
            case 0x5:
            case 0x6:
            case 0x7:
                int ending = (header & 0xf) - 4;
                if (ending == 1 && sysex.size() == 0 && b1 != 0xf7) {
                    listener.onMidiSystemCommonMessage(this, cable, new byte[]{(byte) b1});
                    break;
                }
                int[] last = {b1, b2, b3};
                for (int i = 0; i < ending; i++) {
                    sysex.write(last[i]);
                }
                listener.onMidiSystemExclusive(this, cable, sysex.toByteArray());
                sysex.reset();
                break;
            case 0x8:
                listener.onMidiNoteOff(this, cable, channel, b2, b3);
                break;
            case 0x9:
                listener.onMidiNoteOn(this, cable, channel, b2, b3);
                break;
            case 0xa:
                listener.onMidiPolyphonicAftertouch(this, cable, channel, b2, b3);
                break;
            case 0xb:
                listener.onMidiControlChange(this, cable, channel, b2, b3);
                onParameterControl(cable, channel, b2, b3);
                break;
            case 0xc:
                listener.onMidiProgramChange(this, cable, channel, b2);
                break;
            case 0xd:
                listener.onMidiChannelAftertouch(this, cable, channel, b2);
                break;
            case 0xe:
                listener.onMidiPitchWheel(this, cable, channel, b2 | (b3 << 7));
                break;
            case 0xf:
                listener.onMidiSingleByte(this, cable, b1);
                break;
        }
    }

    /**
     * Follows CC 99/98 (NRPN) and 101/100 (RPN) selections; data entry (CC 6) reports the selected
     * parameter.
     */
    private void onParameterControl(int cable, int channel, int function, int value) {
        if (function == 99 || function == 101) {
            parameter[0] = value;
            parameterIsRpn = function == 101;
        } else if (function == 98 || function == 100) {
            parameter[1] = value;
            parameterIsRpn = function == 100;
        } else if (function == 6) {
            int selected = parameter[0] << 7 | parameter[1];
            if (parameterIsRpn) {
                listener.onMidiRPNReceived(this, cable, channel, selected, value, 0);
            } else {
                listener.onMidiNRPNReceived(this, cable, channel, selected, value, 0);
            }
        }
    }
}
