/* Stand-in for the SweetBlue BLE manager (no registry serves it), written from its one caller, BLE.java, over android.bluetooth. */
package com.idevicesinc.sweetblue.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.idevicesinc.sweetblue.BleManager;

/**
 * Checks that Bluetooth is on (asking the user to turn it on when it is off), then hands the
 * filter an event that is done and carries a ready BleManager.
 */
public class BluetoothEnabler {
    public interface BluetoothEnablerFilter {
        Please onEvent(BluetoothEnablerEvent e);

        class Please {
            static final Please DO_NEXT = new Please();
        }

        class BluetoothEnablerEvent {
            private final BleManager manager;

            BluetoothEnablerEvent(BleManager manager) {
                this.manager = manager;
            }

            public boolean isDone() {
                return true;
            }

            public BleManager bleManager() {
                return manager;
            }
        }
    }

    /**
     * Extends BluetoothEnabler so that its subclasses see BluetoothEnablerFilter by its simple
     * name.
     */
    public static class DefaultBluetoothEnablerFilter extends BluetoothEnabler implements BluetoothEnablerFilter {
        @Override
        public Please onEvent(BluetoothEnablerEvent e) {
            return Please.DO_NEXT;
        }
    }

    /**
     * The filter is called at once, before the user answers the request, and the Please it returns
     * is ignored; SweetBlue's enabler waits for each step and follows that Please.
     */
    public static void start(Activity activity, BluetoothEnablerFilter filter) {
        BleManager manager = BleManager.get(activity);
        BluetoothAdapter adapter = manager.getNativeAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
        filter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(manager));
    }
}
