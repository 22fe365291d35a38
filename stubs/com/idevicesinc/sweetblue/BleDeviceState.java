/* Stand-in for the SweetBlue BLE manager (no registry serves it), written from its one caller, BLE.java, over android.bluetooth. */
package com.idevicesinc.sweetblue;

public enum BleDeviceState {
    /**
     * Five states only; SweetBlue's enum has many more, such as BONDED and CONNECTED.
     */
    CONNECTING, INITIALIZED, RECONNECTING_SHORT_TERM, RECONNECTING_LONG_TERM, DISCONNECTED
}
