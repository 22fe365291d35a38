/*
 * Stand-in for the BLE MIDI library's central callback (no registry serves it), written from its
 * callers and the BLE MIDI service: from a connected GATT it finds the MIDI service and its I/O
 * characteristic, turns notifications on, and keeps an input and an output device per device.
 * The BLE manager's GATT callback hands it the notifications.
 */
package jp.kshoji.blemidi.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.kshoji.blemidi.device.MidiInputDevice;
import jp.kshoji.blemidi.device.MidiOutputDevice;
import jp.kshoji.blemidi.listener.OnMidiDeviceAttachedListener;
import jp.kshoji.blemidi.listener.OnMidiDeviceDetachedListener;

public class BleMidiCallbackForMidiCommander extends BluetoothGattCallback {
    static final UUID MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    static final UUID MIDI_CHARACTERISTIC = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Map<String, MidiInputDevice> inputs = new HashMap<>();
    private final Map<String, MidiOutputDevice> outputs = new HashMap<>();
    private OnMidiDeviceAttachedListener attachedListener;
    private OnMidiDeviceDetachedListener detachedListener;
    private boolean needsBonding;

    public BleMidiCallbackForMidiCommander(Context context) {
        com.idevicesinc.sweetblue.BleDevice.notificationTarget = this; // the GATT's notifications come here
    }

    public void setOnMidiDeviceAttachedListener(OnMidiDeviceAttachedListener listener) {
        attachedListener = listener;
    }

    public void setOnMidiDeviceDetachedListener(OnMidiDeviceDetachedListener listener) {
        detachedListener = listener;
    }

    public void setNeedsBonding(boolean needsBonding) {
        this.needsBonding = needsBonding;
    }

    public synchronized Set<MidiInputDevice> getMidiInputDevices() {
        return new LinkedHashSet<>(inputs.values());
    }

    public synchronized Set<MidiOutputDevice> getMidiOutputDevices() {
        return new LinkedHashSet<>(outputs.values());
    }

    public synchronized boolean isConnected(BluetoothDevice device) {
        return outputs.containsKey(device.getAddress());
    }

    public synchronized void onServicesDiscovered(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(MIDI_SERVICE);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(MIDI_CHARACTERISTIC);
        if (characteristic == null) {
            return;
        }
        String address = gatt.getDevice().getAddress();
        // Bonding is only started here, and setup goes on at once without waiting for it. The
        // constructor drops its context, whereas the library keeps its context to listen for
        // changes in bond state.
        if (needsBonding && gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            gatt.getDevice().createBond();
        }
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        MidiInputDevice input = new MidiInputDevice(gatt);
        MidiOutputDevice output = new MidiOutputDevice(gatt, characteristic);
        inputs.put(address, input);
        outputs.put(address, output);
        if (attachedListener != null) {
            attachedListener.onMidiInputDeviceAttached(input);
            attachedListener.onMidiOutputDeviceAttached(output);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            onServicesDiscovered(gatt);
        }
    }

    @Override
    public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState != BluetoothProfile.STATE_DISCONNECTED) {
            return;
        }
        String address = gatt.getDevice().getAddress();
        MidiInputDevice input = inputs.remove(address);
        MidiOutputDevice output = outputs.remove(address);
        if (detachedListener != null && output != null) {
            detachedListener.onMidiInputDeviceDetached(input);
            detachedListener.onMidiOutputDeviceDetached(output);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MidiInputDevice input;
        synchronized (this) {
            input = inputs.get(gatt.getDevice().getAddress());
        }
        if (input != null) {
            input.incomingData(characteristic.getValue());
        }
    }
}
