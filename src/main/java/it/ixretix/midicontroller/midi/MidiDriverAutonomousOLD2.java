/*
 * Tracks USB MIDI devices for an abstract activity by means of a MidiDeviceConnectionWatcher
 * created in onCreate and stopped in onDestroy. Two inner listener classes receive attach and
 * detach events. They keep the first input device and the first output device in fields, route the
 * input device's events to this activity, and forward each event to the activity's own listener
 * methods on the UI thread. Subclasses supply those listener methods and the MIDI input handlers,
 * apart from the RPN and NRPN handlers, which are empty here. getConnectedMidiOutputDevices asks
 * the watcher to rescan and then returns the stored output device. The file also carries the same
 * deviceName, copyFile and appendLog helpers as MidiDriverAutonomous.
 */
package it.ixretix.midicontroller.midi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import it.ixretix.midicontroller.GenericUtils;
import it.ixretix.midicontroller.MidiCommanderDrawer;
import it.ixretix.midicontroller.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import jp.kshoji.driver.midi.device.MidiDeviceConnectionWatcher;
import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.listener.OnMidiDeviceAttachedListener;
import jp.kshoji.driver.midi.listener.OnMidiDeviceDetachedListener;
import jp.kshoji.driver.midi.listener.OnMidiInputEventListener;

public abstract class MidiDriverAutonomousOLD2 extends FragmentActivity implements OnMidiDeviceDetachedListener, OnMidiDeviceAttachedListener, OnMidiInputEventListener{

	/**
	 * These fields hold the first input and output devices reported. Later attaches are ignored
	 * while they are set, and detaches of the same object clear them.
	 */
	MidiInputDevice midiInputDevice = null;
	MidiOutputDevice midiOutputDevice = null;	

	OnMidiDeviceAttachedListener deviceAttachedListener = null;
	OnMidiDeviceDetachedListener deviceDetachedListener = null;
	
	/**
	 * Non-null only between onCreate and onDestroy. While it is null,
	 * getConnectedMidiOutputDevices skips the rescan.
	 */
	private MidiDeviceConnectionWatcher deviceConnectionWatcher = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// create USB Manager instance
		UsbManager usbManager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
		
		// These inner listeners store devices into this activity's fields and then call the
		// activity's own listener methods, which subclasses implement.
		deviceAttachedListener = new OnMidiDeviceAttachedListenerImpl();
		deviceDetachedListener = new OnMidiDeviceDetachedListenerImpl();
		
