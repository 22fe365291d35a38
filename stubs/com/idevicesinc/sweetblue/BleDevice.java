/* Stand-in for the SweetBlue BLE manager (no registry serves it), written from its one caller, BLE.java, over android.bluetooth. */
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

public class BleDevice {
    public interface StateListener {
        void onEvent(StateEvent e);

        class StateEvent {
            private final BleDevice device;
            private final BleDeviceState entered;

            StateEvent(BleDevice device, BleDeviceState entered) {
                this.device = device;
                this.entered = entered;
            }

            public BleDevice device() {
                return device;
            }

            public boolean didEnter(BleDeviceState state) {
                return entered == state;
            }
        }
    }

    /**
     * Receives the notifications of every connected GATT; the BLE MIDI callback registers itself.
     */
    public static BluetoothGattCallback notificationTarget;

    private final Context context;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    volatile BleDeviceState state = BleDeviceState.DISCONNECTED;

    BleDevice(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    /**
     * Connects the GATT and discovers its services, then reports INITIALIZED; a dropped link
     * reports RECONNECTING_SHORT_TERM.
     */
    public void connect(final StateListener listener) {
        // Only INITIALIZED and RECONNECTING_SHORT_TERM reach the listener here, and a failed
        // service discovery leaves the state at CONNECTING with no event; SweetBlue reports each
        // state it passes through, such as CONNECTED.
        state = BleDeviceState.CONNECTING;
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && state == BleDeviceState.INITIALIZED) {
                    // The stub makes no reconnect attempt after this, unlike SweetBlue, which
                    // keeps trying to reconnect while in this state.
                    enter(BleDeviceState.RECONNECTING_SHORT_TERM, listener);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    enter(BleDeviceState.INITIALIZED, listener);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                if (notificationTarget != null) {
                    notificationTarget.onCharacteristicChanged(g, characteristic);
                }
            }
        });
    }

    private void enter(BleDeviceState newState, StateListener listener) {
        state = newState;
        listener.onEvent(new StateListener.StateEvent(this, newState));
    }

    public BluetoothDevice getNative() {
        return device;
    }

    public BluetoothGatt getNativeGatt() {
        return gatt;
    }

    public String getName_native() {
        return device.getName();
    }

    public String getName_normalized() {
        String name = device.getName();
        return name == null ? "" : name.trim().toLowerCase().replace(' ', '_');
    }

    /**
     * The stand-in keeps no stored data of a device: nothing to clear.
     */
    public void clearSharedPreferences() {
    }

    public void clearAllData() {
    }

    public boolean disconnect() {
        state = BleDeviceState.DISCONNECTED;
        if (gatt == null) {
            return false;
        }
        gatt.disconnect();
        gatt.close();
        gatt = null;
        return true;
    }
}
