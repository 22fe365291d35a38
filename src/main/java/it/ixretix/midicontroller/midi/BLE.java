/*
 * Connects BLE MIDI devices and routes their traffic. startScanSweetBlue turns Bluetooth on, scans
 * for devices advertising one of the service UUIDs in a resource array, and connects to each one
 * found. Once SweetBlue reports a device INITIALIZED, its native GATT goes to midiCallback. The
 * callback's attach listeners then record output devices in bleDevices and give every input device
 * the shared onMidiInputEventListener. That listener posts each MIDI event as text to the tabbed
 * screen's handler. terminate disconnects everything and clears the singleton, so getBleInstance
 * builds a fresh object next time.
 */
package it.ixretix.midicontroller.midi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.ArrayAdapter;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.utils.BluetoothEnabler;
import com.idevicesinc.sweetblue.utils.Interval;
import com.idevicesinc.sweetblue.utils.Utils;

import it.ixretix.midicontroller.MidiCommanderDrawer;
import it.ixretix.midicontroller.R;
import it.ixretix.midicontroller.graphics.ToastType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.kshoji.blemidi.central.BleMidiCallbackForMidiCommander;
import jp.kshoji.blemidi.device.MidiInputDevice;
import jp.kshoji.blemidi.device.MidiOutputDevice;
import jp.kshoji.blemidi.listener.OnMidiDeviceAttachedListener;
import jp.kshoji.blemidi.listener.OnMidiDeviceDetachedListener;
import jp.kshoji.blemidi.listener.OnMidiInputEventListener;
import jp.kshoji.blemidi.listener.OnMidiScanStatusListener;

public class BLE  {
    private Context context;
    private BleMidiCallbackForMidiCommander midiCallback;
    private OnMidiScanStatusListener onMidiScanStatusListener;
    /**
     * Output devices added and removed by this class's attach and detach listeners. This is
     * separate from midiCallback's own set, which getMidiOutputDevices reads.
     */
    private Set<MidiOutputDevice> bleDevices=new HashSet<MidiOutputDevice>();
    /**
     * Stays null until the Bluetooth enabler in startScanSweetBlue reports done, so terminate and
     * stopAllSweetBlue must only run after that.
     */
    private BleManager bleManager;
    private Handler handler;
    /**
     * When this is null, midiOutputEventHandler drops its messages.
     */
    ArrayAdapter<String> midiOutputEventAdapter;
    boolean isScanning=false;

    //---- instance/singleton
    private static BLE instance;
    private BLE(){

    }

    /**
     * Creates the instance lazily on the first call; the context passed to later calls is ignored
     * until terminate sets instance back to null.
     */
    public static BLE getBleInstance(Context context){

        if (instance == null){
            instance = new BLE(context);
        }

        return instance;
    }

    //---- handler for MIDI monitor
    final Handler midiInputEventHandler = MidiCommanderDrawer.getMidiCommanderTabbed().getMidiInputEventHandler();

    // Adds the received text messages to the output event adapter, if any
    final Handler midiOutputEventHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj must be a String, or the cast throws ClassCastException.
            if (midiOutputEventAdapter != null) {
                midiOutputEventAdapter.add((String) msg.obj);
            }