		deviceConnectionWatcher = new MidiDeviceConnectionWatcher(getApplicationContext(), usbManager, deviceAttachedListener, deviceDetachedListener);
	}
	
	/**
	    * listener implementation for MidiDeviceWatcker events
	    */
	   final class OnMidiDeviceAttachedListenerImpl implements OnMidiDeviceAttachedListener {
			@Override
			public void onMidiOutputDeviceAttached(final MidiOutputDevice midiOutputDevice) {
		    	// A second output attach while one is held is dropped without notifying the
		    	// activity.
		    	if (MidiDriverAutonomousOLD2.this.midiOutputDevice != null) {
		    		// already obtained.
		    		return;
		    	}

		        MidiDriverAutonomousOLD2.this.midiOutputDevice = midiOutputDevice;
		    	
		    	// The field is assigned before the callback is posted, so the activity's handler
		    	// already sees the new device.
		    	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MidiDriverAutonomousOLD2.this.onMidiOutputDeviceAttached(midiOutputDevice);
					}
				});
			}
			
			
			
			@Override
			public void onMidiInputDeviceAttached(final MidiInputDevice midiInputDevice) {
				if (MidiDriverAutonomousOLD2.this.midiInputDevice != null) {
					// already obtained.
					return;
				}
				
				// Incoming MIDI events from this device go to this activity's
				// OnMidiInputEventListener methods.
				midiInputDevice.setMidiEventListener(MidiDriverAutonomousOLD2.this);

				MidiDriverAutonomousOLD2.this.midiInputDevice = midiInputDevice;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MidiDriverAutonomousOLD2.this.onMidiInputDeviceAttached(midiInputDevice);
					}
				});
			}

		    @Override
		    public void onDeviceAttached(final UsbDevice usbDevice) {
		    }
		}
	   
	    /**
	    * detach listener implementation
	    */
	   final class OnMidiDeviceDetachedListenerImpl implements OnMidiDeviceDetachedListener {
	    	
	    	@Override
	    	public void onMidiInputDeviceDetached(final MidiInputDevice midiInputDevice) {
	    		// The field is cleared only when it holds this exact object, so detaching another
	    		// input keeps the held one. The activity is notified in both cases.
	    		if ((MidiDriverAutonomousOLD2.this.midiInputDevice != null) && (MidiDriverAutonomousOLD2.this.midiInputDevice == midiInputDevice)) {
	    			MidiDriverAutonomousOLD2.this.midiInputDevice = null;
	    		}
	    		// The event listener is removed from whichever input detached, whether it was held
	    		// or not.
	    		midiInputDevice.setMidiEventListener((OnMidiInputEventListener)null);

	    		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MidiDriverAutonomousOLD2.this.onMidiInputDeviceDetached(midiInputDevice);
					}
				});
			}
	    	
	    	@Override
	    	public void onMidiOutputDeviceDetached(final MidiOutputDevice midiOutputDevice) {
	    		// Same identity check as for input. Output devices carry no event listener to
	    		// remove.
	    		if ((MidiDriverAutonomousOLD2.this.midiOutputDevice != null) && (MidiDriverAutonomousOLD2.this.midiOutputDevice == midiOutputDevice)) {
	    			MidiDriverAutonomousOLD2.this.midiOutputDevice = null;
	    		}
	    		
	    		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MidiDriverAutonomousOLD2.this.onMidiOutputDeviceDetached(midiOutputDevice);
					}
				});
	    	}

			@Override
			public void onDeviceDetached(UsbDevice usbDevice) {
			}

	     }
	   
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the watcher and drops every held reference, so later calls to
		// getConnectedMidiOutputDevices return null without rescanning.
		if (deviceConnectionWatcher != null) {
			deviceConnectionWatcher.stop();
		}
		deviceConnectionWatcher = null;
		midiInputDevice = null;
		midiOutputDevice = null;
	}
	
	/**
	 * Suspends obtained midi devices
	 */
	protected final void suspendMidiDevices() {
		// Each device is touched only if it is held, so a call with nothing attached does nothing.
		// resumeMidiDevices follows the same pattern.
		if (midiInputDevice != null) {
			midiInputDevice.suspend();
		}
		if (midiOutputDevice != null) {
			midiOutputDevice.suspend();
		}
	}
	
	/**
	 * Resumes obtained midi devices
	 */
	protected final void resumeMidiDevices() {
		if (midiInputDevice != null) {
			midiInputDevice.resume();
		}
		if (midiOutputDevice != null) {
			midiOutputDevice.resume();
		}
	}
		
    /**
     * Checks the connected devices and returns the obtained MIDI output device.<BR />
     * 
     * @return the obtained MIDI Output Device, or null if none
     */
    public final MidiOutputDevice getConnectedMidiOutputDevices() {
    	// The field is written only by the attach listener, so the value returned is whatever that
    	// listener has stored by the time of the return.
    	if (deviceConnectionWatcher != null) {
            deviceConnectionWatcher.checkConnectedDevicesImmediately();
    	}
    	
    	return this.midiOutputDevice;
    }

	public MidiOutputDevice myGetMidiOutputDevice(){
		
		// This alias also triggers the rescan.
		return getConnectedMidiOutputDevices();
	}
	
	// reads manufacturer and product string descriptors of the connected USB device
	public String deviceName(MidiOutputDevice midiOutputDevice) {

		String manufacturer="";
		String product="";

		if (midiOutputDevice != null){
			
			UsbDeviceConnection usbConnection = midiOutputDevice.getUsbConnection();
			
			byte[] rawDescriptors = usbConnection.getRawDescriptors();
			appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "MidiDriverAutonomous -- after getRawDescriptors");

			if (rawDescriptors != null){
				
				try {
				     byte buffer[] = new byte[255];
				     
				     // As in MidiDriverAutonomous, bytes 14 and 15 of the device descriptor are
				     // the manufacturer and product string indexes.
				     int idxMnf = rawDescriptors[14];
				     int idxPrd = rawDescriptors[15];
				     
				     appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "MidiDriverAutonomous -- in try");
		
				     int result = usbConnection.controlTransfer(0x80, 0x06, 0x0300 | idxMnf, 0, buffer, 0xFF, 0);
						appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "MidiDriverAutonomous -- after rdo "+ result);
				     	try{
				     		// Skips the two header bytes of the string descriptor. A failed or
				     		// short transfer gives a negative length and falls back to the
				     		// no_manufacturer text.
				     		manufacturer = new String(buffer, 2, result - 2, "UTF-16LE");
				     	}
				     	catch (IndexOutOfBoundsException e){
					     	manufacturer = getResources().getString(R.string.no_manufacturer);
							appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "MidiDriverAutonomous -- IndexExceptionManufacturer " + e.toString());
				     	}
					 
				     result = usbConnection.controlTransfer(0x80, 0x06, 0x0300 | idxPrd, 0, buffer, 0xFF, 0);
				     try{
				     	// Same decoding for the product reply, with the no_product text as the
				     	// fallback.
				     	product = new String(buffer, 2, result - 2, "UTF-16LE");
				     }
				     catch (IndexOutOfBoundsException e){
				    	 product = getResources().getString(R.string.no_product);
				    	 appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "MidiDriverAutonomous -- IndexExceptionProduct " + e.toString());
				     }
				   }
					catch (UnsupportedEncodingException e) {
						appendLog(getResources().getString(R.string.extStoragePrefDirname), null, e.toString());
				    	e.printStackTrace();
					}
						 
							
				// If the encoding catch fired, the parts not yet set remain empty in this result.
				return ""+manufacturer+" -- "+product;
			}
		}

		// Reached for a null device or when no raw descriptors are available.
		return getResources().getString(R.string.no_device);

	}


	public void copyFile(File src, File dst) throws IOException
	{
	    // Both streams close however the copy ends.
	    try (InputStream in = new FileInputStream(src);
	         OutputStream out = new FileOutputStream(dst)) {

	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        // Stops at -1, end of file. Each chunk is written with exactly the count read.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    }
	}

	/**
	 * Same as MidiDriverAutonomous.appendLog. A null text selects Logfile.txt, which is deleted
	 * instead of written while on-device logging is off.
	 */
	public static void appendLog(String path, String text, String message)
	{       
		File logFile;
		if (text == null) {
			logFile = new File(GenericUtils.getStoragePath(null) +File.separator+path,"Logfile.txt");		
			
			if (!MidiCommanderDrawer.logOnDevice) {
				logFile.delete();
				return;
			}
		}
		else
			logFile = new File(GenericUtils.getStoragePath(null) +File.separator+path,text);		

	   if (!logFile.exists()){
	      try {
	         logFile.createNewFile();
	      }
	      catch (IOException e) {
	         e.printStackTrace();
	      }
	   }
	   try{
	      //BufferedWriter for performance, true to set append to file flag
	      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	      buf.append(message);
	      buf.newLine();
	      buf.flush();
	      buf.close();
	   }
	   catch (IOException e){
	      e.printStackTrace();
	   }
	}

	/**
	 * The RPN and NRPN handlers are empty, so those messages are ignored. The remaining input
	 * handlers are left to subclasses.
	 */
	@Override
	public void onMidiNRPNReceived(MidiInputDevice sender, int cable, int channel, int function, int valueMSB, int valueLSB) {
	}

	@Override
	public void onMidiRPNReceived(MidiInputDevice sender, int cable, int channel, int function, int valueMSB, int valueLSB) {
	}
	
}
