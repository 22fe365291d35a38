/* Stand-in for the SweetBlue BLE manager (no registry serves it), written from its one caller, BLE.java, over android.bluetooth. */
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.idevicesinc.sweetblue.utils.Interval;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    public interface DiscoveryListener {
        void onEvent(DiscoveryEvent e);

        /**
         * The stub never reports a device as lost, unlike SweetBlue, whose LifeCycle also has
         * UNDISCOVERED.
         */
        enum LifeCycle {
            DISCOVERED, REDISCOVERED
        }

        class DiscoveryEvent {
            private final BleDevice device;
            private final LifeCycle lifeCycle;

            DiscoveryEvent(BleDevice device, LifeCycle lifeCycle) {
                this.device = device;
                this.lifeCycle = lifeCycle;
            }

            public BleDevice device() {
                return device;
            }

            public String macAddress() {
                return device.getNative().getAddress();
            }

            public LifeCycle lifeCycle() {
                return lifeCycle;
            }

            public boolean was(LifeCycle l) {
                return lifeCycle == l;
            }
        }
    }

    private static BleManager instance;
    private final Context context;
    private final BluetoothAdapter adapter;
    private final Map<String, BleDevice> devices = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback scanCallback;

    private BleManager(Context context) {
        this.context = context.getApplicationContext();
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static synchronized BleManager get(Context context) {
        if (instance == null) {
            instance = new BleManager(context);
        }
        return instance;
    }

    public BluetoothAdapter getNativeAdapter() {
        return adapter;
    }

    /**
     * Scans for the given time; each result the filter acknowledges is reported as DISCOVERED,
     * or REDISCOVERED when it was seen before.
     */
    public boolean startScan(Interval interval, final BleManagerConfig.ScanFilter filter, final DiscoveryListener listener) {
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        stopAllScanning();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                List<UUID> services = new ArrayList<>();
                if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
                    for (ParcelUuid id : result.getScanRecord().getServiceUuids()) {
                        services.add(id.getUuid());
                    }
                }
                String address = result.getDevice().getAddress();
                BleManagerConfig.ScanFilter.ScanEvent event = new BleManagerConfig.ScanFilter.ScanEvent(
                        result.getDevice().getName(), address, services);
                if (!filter.onEvent(event).acknowledged) {
                    return;
                }
                BleDevice device = devices.get(address);
                DiscoveryListener.LifeCycle lifeCycle = DiscoveryListener.LifeCycle.REDISCOVERED;
                if (device == null) {
                    device = new BleDevice(context, result.getDevice());
                    devices.put(address, device);
                    lifeCycle = DiscoveryListener.LifeCycle.DISCOVERED;
                }
                listener.onEvent(new DiscoveryListener.DiscoveryEvent(device, lifeCycle));
            }
        };
        scanner.startScan(scanCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopAllScanning();
            }
        }, (long) (interval.secs * 1000));
        return true;
    }

    public void stopAllScanning() {
        if (scanCallback != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public List<BleDevice> getDevices_List(BleDeviceState state) {
        List<BleDevice> list = new ArrayList<>();
        for (BleDevice device : devices.values()) {
            if (device.state == state) {
                list.add(device);
            }
        }
        return list;
    }

    public void disconnectAll() {
        for (BleDevice device : devices.values()) {
            device.disconnect();
        }
    }
}
