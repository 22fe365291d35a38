/*
 * Drives the app's BLE-MIDI path from start to finish under Robolectric shadows. connect()
 * switches Bluetooth LE on, starts the app, hands one scan result to every registered scan
 * callback, then offers the GATT service the app looks for and reports the link as up. The first
 * test checks that Settings lists the device, that a button press and the editor's Test reach it
 * as GATT writes, and that stopping the search unregisters the scan. The second test pushes a
 * notification into the GATT callback and reads it in the monitor. Static singletons are cleared
 * before each test, so every start builds its BLE objects anew.
 */
package it.ixretix.midicontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class BleTest extends AppTest {
    private static final UUID MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    private static final UUID MIDI_IO = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");
    private BluetoothLeScanner scanner;
    private BluetoothGattCharacteristic io;

    /**
     * An advertisement that lists the BLE-MIDI service: one complete list of 128-bit UUIDs.
     */
    private static ScanRecord midiAdvertisement() {
        // The AD structure is one length byte, one type byte and 16 UUID bytes, so the length byte
        // counts 17 (type plus UUID) and the array holds 18.
        byte[] ad = new byte[18];
        ad[0] = 17;
        ad[1] = 0x07;
        long[] halves = {MIDI_SERVICE.getLeastSignificantBits(), MIDI_SERVICE.getMostSignificantBits()};
        // Writes the UUID little-endian: i = 0..7 take the low half from its lowest byte up and i
        // = 8..15 the high half, so i = 9 becomes bits 8 to 15 of getMostSignificantBits().
        for (int i = 0; i < 16; i++) {
            ad[2 + i] = (byte) (halves[i / 8] >> (8 * (i % 8)));
        }
        return ScanRecord.parseFromBytes(ad);
    }

    /**
     * The BLE manager and BLE.java are one per process; each test is a new app start.
     */
    @Before
    public void forgetTheLastStart() {
        // Both classes keep their object in a static field, and nulling the field makes the next
        // start create a new one instead of carrying one test's state into the next.
        ReflectionHelpers.setStaticField(com.idevicesinc.sweetblue.BleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(it.ixretix.midicontroller.midi.BLE.class, "instance", null);
    }

    /**
     * Starts the app, searches and connects a BLE-MIDI synth as the system reports it.
     */
    private BluetoothGatt connect() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Set before start() so the app finds Bluetooth on and BLE supported when the search
        // begins.
        shadowOf(adapter).setEnabled(true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        start();
        menu(7, 0); // start the BLE search
        scanner = adapter.getBluetoothLeScanner();
        BluetoothDevice synth = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(synth).setName("BleSynth");
        ScanResult result = new ScanResult(synth, midiAdvertisement(), -50, SystemClock.elapsedRealtimeNanos());
        // Every callback the app registered with the shadow scanner gets the same single match,
        // whose advertisement carries the MIDI service.
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result); // as the system reports it
        }
        idle();

        // get(0) takes the first GATT the app opened on the device after the scan result.
        BluetoothGatt gatt = shadowOf(synth).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(MIDI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Write-without-response plus notify gives both directions on one characteristic, and
        // 00002902 is the standard BLE Client Characteristic Configuration descriptor, through
        // which notifications are switched on.
        io = new BluetoothGattCharacteristic(MIDI_IO,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        io.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(io);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(synth).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The connection is complete once the app lists exactly one connected BLE output, and this
        // polls until it does.
        await(() -> activity.ble.getBleConnectedOutputDevices().size() == 1);
        return gatt;
    }

    @Test
    public void aScanConnectsABleMidiDeviceThatSettingsListsAndButtonsSendTo() throws Exception {
        BluetoothGatt gatt = connect();

        menu(0, 5);
        Settings settings = next(Settings.class);
        assertEquals("BleSynth", ((Spinner) settings.findViewById(R.id.BLEdeviceNameSpinner)).getItemAtPosition(0).toString());
        settings.finish();

        View button = activity.findViewById(1);
        touch(button, MotionEvent.ACTION_DOWN);
        sent(3);
        // A BLE-MIDI write starts with a header byte and a timestamp byte, so the MIDI message is
        // compared from index 2 on; the shadow keeps only the latest write, which is the last of
        // the button's three messages.
        byte[] last = shadowOf(gatt).getLatestWrittenBytes();
        assertArrayEquals(new byte[]{(byte) 0xC0, 0}, Arrays.copyOfRange(last, 2, last.length)); // the button's program change

        menu(0, 37); // the button editor's Test sends its note to BLE in the same octave as USB
        contextMenu(button, 0);
        ButtonCATab editor = next(ButtonCATab.class);
        editor.findViewById(R.id.NOTECheck).performClick();
        editor.findViewById(R.id.TestButton).performClick();
        assertTrue(sent(4).endsWith("09903C64"));
        // The BLE write can land after sent(4) returns, so the comparison waits until the latest
        // write's status byte is note-on.
        await(() -> shadowOf(gatt).getLatestWrittenBytes()[2] == (byte) 0x90);
        last = shadowOf(gatt).getLatestWrittenBytes();
        assertArrayEquals(new byte[]{(byte) 0x90, 0x3C, 100}, Arrays.copyOfRange(last, 2, last.length));

        menu(7, 1); // stop
        // Stopping must unregister the callback from the scanner, which leaves the shadow's list
        // empty.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void aNotifiedNoteShowsInTheMonitor() throws Exception {
        BluetoothGatt gatt = connect();
        drawer(4);
        activity.findViewById(R.id.OTHERCheck).performClick(); // BLE notes reach the monitor as "other"
        // A header byte and a timestamp byte, then note-on on channel 0, note 60, velocity 100.
        byte[] noteOn = {(byte) 0x80, (byte) 0x80, (byte) 0x90, 60, 100};
        io.setValue(noteOn);
        // The same value is set on the characteristic and also passed to the callback, so code
        // that reads either one sees the note.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, io, noteOn);
        android.widget.TextView text = (android.widget.TextView) activity.findViewById(R.id.monitorText);
        await(() -> text.getText().length() > 0);
        assertEquals("NoteOn from: BleSynth channel: 0, note: 60, velocity: 100\n", text.getText().toString());
    }
}
