/*
 * Obtains a USB MIDI output device from the intent that launched the activity and keeps it along
 * with its open USB connection. On each resume, onResume reopens the device named in the intent's
 * EXTRA_DEVICE and picks one MIDI output from it. It closes any connection held before and calls
 * myDeviceAttached when an output is found. A broadcast receiver registered in onCreate and
 * unregistered in onDestroy clears the stored device on USB detach and calls myDeviceDetached. The
 * attach hooks, detach hooks and input-event handlers are empty, and getConnectedDevices reads the
 * base class's device rather than this class's field.
 */
package it.ixretix.midicontroller.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import jp.kshoji.driver.midi.activity.AbstractSingleMidiActivity;
import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDeviceUtils;
import jp.kshoji.driver.usb.util.DeviceFilter;

public class MidiDriverSingleNOTUSED extends AbstractSingleMidiActivity implements MidiDriverInterface{

	
	/**
	 * Set only by onResume and cleared by onResume and the detach receiver. It is separate from
	 * the base class's getMidiOutputDevice.
	 */
	MidiOutputDevice midiOutputDevice = null;	
	// The connection of the device held in midiOutputDevice, closed when the device is dropped.
	UsbDeviceConnection heldConnection = null;
	BroadcastReceiver detachReceiver;

    @Override
    public void onDeviceAttached(UsbDevice usbDevice) {
    }

    @Override
    public void onDeviceDetached(UsbDevice usbDevice) {
    }

    /**
     * Called when USB MIDI Device attached
     *
     * @param midiOutputDevice attached device
     */
    @Override
    public void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice) {
        Toast.makeText(this, "USB MIDI Device " + midiOutputDevice.getUsbDevice().getDeviceName() + " has been attached.", Toast.LENGTH_LONG).show();
    }

    /**
     * Called when USB MIDI Device detached
     *
     * @param midiOutputDevice detached device
     */
    @Override
    public void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice) {
        Toast.makeText(this, "USB MIDI Device " + midiOutputDevice.getUsbDevice().getDeviceName() + " has been detached.", Toast.LENGTH_LONG).show();
    }

    @Override
	/*
	 * This function returns a list of the connected USB devices
	 */
    public List<UsbDevice> getConnectedDevices() {
        // Returns an empty ArrayList, or a fixed-size one-element list from Arrays.asList, which
        // cannot be added to.
        if (getMidiOutputDevice() == null) {
            return new ArrayList<>();
        }

        return Arrays.asList(getMidiOutputDevice().getUsbDevice());
    }

    /**
     * USB MIDI Input Device detached listener
     *
     * @param midiOutputDevice the USB device
     */
    @Override
    public void onMidiInputDeviceDetached(MidiInputDevice midiOutputDevice) {

    }

    /**
     * USB MIDI Input Device attached listener
     *
     * @param midiOutputDevice the USB device
     */
    @Override
    public void onMidiInputDeviceAttached(MidiInputDevice midiOutputDevice) {

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		detachReceiver = new BroadcastReceiver()
		{
		        public void onReceive(Context context, Intent intent)
		        {
		            String action = intent.getAction();
		            
		            // Any detach broadcast that carries a device clears the stored output, even if
		            // a different USB device was removed.
		            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) 
		            {
		                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		                if (device != null) { 
		                	midiOutputDevice = null;
		                	myDeviceDetached(device);
		                }
		                
		            }

		        }
		};
		
		registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(detachReceiver);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	    // obtain the device from the intent
	    Intent intent = getIntent();
		// Runs on every resume, so the device named in the same intent is opened again each time
		// the activity returns to the foreground.
		if (intent != null) {
			String action = intent.getAction(); 
			Toast.makeText(getApplicationContext(), action, Toast.LENGTH_SHORT).show();

			if (intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) != null){

				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
				UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
				
				if (usbDeviceConnection != null) {
					// The device held before is replaced below, so its connection is closed.
					if (heldConnection != null) heldConnection.close();
					// The new connection is kept until a later resume replaces it, or until no
					// MIDI output is found or the intent carries no device.
					heldConnection = usbDeviceConnection;
			    // find MIDI devices
					Set<MidiOutputDevice> midiOutputDevices = UsbMidiDeviceUtils.findMidiOutputDevices(usbDevice, usbDeviceConnection, DeviceFilter.getDeviceFilters(getApplicationContext()));
	    			if (midiOutputDevices.size() > 0){
		    			// Takes whichever element the set's iteration yields first. Any other MIDI
		    			// outputs on the device are ignored.
		    			MidiOutputDevice myMidiOutputDevice = (MidiOutputDevice) midiOutputDevices.toArray()[0];
		    			midiOutputDevice = myMidiOutputDevice;
	    			}
	    			else {
	    				midiOutputDevice = null;
	    				// No MIDI output uses this connection, so it is closed rather than kept.
	    				usbDeviceConnection.close();
	    				heldConnection = null;
	    			}
				}
				else {
					// When openDevice returns null, the previous device and connection stay as
					// they were and no hook is called.
					return;
				}
			}
			else {
				Toast.makeText(getApplicationContext(), "EXTRA DEVICE NULL", Toast.LENGTH_SHORT).show();
				// With no device in the intent, the stored device is dropped and its connection
				// closed.
				midiOutputDevice = null;
				if (heldConnection != null) heldConnection.close();
				heldConnection = null;
				
			}
			
			
			// Reached with a device only when this pass found an output, so both drop paths skip
			// the hook.
			if (this.midiOutputDevice != null){
				myDeviceAttached(midiOutputDevice.getUsbDevice());
			}

		}
	}





	@Override

	public MidiOutputDevice myGetMidiOutputDevice(){
		
		// Returns this class's field, not the base class's device.
		return midiOutputDevice;
	}

	/**
	 * Empty hooks, called from onResume and from the detach receiver.
	 */
	@Override
	public void myDeviceAttached(UsbDevice usbDevice){
		
	}
	
	@Override
	public void myDeviceDetached(UsbDevice usbDevice){
	}


		/**
		 * These input-event overrides do nothing, so MIDI received from an input device is dropped
		 * here.
		 */
		@Override
		public void onMidiNoteOn(MidiInputDevice sender, int cable, int channel, int note, int velocity) {

		}

		@Override
		public void onMidiNoteOff(MidiInputDevice sender, int cable, int channel, int note, int velocity) {

		}

		@Override
		public void onMidiPolyphonicAftertouch(MidiInputDevice sender, int cable, int channel, int note, int pressure) {

		}

		@Override
		public void onMidiControlChange(MidiInputDevice sender, int cable, int channel, int function, int value) {

		}

		@Override
		public void onMidiProgramChange(MidiInputDevice sender, int cable, int channel, int program) {

		}

		@Override
		public void onMidiChannelAftertouch(MidiInputDevice sender, int cable, int channel, int pressure) {

		}

		@Override
		public void onMidiPitchWheel(MidiInputDevice sender, int cable, int channel, int amount) {

		}

		@Override
		public void onMidiSystemExclusive(MidiInputDevice sender, int cable, byte[] systemExclusive) {

		}

		@Override
		public void onMidiSystemCommonMessage(MidiInputDevice sender, int cable, byte[] bytes) {

		}

		@Override
		public void onMidiSingleByte(MidiInputDevice sender, int cable, int byte1) {

		}

		@Override
		public void onMidiMiscellaneousFunctionCodes(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3) {

		}

		@Override
		public void onMidiCableEvents(MidiInputDevice sender, int cable, int byte1, int byte2, int byte3) {

		}
	}
