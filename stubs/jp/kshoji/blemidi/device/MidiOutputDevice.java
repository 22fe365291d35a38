/*
 * Stand-in for the BLE MIDI library's output device (no registry serves it), written from its
 * callers and the BLE MIDI packet format: a header and a timestamp byte, then the MIDI bytes,
 * written to the MIDI I/O characteristic.
 */
package jp.kshoji.blemidi.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;

public final class MidiOutputDevice {
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;

    public MidiOutputDevice(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    public String getDeviceName() {
        String name = gatt.getDevice().getName();
        return name == null ? gatt.getDevice().getAddress() : name;
    }

    /**
     * Each call sends its whole message as one packet in a single characteristic write, however
     * long the message is, whereas the library splits long system exclusive data into several
     * smaller packets.
     */
    private void send(int... midi) {
        int time = (int) (SystemClock.uptimeMillis() & 0x1fff);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0x80 | (time >> 7));
        packet.write(0x80 | (time & 0x7f));
        for (int i = 0; i < midi.length; i++) {
            if (i > 0 && (midi[i] & 0xff) == 0xf7) {
                packet.write(0x80 | (time & 0x7f));
            }
            packet.write(midi[i]);
        }
        characteristic.setValue(packet.toByteArray());
        gatt.writeCharacteristic(characteristic);
    }

    public void sendMidiSystemExclusive(byte[] systemExclusive) {
        int[] midi = new int[systemExclusive.length];
        for (int i = 0; i < midi.length; i++) {
            midi[i] = systemExclusive[i] & 0xff;
        }
        send(midi);
    }

    public void sendMidiNoteOff(int channel, int note, int velocity) {
        send(0x80 | (channel & 0xf), note & 0x7f, velocity & 0x7f);
    }

    public void sendMidiNoteOn(int channel, int note, int velocity) {
        send(0x90 | (channel & 0xf), note & 0x7f, velocity & 0x7f);
    }

    public void sendMidiControlChange(int channel, int function, int value) {
        send(0xb0 | (channel & 0xf), function & 0x7f, value & 0x7f);
    }

    public void sendMidiProgramChange(int channel, int program) {
        send(0xc0 | (channel & 0xf), program & 0x7f);
    }

    public void sendMidiPitchWheel(int channel, int amount) {
        send(0xe0 | (channel & 0xf), amount & 0x7f, (amount >> 7) & 0x7f);
    }

    public void sendRPNMessage(int channel, int parameterMsb, int parameterLsb, int value) {
        sendParameter(channel, 101, 100, parameterMsb, parameterLsb, value);
    }

    public void sendNRPNMessage(int channel, int parameterMsb, int parameterLsb, int value) {
        sendParameter(channel, 99, 98, parameterMsb, parameterLsb, value);
    }

    private void sendParameter(int channel, int msbControl, int lsbControl, int parameterMsb, int parameterLsb, int value) {
        sendMidiControlChange(channel, msbControl, parameterMsb);
        sendMidiControlChange(channel, lsbControl, parameterLsb);
        if (value >> 7 > 0) {
            sendMidiControlChange(channel, 6, value >> 7);
            sendMidiControlChange(channel, 38, value);
        } else {
            sendMidiControlChange(channel, 6, value);
        }
        sendMidiControlChange(channel, 101, 0x7f);
        sendMidiControlChange(channel, 100, 0x7f);
    }
}