            // Returning true tells the Handler the message is consumed, so no further handling
            // runs.
            return true;
        }
    });

    //---- public methods

    //constructor
    public BLE(Context context){
        // The field initializers run before this body: midiInputEventHandler reads the tabbed
        // screen, and midiOutputEventHandler binds to the calling thread's Looper. The tabbed
        // screen must therefore already exist, and the constructor must run on a thread with a
        // Looper.
        this.context=context;
        this.handler = new Handler(context.getMainLooper());

        // midiCallback owns the attached input and output device sets that the getters below
        // return.
        midiCallback = new BleMidiCallbackForMidiCommander(context);
        Log.i("BLE","BLEBLE ZZZ creo istanza BLE.... -- #connectedDevices: " +   bleDevices.size());

        midiCallback.setOnMidiDeviceAttachedListener(new OnMidiDeviceAttachedListener() {
            @Override
            public void onMidiInputDeviceAttached(final MidiInputDevice midiInputDevice) {
                // Assign event handler
                Log.i("BLE","BLEBLE ZZZ input listener attached");
                // Every input device shares the single onMidiInputEventListener, so events from
                // all devices take the same monitor path.
                midiInputDevice.setOnMidiInputEventListener(onMidiInputEventListener);
            }

            @Override
            public void onMidiOutputDeviceAttached(final MidiOutputDevice midiOutputDevice) {
                // Adding a device that is already in the set leaves the set unchanged.
                bleDevices.add(midiOutputDevice);
                Log.i("BLE","ZZZ onMidiOutputDeviceAttached -- #connectedDevices: " + bleDevices.size());
            }
        });
        midiCallback.setOnMidiDeviceDetachedListener(new OnMidiDeviceDetachedListener() {
            @Override
            public void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice) {
                bleDevices.remove(midiOutputDevice);
            }

            // Nothing is done on input detach; the listener is simply left on the device.
            @Override
            public void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice) {
            }
        });
    }

    /**
     * Returns the output device at the index chosen in the drawer, or null when there are none.
     */
    public MidiOutputDevice getCurrentlySelectedBleMidiOutputDevice(){
        Set<MidiOutputDevice> outDevices=getMidiOutputDevices();
        Log.i("BLEC", "ZZZ midi output " +
                "devices: " + outDevices.size());

        // A negative selection such as -1 is clamped to 0. An index at or past the set size would
        // throw ArrayIndexOutOfBoundsException, so the selection must stay below
        // outDevices.size().
        int indx=Math.max(0,MidiCommanderDrawer.currentlySelectedBLEDevice);
        MidiOutputDevice dev=null;
        if(outDevices.size()>0) {
            // getDeviceBLENames builds its name list by walking the same set, so position i in
            // that list names the device picked here, as long as the set is not changed between
            // the two calls.
            dev = (MidiOutputDevice) outDevices.toArray()[indx];
        }
        return dev;
    }

    /**
     * Returns an empty list when no output device is attached.
     */
    public ArrayList<CharSequence> getDeviceBLENames(){
        ArrayList<CharSequence> result= new ArrayList<CharSequence>();

        Set<MidiOutputDevice> outDevices=getMidiOutputDevices();
        for (MidiOutputDevice dev:outDevices){
            result.add(dev.getDeviceName());
        }
        return result;
    }

    /**
     * Bonding is requested only on API 19 (KITKAT) and later; on older systems the flag is just
     * logged and ignored.
     */
    public void setRequestPairing(boolean requestPairing){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            midiCallback.setNeedsBonding(requestPairing);
        } else {
            Log.d("blemidi", "Pairing feature is not supported on API Level " + Build.VERSION.SDK_INT);
        }
    }

    public Set<MidiInputDevice> getMidiInputDevices(){
        return midiCallback.getMidiInputDevices();
    }

    public Set<MidiOutputDevice> getMidiOutputDevices(){
        Set<MidiOutputDevice> outDevices= midiCallback.getMidiOutputDevices();
        Log.i("BLECentral", "ZZZ midi output devices: " + outDevices.size());
        return outDevices;
    }

    /**
     * Stops all scans, then clears stored preferences and data on every INITIALIZED device and
     * disconnects it. disconnectAll then reaches devices in any other state.
     */
    public void terminate(){
        // sweetblue
        bleManager.stopAllScanning();

        List<BleDevice> bleDevicesX = bleManager.getDevices_List(BleDeviceState.INITIALIZED);
        Log.i("BLE","ZZZ sweetblue terminated: " + bleDevicesX.size());
        for (BleDevice dev:bleDevicesX){
            dev.clearSharedPreferences();
            dev.clearAllData();
            boolean stat= dev.disconnect();
            Log.i("MIDI COM DRAW","ZZZ disconnection outcome: " +
                    dev.getName_native()+" -- "+stat);
        }
        bleManager.disconnectAll();
        // With both references nulled, this object can no longer be used. The next getBleInstance
        // call builds a new BLE, which needs a new startScanSweetBlue before it can scan.
        bleManager=null;
        instance=null;

        Log.i("BLE","ZZZ sweetblue terminated");
    }

    public void stopAllSweetBlue(){
        // Same precondition as terminate: bleManager must already have been set by a finished
        // enabler callback.
        bleManager.stopAllScanning();
        Log.i("BLE","ZZZ sweetblue scan stopped");
    }

    /**
     * secs is the scan length, turned into an Interval once Bluetooth is enabled.
     */
    public void startScanSweetBlue(double secs){
        //-- create filter for service uuid
        String [] arrayUUID=context.getResources().getStringArray(R.array.uuidListForService);
        final Collection<UUID> uuidCollection = new ArrayList<UUID>();
        for (String singleUUID:arrayUUID){
            uuidCollection.add(UUID.fromString(singleUUID));
        }

        final BleManagerConfig.ScanFilter scanFilter = new BleManagerConfig.DefaultScanFilter(uuidCollection)
        {
            @Override public Please onEvent(ScanEvent e)
            {
                Log.i("BLE", "BLEBLE ZZZ onEVENT PLEASE...." + e.name_native() + " " + e.macAddress());

                // A device is let through only when its advertised services share at least one
                // UUID with the resource list.
                return Please.acknowledgeIf(Utils.haveMatchingIds(e.advertisedServices(), uuidCollection));
            }
        };

        final BleManager.DiscoveryListener discoveryListener = new BleManager.DiscoveryListener()
        {
            @Override public void onEvent(BleManager.DiscoveryListener.DiscoveryEvent e)
            {
                Log.i("BLE", "ZZZ onEVENT...." + e.device().getName_normalized() + "  " + e.macAddress()+" "+
                        e.lifeCycle().toString());

                // Both first discovery and rediscovery start a connect attempt; the StateListener
                // below handles every later state change of that device.
                if (e.was(BleManager.DiscoveryListener.LifeCycle.DISCOVERED) || e.was(BleManager.DiscoveryListener.LifeCycle.REDISCOVERED))
                {
                    Log.i("BLE","ZZZ onEVENT (RE)DISCOVERED...." +  e.device().getName_normalized() );

                    e.device().connect(new BleDevice.StateListener()
                    {
                        @Override public void onEvent(StateEvent f)
                        {
                            if (f.didEnter(BleDeviceState.INITIALIZED))
                            {
                               Log.i("BLE","ZZZ onEVENT INITIALIZED...." + f.device().getName_normalized() );

                                //---- inserisco in midiCallback
                                BluetoothDevice bluetoothDevice =f.device().getNative();
                                BluetoothGatt gatt=f.device().getNativeGatt();
                                // The GATT is handed over only when midiCallback does not already
                                // list the device as connected. This keeps a reconnect or
                                // rediscovery from registering the same device twice.
                                if(!midiCallback.isConnected(bluetoothDevice)) {
                                    midiCallback.onServicesDiscovered(gatt);
                                }

                                //---- cancella eventuale scanner manuale
                                MidiCommanderDrawer.getMidiCommanderTabbed().cancelBleScanTask =true;
                            }

                            // A toast object is built on every state event, but it is sent only
                            // for the two reconnecting states.
                            ToastType toastType=new ToastType(Gravity.BOTTOM,0,0,Color.GRAY);
                            if (f.didEnter(BleDeviceState.RECONNECTING_SHORT_TERM))
                            {
                                toastType.setMsg("RECONNECTING SHORT TERM");

                                // Message code 5 carries a ToastType; the input monitor messages
                                // use code 0 with a String.
                                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 5,toastType));

                                //-----  re-enable scanner
                                MidiCommanderDrawer.getMidiCommanderTabbed().searchForBLE(0);
                            }

                            if (f.didEnter(BleDeviceState.RECONNECTING_LONG_TERM))
                            {
                                toastType.setMsg("RECONNECTING LONG TERM");

                                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 5,toastType));

                                //-----  re-enable scanner
                                MidiCommanderDrawer.getMidiCommanderTabbed().searchForBLE(0);
                            }
                        }
                    });
                }
            }
        };

        // The enabler walks through its enable steps and calls back for each one. bleManager is
        // assigned and the scan started only when isDone() is true.
        BluetoothEnabler.start(MidiCommanderDrawer.getMidiCommanderTabbed(), new BluetoothEnabler.DefaultBluetoothEnablerFilter()
        {
            @Override public BluetoothEnablerFilter.Please onEvent(final BluetoothEnablerEvent e)
            {
                if( e.isDone() )
                {
                    //---- start BLE scan
                    final Interval interval=Interval.secs(secs);
                    bleManager = e.bleManager();
                    // The scan uses the UUID filter and the discovery listener built above; its
                    // success flag is only logged.
                    boolean success = bleManager.startScan(interval, scanFilter, discoveryListener);
                    bleManager.getNativeAdapter();
                    Log.i("BLE", "ZZZ sweetblue scan started: " + success);
                }

                // The default filter decides the next step of the enabling flow.
                return super.onEvent(e);
            }
        });
    }

    /**
     * Returns the field itself, not a copy, so changes made by the caller change bleDevices.
     */
    public Set<MidiOutputDevice> getBleConnectedOutputDevices(){
        return  bleDevices;
    }

    public boolean isScanning(){
        return isScanning;
    }

    public void setOnMidiScanStatusListener(OnMidiScanStatusListener onMidiScanStatusListener) {
        this.onMidiScanStatusListener = onMidiScanStatusListener;
    }

    // MIDI INPUT EVENT LISTENER
    // Event handling
    OnMidiInputEventListener onMidiInputEventListener = new OnMidiInputEventListener() {
        // Every callback here checks the same three static flags: a monitor fragment exists,
        // OTHERmonitor is set and MIDI_MONITOR is set. When all three hold, it posts a code 0
        // message with readable text to midiInputEventHandler; otherwise the event is dropped.
        @Override
        public void onMidiSystemExclusive(MidiInputDevice sender, byte[] systemExclusive) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                // Arrays.toString prints signed bytes, so a SysEx start byte 0xF0 shows as -16 and
                // the end byte 0xF7 as -9.
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "SystemExclusive from: " + sender.getDeviceName() + ", data:" + Arrays.toString(systemExclusive)));
            }
        }

        @Override
        public void onMidiNoteOff(MidiInputDevice sender, int channel, int note, int velocity) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "NoteOff from: " + sender.getDeviceName() + " channel: " + channel + ", note: " + note + ", velocity: " + velocity));
            }
        }

        @Override
        public void onMidiNoteOn(MidiInputDevice sender, int channel, int note, int velocity) {

            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                MidiCommanderDrawer.MIDI_MONITOR){
                // Only NoteOn also writes to the log; the other events go only to the monitor.
                Log.i("BLE","BLEBLE received");
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "NoteOn from: " + sender.getDeviceName() + " channel: " + channel + ", note: " + note + ", velocity: " + velocity));
            }
        }

        @Override
        public void onMidiPolyphonicAftertouch(MidiInputDevice sender, int channel, int note, int pressure) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "PolyphonicAftertouch  from: " + sender.getDeviceName() + " channel: " + channel + ", note: " + note + ", pressure: " + pressure));
            }
        }

        @Override
        public void onMidiControlChange(MidiInputDevice sender, int channel, int function, int value) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "ControlChange from: " + sender.getDeviceName() + ", channel: " + channel + ", function: " + function + ", value: " + value));
            }

        }

        @Override
        public void onMidiProgramChange(MidiInputDevice sender, int channel, int program) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "ProgramChange from: " + sender.getDeviceName() + ", channel: " + channel + ", program: " + program));
            }
        }

        @Override
        public void onMidiChannelAftertouch(MidiInputDevice sender, int channel, int pressure) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "ChannelAftertouch from: " + sender.getDeviceName() + ", channel: " + channel + ", pressure: " + pressure));
            }
        }

        @Override
        public void onMidiPitchWheel(MidiInputDevice sender, int channel, int amount) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "PitchWheel from: " + sender.getDeviceName() + ", channel: " + channel + ", amount: " + amount));
            }
        }

        @Override
        public void onMidiTimeCodeQuarterFrame(MidiInputDevice sender, int timing) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "TimeCodeQuarterFrame from: " + sender.getDeviceName() + ", timing: " + timing));
            }
        }

        @Override
        public void onMidiSongSelect(MidiInputDevice sender, int song) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "SongSelect from: " + sender.getDeviceName() + ", song: " + song));
            }
        }

        @Override
        public void onMidiSongPositionPointer(MidiInputDevice sender, int position) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "SongPositionPointer from: " + sender.getDeviceName() + ", position: " + position));
            }
        }

        @Override
        public void onMidiTuneRequest(MidiInputDevice sender) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "TuneRequest from: " + sender.getDeviceName()));
            }
        }

        @Override
        public void onMidiTimingClock(MidiInputDevice sender) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "TimingClock from: " + sender.getDeviceName()));
            }
        }

        @Override
        public void onMidiStart(MidiInputDevice sender) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "Start from: " + sender.getDeviceName()));
            }
        }

        @Override
        public void onMidiContinue(MidiInputDevice sender) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "Continue from: " + sender.getDeviceName()));
            }
        }

        @Override
        public void onMidiStop(MidiInputDevice sender) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "Stop from: " + sender.getDeviceName()));
            }
        }

        @Override
        public void onMidiActiveSensing(MidiInputDevice sender) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "ActiveSensing from: " + sender.getDeviceName()));
            }
        }

        @Override
        public void onMidiReset(MidiInputDevice sender) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "Reset from: " + sender.getDeviceName()));
            }
        }

        @Override
        public void onRPNMessage(MidiInputDevice sender, int channel, int function, int value) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                // RPN and NRPN show function and value exactly as the library delivers them.
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "RPN message from: " + sender.getDeviceName() + ", channel: " + channel + ", function: " + function + ", value: " + value));
            }
        }

        @Override
        public void onNRPNMessage(MidiInputDevice sender, int channel, int function, int value) {
            if(MidiCommanderDrawer.midiMonitorFragment!=null && MidiCommanderDrawer.OTHERmonitor &&
                    MidiCommanderDrawer.MIDI_MONITOR){
                midiInputEventHandler.sendMessage(Message.obtain(midiInputEventHandler, 0, "NRPN message from: " + sender.getDeviceName() + ", channel: " + channel + ", function: " + function + ", value: " + value));
            }
        }
    };

}
