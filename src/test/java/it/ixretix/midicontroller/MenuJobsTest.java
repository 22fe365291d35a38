/*
 * Drives the main activity's menus through Robolectric to check the jobs behind them. These are
 * sending a SysEx file from the storage folder, storing settings, switching to the platform
 * MidiManager through a proxied system service, learning the cable ID from incoming data, opening
 * help and donate pages, and following USB detach and attach broadcasts. Each test calls start()
 * before any menu or drawer step. Where a click's effect is posted rather than immediate, the test
 * idles or awaits before it asserts.
 */
package it.ixretix.midicontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.view.MotionEvent;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

public class MenuJobsTest extends AppTest {

    @Test
    public void aSysexFileIsSentInChunksAndATooBigOneIsRefused() throws Exception {
        // The file is written into the app's storage folder before start(), so the file browser
        // lists it when it opens.
        File dir = GenericUtils.getStoragePath(RuntimeEnvironment.getApplication());
        File file = new File(dir, "patch.syx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Nine bytes hold two SysEx messages back to back: F0 01 02 03 04 F7 and F0 05 F7.
            out.write(new byte[]{(byte) 0xF0, 1, 2, 3, 4, (byte) 0xF7, (byte) 0xF0, 5, (byte) 0xF7});
        }
        start();
        menu(0, 20);
        SendSysexActivity send = next(SendSysexActivity.class);
        send.findViewById(R.id.choose_sysex_file_button).performClick();
        idle();
        FileBrowserActivity browser = next(send, FileBrowserActivity.class);
        pick(browser, list(browser).getCount() - 1); // the last entry: patch.syx, after the folders
        returnFrom(browser);
        assertEquals(file.getAbsolutePath(), ((TextView) send.findViewById(R.id.chosen_file)).getText().toString());
        ((EditText) send.findViewById(R.id.delay_final_time)).setText("08"); // typed after the 0: 8 ms
        send.findViewById(R.id.send_sysex_file).performClick();
        // Traced as USB-MIDI packets, the six-byte first message needs two packets: 04 (start or
        // continue) with F0 01 02, then 07 (ends with three bytes) with 03 04 F7. The three-byte
        // second message fits one 07 packet.
        assertEquals("04F00102 070304F7 07F005F7", sent(3));
        await(() -> "100%".equals(((TextView) send.findViewById(R.id.progressText)).getText().toString()));
        assertTrue(toast().startsWith("no MM - : SysEx sent elapsed"));

        try (FileOutputStream out = new FileOutputStream(file)) {
            // 1048577 bytes is 2^20 + 1, one byte past a mebibyte. The file is rewritten in place,
            // so the path already chosen is sent again.
            out.write(new byte[1048577]);
        }
        send.findViewById(R.id.send_sysex_file).performClick();
        // The refusal comes as an alert dialog, not a toast, and the test polls until its title
        // shows.
        await(() -> "Warning".equals(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        assertEquals("The file is too big", ((TextView) shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getView()).getText().toString());
        assertTrue(send.findViewById(R.id.send_sysex_file).isShown()); // another file can be sent
        // After the refusal, nothing at all is expected on the connection.
        assertEquals("", sent(0));

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xF0, 1, (byte) 0xF7});
        }
        // The device is removed from the shadow USB manager before the detach broadcast, so no
        // device is left for the next send.
        shadowOf((UsbManager) activity.getSystemService(UsbManager.class)).removeUsbDevice(usbDevice);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        idle();
        send.findViewById(R.id.send_sysex_file).performClick();
        // The test waits for any SysEx toast and then checks its exact text, because the success
        // toast also begins with those words.
        await(() -> toast().startsWith("SysEx"));
        assertEquals("SysEx not sent", toast()); // no device: no success with a clock reading
    }

    @Test
    public void settingsAreStoredAndTheMainScreenFollowsThem() throws Exception {
        start();
        // Menu item 5 of group 0 opens Settings.
        menu(0, 5);
        Settings settings = next(Settings.class);
        // The device spinner shows the names that ShadowNamedUsbConnection returns from its string
        // descriptors.
        assertEquals("Maker -- Synth", ((TextView) ((Spinner) settings.findViewById(R.id.deviceNameSpinner)).getSelectedView()).getText().toString());
        // Each click flips one stored value, and the asserts below read them back from the globals
        // preferences. Thru mode is stored as 2, showing outgoing messages turns on, and sending
        // the last values turns off.
        settings.findViewById(R.id.midi_in_thru).performClick();
        settings.findViewById(R.id.outgoing_switch).performClick();
        settings.findViewById(R.id.send_last_DB_values_switch).performClick();
        ((Spinner) settings.findViewById(R.id.cableIdSpinner)).setSelection(3);
        settings.findViewById(R.id.TextSizeButt).performClick();
        idle();
        // The previous click opened a number picker, and 20 is chosen as the text size.
        pickValue(20);
        settings.findViewById(R.id.test_mode_switch).performClick();
        java.util.ArrayList<android.view.View> sendToAll = new java.util.ArrayList<>();
        // This option has no id, so it is found by its visible text in the window's view tree.
        settings.getWindow().getDecorView().findViewsWithText(sendToAll, "Send to all connected USB devices", android.view.View.FIND_VIEWS_WITH_TEXT);
        sendToAll.get(0).performClick();
        idle();
        assertEquals(2, globals().getInt("GP_MIDIINMODE", -1));
        assertTrue(globals().getBoolean("ShowOutgoing", false));
        assertFalse(globals().getBoolean("SendLastDBValues", true));
        assertEquals(3, globals().getInt("CableID", -1));
        assertEquals(20, globals().getInt("GP_TEXTSIZE", -1));
        assertTrue(globals().getBoolean("SendToAllUsbConnectedDevices", false));
        // The static fields and the text size are checked only after Settings has closed and its
        // result has reached the main screen.
        settings.onBackPressed();
        returnFrom(settings);
        assertEquals(2, MidiCommanderDrawer.MIDI_IN_MODE);
        assertTrue(MidiCommanderDrawer.DEVELOP_MODE);
        // The view with id 1 on the start tab takes the 20 picked as its text size.
        assertEquals(20f, ((TextView) activity.findViewById(1)).getTextSize(), 0.1f);

        menu(0, 5);
        settings = next(Settings.class);
        settings.findViewById(R.id.mm_drivers).performClick(); // no MIDI feature on this device
        idle();
        // Without FEATURE_MIDI, the drivers switch falls back to the USB driver, stores MMDrivers
        // as false and closes Settings.
        assertEquals("Using the USB driver", toast());
        assertFalse(globals().getBoolean("MMDrivers", true));
        assertTrue(settings.isFinishing());
    }

    /**
     * A system service or device server that answers through answer, with one binder of its own.
     */
    private static <T> T service(Class<T> type, InvocationHandler answer) {
        // There is one Binder per proxy, so repeated asBinder calls return the same object.
        Binder binder = new Binder();
        // Only asBinder is answered here. Every other method goes to answer, which returns null
        // for the methods it ignores.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder : answer.invoke(proxy, method, args)));
    }

    @Test
    public void turningOnTheMidiManagerDriversSendsAPressToTheNativeDevice() throws Exception {
        // Records the name of every IMidiManager call, so the test can check at the end that
        // closeDevice happened.
        java.util.List<String> calls = new java.util.ArrayList<>();
        File port = File.createTempFile("input-port", ".bin");
        FileOutputStream received = new FileOutputStream(port);
        // openInputPort hands out the temp file's descriptor, so whatever the app writes to the
        // port lands in the file and can be read back.
        IMidiDeviceServer server = service(IMidiDeviceServer.class,
                (proxy, method, args) -> method.getName().equals("openInputPort") ? received.getFD() : null);
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, "Native Synth");
        // A USB-typed device with one input port (a single null name) and no output ports.
        MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 1, 0, new String[]{null}, new String[0],
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        // The MIDI system service answers every getDevices* call with the one device. It opens
        // that device at once through the callback passed as the third argument of openDevice, so
        // the app receives the server synchronously.
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service(IMidiManager.class, (proxy, method, args) -> {
            calls.add(method.getName());
            if (method.getName().equals("openDevice")) {
                ((IMidiDeviceOpenCallback) args[2]).onDeviceOpened(server, new Binder());
            }
            return method.getName().startsWith("getDevices") ? new MidiDeviceInfo[]{info} : null;
        }));
        // With FEATURE_MIDI on, the drivers switch takes the MidiManager path instead of the USB
        // fallback seen in the settings test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        // Both CCs of button 3 are turned off and its program is set to 33, so a press sends only
        // a program change.
        setups().edit().putBoolean("DEFAULT*BUT3CC1E", false).putBoolean("DEFAULT*BUT3CC2E", false).putInt("DEFAULT*BUT3PC", 33).commit();
        start();
        menu(0, 5);
        Settings settings = next(Settings.class);
        settings.findViewById(R.id.mm_drivers).performClick();
        idle();
        returnFrom(settings);
        touch(activity.findViewById(3), MotionEvent.ACTION_DOWN);
        // The test polls because the bytes reach the port file after the touch has returned.
        await(() -> port.length() >= 3);
        // Only the first three bytes are compared. C0 addresses channel 1, and 21 hex is the 33
        // stored for button 3.
        byte[] bytes = Files.readAllBytes(port.toPath());
        assertEquals("01C021", String.format("%02X%02X%02X", bytes[0], bytes[1], bytes[2])); // a data packet: program change 33
        controller.pause().stop().destroy();
        assertTrue(calls.contains("closeDevice")); // the opened device is closed with the app
    }

    @Test
    public void theCableIdIsTakenFromTheFirstIncomingMessage() throws Exception {
        start();
        menu(0, 0);
        positive(); // start waiting
        // In 0x59 the high nibble 5 is the cable number and the low nibble 9 marks a note-on, so
        // CableID becomes 5.
        shadowOf(connection()).writeIncomingData(new byte[]{0x59, (byte) 0x90, 60, 1});
        await(() -> toast().startsWith("Cable ID set"));
        assertEquals(5, globals().getInt("CableID", -1));
    }

    @Test
    public void helpOpensEachTabsPageAndCreditsOfferToDonate() {
        start();
        int[][] tabs = {{1, 3, 5}, {2, 4, 6}, {3, 5, 3}}; // drawer row, menu id, help page
        for (int[] tab : tabs) {
            drawer(tab[0]);
            menu(tab[1], 35);
            // The help intent carries the page number in CONFIGURATOR_MODE.
            assertEquals(tab[2], shadowOf(activity).getNextStartedActivity().getIntExtra("CONFIGURATOR_MODE", -1));
        }
        // Item 40 opens the credits, and their positive button starts a view intent with an https
        // address.
        menu(0, 40);
        positive(); // donate
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals("https", donate.getData().getScheme());
    }

    @Test
    public void aUsbDeviceDetachedAndAttachedAgainIsFollowed() {
        start();
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
        // The detach broadcast is sent after the device has left the USB manager, as in the SysEx
        // test.
        shadowOf((UsbManager) activity.getSystemService(UsbManager.class)).removeUsbDevice(usbDevice);
        activity.sendBroadcast(detached);
        idle();
        assertNull(activity.myGetMidiOutputDevice());
        // After the detach there is no output device, and both the toast and the title say so.
        assertEquals("No device", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("DEFAULT* -- No device", activity.getTitle().toString());

        // true grants permission for the device. The attach broadcast then brings the name back,
        // read again from the descriptors and ending in "/".
        shadowOf((UsbManager) activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbDevice, true);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        idle();
        assertEquals("Maker -- Synth/", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("DEFAULT* -- Maker -- Synth/", activity.getTitle().toString());
    }
}
