/* Stand-in for the SweetBlue BLE manager (no registry serves it), written from its one caller, BLE.java, over android.bluetooth. */
package com.idevicesinc.sweetblue.utils;

public final class Interval {
    public final double secs;

    private Interval(double secs) {
        this.secs = secs;
    }

    public static Interval secs(double secs) {
        return new Interval(secs);
    }
}
