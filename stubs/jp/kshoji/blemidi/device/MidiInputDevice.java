/*
 * Stand-in for the BLE MIDI library's input device (no registry serves it), written from its
 * callers and the BLE MIDI packet format: it decodes notified packets into listener calls.
 */
package jp.kshoji.blemidi.device;

import android.bluetooth.BluetoothGatt;

import java.io.ByteArrayOutputStream;

import jp.kshoji.blemidi.listener.OnMidiInputEventListener;

public final class MidiInputDevice {
    private final BluetoothGatt gatt;
    private OnMidiInputEventListener listener;
    private final ByteArrayOutputStream sysex = new ByteArrayOutputStream();
    private boolean inSysex;
    private int status;
    private int[] parameter = new int[2];
    private boolean parameterIsRpn;

    public MidiInputDevice(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public String getDeviceName() {
        String name = gatt.getDevice().getName();
        return name == null ? gatt.getDevice().getAddress() : name;
    }

    public void setOnMidiInputEventListener(OnMidiInputEventListener listener) {
        this.listener = listener;
    }

    /**
     * One notified packet: a header byte, then timestamp bytes (high bit set) before each status
     * byte, data bytes, running status allowed.
     */
    public void incomingData(byte[] packet) {
        if (listener == null) {
            return;
        }
        int i = 1;
        while (i < packet.length) {
            int b = packet[i] & 0xff;
            if (b >= 0x80 && i + 1 < packet.length && (packet[i + 1] & 0xff) >= 0x80) {
                i++; // timestamp
                b = packet[i] & 0xff;
            }
            if (inSysex) {
                if (b == 0xf7) {
                    sysex.write(b);
                    listener.onMidiSystemExclusive(this, sysex.toByteArray());
                    inSysex = false;
                } else if (b < 0x80) {
                    sysex.write(b);
                }
                i++;
                continue;
            }
            if (b >= 0x80) {
                if (b == 0xf0) {
                    sysex.reset();
                    sysex.write(b);
                    inSysex = true;
                    i++;
                    continue;
                }
                if (b >= 0xf8) {
                    realTime(b);
                    i++;
                    continue;
                }
                status = b;
                i++;
            }
            int length = dataLength(status);
            if (i + length > packet.length) {
                return;
            }
            int d1 = length > 0 ? packet[i] & 0x7f : 0;
            int d2 = length > 1 ? packet[i + 1] & 0x7f : 0;
            message(status, d1, d2);
            i += length;
        }
    }

    private static int dataLength(int status) {
        switch (status & 0xf0) {
            case 0xc0:
            case 0xd0:
                return 1;
            case 0xf0:
                return status == 0xf2 ? 2 : (status == 0xf1 || status == 0xf3) ? 1 : 0;
            default:
                return 2;
        }
    }

    private void realTime(int b) {
        switch (b) {
            case 0xf8: listener.onMidiTimingClock(this); break;
            case 0xfa: listener.onMidiStart(this); break;
            case 0xfb: listener.onMidiContinue(this); break;
            case 0xfc: listener.onMidiStop(this); break;
            case 0xfe: listener.onMidiActiveSensing(this); break;
            case 0xff: listener.onMidiReset(this); break;
        }
    }

    private void message(int status, int d1, int d2) {
        int channel = status & 0xf;
        switch (status & 0xf0) {
            case 0x80: listener.onMidiNoteOff(this, channel, d1, d2); break;
            case 0x90: listener.onMidiNoteOn(this, channel, d1, d2); break;
            case 0xa0: listener.onMidiPolyphonicAftertouch(this, channel, d1, d2); break;
            case 0xb0:
                listener.onMidiControlChange(this, channel, d1, d2);
                if (d1 == 99 || d1 == 101) {
                    parameter[0] = d2;
                    parameterIsRpn = d1 == 101;
                } else if (d1 == 98 || d1 == 100) {
                    parameter[1] = d2;
                } else if (d1 == 6 && parameterIsRpn) {
                    listener.onRPNMessage(this, channel, parameter[0] << 7 | parameter[1], d2);
                } else if (d1 == 6) {
                    listener.onNRPNMessage(this, channel, parameter[0] << 7 | parameter[1], d2);
                }
                break;
            case 0xc0: listener.onMidiProgramChange(this, channel, d1); break;
            case 0xd0: listener.onMidiChannelAftertouch(this, channel, d1); break;
            case 0xe0: listener.onMidiPitchWheel(this, channel, d1 | d2 << 7); break;
            default:
                if (status == 0xf1) listener.onMidiTimeCodeQuarterFrame(this, d1);
                else if (status == 0xf2) listener.onMidiSongPositionPointer(this, d1 | d2 << 7);
                else if (status == 0xf3) listener.onMidiSongSelect(this, d1);
                else if (status == 0xf6) listener.onMidiTuneRequest(this);
        }
    }
}
