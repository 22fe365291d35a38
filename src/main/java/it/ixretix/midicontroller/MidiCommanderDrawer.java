/*
 * Hosts the five control pages in a navigation drawer and connects them to MIDI hardware through
 * one of two input stacks: the platform MidiManager or the USB driver library. The MMDrivers
 * global preference chooses the stack, and BLE output can be added on top of either. Both stacks
 * forward every input callback to one MidiMessagesReceiver, which drives the monitor, MIDI learn,
 * cable ID capture, knob and drawbar feedback and MIDI thru. Driver callbacks run off the UI
 * thread, so screen changes are posted to midiInputEventHandler as numbered messages. Setups share
 * one SharedPreferences file, and each key starts with the "name*" prefix held in
 * currentPreferencePrefix. Menu actions rename, duplicate, export, import, back up and restore
 * setups with object streams. onCreate must run first, because it sets singleton, both preference
 * files, the driver stack and the static fragment references that most other methods use.
 */
package it.ixretix.midicontroller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.ixretix.midicontroller.fragments.ButtonsFragment;
import it.ixretix.midicontroller.fragments.DrawbarsFragment;
import it.ixretix.midicontroller.fragments.MidiMonitorFragment;
import it.ixretix.midicontroller.fragments.RotaryFragment;
import it.ixretix.midicontroller.fragments.XYPadsFragment;
import it.ixretix.midicontroller.graphics.ToastType;
import it.ixretix.midicontroller.graphics.Util;
import it.ixretix.midicontroller.graphics.VerticalSeekBar;
import it.ixretix.midicontroller.graphics.VerticalSeekBarReverse;
import it.ixretix.midicontroller.midi.BLE;
import it.ixretix.midicontroller.midi.KnobSpec;
import it.ixretix.midicontroller.midi.MidiDriverAutonomous;
import it.ixretix.midicontroller.midi.MyMMmidiReceiver;
import it.ixretix.midicontroller.midi.MyMMmidiSender;
import it.ixretix.midicontroller.midi.WhichMidiDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.kshoji.blemidi.util.BleUtils;
import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

/**
 * Serves as the drawer's callback target. The live instance is kept in singleton so that
 * fragments, dialogs and background tasks can reach it through getMidiCommanderTabbed. Most
 * members are static or shared with the driver threads, so a recreated activity takes over the
 * fragment references and flags that the previous instance left behind.
 */
