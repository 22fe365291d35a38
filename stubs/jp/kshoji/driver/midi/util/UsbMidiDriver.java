/*
 * Stand-in for the USB MIDI driver library (no registry serves it), written from its callers and
 * Android's USB host API: it opens every attached device with a MIDI streaming interface (audio
 * class, subclass 3) and bulk endpoints, and follows the attach and detach broadcasts.
 */
package jp.kshoji.driver.midi.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.listener.OnMidiDeviceAttachedListener;
import jp.kshoji.driver.midi.listener.OnMidiDeviceDetachedListener;
import jp.kshoji.driver.midi.listener.OnMidiInputEventListener;

public abstract class UsbMidiDriver implements OnMidiDeviceAttachedListener, OnMidiDeviceDetachedListener, OnMidiInputEventListener {
    private static final String ACTION_USB_PERMISSION = "jp.kshoji.driver.midi.USB_PERMISSION";
    private final Context context;
    private final UsbManager usbManager;
    private final Map<UsbDevice, UsbDeviceConnection> connections = new HashMap<>();
    private final Map<UsbDevice, MidiInputDevice> inputs = new HashMap<>();
    private final Map<UsbDevice, MidiOutputDevice> outputs = new LinkedHashMap<>();
    private boolean opened;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                detach(device);
            } else if (!ACTION_USB_PERMISSION.equals(intent.getAction())
                    || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                attach(device);
            }
        }
    };

    public UsbMidiDriver(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public synchronized void open() {
        if (opened) {
            return;
        }
        opened = true;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            attach(device);
        }
    }

    public synchronized void close() {
        if (!opened) {
            return;
        }
        opened = false;
        context.unregisterReceiver(receiver);
        for (UsbDevice device : connections.keySet().toArray(new UsbDevice[0])) {
            detach(device);
        }
    }

    public synchronized Set<MidiOutputDevice> getMidiOutputDevices() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(outputs.values()));
    }

    private synchronized void attach(UsbDevice device) {
        if (!opened || connections.containsKey(device)) {
            return;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Only audio class, subclass 3 interfaces count here, while the library also opens
            // devices listed in its device filter resource, which this stub never reads.
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO || usbInterface.getInterfaceSubclass() != 3) {
                continue;
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in == null && out == null) {
                continue;
            }
            if (!usbManager.hasPermission(device)) {
                usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                        new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE));
                return;
            }
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null || !connection.claimInterface(usbInterface, true)) {
                return;
            }
            connections.put(device, connection);
            onDeviceAttached(device);
            if (in != null) {
                MidiInputDevice input = new MidiInputDevice(device, connection, in, this);
                inputs.put(device, input);
                onMidiInputDeviceAttached(input);
            }
            if (out != null) {
                MidiOutputDevice output = new MidiOutputDevice(device, connection, out);
                outputs.put(device, output);
                onMidiOutputDeviceAttached(output);
            }
            // Stops at the first interface that has a bulk endpoint, so a device gets at most one
            // input and one output here, each from the last bulk endpoint of its direction; the
            // library instead looks through every interface of the device and can make several
            // input and output devices for it.
            return;
        }
    }

    private synchronized void detach(UsbDevice device) {
        UsbDeviceConnection connection = connections.remove(device);
        if (connection == null) {
            return;
        }
        MidiInputDevice input = inputs.remove(device);
        if (input != null) {
            input.stop();
            onMidiInputDeviceDetached(input);
        }
        MidiOutputDevice output = outputs.remove(device);
        if (output != null) {
            onMidiOutputDeviceDetached(output);
        }
        connection.close();
        onDeviceDetached(device);
    }
}
