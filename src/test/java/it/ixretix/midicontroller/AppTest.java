/*
 * Base for the app's Robolectric tests. start attaches a constructed USB MIDI device and brings
 * MidiCommanderDrawer up, and the helpers then act as a user does on menu entries, drawer rows,
 * dialogs, list rows and touches. next and returnFrom work as a pair through the started and
 * caller fields: one opens the screen the app requested, the other feeds its result back. sent
 * reads the bytes the app wrote to the device, and each helper runs the main looper so posted work
 * is finished before the test checks anything.
 */
package it.ixretix.midicontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts the app as Android would, with a USB MIDI device attached, and reads what it sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedUsbConnection.class)
public abstract class AppTest {
    /**
     * Set by start; most helpers need start to have run first.
     */
    protected ActivityController<MidiCommanderDrawer> controller;
    protected MidiCommanderDrawer activity;
    protected UsbDevice usbDevice;
    /**
     * Filled by next and read by returnFrom: the intent that started the screen and the activity
     * that asked for it.
     */
    private Intent started;
    private Activity caller;

    /**
     * A USB device with a MIDI streaming interface and a bulk IN and OUT endpoint.
     */
    public static UsbDevice usbMidiDevice(String path) {
        // Address 0x01 is an OUT endpoint and 0x81 an IN endpoint, since bit 7 gives the direction
        // in USB; both take 64-byte packets.
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // Audio class with subclass 3, the USB MIDI streaming subclass.
        UsbInterface midi = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        midi.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{midi});
        // The UsbDevice constructor is hidden from apps, so it is called by reflection; the
        // arguments must match its parameters in type and order, and the serial reader answers
        // null to every call.
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, path), ClassParameter.from(int.class, 0x0582),
                ClassParameter.from(int.class, 0x0001), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "Maker"),
                ClassParameter.from(String.class, "Synth"), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, java.lang.reflect.Proxy.newProxyInstance(
                        AppTest.class.getClassLoader(), new Class<?>[]{android.hardware.usb.IUsbSerialReader.class}, (proxy, method, args) -> null)),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    protected MidiCommanderDrawer start() {
        usbDevice = usbMidiDevice("/dev/bus/usb/001/002");
        // Attached before the activity is built, so the device is present while the activity goes
        // through setup.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(usbDevice, true);
        controller = Robolectric.buildActivity(MidiCommanderDrawer.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Chooses the options-menu entry with this id and order, as a user's tap does.
     */
    protected void menu(int id, int order) {
        RoboMenu menu = new RoboMenu(activity);
        // The app's onPrepareOptionsMenu fills the menu, so the entries appear as they would
        // before the menu is shown.
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(find(menu, id, order));
        idle();
    }

    private static MenuItem find(Menu menu, int id, int order) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Id and order together pick the entry. An entry with a submenu is never a match
            // itself; its submenu is searched depth-first.
            if (item.getItemId() == id && item.getOrder() == order && !item.hasSubMenu()) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem inner = find(item.getSubMenu(), id, order);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /**
     * Taps the drawer row at position.
     */
    protected void drawer(int position) {
        // The drawer fragment's view is the ListView it built, so the row is clicked with a
        // freshly made row view.
        ListView list = (ListView) MidiCommanderDrawer.mNavigationDrawerFragment.getView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the rotary tab builds itself after 10 ms
    }

    /**
     * Starts the activity the app asked for last, with the intent it built.
     */
    protected <T extends Activity> T next(Class<T> type) {
        return next(activity, type);
    }

    /**
     * Starts the activity that caller asked for last.
     */
    protected <T extends Activity> T next(Activity caller, Class<T> type) {
        this.caller = caller;
        // getNextStartedActivity removes the intent from the queue, so each call takes the next
        // request.
        started = shadowOf(caller).getNextStartedActivity();
        // The screen gets the app's own intent, extras and all, and runs until it is resumed.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Hands the screen's result back to the app, as Android does when the screen finishes.
     */
    protected void returnFrom(Activity screen) {
        // next must have run for this caller; receiveResult delivers the screen's result code and
        // intent to the caller, as a finished request would.
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /**
     * Chooses entry index of a screen's own options menu.
     */
    protected static void screenMenu(Activity screen, int index) {
        RoboMenu menu = new RoboMenu(screen);
        // A screen's menu comes from onCreateOptionsMenu, and the entry is chosen by position, not
        // by id.
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.getItem(index));
        idle();
    }

    /**
     * Sets the text of the input of the open dialog and presses OK.
     */
    protected static void answer(String text) {
        ((android.widget.EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(text);
        positive();
    }

    protected static ListView list(Activity screen) {
        // These screens set a bare ListView as their content, and it becomes the first child of
        // the content frame.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Taps row position of a screen whose content is a list.
     */
    protected static void pick(Activity screen, int position) {
        // The list listeners here use only the position, so no row view is passed.
        list(screen).performItemClick(null, position, position);
        idle();
    }

    /**
     * Waits for the USB reader thread to hand on what the device sent, until done says so.
     */
    protected static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 10 ms, about two seconds; each round runs the main looper, so work
        // the reader thread posted is done before done is checked again.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Dispatches one touch event of a gesture that began at downTime.
     */
    protected static void touch(View view, long downTime, int action, float x, float y) {
        // metaState is 0 and the event time is now, so the later events of a gesture carry its
        // original downTime.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        idle();
    }

    /**
     * A finger going down on, or lifting from, a button.
     */
    protected static void touch(View button, int action) {
        touch(button, SystemClock.uptimeMillis(), action, 1, 1);
    }

    protected static void idle() {
        // Runs everything due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected UsbDeviceConnection connection() {
        return activity.myGetMidiOutputDevice().getUsbConnection();
    }

    /**
     * The USB-MIDI packets sent to the device since the last call, in hex, waiting up to two
     * seconds for the given number of packets (none: what is there now).
     */
    protected String sent(int packets) throws IOException, InterruptedException {
        return sent(connection(), packets);
    }

    /**
     * The same for one connection of several.
     */
    protected static String sent(UsbDeviceConnection connection, int packets) throws IOException, InterruptedException {
        // The shadow connection's stream of bytes the app wrote; reading consumes them, which
        // gives the since-last-call behaviour.
        InputStream in = shadowOf(connection).getOutgoingDataStream();
        StringBuilder out = new StringBuilder();
        // n counts bytes across rounds. USB-MIDI packets are four bytes, so a space goes between
        // packets: bytes 01 to 08 read as 01020304 05060708.
        for (int i = 0, n = 0; i < 200; i++) {
            idle();
            while (in.available() > 0) {
                out.append(n > 0 && n % 4 == 0 ? " " : "").append(String.format("%02X", in.read()));
                n++;
            }
            // With packets 0 the loop stops after the first round and returns what was already
            // sent; otherwise it waits at most 200 rounds of 10 ms.
            if (n >= packets * 4) {
                break;
            }
            Thread.sleep(10);
        }
        return out.toString();
    }

    protected static SharedPreferences setups() {
        // Opened by literal name on the test application, so tests can seed or inspect stored
        // values without an activity.
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "it.ixretix.midiController.Preferences", Context.MODE_PRIVATE);
    }

    protected static SharedPreferences globals() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "it.ixretix.midicontroller.global_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Sets the value of the open number picker dialog and presses OK.
     */
    protected static void pickValue(int value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The text of the latest toast, plain or the app's own coloured one.
     */
    protected static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Empty when no toast has been shown. Toasts built by Util.addToast have a TextView as
        // their view, so their text is read from it.
        return toast == null ? "" : toast.getView() instanceof android.widget.TextView
                ? ((android.widget.TextView) toast.getView()).getText().toString()
                : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    protected static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Long-presses view in edit mode and taps the context menu entry at index.
     */
    protected static void contextMenu(View view, int index) {
        view.performLongClick();
        idle();
        // The long press opens the menu as a list dialog; index counts its rows from 0.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        idle();
    }
}