public class MidiCommanderDrawer extends MidiDriverAutonomous implements NavigationDrawerFragment
        .NavigationDrawerCallbacks {

    /**
     * The same key is used in the saved-instance Bundle and in globalPrefs. The drawer position
     * therefore survives both a configuration change, through the Bundle, and a back-key exit,
     * through onKeyUp writing the preference.
     */
    protected static final String ACTIVE_TAB = "ACTIVE_TAB";
    protected static final String MAIN_ACTIVITY = "MIDI_COMMANDER";

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    public static NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title.
     */
    private CharSequence mTitle;


    /**
     * Filled in onCreate from the drawer's fragment array, using index 0 for buttons, 1 for
     * drawbars, 2 for rotaries, 3 for XY pads and 4 for the monitor. Several paths in the handler,
     * the receiver and onActivityResult use these without a null check, so they must be assigned
     * before any menu result or input event arrives.
     */
    public static ButtonsFragment buttonsFragment;
    public static DrawbarsFragment drawbarsFragment;
    public static RotaryFragment rotaryFragment;
    public static XYPadsFragment xyPadsFragment;
    public static MidiMonitorFragment midiMonitorFragment;
    /**
     * Holds the running WaitMIDImsg task so the progress dialog's cancel listener, built inside
     * the task, can reach it and call cancel(true).
     */
    static AsyncTask<Void, Void, Void> wmm;
    SubMenu bleSubMenu;

    /**
     * The toast last shown through handler message 5. It is passed back into Util.addToast on the
     * next message 5, and the result replaces it.
     */
    static Toast myToast = null;


    /**
     * Non-null only while the native MidiManager stack is in use. setUpOldMidiDrivers sets it back
     * to null, and many methods test it to choose the native path.
     */
    private MidiManager mMidiManager;
    /**
     * Non-null only while the USB driver library stack is in use. setUpMMDrivers closes it and
     * sets it to null. myGetMidiOutputDevice, and through it MIDI thru, only produce output
     * through this driver.
     */
    private UsbMidiDriver usbMidiDriver;
    /**
     * USB devices reported as attached by the library driver. The attach and detach callbacks lock
     * on the set itself before changing it, because the library calls them from its own threads.
     */
    private Set<UsbDevice> usbDevices = new HashSet<>();

    /**
     * Native devices opened so far. openAllMidiDevices replaces it with an empty list, and the
     * open callbacks add to it later on the main looper. Right after a (re)open it can still be
     * empty even when devices are attached.
     */
    public List<MidiDevice> midiOpenedDevices;
    /**
     * Device infos known to the MidiManager, in the order they were found or added.
     * myGetMidiDeviceInfo indexes it with currentlySelectedDevice. It is null after a switch back
     * to the library stack.
     */
    private List<MidiDeviceInfo> midiConnectedDevicesInfo;

    /**
     * The native-stack receiver. It is created once, on the first setUpMMDrivers, and connected to
     * output port 0 of every device that opens.
     */
    MyMMmidiReceiver receiver;
    /**
     * The one handler that both driver stacks forward to. It is created in onCreate before either
     * stack is set up, so no forwarded callback can find it null.
     */
    MidiMessagesReceiver mmr;
    /**
     * globalPrefs holds app-wide values: CableID, MIDI in mode, test mode, last loaded setup,
     * active tab and drawbar preset state. sharedPrefs holds every setup at once, separated by key
     * prefix.
     */
    public SharedPreferences globalPrefs;
    public SharedPreferences sharedPrefs;

    /**
     * Item ids for the options menu.
     */
    private final static int MENU = 0;
    /**
     * Item ids for the options menu. MENU (0) is also the group id of every entry, and item id 0
     * is shared by many top-level entries, which onOptionsItemSelected tells apart by their order
     * value.
     */
    private final static int MENU_EXT = 1;
    private final static int MENU_EDIT = 2;
    private final static int MENU_DB = 3;
    private final static int MENU_ROT = 4;
    private final static int MENU_PAD = 5;

    private final static int MENU_BLE = 6;
    private final static int SUB_MENU_BLE = 7;

    /**
     * Null until the first BLE scan from the menu. It is replaced by a new instance on each scan
     * and set back to null in onDestroy.
     */
    public BLE ble; // BLE connection

    /**
     * Cleared when the adapter reports STATE_OFF and set to false in onCreate. No code here sets
     * it to true.
     */
    private boolean bluetoothActivatedByUser;
    /**
     * Request codes for startActivityForResult. CREATE_FILE is shared by the document-tree picker
     * and the create-document picker, and onActivityResult treats both as a finished backup
     * target.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1001; // callback for permissions requests
    private static final int CREATE_FILE = 5555;
    private static final int PICK_BACKUP_FILE = 5556;

    // classes that may appear in setup and backup files (preference maps)
    private static final Set<String> SETUP_FILE_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.Number",
            "java.lang.Boolean", "java.lang.Integer", "java.lang.Long",
            "java.lang.Float", "java.lang.String"));


    /**
     * The loaded setup's name followed by "*", for example "DEFAULT*". Every key of that setup
     * begins with it. Because "*" ends the name, setup names are refused when they contain an
     * asterisk.
     */
    public static String currentPreferencePrefix;
    /**
     * -1 means no button has been pressed yet. The value is restored from the saved Bundle in
     * onCreate.
     */
    public int lastPressedButton;
    /**
     * Set at the start of every onCreate. Dialogs and AsyncTasks use it as their Context instead
     * of capturing an activity reference.
     */
    private static MidiCommanderDrawer singleton;

    /**
     * Index of the selected device in the active stack's list. Readers clamp it with Math.max(0,
     * …), so negative values act as 0. onCreate and native device removal reset it to 0.
     */
    public static int currentlySelectedDevice;
    public static int currentlySelectedBLEDevice;
    /**
     * Empty means "use the first opened native device". getSelectedMidiDevice then fills in that
     * device's name, and later lookups match by this name rather than by position.
     */
    public static String currentlySelectedDeviceName = "";

    public static boolean logOnDevice;
    /**
     * When true, onCreate deletes the previous Logfile.txt so each run starts a fresh log.
     */
    public static boolean logOnDeviceZero = true;
    public static boolean logPreferences = true;


    /**
     * Restored from the saved Bundle in onCreate. onSaveInstanceState writes the buttons
     * fragment's current filter values under the same keys, so these fields carry the fragment's
     * state across a recreation.
     */
    public String midiFilterS;
    public boolean PCFilter;
    public boolean CCFilter;


    // MIDI_IN_MODE:  0 = DISABLED
    // MIDI_IN_MODE:  1 = MONITOR ONLY
    // MIDI_IN_MODE:  2 = THROUGH
    public static int MIDI_IN_MODE;

    /**
     * Read from the TestMode global preference in onCreate and again when the settings activity
     * returns. While true, the sysex, cable ID and learn actions report no device, and thru sends
     * nothing.
     */
    public static boolean DEVELOP_MODE; // true: no MIDI communication
    /**
     * True only while the monitor page is selected. Every monitor message in MidiMessagesReceiver
     * also requires it, so events are not formatted or posted when the monitor is not shown.
     */
    public static boolean MIDI_MONITOR;
    /**
     * Per-type monitor switches, toggled by the checkPC, checkCC, checkNOTE and checkOTHER
     * handlers. Pitch wheel follows CCmonitor, and sysex, aftertouch and the remaining event types
     * follow OTHERmonitor, which starts off.
     */
    public static boolean PCmonitor;
    public static boolean CCmonitor;
    public static boolean NOTEmonitor;
    public static boolean OTHERmonitor;

    /**
     * Set by the WaitMIDImsg background loop and cleared by the first note, CC, program change or
     * pitch wheel event. That event's cable number is stored as CableID.
     */
    boolean waitMIDImsg;

    // for MIDI Learn
    boolean learningMIDI;
    /**
     * Flat list of recorded MIDI events: type code, cable, then the event's fields. The driver
     * threads add to it while the stop dialog reads it, so it is a copy-on-write list.
     */
    List<String> midiLearnData;
    /**
     * Created in onCreate with the singleton as Context. Handler message 7 shows it and message 8
     * dismisses it.
     */
    private ProgressDialog progDialogSendMidiLearn;

    // used to advertise changes to Edit Icon
    MenuItem modify;

    /**
     * Whether the pages are in edit mode. onCreate and every onPrepareOptionsMenu reset it to
     * false, and menu order 37 and setEdit change it.
     */
    static boolean editOn;

    /**
     * Progress task for the current BLE scan. Setting cancelBleScanTask to true ends its wait
     * early; searchForBLE clears the flag at each scan start.
     */
    public BLEScan bleScanTask;
    public boolean cancelBleScanTask;

    /**
     * Kept so onDestroy can pass the same instance to unregisterDeviceCallback.
     */
    MidiManager.DeviceCallback midiManagerCallback;

    /**
     * Reacts to Bluetooth adapter state changes. The receiver is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // BluetoothAdapter.ERROR is returned when the extra is missing, and it matches
                // none of the cases below, so such an intent is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i("MIDI COM DRAW", "BLE BLUETOOTH OFF:");
                        bluetoothActivatedByUser = false;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i("MIDI COM DRAW", "BLE BLUETOOTH TURNING OFF:");
                        // The BLE connection is ended as soon as the adapter starts turning off.
                        // The ble reference itself is kept, so later null checks still see an
                        // instance.
                        if (ble != null) {
                            Log.i("MIDI COM DRAW", "BLE BLUETOOTH....TERMINATING");
                            ble.terminate();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("MIDI COM DRAW", "BLE BLUETOOTH ON");
                        if (bluetoothActivatedByUser) {
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i("MIDI COM DRAW", "BLE BLUETOOTH TURNING ON");
                        break;
                }
            }
        }
    };

    /**
     * Registered in onCreate for the service-state broadcast. It only reads the airplane mode flag
     * and logs it; nothing else changes.
     */
    private final BroadcastReceiver mFlightModeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Below API 17 the flag is read from Settings.System, and from 17 on from
            // Settings.Global. A missing setting reads as 0, which counts as off.
            boolean isAirplaneModeOn = Build.VERSION.SDK_INT < 17 ? android.provider.Settings.System.getInt(
                    context.getContentResolver(),
                    android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0
                    : android.provider.Settings.Global.getInt(context.getContentResolver(),
                    android.provider.Settings.Global.AIRPLANE_MODE_ON, 0)
                    != 0;
            if (isAirplaneModeOn) {
                Log.i("MIDI COM DRAW", "BLE FLIGHT MODE ON");

            } else {
                Log.i("MIDI COM DRAW", "BLE FLIGHT MODE OFF");
            }
        }
    };


    /**
     * Resets the drawbar preset state, puts the paged fragments back on page 1, reloads only the
     * visible page for the current prefix and refreshes the title. Import, restore and the setup
     * activities (request codes 2 to 4) call it after the stored setups change.
     */
    public void loadPreferences() {
        // default to first page
        mNavigationDrawerFragment.resetDBTitle();
        // commit() writes at once, so a fragment reloading in the next lines already sees no
        // drawbar preset loaded and not modified.
        globalPrefs.edit().putString(getResources().getString(R.string.GP_DB_PREF_LOADED), "")
                .commit();
        globalPrefs.edit().putBoolean(getResources().getString(R.string.GP_DB_PREF_MODIFIED),
                false).commit();
        if (buttonsFragment != null) {
            buttonsFragment.setCurrentPage(1);
        }
        if (rotaryFragment != null) {
            rotaryFragment.setCurrentPage(1);
        }
        if (drawbarsFragment != null) {
            drawbarsFragment.setCurrentPage(1);
        }

        // Positions 0 to 3 map to buttons, drawbars, rotaries and XY pads. The monitor at position
        // 4 has nothing to reload.
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 0) {
            buttonsFragment.loadPreferences(currentPreferencePrefix);
        }
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 1) {
            drawbarsFragment.loadPreferences(currentPreferencePrefix);
        }
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 2) {
            rotaryFragment.loadPreferences(currentPreferencePrefix);
        }
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 3) {
            xyPadsFragment.loadPreferences(currentPreferencePrefix);
        }

        resetTitle(false);
    }

    /**
     * Builds the title as "prefix -- device". The USB name comes from the library driver or, when
     * the native manager exists, from the selected native info, which wins. Unless that name
     * equals the no_device string, it is joined with the BLE name as "usb/ble". For example, a USB
     * device "Synth" with no BLE output gives "DEFAULT* -- Synth/". With toast true, the device
     * string is also shown in a short toast.
     */
    void resetTitle (boolean toast) {
        Log.i("MIDI COM DRAW", "ZZZ OPENING....RESET TITLE??");
        String nameUSB = "";
        String nameBLE = "";
        if (usbMidiDriver != null) {
            nameUSB = deviceName(myGetMidiOutputDevice());
        }
        // When both stacks are non-null, the native manager's name replaces the library driver's
        // name.
        if (mMidiManager != null) {
            nameUSB = deviceName(myGetMidiDeviceInfo());
        }
        if (ble != null) {
            Log.i("MIDI COM DRAW", "ZZZ resetTitle....forse abbiamo un nome 1");
            if (ble.getCurrentlySelectedBleMidiOutputDevice() != null) {
                nameBLE = ble.getCurrentlySelectedBleMidiOutputDevice().getDeviceName();
                Log.i("MIDI COM DRAW", "ZZZ resetTitle....abbiamo un nome 1: " + nameBLE);
            }
        }

        // The no_device string is compared literally. Only a USB name different from it is put in
        // front of the BLE name.
        if (!nameUSB.equals(getResources().getString(R.string.no_device))) {
            nameBLE = nameUSB+ "/" + nameBLE;
        }
        final String displayStringF = nameBLE.isEmpty() ?
                getResources().getString(R.string.no_device) : nameBLE;

        // Device callbacks, BLE scan completion and background tasks all call resetTitle, so
        // setTitle and the toast are posted to the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                setTitle(currentPreferencePrefix + " -- " + displayStringF);
                if (toast) {
                    Toast.makeText(getApplicationContext(), displayStringF, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }


    /**
     * Clamps the selection to at least 0 and falls back to the first info when the index is past
     * the end. For example, with 3 infos and a selection of 5 it returns infos[0]. Returns null
     * when the list is empty. It expects the native stack's list to exist.
     */
    public MidiDeviceInfo myGetMidiDeviceInfo () {

        int currentDevice = Math.max(0, currentlySelectedDevice);
        if (midiConnectedDevicesInfo.isEmpty()) {
            return null;
        }
        Log.i("MCD", "HAS NATIVE MIDI myGetMidiDeviceInfo: posizione " + currentDevice + "-" + midiConnectedDevicesInfo.size());
        if (currentDevice < midiConnectedDevicesInfo.size()) {
            return midiConnectedDevicesInfo.get(currentDevice);
        } else {
            return midiConnectedDevicesInfo.get(0);
        }
    }

    /**
     * Resolves the native device by name because the opened list fills asynchronously, in whatever
     * order the open callbacks arrive. No opened devices clears the name and returns null. An
     * empty name adopts the first opened device and records its name. A name that matches none of
     * the opened devices returns null and keeps the name.
     */
    private MidiDevice getSelectedMidiDevice() {
        MidiDevice res = null;
        if (midiOpenedDevices == null || midiOpenedDevices.isEmpty()) {
            currentlySelectedDeviceName = "";
            return res;
        }

        if (currentlySelectedDeviceName.isEmpty()) {
            currentlySelectedDeviceName = deviceName(midiOpenedDevices.get(0).getInfo());
            return midiOpenedDevices.get(0);
        } else {
            // let's see if can find device
            for (MidiDevice d : midiOpenedDevices) {
                Log.i("MCD", "CZCZ impostando currently name: " + deviceName(d.getInfo()) + ":" + currentlySelectedDeviceName);
                if (deviceName(d.getInfo()).equals(currentlySelectedDeviceName)) {
                    res = d;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Get the USB/BLE/Native MIDI device plugged
     *
     * @param device USB device
     * @param whichMidiDriver return driver properties
     */
    public void whichUSBDriver(Object device, WhichMidiDriver whichMidiDriver) {
        // A null device means "the current selection". The BLE slot takes the selected BLE output
        // or null. Then, depending on the stack, either a native sender on CableID (default 0) or
        // the library's selected USB output is set. Callers treat all three slots being null as
        // "no device".
        if (device == null) {
            // we want the first one plugged
            if (ble != null) {
                whichMidiDriver.setMidiOutputDeviceBLE(ble.getCurrentlySelectedBleMidiOutputDevice());
            } else {
                whichMidiDriver.setMidiOutputDeviceBLE(null);
            }
            // let's check if we are using new Midi architecture
            if (GenericUtils.getIsNativeMIDIinUse()) {
                whichMidiDriver.setMidiOutputDeviceUSB(null);
                // getSelectedMidiDevice may record a new selected name as a side effect when none
                // was set.
                MidiDevice selectedMidiDevice = getSelectedMidiDevice();
                if (selectedMidiDevice != null) {
                    Log.i("MCD", "FOFOFO setto midi input port...." + currentlySelectedDevice + ":"+ midiOpenedDevices.size() + ":" + currentlySelectedDeviceName);
                    whichMidiDriver.setMmInputPort(MyMMmidiSender.getInstance(globalPrefs.getInt("CableID", 0),
                            selectedMidiDevice,this));
                } else {
                    whichMidiDriver.setMmInputPort(null);
                }
            } else {
                // old MIDI drivers
                whichMidiDriver.setMmInputPort(null);
                whichMidiDriver.setMidiOutputDeviceUSB(myGetMidiOutputDevice());
            }

        } else {
            // An explicit device fills only the slot for its own type and clears the other; the
            // BLE slot is left as the WhichMidiDriver instance had it.
            if (device instanceof MidiOutputDevice) {
                whichMidiDriver.setMmInputPort(null);
                whichMidiDriver.setMidiOutputDeviceUSB((MidiOutputDevice) device);
            }
            if (device instanceof MidiDevice) {
                whichMidiDriver.setMidiOutputDeviceUSB(null);
                // A native device is used only if it is among the devices this activity opened;
                // otherwise no sender is created for it.
                if (midiOpenedDevices.contains((MidiDevice) device)) {
                    whichMidiDriver.setMmInputPort(MyMMmidiSender.getInstance(globalPrefs.getInt("CableID", 0),
                            (MidiDevice) device, this));
                } else {
                    whichMidiDriver.setMmInputPort(null);
                }
            }
        }
    }

    // selected MIDI device
    public MidiOutputDevice myGetMidiOutputDevice () {

        // Walks the library driver's output set, counting positions until the clamped selection is
        // reached. With outputs A and B and a selection of 1: A leaves count at 0, then count
        // becomes 1, and B matches and is returned. Unlike myGetMidiDeviceInfo there is no
        // fallback, so an index past the end, or no library driver, returns null.
        if (usbMidiDriver == null) {
            return null;
        }
            Set<MidiOutputDevice> midiOutputDevices = usbMidiDriver.getMidiOutputDevices();
            int currentDevice = Math.max(0, currentlySelectedDevice);

            appendLog(getResources().getString(R.string.extStoragePrefDirname),null,"MIDI DRIVER AUTONOMOUS -- Selected Device: " + currentDevice + "PRIMA IF");
            int count = 0;
            appendLog(getResources().getString(R.string.extStoragePrefDirname),null,"MIDI DRIVER AUTONOMOUS -- Selected Device: " + currentDevice + "DOPO IF");
            for (MidiOutputDevice device : midiOutputDevices) {
                if (count == currentDevice) {
                    if (device != null) {
                        return device;
                    }
                } else {
                    count++;
                }
            }

        return null;
    }

    // all MIDI devices
    public Set<MidiOutputDevice> myGetAllMidiOutputDevice () {
        // Exposes the library driver's live set of outputs. It is null on the native stack.
        if (usbMidiDriver != null) {
            return usbMidiDriver.getMidiOutputDevices();
        } else {
            return null;
        }
    }

    /*
     * Preference accessor methods.
     */
    public int nbuttons() {
        // Setup keys are the prefix followed by a resource suffix, for example "DEFAULT*" plus
        // NBUTTONS_PREFIX. A setup that never stored the count gets 20 buttons.
        return sharedPrefs.getInt(currentPreferencePrefix + getResources().getString(R
                .string.NBUTTONS_PREFIX), 20);
    }

    public int maxShownButtons() {
        // Defaults to the total button count, so all buttons show unless a smaller limit is
        // stored.
        return sharedPrefs.getInt(currentPreferencePrefix + getResources().getString(R
                .string.MAXSHOW_NBUTTONS_PREFIX), nbuttons());
    }

    public int ndrawbars() {
        // Drawbar count and shown-drawbar limit both default to 9.
        return sharedPrefs.getInt(currentPreferencePrefix + getResources().getString(R
                .string.NDRAWBARS_PREFIX), 9);
    }

    public int maxShownDrawbars() {
        return sharedPrefs.getInt(currentPreferencePrefix + getResources().getString(R
                .string.MAXSHOW_NDRAWBARS_PREFIX), 9);
    }

    public int maxShownRotarys() {

        // The default caps the shown rotaries at 12. For example, 16 stored rotaries with no limit
        // show 12, and 8 show 8.
        return sharedPrefs.getInt(currentPreferencePrefix + getResources().getString(R
                .string.MAXSHOW_NROTARYS_PREFIX), Math.min(12, nrotarys()));
    }

    public int nrotarys() {
        // The fallback count comes from the NROTARY integer resource when the setup has no value.
        return sharedPrefs.getInt(currentPreferencePrefix + getResources().getString(R
                .string.NROTARYS_PREFIX), getResources().getInteger(R.integer.NROTARY));
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back saves the drawer position to globalPrefs before the default handling closes the
        // activity, so onCreate can find it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            globalPrefs.edit().putInt(ACTIVE_TAB, mNavigationDrawerFragment
                    .getmCurrentSelectedPosition()).commit();
            return super.onKeyUp(keyCode, event);
        }

        // keyboardValuesArray is keyed by key code and holds the button numbers mapped to that
        // key. indexOfKey is negative when the key has no mapping. This line needs buttonsFragment
        // to be set.
        if (buttonsFragment.keyboardValuesArray.indexOfKey(keyCode) >= 0) {
            ListIterator<Integer> it = buttonsFragment.keyboardValuesArray.get(keyCode)
                    .listIterator();
            while (it.hasNext()) {
                int buttonNumber = it.next();
                Log.i("MIDI COM DRAW", "EVENT: " + keyCode);
                // Each mapped button is posted as message 3, the same route a program change on
                // the buttons page takes, which ends in buttonClick with the current USB output.
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 3,
                        buttonNumber));
            }

        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Builds the native-stack receiver as an adapter that passes every callback to mmr with the
     * same arguments. mmr is assigned in onCreate before setUpMMDrivers runs, so no forwarded
     * event finds it missing.
     */
    private void createMMReceiver () {
        // The MIDI receiver that will receive and process MIDI messages
        receiver = new MyMMmidiReceiver() {

            @Override
            public void onMidiMiscellaneousFunctionCodes(int cable, int byte1, int byte2, int byte3) {
                mmr.onMidiMiscellaneousFunctionCodes(cable, byte1, byte2, byte3);
            }

            @Override
            public void onMidiCableEvents(int cable, int byte1, int byte2, int byte3) {
                mmr.onMidiCableEvents(cable, byte1, byte2, byte3);
            }

            @Override
            public void onMidiSystemCommonMessage(int cable, byte[] bytes) {
                mmr.onMidiSystemCommonMessage(cable, bytes);
            }

            @Override
            public void onMidiSystemExclusive(int cable, byte[] systemExclusive) {
                mmr.onMidiSystemExclusive(cable, systemExclusive);
            }

            @Override
            public void onMidiNoteOff(int cable, int channel, int note, int velocity) {
                mmr.onMidiNoteOff(cable, channel, note, velocity);
            }

            @Override
            public void onMidiNoteOn(int cable, int channel, int note, int velocity) {
                mmr.onMidiNoteOn(cable, channel, note, velocity);
            }

            @Override
            public void onMidiPolyphonicAftertouch(int cable, int channel, int note, int pressure) {
                mmr.onMidiPolyphonicAftertouch(cable, channel, note, pressure);
            }

            @Override
            public void onMidiControlChange(int cable, int channel, int function, int value) {
                mmr.onMidiControlChange(cable, channel, function, value);
            }

            @Override
            public void onMidiProgramChange(int cable, int channel, int program) {
                mmr.onMidiProgramChange(cable, channel, program);
            }

            @Override
            public void onMidiChannelAftertouch(int cable, int channel, int pressure) {
                mmr.onMidiChannelAftertouch(cable, channel, pressure);
            }

            @Override
            public void onMidiPitchWheel(int cable, int channel, int amount) {
                mmr.onMidiPitchWheel(cable, channel, amount);
            }

            @Override
            public void onMidiSingleByte(int cable, int byte1) {
                mmr.onMidiSingleByte(cable, byte1);
            }

            @Override
            public void onMidiRPNReceived(int cable, int channel, int function, int value, int controllerType) {
                mmr.onMidiRPNReceived(cable, channel, function, value, controllerType);
            }

            @Override
            public void onMidiNRPNReceived(int cable, int channel, int function, int value, int controllerType) {
                mmr.onMidiNRPNReceived(cable, channel, function, value, controllerType);
            }
        };

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters. singleton must be set before the ProgressDialog, which gets its
        // Context from getMidiCommanderTabbed. mmr and both preference files must exist before a
        // driver stack starts. setContentView must come before the drawer fragment lookup.
        super.onCreate(savedInstanceState);
        singleton = this;
        progDialogSendMidiLearn = new ProgressDialog(getMidiCommanderTabbed());
        // Shows the change log dialog when ChangeLog reports this as the first run.
        ChangeLog cl = new ChangeLog(this);
        if (cl.firstRun())
            cl.getLogDialog().show();

        // Both receivers registered here are unregistered in onDestroy; the calls must stay
        // paired.
        IntentFilter blueFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothBroadcastReceiver, blueFilter);

        IntentFilter flightFilter = new IntentFilter("android.intent.action.SERVICE_STATE");
        registerReceiver(mFlightModeBroadcastReceiver, flightFilter);

        bluetoothActivatedByUser = false;
        ble = null;
        mmr = new MidiMessagesReceiver();

        sharedPrefs = getSharedPreferences("it.ixretix.midiController.Preferences",
                Context.MODE_PRIVATE);
        globalPrefs = getSharedPreferences("it.ixretix.midicontroller.global_prefs",
                Context.MODE_PRIVATE);
        // MMDrivers selects the stack, and the default false means the USB driver library. The
        // flag is copied into GenericUtils so other classes can test which stack is active.
        boolean hasNativeMIDI = globalPrefs.getBoolean("MMDrivers",false);
        GenericUtils.setIsNativeMIDIinUse(hasNativeMIDI);
        if (GenericUtils.getIsNativeMIDIinUse()) {
            setUpMMDrivers();
        } else {
            Log.i("MCD", "HAS NATIVE MIDI: FALSE");
            setUpOldMidiDrivers();
        }


        appendLog(getResources().getString(R.string.extStoragePrefDirname),
        null,"MidiCommander -- onCreate");

        // Test mode and the MIDI in mode (disabled, monitor only or thru) are read here and again
        // when the settings activity returns with request code 8.
        DEVELOP_MODE = globalPrefs.getBoolean("TestMode", false);
        MIDI_IN_MODE = globalPrefs.getInt(getResources().getString(R.string.GP_MIDIINMODE),
                getResources().getInteger(R.integer.GP_MIDI_IN_OFF));
        File logFile;
        logFile = new File(GenericUtils.getStoragePath(getApplicationContext()) + File.separator +
                getResources().getString(R.string.extStoragePrefDirname),
                "Logfile.txt");

        // ======================== WORKAROUND FOR OLD DIRNAME
        File oldFile = new File(GenericUtils.getStoragePath(getApplicationContext()),
                getResources().getString(R.string.oldExtStoragePrefDirname));
        // rename
        if (oldFile.exists()) {
            // Moves the setup folder from the old directory name to the current one. It only runs
            // while the old directory exists, and the result of renameTo is not checked.
            File newFile = new File(GenericUtils.getStoragePath(getApplicationContext()),
                    getResources().getString(R.string.extStoragePrefDirname));
            oldFile.renameTo(newFile);
        }
        // ========================
        File logFilePref;
        logFilePref = new File(GenericUtils.getStoragePath(getApplicationContext()) + File
                .separator + getResources().getString(R.string
                        .extStoragePrefDirname), "PreferencesLogFile.txt");

        // The preferences log is always deleted at start; the general log only when
        // logOnDeviceZero is true.
        if (logOnDeviceZero) {
            logFile.delete();
        }
        logFilePref.delete();

        // The last loaded setup name plus "*". The default is "DEFAULT*" when no setup has been
        // stored.
        currentPreferencePrefix = globalPrefs.getString(getResources().getString(R.string
                .GP_LASTLOADEDSETUP), "DEFAULT") + "*";
        // Device selection is not restored across starts; both the USB and BLE indexes begin at 0.
        currentlySelectedDevice = 0;
        currentlySelectedBLEDevice = 0;

        Log.i("MIDI COM DRAW", "CUCU CURSELDEV: " + currentlySelectedDevice);
        Log.i("MIDI COM DRAW", "CURSELDEV: " + currentlySelectedBLEDevice);

        setContentView(R.layout.activity_main_drawer);

        editOn = false;
        // The drawer fragment comes from the layout just set. setUp below creates the page
        // fragments that are read out of getFragArray().
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        midiFilterS = "";
        PCFilter = true;
        CCFilter = true;
        lastPressedButton = -1;

        // Set up the drawer.
        int currentTab = 0;
        // A saved Bundle's tab wins and is written back to globalPrefs. Without that key, the
        // stored tab is used. With no Bundle at all, as on a fresh launch, the drawer starts on
        // tab 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ACTIVE_TAB)) {
                currentTab = savedInstanceState.getInt(ACTIVE_TAB);
                globalPrefs.edit().putInt(ACTIVE_TAB, currentTab).commit();
                mNavigationDrawerFragment.setmCurrentSelectedPosition(currentTab);
            } else {
                currentTab = globalPrefs.getInt(ACTIVE_TAB, 0);
            }
            if (savedInstanceState.containsKey("MIDI_FILTER")) {
                midiFilterS = savedInstanceState.getString("MIDI_FILTER");
            }
            if (savedInstanceState.containsKey("PC_FILTER")) {
                PCFilter = savedInstanceState.getBoolean("PC_FILTER");
            }
            if (savedInstanceState.containsKey("CC_FILTER")) {
                CCFilter = savedInstanceState.getBoolean("CC_FILTER");
            }
            if (savedInstanceState.containsKey("LAST_PRESSED_BUTTON")) {
                lastPressedButton = savedInstanceState.getInt("LAST_PRESSED_BUTTON");
            }
        }
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout)
                findViewById(R.id.drawer_layout), currentTab);
        // Fixed index mapping used everywhere else: 0 buttons, 1 drawbars, 2 rotaries, 3 XY pads,
        // 4 monitor.
        buttonsFragment = (ButtonsFragment) mNavigationDrawerFragment.getFragArray()[0];
        drawbarsFragment = (DrawbarsFragment) mNavigationDrawerFragment.getFragArray()[1];
        rotaryFragment = (RotaryFragment) mNavigationDrawerFragment.getFragArray()[2];
        xyPadsFragment = (XYPadsFragment) mNavigationDrawerFragment.getFragArray()[3];
        midiMonitorFragment = (MidiMonitorFragment) mNavigationDrawerFragment.getFragArray()[4];

        // Notes, CC and program changes are monitored by default; the other event types are not.
        PCmonitor = true;
        CCmonitor = true;
        NOTEmonitor = true;
        OTHERmonitor = false;
        waitMIDImsg = false;
        learningMIDI = false;
        midiLearnData = new CopyOnWriteArrayList<>();

        // Missing runtime permissions are checked on Lollipop and later; the rationale dialog is
        // shown before the system request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkAndRequestPermissions();
        }

    }

    /**
     * Switches to the USB driver library. If the native stack was active, its lists are cleared
     * and dropped and the manager reference is set to null. Then a new library driver is built and
     * opened, which makes mMidiManager tests elsewhere take the library path.
     */
    public void  setUpOldMidiDrivers () {
        if (mMidiManager != null) {
            midiConnectedDevicesInfo.clear();
            midiConnectedDevicesInfo = null;
            midiOpenedDevices.clear();
            midiOpenedDevices = null;
            midiManagerCallback = null;
            mMidiManager = null;
        }
        setOldMidiDrivers();
        // open() runs only after setOldMidiDrivers has installed all the callbacks, so attach
        // events reach the overridden methods.
        usbMidiDriver.open();
    }

    /**
     * Switches to the native stack. The receiver is created if needed, and any library driver is
     * closed and dropped. The device callback is registered, the currently attached devices are
     * listed, the selection is reset, and every listed device is opened and connected to the
     * receiver.
     */
    public void setUpMMDrivers () {

        Log.i("MCD", "HAS NATIVE MIDI: TRUE");
        if (receiver == null) {
            createMMReceiver();
        }
        if (usbMidiDriver != null) {
            usbMidiDriver.close();
            usbMidiDriver = null;
        }
        // Open all devices and connect each to the receiver to start receiving MIDI messages

        midiConnectedDevicesInfo = new ArrayList<>();
        // The manager is taken from the application context rather than from this activity.
        mMidiManager = (MidiManager) this.getApplicationContext()
                .getSystemService(MIDI_SERVICE);
        Log.i("MCD", "HAS NATIVE MIDI MANAGER: TRUE");

        // An added device is appended and opened on its own. A removal closes every opened device,
        // resets the selection to the first device and reopens all remaining infos, because the
        // removed device may have been the selected one.
        midiManagerCallback = new MidiManager.DeviceCallback() {

            @Override
            public void onDeviceAdded( MidiDeviceInfo info )
            {
                // Appending keeps the indexes of devices already listed unchanged.
                midiConnectedDevicesInfo.add(info);
                resetTitle(true);

                openMidiDevice(info);

                Log.i("MCD", "FOFO HAS NATIVE MIDI added: " + info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME));

            }

            @Override
            public void onDeviceRemoved( MidiDeviceInfo info )
            {
                midiConnectedDevicesInfo.remove(info);
                // Each opened device is closed before the list is cleared and rebuilt; a close
                // that throws is logged and the loop goes on.
                Iterator it = midiOpenedDevices.iterator();
                while(it.hasNext()){
                    try {
                        ((MidiDevice)it.next()).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                currentlySelectedDeviceName = "";
                currentlySelectedDevice = 0;
                midiOpenedDevices.clear();
                openAllMidiDevices();
                Log.i("MCD", "FOFOFO HAS NATIVE MIDI removed: " + info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME));
                resetTitle(true);

            }

        };

        // Register the callback to monitor attached/detached MIDI devices
        mMidiManager.registerDeviceCallback(midiManagerCallback, null);
        Log.i("MCD", "HAS NATIVE MIDI PRIMA DI ADD ALL: TRUE");

        // Adds the devices attached at this moment to the list that the callback keeps up to date
        // from now on.
        midiConnectedDevicesInfo.addAll(Arrays.asList(mMidiManager.getDevices()));
        resetTitle(true);
        Log.i("MCD", "HAS NATIVE MIDI DOPO DI ADD ALL: TRUE");

        // The name may still be the USB driver's device: the native stack starts with none
        // selected, so the first opened device is used.
        currentlySelectedDeviceName = "";
        // Name and index are cleared so that getSelectedMidiDevice adopts the first native device
        // that opens.
        currentlySelectedDevice = 0;
        openAllMidiDevices();
    }

    /**
     * Opens one device asynchronously. The device is added to midiOpenedDevices only if it is not
     * there yet, and output port 0 is connected to the receiver. The listener runs on the main
     * looper, so the list is only changed on that thread.
     */
    private void openMidiDevice (MidiDeviceInfo info) {
        mMidiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener()
        {
            @Override
            public void onDeviceOpened( MidiDevice device )
            {
                if ( null == device ) {
                    Log.i("MCD","could not open device " + info.toString());
                } else {
                    Log.i("MCD","FOFOFO device opened" + info.toString());
                    if (!midiOpenedDevices.contains(device)) {
                        midiOpenedDevices.add(device);
                    }
                    // Only output port 0 is opened, so a device with several output ports delivers
                    // input from its first port only. A null port means the device has no port to
                    // read from, and the device stays listed for output.
                    MidiOutputPort outputPort = device.openOutputPort( 0 );
                    if ( null != outputPort ) {

                        Log.i("MCD","FOFOFO output port connected");
                        outputPort.onConnect( receiver );
                    }
                }
            }
        }, new Handler( Looper.getMainLooper() ) // callbacks on the main thread
        );

    }

    /**
     * Replaces midiOpenedDevices with a new empty list and asks the manager to open every listed
     * info. Each callback adds its device and connects port 0 to the receiver on the main looper,
     * so the list grows only after this method has returned.
     */
    private void openAllMidiDevices () {

        midiOpenedDevices = new ArrayList<>();
        Log.i("MCD", "HAS NATIVE MIDI PRIMA DI FOR ADD ALL: TRUE, size: " + midiConnectedDevicesInfo.size());

        for (final MidiDeviceInfo info : midiConnectedDevicesInfo) {
            Log.i("MCD", "HAS NATIVE MIDI opening: " + info.toString());
            mMidiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener()
            {
                @Override
                public void onDeviceOpened( MidiDevice device )
                {
                    if ( null == device ) {
                        Log.i("MCD","HAS NATIVE MIDI could not open device " + myGetMidiDeviceInfo().toString());
                    } else {
                        Log.i("MCD","FOFOFO HAS NATIVE MIDI device opened CUCU" + device.getInfo().toString());
                        midiOpenedDevices.add(device);
                        MidiOutputPort outputPort = device.openOutputPort( 0 );
                        if ( null != outputPort ) {
                            Log.i("MCD","FOFOFO output port connected");
                            outputPort.onConnect(receiver);
                        }
                    }
                }
            }, new Handler( Looper.getMainLooper() ) // callbacks on the main thread
            );
        }
    }


    private  void setOldMidiDrivers () {
        // The library driver, as an anonymous subclass. Attach and detach keep usbDevices current.
        // Output attach and detach refresh the title with a toast. Every input callback drops the
        // sender and passes the remaining arguments to mmr, as the native receiver does.
        usbMidiDriver = new UsbMidiDriver(this) {

            @Override
            public void onDeviceAttached(UsbDevice usbDevice) {
                Log.i("MIDI DRIVE AUTO","OPENING onDEVICE ATTACHED!!");
                // called when usbDevice is attached
                synchronized (MidiCommanderDrawer.this.usbDevices) {
                    MidiCommanderDrawer.this.usbDevices.add(usbDevice);
                }
            }

            @Override
            public void onDeviceDetached(UsbDevice usbDevice) {
                Log.i("MIDI DRIVE AUTO","OPENING onDEVICE DETACHED!!");
                // called when usbDevice is detached
                synchronized (MidiCommanderDrawer.this.usbDevices) {
                    MidiCommanderDrawer.this.usbDevices.remove(usbDevice);
                }
            }

            @Override
            public void onMidiInputDeviceDetached(MidiInputDevice sender) {
                Log.i("MIDI DRIVE AUTO","OPENING onMidiInputDEVICE DETACHED!!");
                // called when MIDI input device is detached
            }

            @Override
            public void onMidiOutputDeviceDetached(MidiOutputDevice sender) {
                // After an output detaches, the title is rebuilt with a toast so the user sees
                // which device, if any, is now selected.
                Log.i("MIDI DRIVE AUTO","OPENING onMidiOutputDEVICE DETACHED!!");
                // called when MIDI output device is detached
                resetTitle(true);
            }

            @Override
            public void onMidiInputDeviceAttached(MidiInputDevice sender) {
                Log.i("MIDI DRIVE AUTO","OPENING onMidiInputDEVICE ATTACHED!!");
                // called when MIDI input device is attached
            }

            @Override
            public void onMidiOutputDeviceAttached(MidiOutputDevice sender) {
                Log.i("MIDI DRIVE AUTO","OPENING onMidiOutputDEVICE ATTACHED!!");
                // called when MIDI output device is attached
                resetTitle(true);
            }

            // These overrides mirror createMMReceiver one for one, so MidiMessagesReceiver handles
            // input the same way whichever stack delivered it.
            @Override
            public void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note,
                                     int velocity) {
                mmr.onMidiNoteOn(cable, channel, note, velocity);
            }

            @Override
            public void onMidiMiscellaneousFunctionCodes(MidiInputDevice sender, int cable, int byte2, int byte3, int byte4) {
                mmr.onMidiMiscellaneousFunctionCodes(cable, byte2, byte3, byte4);
            }

            @Override
            public void onMidiCableEvents(MidiInputDevice sender, int cable, int byte2, int byte3, int byte4) {
                mmr.onMidiCableEvents(cable, byte2, byte3, byte4);
            }

            @Override
            public void onMidiSystemCommonMessage(MidiInputDevice sender, int cable, byte[] bytes) {
                mmr.onMidiSystemCommonMessage(cable, bytes);
            }

            @Override
            public void onMidiSystemExclusive(MidiInputDevice sender, int cable, byte[] systemExclusive) {
                mmr.onMidiSystemExclusive(cable, systemExclusive);
            }

            @Override
            public void onMidiNoteOff(MidiInputDevice device, int cable, int channel, int note, int velocity) {
                mmr.onMidiNoteOff(cable, channel, note, velocity);
            }

            @Override
            public void onMidiPolyphonicAftertouch(MidiInputDevice device, int cable, int channel, int note, int pressure) {
                mmr.onMidiPolyphonicAftertouch(cable, channel, note, pressure);
            }

            @Override
            public void onMidiControlChange(MidiInputDevice device, int cable, int channel, int function, int value) {
                mmr.onMidiControlChange(cable, channel, function, value);
           }

            @Override
            public void onMidiProgramChange(MidiInputDevice device, int cable, int channel, int program) {
                mmr.onMidiProgramChange(cable, channel, program);
            }

            @Override
            public void onMidiChannelAftertouch(MidiInputDevice device, int cable, int channel, int pressure) {
                mmr.onMidiChannelAftertouch(cable, channel, pressure);
            }

            @Override
            public void onMidiPitchWheel(MidiInputDevice device, int cable, int channel, int amount) {
                mmr.onMidiPitchWheel(cable, channel, amount);
            }

            @Override
            public void onMidiSingleByte(MidiInputDevice sender, int cable, int byte1) {
                mmr.onMidiSingleByte(cable, byte1);
            }

            @Override
            public void onMidiRPNReceived(MidiInputDevice sender, int cable, int channel,
                                          int function, int value, int function2) {
                mmr.onMidiRPNReceived(cable, channel, function, value, function2);
            }

            @Override
            public void onMidiNRPNReceived(MidiInputDevice sender, int cable, int channel,
                                           int function, int value, int function2) {
                mmr.onMidiNRPNReceived(cable, channel, function, value, function2);
            }
        };



    }

    private void checkAndRequestPermissions() {
        // Collects the permissions that are still missing. WRITE_EXTERNAL_STORAGE is requested
        // only below Android R (API 30). Coarse and fine location are always requested.
        // BLUETOOTH_CONNECT, SCAN and ADVERTISE are requested from API 31. An empty list shows
        // nothing.
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            int permissionWRITE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionWRITE != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        int permissionLocationCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionLocationCoarse != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        int permissionLocationFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionLocationFine != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (android.os.Build.VERSION.SDK_INT >= 31) {
            int permissionConnect = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            if (permissionConnect != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            int permissionScan = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            if (permissionScan != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            int permissionAdvertise = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE);
            if (permissionAdvertise != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // The request itself is made only if the user accepts the rationale dialog.
            showPermRationaleMessage(this, listPermissionsNeeded);
            Log.i("MCD", "PERMESSI RICHIESTI" + listPermissionsNeeded.toString() + " - " + android.os.Build.VERSION.SDK_INT);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i("Midi Commander Drawer", "Permission callback called-------");
        // Only REQUEST_ID_MULTIPLE_PERMISSIONS is handled. Other request codes fall through
        // without action.
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                // Every permission this app can ask for on this Android version is first marked
                // granted. Permissions left out of the request because they were already granted
                // then count as granted, and the real results overwrite the rest.
                Map<String, Integer> perms = new HashMap<>();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                }
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                if (android.os.Build.VERSION.SDK_INT >= 31) {
                    perms.put(Manifest.permission.BLUETOOTH_CONNECT, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.BLUETOOTH_SCAN, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.BLUETOOTH_ADVERTISE, PackageManager.PERMISSION_GRANTED);
                }
                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // rationale flags: -1 = not requested on this Android version,
                    // 0 = no rationale to show, 1 = rationale to show
                    int shouldShowBlueRationale;
                    boolean grantedBlue;

                    if (android.os.Build.VERSION.SDK_INT >= 31) {
                        if (perms.get(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                                && perms.get(Manifest.permission.BLUETOOTH_SCAN)
                                == PackageManager.PERMISSION_GRANTED &&
                                perms.get(Manifest.permission.BLUETOOTH_ADVERTISE)
                                        == PackageManager.PERMISSION_GRANTED) {
                            // All Permissions Granted
                            Log.i("MCD", "permissions for ANDROID S all granted");
                            shouldShowBlueRationale = 0;
                            grantedBlue = true;
                        } else {
                            Log.i("Midi Commander Drawer", "Some ANDROID S permissions are not granted ask again ");
                            grantedBlue = false;
                            // A rationale flag of true means the user denied without choosing
                            // never to be asked again, so asking later can still work.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest
                                    .permission.BLUETOOTH_ADVERTISE)) {
                                shouldShowBlueRationale = 1;
                            } else {
                                shouldShowBlueRationale = 0;
                            }

                        }
                    } else {
                        shouldShowBlueRationale = -1;
                        grantedBlue = true;
                    }
                    // ANDROID STORAGE
                    int shouldShowWRationale;
                    boolean grantedW;

                    if (android.os.Build.VERSION.SDK_INT < 30) {
                        int write = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (write == PackageManager.PERMISSION_GRANTED) {
                            Log.i("MCD", "permissions WRITE granted");
                            shouldShowWRationale = 0;
                            grantedW = true;
                        } else {
                            Log.i("Midi Commander Drawer", "WRITE ANDROID permissions are not granted ask again ");
                            grantedW = false;
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                shouldShowWRationale = 1;
                            } else {
                                shouldShowWRationale = 0;
                            }
                        }
                    } else {
                        shouldShowWRationale = -1;
                        grantedW = true;
                    }
                    // ANDROID ACCESS LOCATION
                    int locationCoarse = perms.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                    int locationFine = perms.get(Manifest.permission.ACCESS_FINE_LOCATION);

                    boolean shouldShowRationale;
                    boolean granted;
                    // Location counts as granted only when both coarse and fine are granted.
                    if (locationCoarse == PackageManager.PERMISSION_GRANTED
                            && locationFine == PackageManager.PERMISSION_GRANTED) {
                        // All Permissions Granted
                        Log.i("MCD", "permissions for ANDROID all granted");
                        granted = true;
                        shouldShowRationale = false;
                    } else {
                        Log.i("Midi Commander Drawer", "Some permissions are not granted ask again ");
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            granted = false;
                            shouldShowRationale = true;
                        } else {
                            Log.i("MCD", "permissions denied for good");
                            granted = false;
                            shouldShowRationale = false;
                        }
                    }

                    // Log for debug
                    Log.i("MCD", "granted_S: " + grantedBlue + "-granted: " + granted + "-rat_S: " + shouldShowBlueRationale + "-rat: "
                    + shouldShowRationale + "-grantedR" + grantedW + "-permratR" + shouldShowWRationale);
                    // Check all permissions
                    if (granted && grantedBlue && grantedW) {
                        // Decision order: all three groups granted gives one success toast.
                        // Otherwise a Bluetooth rationale wins alone. Only after that are the
                        // location and write toasts considered, each on its own. For example, on
                        // API 31 with Bluetooth denied but still askable, only the Bluetooth
                        // settings toast appears, even if location was denied for good.
                        Toast.makeText(this, "ALL permissions granted!", Toast.LENGTH_LONG).show();
                    } else if (shouldShowBlueRationale == 1) {
                        Toast.makeText(this, "Go to Android settings and enable permissions manually"
                                , Toast.LENGTH_LONG).show();

                    } else {
                        if (!shouldShowRationale) {
                            Toast.makeText(this, "Go to Android settings and enable some of the" +
                                    " permissions manually",
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shouldShowWRationale == 1) {
                            Toast.makeText(this, "Go to Android settings and enable WRITE permissions manually"
                                    , Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        }
    }

    private void showPermRationaleMessage(final Activity permissionActivity,
                                          final List<String> listPermissionsNeeded) {
        Log.i("MCD", "PERMESSI RATIONALE: " + listPermissionsNeeded.toString());
        // Yes sends the whole missing list in one request under REQUEST_ID_MULTIPLE_PERMISSIONS.
        // No does nothing, so the check repeats on the next onCreate.
        new AlertDialog.Builder(this)
                .setTitle("Permissions")
                .setMessage(getResources().getString(R.string.permRationaleMsg))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (permissionActivity != null && listPermissionsNeeded != null)
                            ActivityCompat.requestPermissions(
                                    permissionActivity,
                                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded
                                            .size()]),
                                    REQUEST_ID_MULTIPLE_PERMISSIONS);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    @Override
    protected void onDestroy() {
        Log.i("MIDI COM DRAW", "YYY onDetroy");
        super.onDestroy();
        // Release order: library driver, device callback, the selected sender's input port, every
        // opened native device, BLE, then the broadcast receivers. The receivers must be
        // unregistered exactly once, because unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered.
        if (usbMidiDriver != null) {
            usbMidiDriver.close();
        }
        if (mMidiManager != null) {
            mMidiManager.unregisterDeviceCallback(midiManagerCallback);
        }
        // whichUSBDriver resolves the sender for the current selection, so only that sender's
        // input port is closed here.
        WhichMidiDriver wp = new WhichMidiDriver();
        // getting the selected MIDI device
        whichUSBDriver(null,wp);
        if (wp.getMmInputPort() != null) {
            wp.getMmInputPort().closeInputPort();
        }
        // Closing a native device makes its server close the ports' pipes, which ends the output
        // ports connected to the receiver.
        if (mMidiManager != null) {
            // midiOpenedDevices is non-null whenever mMidiManager is set, because setUpMMDrivers
            // always ends in openAllMidiDevices.
            for (MidiDevice device : midiOpenedDevices) {
                try {
                    device.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (ble != null) {
            ble.terminate();
            ble = null;
        }

        unregisterReceiver(mBluetoothBroadcastReceiver);
        unregisterReceiver(mFlightModeBroadcastReceiver);

        Log.i("MIDI COM DRAW", "YYY onDetroy is Finishing");

    }

    /**
     * Swaps the edit icon, stores the flag and notifies the visible page. Only positions 0 to 2
     * have an onEditChanged call, so the XY pads and monitor pages are not told. modify must
     * already exist from onPrepareOptionsMenu.
     */
    public void setEdit(boolean isEdit) {
        Log.i("ROT FRAG", "GIOGIO SET EDIT : " + isEdit);
        if (isEdit) {
            modify.setIcon(getResources().getDrawable(R.drawable.ic_action_edit_on));
        } else {
            modify.setIcon(android.R.drawable.ic_menu_edit);
        }
        editOn = isEdit;
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 0) {
            buttonsFragment.onEditChanged();
        }
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 1) {
            drawbarsFragment.onEditChanged();
        }
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 2) {
            rotaryFragment.onEditChanged();
        }
    }



    @Override
    protected void onResume() {
        super.onResume();

        Log.i("MIDI COM TAB", "OPENING onResume....");

        // Device changes may have happened while paused, so the title is rebuilt silently on every
        // resume.
        resetTitle(false);

        Log.i("MIDI COM TAB", "SEQ onResume DUE....");
        // The drawer shows the drawbar preset title as modified or plain, according to the
        // GP_DB_PREF_MODIFIED flag that onActivityResult and DB loading keep.
        if (!globalPrefs.getBoolean(getResources().getString(R.string.GP_DB_PREF_MODIFIED), false))
        {
            mNavigationDrawerFragment.resetDBTitle();
        } else {
            mNavigationDrawerFragment.changeDBTitle();
        }
        // MIDI_MONITOR is set true only when the selected position equals the value
        // getmDrawerListViewSize reports, and false otherwise.
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() != mNavigationDrawerFragment
                .getmDrawerListViewSize()) {
            MIDI_MONITOR = false;
        } else {
            MIDI_MONITOR = true;
        }


    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every prepare. Each entry must keep the (item id,
        // order) pair that onOptionsItemSelected switches on.
        menu.clear();
        menu.add(MENU, 0, 0, getResources().getString(R.string.setCIDbutton));
        // The BLE submenu appears only from KitKat and only when BleUtils reports BLE support. Its
        // start entry is (SUB_MENU_BLE, 0) and its stop entry is (SUB_MENU_BLE, 1).
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (BleUtils.isBleSupported(this)) {
                bleSubMenu = menu.addSubMenu(MENU, MENU_BLE, 0, getResources()
                        .getString(R.string.ble_device));
                Log.i("MIDI COM DRAW", "BLE MENU....adding");

                bleSubMenu.add(MENU, SUB_MENU_BLE, 0, getResources().getString
                        (R.string.start_find_ble_device));
                bleSubMenu.add(MENU, SUB_MENU_BLE, 1, getResources().getString
                        (R.string.stop_find_ble_device));
            }
        }
        // Top-level entries with item id 0 are told apart by order: 0 cable ID, 5 settings, 20
        // sysex, 35 buttons help, 36 quick load, 37 edit toggle, 40 credits.
        menu.add(MENU, 0, 5, getResources().getString(R.string.global_settings));
        // Tapping the submenu header arrives as item 0 with order 10. No case matches it, so it
        // just returns true.
        SubMenu editMenu = menu.addSubMenu(MENU, 0, 10, getResources().getString
                (R.string.edit_setup));
        // Setup entries share MENU_EDIT and use orders 0 to 6: load, new, rename, duplicate,
        // delete, export and import.
        editMenu.add(MENU, MENU_EDIT, 0, getResources().getString(R.string.load_setup));
        editMenu.add(MENU, MENU_EDIT, 1, getResources().getString(R.string.new_setup));
        editMenu.add(MENU, MENU_EDIT, 2, getResources().getString(R.string.rename_setup));
        editMenu.add(MENU, MENU_EDIT, 3, getResources().getString(R.string.duplicate_setup));
        editMenu.add(MENU, MENU_EDIT, 4, getResources().getString(R.string.delete_setup));
        editMenu.add(MENU, MENU_EDIT, 5, getResources().getString(R.string.backup_one));
        editMenu.add(MENU, MENU_EDIT, 6, getResources().getString(R.string.restore_one));
        // The drawbar preset submenu exists only on the drawbar page. Its help entry (MENU_DB, 2)
        // opens the same help page as (MENU_DB, 35).
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 1) {
            SubMenu editDB = menu.addSubMenu(MENU, 0, 15, getResources().getString(R.string
                    .edit_db));
            editDB.add(MENU, MENU_DB, 0, getResources().getString(R.string.load_db_pref));
            editDB.add(MENU, MENU_DB, 1, getResources().getString(R.string.save_db_pref));
            editDB.add(MENU, MENU_DB, 2, getResources().getString(R.string.help));
        }
        menu.add(MENU, 0, 20, getResources().getString(R.string.send_sysex));
        SubMenu backupMenu = menu.addSubMenu(MENU, 0, 30, getResources().getString(R.string
                .backup_restore));
        // Full backup is (MENU_EXT, 0) and full restore is (MENU_EXT, 1).
        backupMenu.add(MENU, MENU_EXT, 0, getResources().getString(R.string.backup_all));
        backupMenu.add(MENU, MENU_EXT, 1, getResources().getString(R.string.restore_all));
        modify = null;
        MenuItem helpMenu = null;
        // Page help uses order 35 on each page, with a different item id: 0 buttons, MENU_DB
        // drawbars, MENU_ROT rotaries and MENU_PAD XY pads. The monitor page has no help entry.
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 0) {
            helpMenu = menu.add(MENU, 0, 35, getResources().getString(R.string.help));
        }
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 1) {
            helpMenu = menu.add(MENU, MENU_DB, 35, getResources().getString(R.string
                    .help_DB));
        }
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 2) {
            helpMenu = menu.add(MENU, MENU_ROT, 35, getResources().getString(R.string
                    .help_ROT));
        }
        if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 3) {
            helpMenu = menu.add(MENU, MENU_PAD, 35, getResources().getString(R.string
                    .help_XY));
        }
        // modify is always created, so the setEdit(false) below runs on every prepare; showing the
        // menu therefore leaves edit mode off.
        modify = menu.add(MENU, 0, 37, getResources().getString(R.string.edit_on));
        MenuItem quickload = menu.add(MENU, 0, 36, getResources().getString(R.string
                .quickLoadButton));
        if (helpMenu != null) {
            helpMenu.setIcon(android.R.drawable.ic_menu_help);
        }

        if (modify != null) {
            setEdit(false);
            modify.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (quickload != null) {
            quickload.setIcon(getResources().getDrawable(R.drawable.ic_menu_load));
            quickload.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }


        // Credits sit at order 40, the last top-level position.
        final MenuItem credits = menu.add(MENU, 0, 40, getResources().getString(R.string.credits));
        credits.setIcon(android.R.drawable.ic_menu_info_details);
        Log.i("MIDI COM DRAW", "BLE MENU AFTER ONPREPARE....");

        return true;
}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("MIDI COM DRAW", "BLE MENU ITEM SELECTED: " + item.getItemId() + " -- " + item.getOrder());
        // MENU (0) is only the group id. Item ids repeat, so an entry is identified by item id
        // plus order, and any new entry needs a unique (id, order) pair.
        switch (item.getItemId()) {
            // The BLE submenu header; opening it needs no action.
            case MENU_BLE:
                // Sub-switches return true even when no order matches, so a known item id is
                // always reported as handled.
                Log.i("MIDI COM DRAW", "BLE MENU SCELTO....");
                return true;
            case SUB_MENU_BLE:
                switch (item.getOrder()) {
                    case 0:
                        searchForBLE(0);
                        return true;
                    case 1:
                        searchForBLE(1);
                        return true;
                }
                return true;
            case 0:
                // PREFERENCES
                switch(item.getOrder()) {
                    case 5:
                        // The settings activity receives two name lists, USB or native devices and
                        // BLE devices. Its return with request code 8 re-reads the mode flags and
                        // points the sender at the selected device.
                        Intent preferencesIntent = new Intent(this,Settings.class);
                        Bundle b = new Bundle();

                        ArrayList<CharSequence> devices = new ArrayList<>();
                        // Names are taken from whichever stacks are present; on the native stack
                        // they come from midiConnectedDevicesInfo in list order.
                        if (usbMidiDriver != null) {
                            Set<MidiOutputDevice> usbMidiDrivers = usbMidiDriver.getMidiOutputDevices();
                            for (MidiOutputDevice u : usbMidiDrivers) {
                                devices.add(deviceName(u));
                            }
                        }

                        if (mMidiManager != null) {
                            List<MidiDeviceInfo> mmDrivers = midiConnectedDevicesInfo;
                            for (MidiDeviceInfo m : mmDrivers) {
                                devices.add(deviceName(m));
                            }
                        }

                        // Each list always gets at least one entry, the no_device string, so the
                        // settings lists are never empty.
                        if (devices.size() == 0) {
                            // named device .... for button conf it's ok
                            devices.add(getResources().getString(R.string.no_device));
                        }
                        Log.i("MCD", "HAS NATIVE MIDI device names: " + devices.size());
                        // BLE devices
                        ArrayList<CharSequence> BLEdevices = new ArrayList<>();
                        if (ble != null) {
                            // The BLE instance's name list replaces the empty list; the no_device
                            // fallback below may then be added to the list it returned.
                            BLEdevices = ble.getDeviceBLENames();
                        }
                        if (BLEdevices.size() == 0) {
                            // named device .... for button conf it's ok
                            BLEdevices.add(getResources().getString(R.string.no_device));
                        }

                        b.putCharSequenceArrayList("Devices", devices);
                        b.putCharSequenceArrayList("BLE Devices", BLEdevices);
                        preferencesIntent.putExtras(b);
                        startActivityForResult(preferencesIntent, 8);
                        return true;
                    case 20:

                        // Operation 0 opens the sysex activity, but only when some output exists
                        // and test mode is off.
                        midiOperationSelected(0);
                        return true;
                    case 0:
                        clickCID();
                        return true;
                    case 35:
                        // The CONFIGURATOR extra selects the help page: 4 for buttons, 5 for
                        // drawbars, 6 for rotaries and 3 for XY pads. Request code 26 has no case
                        // in onActivityResult.
                        Intent help = new Intent(getApplicationContext(), HelpPages.class);
                        help.putExtra(getResources().getString(R.string.CONFIGURATOR), 4);
                        startActivityForResult(help, 26);
                        return true;
                    case 37:
                        // edit On/Off
                        if (isEditOn()) {
                            setEdit(false);
                        } else {
                            setEdit(true);
                        }
                        return true;
                    case 40:
                        creditsWindows();
                        return true;
                    case 36:
                        loadSetupButtonClick();
                        return true;
                }
                return true;
            case MENU_EDIT:
                switch (item.getOrder()) {
                    case 0:
                        loadSetupButtonClick();
                        return true;
                    case 1:
                        newSetupButtonClick();
                        return true;
                    case 2:
                        renameDuplicateSetupButtonClick(0);
                        return true;
                    case 3:
                        renameDuplicateSetupButtonClick(1);
                        return true;
                    case 4:
                        deleteSetupButtonClick();
                        return true;
                    case 5:
                        String path = getResources().getString(R.string
                                .extStoragePrefDirname);
                        // Removes the trailing "*" from the prefix, so "DEFAULT*" exports as
                        // "DEFAULT.setup".
                        String prefName = currentPreferencePrefix.substring(0, currentPreferencePrefix.lastIndexOf("*"));
                        exportCurrentSetupButtonClick(path, prefName);
                        return true;
                    case 6:
                        // Opens the file browser in the setup folder, filtered to the setup
                        // extension. The chosen path returns with request code 12 and goes to
                        // importSetupButtonClick.
                        Intent importIntent = new Intent("it.ixretix.midicommander.filebrowser.SELECT_FILE_ACTION", null, this,
                                FileBrowserActivity.class);
                        File myPrefsDirFile = GenericUtils.getStoragePath(getApplicationContext());
                        myPrefsDirFile = new File(myPrefsDirFile, 
								  getResources().getString(R.string.extStoragePrefDirname));
                        // mkdir makes sure the folder exists before browsing. Its result is
                        // ignored, since it also returns false when the folder is already there.
                        myPrefsDirFile.mkdir();
                        
                        importIntent.putExtra("it.ixretix.midicommander.filebrowser.directoryPath"
                                ,myPrefsDirFile.getAbsolutePath());
                        importIntent.putExtra("it.ixretix.midicommander.filebrowser.filterExtension",
                                getResources().getString(R.string.SETUP_EXTENSION));

                        startActivityForResult(importIntent, 12);
                        return true;
                }
                return true;
            case MENU_EXT:
                switch (item.getOrder()) {
                    case 0:
                        String path = getResources().getString(R.string
                                .extStoragePrefDirname);
                        // Full backup and restore both use the setup folder and the fixed backup
                        // file name from resources; on Android Q and later a system picker
                        // replaces that file name.
                        saveAllSetupsButtonClick(path, getResources().getString(R.string
                                .extStoragePrefFilename));
                        return true;
                    case 1:
                        loadAllSetupsButtonClick(getResources().getString(R.string
                                .extStoragePrefDirname)
                                , getResources().getString(R.string.extStoragePrefFilename));
                        return true;
                }
                return true;
            case MENU_DB:
                switch (item.getOrder()) {
                    case 0:
                        // Lists drawbar preset files in the same folder. The result returns with
                        // request code 11, which loads the file into the drawbar page.
                        Intent i = new Intent("it.ixretix.midicommander.filebrowser.SELECT_FILE_ACTION", null, this,
                                FileBrowserActivity.class);
                        File myPrefsDirFile = GenericUtils.getStoragePath(getApplicationContext());
                        myPrefsDirFile = new File(myPrefsDirFile, 
								  getResources().getString(R.string.extStoragePrefDirname));
                        myPrefsDirFile.mkdir();
                        
                        i.putExtra("it.ixretix.midicommander.filebrowser.directoryPath"
                                ,myPrefsDirFile.getAbsolutePath());
                        i.putExtra("it.ixretix.midicommander.filebrowser.filterExtension",
                                getResources().getString(R.string.DB_PREF_EXTENSION));
                        startActivityForResult(i, 11);
                        return true;
                    case 1:
                        // The name field starts with the drawbar preset loaded last, if any. Empty
                        // names and names with "*" are refused with an error dialog.
                        String dBpreferenceName = globalPrefs.getString(getResources().getString
                                (R.string.GP_DB_PREF_LOADED), "");
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle(getResources().getString(R.string.name_db_setup));
                        alert.setMessage(getResources().getString(R.string.dbSetupName));

                        // Set an EditText view to get user input
                        final EditText input = new EditText(this);
                        input.setSingleLine();
                        input.setText(dBpreferenceName);
                        alert.setView(input);

                        alert.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                final String value = input.getText().toString();
                                if (value.contains("*") || value.isEmpty()) {
                                    new AlertDialog.Builder(singleton)
                                            .setMessage(getResources().getString(R.string
                                                    .noasteriskii))
                                            .setTitle(getResources().getString(R.string.error))
                                            .setCancelable(false)
                                            .setPositiveButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int id) {
                                                            dialog.cancel();
                                                        }
                                                    }).show();
                                } else {
                                    // Saving needs the drawbar fragment; when it is missing, the
                                    // name is only logged.
                                    if (drawbarsFragment != null) {
                                        drawbarsFragment.saveDBsetup(getResources().getString
                                                        (R.string.extStoragePrefDirname), value);
                                    } else {
                                        Log.i("MIDI COM DRAW", "DBfgm is NULL");
                                    }
                                }
                                    }
                                });

                        alert.show();
                        return true;
                    case 2:
                    case 35:
                        Intent help = new Intent(getApplicationContext(), HelpPages.class);
                        help.putExtra(getResources().getString(R.string.CONFIGURATOR), 5);
                        startActivityForResult(help, 26);
                        return true;
                }
                return true;
            case MENU_ROT:
                // Only order 35, the page help entry, does anything for the rotary and XY pad ids.
                if (item.getOrder() == 35) {
                    Intent help = new Intent(getApplicationContext(), HelpPages.class);
                    help.putExtra(getResources().getString(R.string.CONFIGURATOR), 6);
                    startActivityForResult(help, 26);
                    return true;
                }
                return true;
            case MENU_PAD:
                if (item.getOrder() == 35) {
                    Intent help = new Intent(getApplicationContext(), HelpPages.class);
                    help.putExtra(getResources().getString(R.string.CONFIGURATOR), 3);
                    startActivityForResult(help, 26);
                    return true;
                }
                return true;
        }
        // Unknown item ids return false, so the menu event is not reported as handled here.
        return false;
    }

    private void creditsWindows () {

        // Shows the credits HTML from resources in a dialog. Linkify and LinkMovementMethod make
        // the links in it tappable. The donate button opens a web URI, built from fixed query
        // parameters, with ACTION_VIEW.
        final TextView message = new TextView(this);

        Spanned messageStr = Html.fromHtml(getResources().getString(R.string.credits_list));


        final SpannableString s = new SpannableString(messageStr);
        Linkify.addLinks(s, Linkify.ALL);

        message.setText(s);
        message.setTextSize(18);

        message.setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(this)
                .setView(message)
                .setTitle(getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.credits_versionnumber))
                .setCancelable(true)
                .setPositiveButton(R.string.donate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("https").authority("www.paypal.com").path("cgi-bin/webscr");
                        builder.appendQueryParameter("cmd", "_donations");
                        builder.appendQueryParameter("business", "info@midicommander.example");
                        builder.appendQueryParameter("lc", "US");
                        builder.appendQueryParameter("item_name", "Midi Commander Donation");
                        builder.appendQueryParameter("no_note", "1");
                        builder.appendQueryParameter("no_shipping", "1");
                        builder.appendQueryParameter("currency_code", "EUR");
                        Uri donateUri = builder.build();
                        Intent donate = new Intent(Intent.ACTION_VIEW, donateUri);
                        startActivity(donate);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("MIDICOM ON ACTIVITY RESULT ENTRY with REQUESTCODE: " + requestCode);
        // Each result is checked independently, so the order of these blocks does not matter.
        // Request codes 2846 and 1 only log.
        if (resultCode == RESULT_OK && requestCode == 2846) {
            Log.i("MIDI COM DRAW", "BLE BT ENABLED");
            System.out.println("MIDI COM DRAW: BLE BT ENABLED");

        }
        if (resultCode == RESULT_OK && requestCode == 1){
            Log.i("MIDI COM DRAW", "WARNING: QUITE STRANGEEEEEE!!!!");
        }

        // Codes 2, 3 and 4 come from the new, load and delete setup activities. Each of them may
        // change which setup is stored, so the whole visible page is reloaded.
        if (resultCode == RESULT_OK && (requestCode == 2 || requestCode == 3 || requestCode == 4 )) {
            loadPreferences();
        }
        // Codes 5, 16 and 36 reload only the buttons, rotary or XY pad page respectively,
        // whichever page is shown.
        if (resultCode == RESULT_OK && requestCode == 5) {
            System.out.println("MIDICOM ON ACTIVITY RESULT OK");
            Log.i("MIDI COM TAB", "SEND LOADING PREFERENCES....");
            buttonsFragment.loadPreferences(currentPreferencePrefix);
        }
        if (resultCode == RESULT_OK && requestCode == 16) {
            rotaryFragment.loadPreferences(currentPreferencePrefix);
        }
        if (resultCode == RESULT_OK && requestCode == 36) {
            xyPadsFragment.loadPreferences(currentPreferencePrefix);
        }
        if (resultCode == RESULT_OK && requestCode == 8) {
            // Re-read after settings because those values live in globalPrefs and are cached in
            // static fields.
            DEVELOP_MODE = globalPrefs.getBoolean("TestMode", false);
            MIDI_IN_MODE = globalPrefs.getInt(getResources().getString(R.string.GP_MIDIINMODE),
                    getResources().getInteger(R.integer.GP_MIDI_IN_OFF));

            // Points the existing sender at the selected native device and the possibly changed
            // CableID. Nothing happens when there is no sender yet or no selected device.
            MidiDevice selectedMidiDevice = getSelectedMidiDevice();
            if (selectedMidiDevice != null && MyMMmidiSender.getInstance() != null) {
                MyMMmidiSender.getInstance().setDeviceAndOpenInput(globalPrefs.getInt("CableID", 0), selectedMidiDevice);
            }
            if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 0) {
                buttonsFragment.loadPreferences(currentPreferencePrefix);
            }
        }
        // After codes 6 and 9 the drawbar page is reloaded. If a drawbar preset is loaded, its
        // title is marked modified and the flag is stored.
        if (resultCode == RESULT_OK && (requestCode == 6 || requestCode == 9)) {
            drawbarsFragment.loadPreferences(currentPreferencePrefix);
            if (!globalPrefs.getString(getResources().getString(R.string.GP_DB_PREF_LOADED),
                    "").isEmpty()) {
                mNavigationDrawerFragment.changeDBTitle();
                globalPrefs.edit().putBoolean(getResources().getString(R.string
                        .GP_DB_PREF_MODIFIED), true).commit();
            }


        }
         if (requestCode == 11) {
             if (resultCode == RESULT_OK) {
                 // The file browser returns the chosen path as a string extra. An empty path shows
                 // a toast instead of loading.
                 String path = data.getStringExtra("it.ixretix.midicommander.filebrowser.filePathRet");

                 if (path.isEmpty()) {
                     Toast.makeText(getApplicationContext(), getResources().getString(R.string
                                     .sysex_sent_no),
                             Toast.LENGTH_SHORT).show();
                 } else {
                     // A freshly loaded preset counts as unmodified, so the title is reset and the
                     // modified flag is cleared.
                     drawbarsFragment.loadDBsetup(path);
                     mNavigationDrawerFragment.resetDBTitle();
                     globalPrefs.edit().putBoolean(getResources().getString(R.string
                             .GP_DB_PREF_MODIFIED), false).commit();
                 }

             } else {
                 // file browser canceled
                 Toast.makeText(this, R.string.no_file_selected, Toast.LENGTH_LONG).show();
             }
         }
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                String pathStr = data.getStringExtra("it.ixretix.midicommander.filebrowser.filePathRet");
                if (pathStr.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string
                                    .sysex_sent_no),
                            Toast.LENGTH_SHORT).show();
                } else {
                    importSetupButtonClick(pathStr);
                }
            } else {
                // file browser canceled
                Toast.makeText(this, R.string.no_file_selected, Toast.LENGTH_LONG).show();
            }
        }

        // Only the Android Q and later path starts a system picker, so the returned URI is written
        // only on those versions.
        if (requestCode == CREATE_FILE && resultCode == RESULT_OK) {
            // The result data contains a URI for the document that
            // the user selected.
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.i("MCD", "On Act Res 555: "  + uri.getPath());
                    saveAllSetupsButtonClickNewAndroid(uri);
                }
            }
        }
        if (requestCode == PICK_BACKUP_FILE && resultCode == RESULT_OK) {
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.i("MCD", "On Act Res 555: "  + uri.getPath());
                    loadAllSetupsButtonClickNewAndroid(uri);
                }
            }
        }

    }



    /**
     * Checks that some output exists (USB, BLE or native sender) and that test mode is off;
     * otherwise a no_device toast is shown. The only operation, 0, opens the sysex activity with
     * request code 7, which has no handler here.
     */
    protected void midiOperationSelected(int which) {

        WhichMidiDriver whichDriver = new WhichMidiDriver();
        whichUSBDriver(null,whichDriver);
        if ((whichDriver.getMidiOutputDeviceUSB() == null &&
                whichDriver.getMidiOutputDeviceBLE() == null &&
                whichDriver.getMmInputPort() == null)
                || DEVELOP_MODE) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_device),
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            Log.i("MIDI TABBED", "MIDI OPERATION SELECTED -- OUTPUT DEVICE IS NOT NULL");
            switch (which) {
                case 0:
                    startActivityForResult(new Intent(getApplicationContext(),SendSysexActivity.class),7);
                    break;
                default:
                    break;
            }
        }

    }

    protected void loadSetupButtonClick() {
        // Load, new and delete run in their own activities; request codes 3, 2 and 4 make
        // onActivityResult call loadPreferences.
        startActivityForResult(new Intent(getApplicationContext(),LoadSetupActivity.class),3);

    }

    protected void newSetupButtonClick() {
        startActivityForResult(new Intent(getApplicationContext(),NewSetupActivity.class),2);
    }

    /**
     * duplicate 0 renames the current setup and 1 duplicates it, asking for the new name first.
     * Names with "*" are refused, since the asterisk ends a prefix. A name already used by any key
     * is refused with a warning. Otherwise the copy runs in DuplicateRenameSetupTask.
     */
    protected void renameDuplicateSetupButtonClick(final int duplicate) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (duplicate == 0) {
            alert.setTitle(getResources().getString(R.string.rename_setup));
            alert.setMessage(getResources().getString(R.string.setupRename));
        } else {
            alert.setTitle(getResources().getString(R.string.duplicate_setup));
            alert.setMessage(getResources().getString(R.string.setupName));
        }

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setSingleLine();
        alert.setView(input);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                if (value.contains("*")) {
                    new AlertDialog.Builder(singleton)
                            .setMessage(getResources().getString(R.string.noasteriski))
                            .setTitle(getResources().getString(R.string.error))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();
                } else {
                    String prefix = value + "*";
                    // check if there is already an existing setup with the same name
                    Map<String, ?> prefs = sharedPrefs.getAll();
                    for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                        // For example, the name "Live" is refused as soon as any stored key starts
                        // with "Live*". A setup called "Live2" does not block it, because its keys
                        // start with "Live2*".
                        if (entry.getKey().startsWith(prefix)) {
                            new AlertDialog.Builder(singleton)
                                    .setMessage(getResources().getString
                                            (R.string.same_name_setup))
                                    .setTitle(getResources().getString
                                            (R.string.warning))
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface
                                            .OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    }).show();
                            return;
                        }
                    }

                    // background task so the UI does not hang on big preference files
                    (new DuplicateRenameSetupTask()).execute(prefs, value, Integer.valueOf(duplicate));

                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.show();
    }

    /**
     * Copies the current setup's keys under a new prefix in a background thread with a spinner. On
     * rename it also removes the old keys. It then makes the new setup current and stored as last
     * loaded. onPostExecute refreshes the title and shows a toast; after a duplicate it also
     * clears the drawbar preset state.
     */
    private class DuplicateRenameSetupTask extends
            AsyncTask<Object, String, Integer> {
        ProgressDialog progDailog;

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(singleton);
            progDailog.setMessage(getResources().getString(R.string.please_wait));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // Parameters arrive as an Object array: the preference snapshot, the new name without
            // "*" and the mode as an Integer.
            Map<String, ?> prefs = (Map<String, ?>) params[0];
            String key = (String) params[1];
            String setupName = key;
            key = key + "*";
            int duplicate = ((Integer) params[2]).intValue();

            // copy all the preferences of the current setup under the new name
            SharedPreferences.Editor editor = sharedPrefs.edit();
            for (Map.Entry<String, ?> entry :
                    prefs.entrySet()) {
                if (entry.getKey().startsWith(currentPreferencePrefix)) {
                    // Builds the new key by replacing the old prefix; for example, from "A*" to
                    // "B*", the key "A*BUT1" becomes "B*BUT1". Only String, Integer and Boolean
                    // values are written under the new key, and a rename removes only the keys it
                    // copied.
                    String value = entry.getKey().replace(currentPreferencePrefix,
                            key);
                    if (entry.getValue() instanceof String) {
                        editor.putString(value, (String) entry.getValue());
                        // in case of rename, we delete the original setup
                        if (duplicate == 0) {
                            editor.remove(entry.getKey());
                        }

                    }
                    if (entry.getValue() instanceof Integer) {
                        editor.putInt(value, ((Integer) entry.getValue()).intValue());
                        // in case of rename, we delete the original setup
                        if (duplicate == 0) {
                            editor.remove(entry.getKey());
                        }
                    }
                    if (entry.getValue() instanceof Boolean) {
                        editor.putBoolean(value, ((Boolean) entry.getValue()).booleanValue());
                        // in case of rename, we delete the original setup
                        if (duplicate == 0) {
                            editor.remove(entry.getKey());
                        }
                    }
                }
            }
            // One commit applies all puts and removals together; a synchronous commit is
            // acceptable here because this runs off the UI thread.
            editor.commit();
            // change the setup prefix in use
            currentPreferencePrefix = key;
            // in any case we set the last load setup to the new one, so
            // at the next start we won't lose info
            globalPrefs.edit().putString(getResources().getString(R.string.GP_LASTLOADEDSETUP)
                    , setupName).commit();

            // The mode is returned so onPostExecute can pick the toast and decide whether to clear
            // the drawbar preset state.
            return duplicate;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Integer result) {
            int duplicate = ((Integer) result).intValue();

            resetTitle(false);
            if (duplicate == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string
                        .setupRenamed), Toast.LENGTH_LONG).show();
            }
            // A duplicate starts without a loaded drawbar preset, so the title and both preset
            // flags are cleared.
            if (duplicate == 1) {
                // we duplicate a setup, we erase the DB loaded info.....
                mNavigationDrawerFragment.resetDBTitle();
                globalPrefs.edit().putString(getResources().getString(R.string.GP_DB_PREF_LOADED)
                        , "").commit();
                globalPrefs.edit().putBoolean(getResources().getString(R.string
                        .GP_DB_PREF_MODIFIED), false).commit();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string
                                .setupDuplicated),
                        Toast.LENGTH_LONG).show();
            }

            // The spinner is dismissed only after the title and preference updates.
            progDailog.dismiss();
        }

    }

    protected void deleteSetupButtonClick() {
        startActivityForResult(new Intent(getApplicationContext(),DeleteSetupActivity.class),4);
    }

    /**
     * Opens the system directory picker at the given URI. Its result arrives under CREATE_FILE and
     * is handled like a new backup file.
     */
    public void openDirectory(Uri pickerInitialUri) {
        // Choose a directory using the system's file picker.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Optionally, specify a URI for the directory that should be opened in
        // the system file picker when it loads.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);

        startActivityForResult(intent, CREATE_FILE);
    }

    /**
     * Lets the user create the backup document, with the suggested name and any MIME type; the URI
     * returns under CREATE_FILE.
     */
    private void createFile(Uri pickerInitialUri, String fileName) {
        // Let the user create the file using the system's file picker.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(intent, CREATE_FILE);
    }

    /**
     * Lets the user pick an existing backup document; the URI returns under PICK_BACKUP_FILE.
     */
    private void openFile(Uri pickerInitialUri) {
        // Choose a file using the system's file picker.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(intent, PICK_BACKUP_FILE);
    }

    /**
     * Makes sure the setup folder exists, then saves every setup. On Android Q and later the user
     * creates a document named "year-month-day-MidiCommander.backup" through the picker. Older
     * versions write the fixed backup file directly.
     */
    private void saveAllSetupsButtonClick (String path,String filename) {

        File storagePath = GenericUtils.getStoragePath(getApplicationContext());
        File myPrefsDirFile = new File(storagePath, path);

        if (myPrefsDirFile.exists()) {
            Log.i("MIDI COM DRAW", "SAVING DIR esiste " + myPrefsDirFile.canWrite()
                    + myPrefsDirFile.canExecute() + myPrefsDirFile.canRead()
                    + myPrefsDirFile.getPath());
        } else {
            boolean isCreato = myPrefsDirFile.mkdir();

            Log.i("MIDI COM DRAW","SAVING DIR CREATA: " +  storagePath + "-" +
                            myPrefsDirFile + "-" + isCreato);
        }

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added. The numbers are not zero-padded.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        String fileStampName = "" + year + '-' + month + '-' + day + "-MidiCommander.backup";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.i("MCD","OPEN DIRECTORY: " + myPrefsDirFile.getPath());
            // Create a new file and write into it
            createFile(Uri.fromFile(myPrefsDirFile), fileStampName);
        } else {
            saveAllSetupsButtonClickOldAndroid(path, filename);
        }


    }

    /**
     * Writes the whole setup preferences map, every setup under every prefix, as one serialized
     * object to the picked document. Restoring it only accepts the classes in SETUP_FILE_CLASSES,
     * so the map and its values have to be made of those types.
     */
    private void saveAllSetupsButtonClickNewAndroid (Uri uri) {
        ObjectOutputStream out = null;

        try {
            out = new ObjectOutputStream(getContentResolver().openOutputStream(uri));
            SharedPreferences pref = getSharedPreferences("it.ixretix.midiController"
                    + ".Preferences", Context.MODE_PRIVATE);
            Map<String, ?> prefs = pref.getAll();
            out.writeObject(prefs);
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.backup_saved), Toast.LENGTH_SHORT).show();

        } catch (FileNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.backup_failed),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * Writes the fixed backup file in the setup folder. If one already exists, it is first copied
     * to "MidiCommander-year-month-day.backup". A failed copy deletes the old file and writing
     * still goes ahead. The stream is flushed and closed in finally even when writing fails.
     */
    private void saveAllSetupsButtonClickOldAndroid (String path,String filename) {
        File storagePath = GenericUtils.getStoragePath(getApplicationContext());
        File myPrefsDirFile = new File(storagePath, path);

        if (myPrefsDirFile.exists()) {
            Log.i("MIDI COM DRAW", "SAVING DIR esiste " + myPrefsDirFile.canWrite()
                    + myPrefsDirFile.canExecute() + myPrefsDirFile.canRead()
                    + myPrefsDirFile.getPath());
        }
        // mkdir runs whether or not the folder exists; it returns false when the folder is already
        // there, and that result is only logged.
        boolean isCreato = myPrefsDirFile.mkdir();

        Log.i("MIDI COM DRAW","SAVING DIR CREATA: " +  storagePath + "-" +
                myPrefsDirFile + "-" + isCreato);

        File file = new File(myPrefsDirFile, filename);
        Log.i("MIDI COM DRAW", file.getPath() + file.canWrite());
        // A backup made on the same day overwrites that day's dated copy.
        if (file.exists ()) {

            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);

            // keep a dated copy of the previous backup
            File mypath = new File(myPrefsDirFile, "MidiCommander-" + year + '-' + month + '-' + day
                    + ".backup");

            try {

                copyFile(file,mypath);

            } catch (IOException e) {
                Log.i("MIDI COM DRAW", "cpy file exception. File cancellato: " + file.delete());
                e.printStackTrace();
            }

        } else {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.creating_new_backup_file),
                    Toast.LENGTH_SHORT).show();

        }

        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            SharedPreferences pref = getSharedPreferences("it.ixretix.midiController"
                    + ".Preferences", Context.MODE_PRIVATE);
            Map<String, ?> prefs = pref.getAll();
            out.writeObject(prefs);
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.backup_saved), Toast.LENGTH_SHORT).show();

        } catch (FileNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.backup_failed),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void loadAllSetupsButtonClick (final String path, final String filename) {
        // Restoring replaces every stored setup, so the user confirms first. Android Q and later
        // open the picker in the setup folder; older versions read the fixed backup file.
        new AlertDialog.Builder(this)
                .setMessage(
                        getResources().getString(R.string.overwritten))
                .setTitle(getResources().getString(R.string.warning))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        File file = GenericUtils.getStoragePath(getApplicationContext());
                        Log.i("MCD","LOAD SETUPS ALL: " + file + file.canRead() + file.canWrite());
                        file = new File(file, path);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Log.i("MCD", "OPEN BACKUP: " + Uri.fromFile(file));
                            openFile(Uri.fromFile(file));
                        } else {
                            loadAllSetupsButtonClickOldAndroid(path,filename);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Reads a full backup through the whitelisted stream and replaces all setups with it. The
     * Editor applies clear() before the puts on commit, so keys that are not in the file are
     * dropped. If reading fails, commit is never reached and the stored setups stay untouched.
     */
    private void loadAllSetupsButtonClickNewAndroid (Uri uri) {
        ObjectInputStream in = null;
        try {

            in = openSetupInputStream(getContentResolver().openInputStream(uri));
            // clear the prefs
            SharedPreferences.Editor ed = getSharedPreferences("it.ixretix.midiController" +
                    ".Preferences",Context.MODE_PRIVATE).edit();
            ed.clear();
            Object m = in.readObject();
            Map<String,?> map = (Map<String,?>) m;
            // Each value is put with the setter for its type; values of any other type are
            // skipped.
            for (Map.Entry<String,?> entry : map.entrySet()) {
                Object val = entry.getValue();
                String key = entry.getKey();
                if (val instanceof Boolean) {
                    ed.putBoolean(key,((Boolean)val).booleanValue());
                }
                if (val instanceof Float) {
                    ed.putFloat(key,((Float)val).floatValue());
                }
                if (val instanceof Integer) {
                    ed.putInt(key,((Integer)val).intValue());
                }
                if (val instanceof Long) {
                    ed.putLong(key,((Long)val).longValue());
                }
                if (val instanceof String) {
                    ed.putString(key,((String)val));
                }
            }
            // SAVE
            ed.commit();

            // After a restore the DEFAULT setup becomes the current and last loaded setup,
            // whatever the file held, and loadPreferences reloads the visible page from it.
            currentPreferencePrefix = "DEFAULT*";
            globalPrefs.edit().putString(getResources().getString(R.string.GP_LASTLOADEDSETUP),
            "DEFAULT").commit();

            loadPreferences();
            // Toast to show the user that we have performed the load
            Toast.makeText(getApplicationContext(), (getResources().getString(R.string
                    .backup_loaded)), Toast.LENGTH_LONG).show();

        } catch (FileNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.backup_missing),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }  catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * Reads the fixed backup file from the setup folder. It follows the same clear, put, commit
     * and switch-to-DEFAULT steps as the URI version.
     */
    private void loadAllSetupsButtonClickOldAndroid (String path, String filename) {

        File file = GenericUtils.getStoragePath(getApplicationContext());
        Log.i("MCD","LOAD SETUPS ALL: " + file + file.canRead() + file.canWrite());
        file = new File(file + File.separator + path, filename);

        ObjectInputStream in = null;
        try {

            in = openSetupInputStream(new FileInputStream(file));
            // clear the prefs
            SharedPreferences.Editor ed = getSharedPreferences("it.ixretix.midiController" +
                    ".Preferences",Context.MODE_PRIVATE).edit();
            ed.clear();
            Object m = in.readObject();
            Map<String,?> map = (Map<String,?>) m;
            for (Map.Entry<String,?> entry : map.entrySet()) {
                Object val = entry.getValue();
                String key = entry.getKey();
                if (val instanceof Boolean) {
                    ed.putBoolean(key,((Boolean)val).booleanValue());
                }
                if (val instanceof Float) {
                    ed.putFloat(key,((Float)val).floatValue());
                }
                if (val instanceof Integer) {
                    ed.putInt(key,((Integer)val).intValue());
                }
                if (val instanceof Long) {
                    ed.putLong(key,((Long)val).longValue());
                }
                if (val instanceof String) {
                    ed.putString(key,((String)val));
                }
            }
                ed.commit();

            currentPreferencePrefix = "DEFAULT*";
            globalPrefs.edit().putString(getResources().getString(R.string.GP_LASTLOADEDSETUP),
                    "DEFAULT").commit();

            loadPreferences();
            // Toast to show the user that we have performed the load
            Toast.makeText(getApplicationContext(), (getResources().getString(R.string
                            .backup_loaded)),
                    Toast.LENGTH_LONG).show();

        } catch (FileNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.backup_missing),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }  catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Gathers every key that starts with "name*" into a HashMap and writes it to "name.setup" in
     * the setup folder. On success a dialog offers to share the file through a FileProvider URI.
     */
    private void exportCurrentSetupButtonClick (String extStoragePath,String buttonName) {
        HashMap<String, Object> prefMap = new HashMap<>();

        File myPrefsDirFile = GenericUtils.getStoragePath(getApplicationContext());
        myPrefsDirFile = new File(myPrefsDirFile, extStoragePath);
        myPrefsDirFile.mkdir();
        File file = new File(myPrefsDirFile, buttonName + ".setup");

        ObjectOutputStream out = null;
        try {
            Map<String, ?> prefs = sharedPrefs.getAll();
            for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                String key = entry.getKey();
                // Matching on "name*" keeps similarly named setups out; for example, exporting
                // "Live" does not pick up keys starting with "Live2*".
                if (key.startsWith(buttonName + "*")) {
                    prefMap.put(key, entry.getValue());
                }
            }
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(prefMap);
            final File sz = file;
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.setup_exported_title))
                    .setMessage((buttonName + ".setup"
                            + " " + getResources().getString(R.string.setup_exported_msg) +
                            getResources().getString(R.string.setup_exported_msgi)))
                    .setPositiveButton(getResources().getString(R.string.share_button),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                            // The authority is the package name plus ".provider" and must match
                            // the FileProvider declared for this app, or getUriForFile throws
                            // IllegalArgumentException.
                            final Uri U = FileProvider.getUriForFile(getApplicationContext(),
                                    getApplicationContext().getApplicationContext()
                                            .getPackageName() + ".provider", sz);

                            // The share chooser gets the file as EXTRA_STREAM with a generic
                            // binary type, together with a CC address, subject and body.
                            emailIntent.setType("application/octet-stream");
                            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, U);
                            emailIntent.putExtra(android.content.Intent.EXTRA_CC,
                                    new String[]{"info@midicommander.example"});
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                    getResources().getString(R.string.share_email_subject));
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    getResources().getString(R.string.share_email_body));

                            // let the user choose the application to share with
                            startActivity(Intent.createChooser(emailIntent, getResources()
                                    .getString(R.string.share_setup_using)));
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_info).show();

        } catch (FileNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.backup_failed),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps a stream so that deserialization only resolves the class names in SETUP_FILE_CLASSES.
     * Any other class makes resolveClass throw InvalidClassException, which callers receive as an
     * IOException. java.lang.Number is listed because Integer, Long and Float descriptors carry it
     * as their superclass.
     */
    private ObjectInputStream openSetupInputStream(InputStream is) throws IOException {
        try {
            return new ObjectInputStream(is) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // resolveClass also runs for superclass descriptors, so every class in a
                    // value's hierarchy that is serialized must be in the set.
                    if (!SETUP_FILE_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unsupported class");
                    }
                    return super.resolveClass(desc);
                }
            };
        } catch (IOException e) {
            // No valid stream header: the caller gets no stream to close, so is is closed here.
            is.close();
            throw e;
        }
    }

    /**
     * Reads a single exported setup and merges its keys into sharedPrefs without clearing, so
     * other setups stay and equal keys are overwritten. The setup name comes from the file name;
     * for example, ".../Live.setup" gives "Live". That name is stored as last loaded, the prefix
     * becomes "Live*" and the visible page is reloaded.
     */
    public void importSetupButtonClick(String filePathRet) {

            File file = new File(filePathRet);

            ObjectInputStream in = null;
            try {

                in = openSetupInputStream(new FileInputStream(file));

                // The exported object is read back as the HashMap that
                // exportCurrentSetupButtonClick wrote.
                HashMap<?, ?> tempMap = (HashMap<?, ?>) in.readObject();
                SharedPreferences.Editor ed = sharedPrefs.edit();
                for (Map.Entry<?, ?> entry : tempMap.entrySet()) {
                    Object val = entry.getValue();
                    String key = (String) entry.getKey();
                    if (val instanceof Boolean) {
                        Log.i("DBFrag","READ " + key + ": " + ((Boolean) val).booleanValue());
                        ed.putBoolean(key,((Boolean)val).booleanValue());
                    }
                    if (val instanceof Float) {
                        Log.i("DBFrag","READ " + key + ": " + ((Float) val).floatValue());
                        ed.putFloat(key,((Float)val).floatValue());
                    }
                    if (val instanceof Integer) {
                        Log.i("DBFrag","READ " + key + ": " + ((Integer) val).intValue());
                        ed.putInt(key,((Integer)val).intValue());
                    }
                    if (val instanceof Long) {
                        Log.i("DBFrag", "READ " + key + ": " + ((Long) val).longValue());
                        ed.putLong(key,((Long)val).longValue());
                    }
                    if (val instanceof String) {
                        Log.i("DBFrag", "READ " + key + ": " + (String) val);
                        ed.putString(key,((String)val));
                    }
                }
                // SAVE
                ed.commit();

                // we imported the setup name from the file name
                currentPreferencePrefix = filePathRet.substring(
                        filePathRet.lastIndexOf("/") + 1, filePathRet.lastIndexOf(".setup"));
                // The name is stored without "*", matching how onCreate rebuilds the prefix by
                // appending it.
                globalPrefs.edit().putString(getResources().getString(R.string.GP_LASTLOADEDSETUP),
                        currentPreferencePrefix).commit();
                currentPreferencePrefix += "*";
                loadPreferences();

                // to show the user we performed the load
                String msg = getResources().getString(R.string.setup_imported) + " " +
                        filePathRet.substring(filePathRet.lastIndexOf("/") + 1);

                Toast.makeText(getApplicationContext(), msg,
                        Toast.LENGTH_LONG).show();

            } catch (FileNotFoundException e) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.backup_missing),
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the tab in both the Bundle and globalPrefs. The button filter state is read from
        // the buttons fragment, which must exist, and onCreate restores it into this activity's
        // filter fields.
        super.onSaveInstanceState(outState);
        outState.putInt(ACTIVE_TAB, mNavigationDrawerFragment.getmCurrentSelectedPosition());
        globalPrefs.edit().putInt(ACTIVE_TAB, mNavigationDrawerFragment
                .getmCurrentSelectedPosition()).commit();
        Log.i("MIDI COMMANDER TABBED", "onSaveState -- CURRENT TAB:" + mNavigationDrawerFragment
                .getmCurrentSelectedPosition());
        // The channel filter text is saved only when a filter object exists; otherwise onCreate
        // keeps its empty default.
        if (buttonsFragment.midiFilter != null) {
            outState.putString("MIDI_FILTER", buttonsFragment.midiFilterS);
        }
        outState.putBoolean("PC_FILTER", buttonsFragment.PCFilterChecked);
        outState.putBoolean("CC_FILTER", buttonsFragment.CCFilterChecked);
        outState.putInt("LAST_PRESSED_BUTTON", buttonsFragment.lastPressedButtonIndex);
    }

    /**
     * Mode 0 ends any existing BLE connection, creates a fresh instance and starts a scan with
     * 10.0 as its argument, plus a progress task. Mode 1 asks the current instance to stop, or
     * shows a toast when there is none.
     */
    public void searchForBLE(int mode) {
        switch (mode) {

            case 0:
                // terminate already existing BLE instance
                if (ble != null) {
                    ble.terminate();
                }
                Log.i("MIDI COM DRAW", "ZZZ new ble instance");
                ble = BLE.getBleInstance(getApplicationContext());
                cancelBleScanTask = false;
                ble.startScanSweetBlue(10.0);
                bleScanTask = new BLEScan();
                // BLEScan waits params[0] times 3000 ms, so 10.0 keeps the spinner for up to 30000
                // ms (30 s) unless the flag or a cancel ends it.
                bleScanTask.execute(10.0);
                break;
            case 1:
                if (ble == null) {
                    Toast.makeText(getApplicationContext(),"no ble connected", Toast
                            .LENGTH_SHORT).show();
                } else {
                    ble.stopAllSweetBlue();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Click handlers that take the clicked View, which must be a CheckBox, and copy its state into
     * the monitor filter flags read by MidiMessagesReceiver.
     */
    public void checkNOTE (View view) {
        NOTEmonitor = ((CheckBox) view).isChecked();
    }

    public void checkPC (View view) {
        PCmonitor = ((CheckBox) view).isChecked();
    }

    public void checkCC (View view) {
        CCmonitor = ((CheckBox) view).isChecked();
    }

    public void checkOTHER (View view) {
        OTHERmonitor = ((CheckBox) view).isChecked();
    }

    public void clickCID () {

        // mostra finestra di avviso se non c'è midi device

        WhichMidiDriver whichDriver = new WhichMidiDriver();
        // The cable ID wizard needs some output and test mode off, the same guard as the sysex and
        // learn actions.
        whichUSBDriver(null,whichDriver);
        if ((whichDriver.getMidiOutputDeviceUSB() == null
                &&
                whichDriver.getMidiOutputDeviceBLE() == null &&
                whichDriver.getMmInputPort() == null)
                || DEVELOP_MODE) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_device),
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            AlertDialog.Builder info = new AlertDialog.Builder(this);
            info.setTitle(getResources().getString(R.string.setCIDtitle));
            info.setMessage(getResources().getString(R.string.setCIDmsg));
            info.setCancelable(true);
            info.setPositiveButton(getResources().getString(R.string.setCIDstart),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // The task is stored in wmm so the dialog's cancel listener can reach it.
                    wmm = (new WaitMIDImsg()).execute();
                    }
                }
            );
            info.show();
        }
    }

    /**
     * Waits for the next incoming note, CC, program change or pitch wheel, whose cable number the
     * receiver stores as CableID. A cancellable spinner is shown meanwhile. On completion the
     * sender reopens its input port on the new cable; on cancel only a toast is shown.
     */
    private class WaitMIDImsg extends AsyncTask<Void,Void,Void> {

        ProgressDialog progDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog = new ProgressDialog(singleton);
            progDialog.setMessage(MidiCommanderDrawer.this.getResources().getString(R.string.sendCIDmsg));
            progDialog.setIndeterminate(false);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setCancelable(true);
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                        // cancel(true) makes the task end in onCancelled instead of onPostExecute.
                        wmm.cancel(true);
                }
             });

            progDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The flag is set inside the background thread, so capture starts only once the task
            // is actually running.
            waitMIDImsg = true;
            // Busy-waits until the receiver clears the flag or the task is cancelled.
            while (waitMIDImsg && !isCancelled()) {
                // termina quando riceviamo il messaggio CID o quando il dialogo viene annullato
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            waitMIDImsg = false;
            progDialog.dismiss();
            // CableID is read from the same global preferences file by name; mode 0 is
            // Context.MODE_PRIVATE.
            if(MyMMmidiSender.getInstance() != null)
                MyMMmidiSender.getInstance().reOpenInputPort(getApplication().getSharedPreferences("it.ixretix.midicontroller.global_prefs", 0).getInt("CableID", 0));

            Toast.makeText(getApplicationContext(), MidiCommanderDrawer.this.getResources().getString(R.string.CIDset),
                    Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        protected void onCancelled() {
            waitMIDImsg = false;
                Toast.makeText(getApplicationContext(), MidiCommanderDrawer.this.getResources().getString(R.string.CIDcancelled),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Records incoming MIDI for one button between a start dialog and a stop dialog. The events
     * are stored as one comma-joined string under that button's learn key. A setup whose only
     * output is BLE gets a dialog saying learning is not available, and nothing is recorded.
     */
    public void onMidiLearn (final Button learnForButton) {

        WhichMidiDriver whichDriver = new WhichMidiDriver();
        whichUSBDriver(null,whichDriver);
        if ((whichDriver.getMidiOutputDeviceBLE() == null &&
                whichDriver.getMidiOutputDeviceUSB() == null &&
                whichDriver.getMmInputPort() == null)
                || DEVELOP_MODE) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_device),
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            // The refusal applies only when BLE is the sole output; if a USB or native device is
            // also present, learning proceeds.
            if (whichDriver.getMidiOutputDeviceBLE() != null &&
                    whichDriver.getMidiOutputDeviceUSB() == null &&
                    whichDriver.getMmInputPort() == null) {
                AlertDialog.Builder noBleLearn = new AlertDialog.Builder(this);
                noBleLearn.setTitle(getResources().getString(R.string.noLearnBLE));
                noBleLearn.setMessage(this.getResources().getString(R.string.noLearnBLEMsg));
                noBleLearn.setCancelable(false);
                noBleLearn.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                );
                noBleLearn.show();
            } else {
                AlertDialog.Builder info = new AlertDialog.Builder(this);
                info.setTitle(getResources().getString(R.string.setLearnStartTitle));
                info.setMessage(getResources().getString(R.string.setLearnStartMsg));
                info.setCancelable(true);
                info.setPositiveButton(getResources().getString(R.string.setLearnStartTitle),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // The buffer is cleared before the flag is set, so events from an
                                // earlier session cannot leak into this one.
                                midiLearnData.clear();
                                learningMIDI = true;
                                AlertDialog.Builder infoStop = new AlertDialog.Builder(getMidiCommanderTabbed());
                                infoStop.setTitle(getResources().getString(R.string.setLearnStopTitle));
                                infoStop.setMessage(getResources().getString(R.string.setLearnStopMsg));
                                // The stop dialog cannot be dismissed another way, so recording
                                // always ends through this button, which clears learningMIDI.
                                infoStop.setCancelable(false);
                                infoStop.setPositiveButton(getResources().getString(R.string.setLearnStopTitle),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButtonI) {
                                                Log.i("MCD","LEARN STOP....");
                                                dialog.dismiss();
                                                learningMIDI = false;
                                                String recString = "";
                                                // Every field is followed by a comma. For example,
                                                // one CC on cable 0, channel 1, controller 7, value
                                                // 100 gives "<CC_learn code>,0,1,7,100," with the
                                                // trailing comma. Sysex fields are Base64, which
                                                // uses no commas.
                                                for (String i : midiLearnData) {
                                                    recString += i + ",";
                                                }

                                                appendLog(getResources().getString(R.string.extStoragePrefDirname),null,"REC: " + recString);
                                                // Key layout: prefix + "BUT" + the button's view id
                                                // + LEARNmsg_PREFIX; for example "DEFAULT*BUT"
                                                // followed by the id and the suffix.
                                                String setupID = currentPreferencePrefix + "BUT" + learnForButton.getId();
                                                String msg_tag = setupID + getResources().getString(R.string.LEARNmsg_PREFIX);
                                                sharedPrefs.edit().putString(msg_tag,recString).commit();

                                                ToastType toastMsg = new ToastType(getResources().getString(R.string.learnEndMsg) + " " + learnForButton.getId() + "!!!!", Gravity.BOTTOM, 0, 0, Color.BLUE);
                                                toastMsg.setTextColor(Color.WHITE);

                                                // The confirmation goes through handler message 5 so
                                                // Util.addToast can reuse or replace myToast.
                                                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 5, toastMsg));

                                                // setta tag finito learning: usato all'LP per cambiare bordo
                                                learnForButton.setTag(getResources().getString(R.string.BUTTON_LEARN));
                                                buttonsFragment.loadPreferences(currentPreferencePrefix);
                                                setEdit(false);
                                            }
                                        }
                                );

                                AlertDialog alertStop = infoStop.create();
                                alertStop.show();
                                alertStop.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.RED);

                            }
                        }
                );
                AlertDialog alert = info.create();
                alert.show();
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }

        }
      }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Position 4 is the monitor page. Leaving any other page turns off MIDI_FEEDBACK_CHECK
        // with apply(), which writes in the background.
        if (position == 4) {
            MIDI_MONITOR = true;
        } else {
            MIDI_MONITOR = false;
            globalPrefs.edit().putBoolean(getResources().getString(R.string.MIDI_FEEDBACK_CHECK), false).apply();
        }

        resetTitle(false);
    }

    // access method to the main activity from fragments
    public static MidiCommanderDrawer getMidiCommanderTabbed () {
        // Null until the first onCreate. After a recreation it returns the newest instance.
        return singleton;
    }

    /**
     * Static, so fragments can read edit mode without an activity reference.
     */
    public static boolean isEditOn() {return editOn; }

    /**
     * Handles input from either stack on the driver's thread. For each event, in order: monitor
     * text (if that type's flag, MIDI_MONITOR and the monitor fragment allow it), cable ID
     * capture, learn recording, knob and drawbar feedback, then thru in mode 2. Thru only writes
     * to myGetMidiOutputDevice, which is null unless the USB driver library is active.
     */
    private class MidiMessagesReceiver {

        public void onMidiSystemExclusive( int cable, byte[] data )
        {
            // Sysex is shown in the monitor under OTHERmonitor, even during cable ID capture or
            // learning.
            if (midiMonitorFragment != null && OTHERmonitor && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "SystemExclusive cable: " + cable + ", data:" + Arrays.toString(data)));
            }
            if (learningMIDI) {
                appendLog(getResources().getString(R.string.extStoragePrefDirname),null,"LEARN MIDI -- SYSEX");
                midiLearnData.add("" + getResources().getInteger(R.integer.SYSEX_learn));
                midiLearnData.add("" + cable);

                // Base64.DEFAULT wraps its output with line breaks, so the stored string can
                // contain newlines but never a comma.
                String sysexString = Base64.encodeToString(data, Base64.DEFAULT);

                midiLearnData.add(sysexString);
            }

        }

        public void onMidiNoteOff(int cable, int channel, int note, int velocity) {

            // Notes are kept out of the monitor during cable ID capture and learning. CC and
            // program change events are still shown during both.
            if (midiMonitorFragment != null && NOTEmonitor && !waitMIDImsg && !learningMIDI && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "NoteOff cable: " + cable + ", channel: " + channel + ", note: " + note + ", velocity: " + velocity));
            }
            // The first note off during the wizard fixes the cable ID; the commit writes before
            // the wait loop sees the cleared flag.
            if (waitMIDImsg) {
                globalPrefs.edit().putInt("CableID",cable).commit();
                waitMIDImsg = false;
            }
            if (learningMIDI) {
                appendLog(getResources().getString(R.string.extStoragePrefDirname),null,"LEARN MIDI -- NOTE OFF");

                midiLearnData.add("" + getResources().getInteger(R.integer.NOTE_OFF_learn));
                midiLearnData.add("" + cable);
                midiLearnData.add("" + channel);
                midiLearnData.add("" + note);
                midiLearnData.add("" + velocity);

            }
            // In thru mode the filter maps each input channel to an output channel, and the value
            // 16 drops the event. For example, a filter that maps channel 2 to 16 blocks notes
            // from channel 2, while one that maps 2 to 5 resends them on channel 5.
            if (MIDI_IN_MODE == 2) {
                MidiOutputDevice usbOutputDevice = myGetMidiOutputDevice();
                if (usbOutputDevice != null && !DEVELOP_MODE) {
                    if (buttonsFragment.midiFilter != null) {
                        if (buttonsFragment.midiFilter.getIthFilter(channel) != 16) {
                            usbOutputDevice.sendMidiNoteOff(cable,
                                    buttonsFragment.midiFilter.getIthFilter(channel), note,
                                    velocity);
                        }
                    } else {
                        usbOutputDevice.sendMidiNoteOff(cable, channel, note, velocity);
                    }
                }
            }
        }

        /**
         * Same order and rules as note off, sending note on instead.
         */
        public void onMidiNoteOn(int cable, int channel, int note, int velocity) {
            appendLog(getResources().getString(R.string.extStoragePrefDirname),null,"MidiDriverAutonomous -- NOTE ON");
            if (midiMonitorFragment != null && NOTEmonitor && !waitMIDImsg && !learningMIDI  && MIDI_MONITOR) {
                Log.i("MIDI COM DRAW", "IIII NOTE ON RECEIVED: " + MIDI_MONITOR);
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "NoteOn cable: " + cable + ",  channel: " + channel + ", note: " + note + ", velocity: " + velocity));
            }
            if (waitMIDImsg) {
                globalPrefs.edit().putInt("CableID",cable).commit();
                waitMIDImsg = false;
            }
            if (learningMIDI) {
                appendLog(getResources().getString(R.string.extStoragePrefDirname),null,"LEARN MIDI -- NOTE ON");
                midiLearnData.add("" + getResources().getInteger(R.integer.NOTE_ON_learn));
                midiLearnData.add("" + cable);
                midiLearnData.add("" + channel);
                midiLearnData.add("" + note);
                midiLearnData.add("" + velocity);
            }
            if (MIDI_IN_MODE == 2) {
                MidiOutputDevice usbOutputDevice = myGetMidiOutputDevice();
                if (usbOutputDevice != null && !DEVELOP_MODE) {
                    if (buttonsFragment.midiFilter != null) {
                        if (buttonsFragment.midiFilter.getIthFilter(channel) != 16) {
                            usbOutputDevice.sendMidiNoteOn(cable,
                                    buttonsFragment.midiFilter.getIthFilter(channel), note, velocity);
                        }
                    } else {
                        usbOutputDevice.sendMidiNoteOn(cable, channel, note, velocity);
                    }
                }
            }
        }

        /**
         * Polyphonic aftertouch is monitored under OTHER and passed through unchanged in mode 2,
         * without the channel filter.
         */
        public void onMidiPolyphonicAftertouch(int cable, int channel, int note, int pressure) {
            if (midiMonitorFragment != null && OTHERmonitor  && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "PolyphonicAftertouch cable: " + cable + ", channel: " + channel + ", note: " + note + ", pressure: " + pressure));
            }
            if (MIDI_IN_MODE == 2) {
                MidiOutputDevice usbOutputDevice = myGetMidiOutputDevice();
                if (usbOutputDevice != null && !DEVELOP_MODE) {
                    usbOutputDevice.sendMidiPolyphonicAftertouch( cable, channel, note, pressure);
                }
            }
        }

        /**
         * Handles CC input. It is monitored, can set the cable ID and is recorded while learning.
         * With MIDI in on (mode > 0), it moves every enabled rotary knob and drawbar bound to this
         * controller on the same channel and stores their values. In thru mode it is resent unless
         * the CC filter is checked.
         */
        public void onMidiControlChange(int cable, int channel, int function, int currentVal) {
            appendLog(getResources().getString(R.string.extStoragePrefDirname),null,"MidiDriverAutonomous -- CC");
            if (midiMonitorFragment != null && CCmonitor && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "ControlChange cable: " + cable + ", channel: " + channel + ", function: " + function + ", value: " + currentVal));
            }
            if (waitMIDImsg) {
                globalPrefs.edit().putInt("CableID",cable).commit();
                waitMIDImsg = false;
            }
            if (learningMIDI) {
                appendLog(getResources().getString(R.string.extStoragePrefDirname),null,"LEARN MIDI -- CC");
                midiLearnData.add("" + getResources().getInteger(R.integer.CC_learn));
                midiLearnData.add("" + cable);
                midiLearnData.add("" + channel);
                midiLearnData.add("" + function);
                midiLearnData.add("" + currentVal);
            }
            // knobs is keyed by controller number and holds every knob bound to it, so one CC can
            // drive several knobs.
            if (MIDI_IN_MODE > 0 && rotaryFragment.knobs != null && rotaryFragment.knobs.indexOfKey(function) >= 0) {
                ListIterator<KnobSpec> it = rotaryFragment.knobs.get(function).listIterator();
                while (it.hasNext()) {
                    KnobSpec k = it.next();
                    if (k.channel == channel && k.enabled) {
                        // Clamping changes currentVal itself, so later knobs, drawbars and thru
                        // get the clamped value. For example, 120 with a knob whose maxVal is 100
                        // becomes 100 everywhere after that knob.
                        if (currentVal > k.maxVal) {
                            currentVal = k.maxVal;
                        }
                        k.currentVal = currentVal;
                        // Message 1 moves the knob on the UI thread. The value is stored right
                        // away, so a page reload shows the same position.
                        midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 1, k));
                        String setupID = currentPreferencePrefix + getResources().getString(R.string.ROT_PREFIX) + k.knob.getId();
                        String msg_tag = setupID + getResources().getString(R.string.CURRENT_ROT_VALUE);
                        // The stored value is rebuilt from the rotor percentage that message 1
                        // gives the knob rather than taken from currentVal, e.g. maxVal 127 at 50%
                        // stores round(63.5) = 64.
                        sharedPrefs.edit().putInt(msg_tag,Math.round(k.maxVal*((float) Math.round(k.currentVal * 100.0F / k.maxVal)/100))).commit();
                    }
                }
            }

            // Drawbars follow the same matching and clamping rules. They are updated through
            // message 6 and store the raw value under CURRENT_DB_PROGRESS.
            if (MIDI_IN_MODE > 0 && drawbarsFragment.drawbars != null && drawbarsFragment.drawbars.indexOfKey(function) >= 0) {
                ListIterator<KnobSpec> it = drawbarsFragment.drawbars.get(function).listIterator();
                while (it.hasNext()) {
                    KnobSpec k = it.next();
                    if (k.channel == channel && k.enabled) {
                        if (currentVal > k.maxVal) {
                            currentVal = k.maxVal;
                        }
                        k.currentVal = currentVal;
                        midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 6, k));
                        String setupID = currentPreferencePrefix + getResources().getString(R.string.DB_PREFIX) + k.drawbar.getId();
                        String msg_tag = setupID + getResources().getString(R.string.CURRENT_DB_PROGRESS);
                        sharedPrefs.edit().putInt(msg_tag,k.currentVal).commit();
                    }
                }
            }
            // Thru for CC is suppressed while the buttons page's CC filter is checked.
            if (MIDI_IN_MODE == 2) {
                MidiOutputDevice usbOutputDevice = myGetMidiOutputDevice();
                if (usbOutputDevice != null && !DEVELOP_MODE && !buttonsFragment
                        .CCFilterChecked) {
                    usbOutputDevice.sendMidiControlChange(cable, channel, function, currentVal);
                }
            }
        }

        /**
         * Handles program changes. Besides the monitor, the cable capture and learning, channel 0
         * recalls a rotary preset when the rotary page is shown, or presses a button when the
         * buttons page is shown. In thru mode it is resent unless the PC filter is checked.
         */
        public void onMidiProgramChange(int cable, int channel, int program) {
            appendLog(getResources().getString(R.string.extStoragePrefDirname),null,"MidiDriverAutonomous -- PC");
            if (midiMonitorFragment != null && PCmonitor && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "ProgramChange cable: " + cable + ", channel: " + channel + ", program: " + program));
            }
            if (waitMIDImsg) {
                globalPrefs.edit().putInt("CableID", cable).commit();
                waitMIDImsg = false;
            }
            if (learningMIDI) {
                appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "LEARN MIDI -- PC");
                midiLearnData.add("" + getResources().getInteger(R.integer.PC_learn));
                midiLearnData.add("" + cable);
                midiLearnData.add("" + channel);
                midiLearnData.add("" + program);
            }

            // Presets are numbered from 1. For example, program 0 recalls preset 1, and programs
            // at or above NROTARY_PRESETS are ignored.
            if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 2 && MIDI_IN_MODE > 0 && channel == 0 && program >= 0 && program < getResources().getInteger(R.integer.NROTARY_PRESETS)) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 2, program+1));
            }
            // Buttons answer to programs 20 to nbuttons + 19. For example, with 20 buttons,
            // program 20 presses button 1, program 39 presses button 20, and program 40 is
            // ignored.
            if (mNavigationDrawerFragment.getmCurrentSelectedPosition() == 0 && MIDI_IN_MODE > 0 && channel == 0 && program > 19 && program < (nbuttons() + 20)) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 3, program-19));
            }

            if (MIDI_IN_MODE == 2) {
                MidiOutputDevice usbOutputDevice = myGetMidiOutputDevice();
                if (usbOutputDevice != null && !DEVELOP_MODE && !buttonsFragment
                        .PCFilterChecked) {
                    usbOutputDevice.sendMidiProgramChange(cable, channel, program);
                }
            }
        }

        /**
         * Pitch wheel is monitored under the CC flag, can set the cable ID, is recorded while
         * learning and is passed through unchanged in mode 2.
         */
        public void onMidiPitchWheel(int cable, int channel, int amount) {
            if (midiMonitorFragment != null && CCmonitor && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "PitchWheel cable: " + cable + ", channel: " + channel + ", amount: " + amount));
            }
            if (waitMIDImsg) {
                globalPrefs.edit().putInt("CableID",cable).commit();
                waitMIDImsg = false;
            }
            if (learningMIDI) {
                appendLog(getResources().getString(R.string.extStoragePrefDirname),null,"LEARN MIDI -- PW");
                midiLearnData.add("" + getResources().getInteger(R.integer.PW_learn));
                midiLearnData.add("" + cable);
                midiLearnData.add("" + channel);
                midiLearnData.add("" + amount);
            }
            if (MIDI_IN_MODE == 2) {
                MidiOutputDevice usbOutputDevice = myGetMidiOutputDevice();
                if (usbOutputDevice != null && !DEVELOP_MODE) {
                    usbOutputDevice.sendMidiPitchWheel(cable, channel, amount);
                }
            }
        }

        /**
         * The event types from here down are only shown in the monitor under OTHERmonitor. They
         * take no part in cable capture, learning, feedback or thru.
         */
        public void onMidiMiscellaneousFunctionCodes(int cable, int byte2, int byte3, int byte4) {
            if (midiMonitorFragment != null && OTHERmonitor && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "MiscellaneousFunctionCodes cable: " + cable + ", byte1: " + byte2 + ", byte2: " + byte3 + ", byte3: " + byte4));
            }
        }

        public void onMidiCableEvents(int cable, int byte2, int byte3, int byte4) {
            if (midiMonitorFragment != null && OTHERmonitor && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "CableEvents cable: " + cable + ", byte1: " + byte2 + ", byte2: " + byte3 + ", byte3: " + byte4));
            }
        }

        public void onMidiSystemCommonMessage(int cable, byte[] bytes) {
            if (midiMonitorFragment != null && OTHERmonitor && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "SystemCommonMessage cable: " + cable + ", bytes: " + Arrays.toString(bytes)));
            }
        }

        public void onMidiChannelAftertouch(int cable, int channel, int pressure) {
            if (midiMonitorFragment != null && OTHERmonitor && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "ChannelAftertouch cable: " + cable + ", channel: " + channel + ", pressure: " + pressure));
            }
        }

        public void onMidiSingleByte(int cable, int byte1) {
            if (midiMonitorFragment != null && OTHERmonitor && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "SingleByte cable: " + cable + ", data: " + byte1));
            }
        }

        /**
         * RPN and NRPN values are labelled in the monitor with value as MSB and the fifth argument
         * as LSB.
         */
        public void onMidiRPNReceived(int cable, int channel, int function, int value, int function2) {
            if (midiMonitorFragment != null && OTHERmonitor && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "RPNR cable: " + cable + ", channel: " + channel + ", function: " + function + ", MSB: " + value + ", LSB: " + function2));
            }
        }

        public void onMidiNRPNReceived(int cable, int channel, int function, int value, int function2) {
            if (midiMonitorFragment != null && OTHERmonitor && MIDI_MONITOR) {
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "NRPN cable: " + cable + ", channel: " + channel + ", function: " + function + ", MSB: " + value + ", LSB: " + function2));
            }
        }
}

    /**
     * Shows a progress dialog while the BLE scan is running.
     */
    private class BLEScan extends AsyncTask<Double,Void,Void> {

        /**
         * Keeps a non-cancellable spinner up while a BLE scan runs. When the wait ends, whether by
         * time, flag or cancel, the title is refreshed with a toast so any device found shows up.
         */
        ProgressDialog progDialog;
        long startedTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startedTime = System.currentTimeMillis();
            progDialog = new ProgressDialog(singleton);
            progDialog.setMessage(getResources().getString(R.string.scanBLE));
            progDialog.setIndeterminate(false);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancellable by the user. The cancel listener only runs if the dialog is
            // cancelled from code.
            progDialog.setCancelable(false);
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BLEScan.this.cancel(true);
                }
            });

            progDialog.show();
        }

        @Override
        protected Void doInBackground(Double... params) {

            // Busy-waits until cancelBleScanTask is set, the task is cancelled or params[0] × 3000
            // ms have passed; 10.0 gives 30 seconds.
            while ( !cancelBleScanTask && !isCancelled() && (System.currentTimeMillis() - startedTime < (params[0] * 3000.0)) ) {
                // wait until the scan time elapses or the scan is cancelled
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both endings dismiss the spinner and rebuild the title with a toast.
            progDialog.dismiss();
            resetTitle(true);
        }

        @Override
        protected void onCancelled() {
            progDialog.dismiss();
            resetTitle(true);
        }
    }

    /**
     * Lets fragments and other classes post to the same UI handler that the receiver uses.
     */
    public Handler getMidiInputEventHandler () {
        return midiInputEventHandler;
    }

    /**
     * Created with the activity on the main thread, so every message runs there. Codes: 0 monitor
     * text, 1 knob update, 2 rotary preset recall, 3 button press, 4 title refresh with a Boolean
     * toast flag, 5 toast, 6 drawbar update, 7 and 8 show and hide the learn-send spinner.
     */
    final Handler midiInputEventHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    midiMonitorFragment.receiveMsg((String) msg.obj);
                    break;
                case 1:
                    KnobSpec it = (KnobSpec) msg.obj;
                    // The knob is set as a rounded percentage of maxVal; for example, 64 with
                    // maxVal 127 gives round(50.39) = 50.
                    it.knob.setRotorPercentage(Math.round(it.currentVal * 100.0F / it.maxVal));
                    it.knobValueLabel.setText(""+it.currentVal);
                    break;
                case 2:
                    // must be on Rotating fragment and MIDI in on
                    if (rotaryFragment != null) {
                        rotaryFragment.recallButtonX((int) msg.obj);
                    }

                    break;
                case 3:
                    if (buttonsFragment != null) {
                        // A posted button press is sent through the USB library output, which is
                        // null on the native stack.
                        buttonsFragment.buttonClick((int) msg.obj, myGetMidiOutputDevice());
                    }

                    break;
                case 4:
                    resetTitle( (Boolean) msg.obj);
                    break;
                case 5:
                    try {

                        // Any exception from showing the toast is caught and logged so it does not
                        // reach the handler.
                        Toast m = Util.addToast(myToast, getApplicationContext(), (ToastType) msg.obj);
                        myToast = m;

                    } catch (Exception e) {
                        Log.i("MCD", "CRASH STRANO DA CASO 5 di handleMessage");
                    }
                    break;
                case 6:
                    KnobSpec db = (KnobSpec) msg.obj;
                    // Drawbars come in two view classes, and any drawbar that is not a
                    // VerticalSeekBar is treated as a VerticalSeekBarReverse.
                    if (db.drawbar instanceof VerticalSeekBar){
                        VerticalSeekBar vdb = (VerticalSeekBar) db.drawbar;
                        vdb.setProgressAndThumb(db.currentVal);
                    } else {
                        VerticalSeekBarReverse vdb = (VerticalSeekBarReverse) db.drawbar;
                        vdb.setProgressAndThumb(db.currentVal);
                    }
                    // The label shows the CC type and the value on two lines.
                    db.drawbarValueLabel.setText(db.ccType + "\n" + db.currentVal);
                    break;
                case 7:
                    progDialogSendMidiLearn.setMessage(getApplication().getResources().getString(R.string.sendingLearnMsgs));
                    progDialogSendMidiLearn.setIndeterminate(false);
                    progDialogSendMidiLearn.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progDialogSendMidiLearn.setCancelable(false);
                    progDialogSendMidiLearn.show();
                    break;
                case 8:
                    progDialogSendMidiLearn.dismiss();
                    break;
            }
                // Every message, including unknown codes, is reported as handled.
                return true;
            }

    });

    /**
     * Returns the live list itself, which the device callbacks keep changing. It is null while the
     * USB driver library stack is in use.
     */
    public List<MidiDeviceInfo> myGetAllMidiDevicesInfo() {
        if (midiConnectedDevicesInfo != null) {
            return midiConnectedDevicesInfo;
        } else {
            return null;
        }

    }

}
