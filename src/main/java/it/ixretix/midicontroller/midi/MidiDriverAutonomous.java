/*
 * Names MIDI devices, copies files and appends lines to a log file on external storage, all for
 * use from an activity. One deviceName reads the name property from Android's MIDI device info.
 * The other queries the connected USB output device for its manufacturer and product string
 * descriptors and logs each step through appendLog. appendLog writes under a directory on the
 * storage path and, for the default log file, deletes the file instead of writing when on-device
 * logging is off. The methods share no instance state.
 */
package it.ixretix.midicontroller.midi;

import android.hardware.usb.UsbDeviceConnection;
import android.media.midi.MidiDeviceInfo;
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

import jp.kshoji.driver.midi.device.MidiOutputDevice;

public class MidiDriverAutonomous extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// returns the name of the given MIDI device
	public String deviceName(MidiDeviceInfo midiOutputDevice) {

		if (midiOutputDevice != null){
			// Bundle.getString returns null when the info has no name property, so a non-null
			// device can still yield null here.
			return midiOutputDevice.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
		}
		else
			return getResources().getString(R.string.no_device);
	}
	
	// reads manufacturer and product string descriptors of the connected USB device
	public String deviceName(MidiOutputDevice midiOutputDevice) {

		// Both parts stay empty if the encoding catch fires before they are set, so the result can
		// then be " -- " or "<manufacturer> -- ".
		String manufacturer="";
		String product="";

		if (midiOutputDevice != null){
			
			UsbDeviceConnection usbConnection = midiOutputDevice.getUsbConnection();
			
			byte[] rawDescriptors = usbConnection.getRawDescriptors();
			appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "MidiDriverAutonomous -- after getRawDescriptors");

			if (rawDescriptors != null){
				
				try {
				     byte buffer[] = new byte[255];
				     
				     // The raw descriptors open with the USB device descriptor, where offsets 14
				     // and 15 hold the string-descriptor indexes for manufacturer and product.
				     int idxMnf = rawDescriptors[14];
				     int idxPrd = rawDescriptors[15];
				     
				     appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "MidiDriverAutonomous -- in try");
		
				     // Standard USB GET_DESCRIPTOR read (device-to-host, request 6) with
				     // descriptor type 3, string, in the high byte of the value and the index in
				     // the low byte. The return is the number of bytes read, or negative on
				     // failure.
				     int result = usbConnection.controlTransfer(0x80, 0x06, 0x0300 | idxMnf, 0, buffer, 0xFF, 0);
						appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "MidiDriverAutonomous -- after rdo "+ result);
				     	try{
				     		// A string descriptor begins with a length byte and a type byte,
				     		// followed by UTF-16LE text, so decoding starts at offset 2. For
				     		// example, result 18 gives 16 bytes, which is 8 characters. A negative
				     		// result, or one under 2, makes the length negative and ends in the
				     		// catch below.
				     		manufacturer = new String(buffer, 2, result - 2, "UTF-16LE");
				     	}
				     	catch (IndexOutOfBoundsException e){
					     	manufacturer = getResources().getString(R.string.no_manufacturer);
							appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "MidiDriverAutonomous -- IndexExceptionManufacturer " + e.toString());
				     	}
					 
				     // The buffer is reused, but only the first result bytes of this reply are
				     // decoded.
				     result = usbConnection.controlTransfer(0x80, 0x06, 0x0300 | idxPrd, 0, buffer, 0xFF, 0);
				     try{
				     	product = new String(buffer, 2, result - 2, "UTF-16LE");
				     }
				     catch (IndexOutOfBoundsException e){
				    	 product = getResources().getString(R.string.no_product);
				    	 appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "MidiDriverAutonomous -- IndexExceptionProduct " + e.toString());
				     }
				   }
					catch (UnsupportedEncodingException e) {
						// Skips whatever read is still pending and falls through to return the
						// parts set so far.
						appendLog(getResources().getString(R.string.extStoragePrefDirname), null, e.toString());
				    	e.printStackTrace();
					}
						 
							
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
	        // read returns -1 at end of file, which ends the loop. It cannot return 0 here because
	        // the buffer is non-empty.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    }
	}

	/**
	 * path names a directory under the storage root. A non-null text names the file to append to.
	 * A null text selects Logfile.txt, which is subject to the on-device logging flag.
	 */
	public static void appendLog(String path, String text, String message)
	{       
		File logFile;
		if (text == null) {
			logFile = new File(GenericUtils.getStoragePath(null) +File.separator+path,"Logfile.txt");		
			
			// While logging is off, each call deletes the default log, so old contents are gone
			// after the first call made with the flag off.
			if (!MidiCommanderDrawer.logOnDevice) {
				logFile.delete();
				return;
			}
		}
		else
			logFile = new File(GenericUtils.getStoragePath(null) +File.separator+path,text);		

	   // A failed create is only printed, and the write below catches its own IOException, so
	   // write failures do not reach the caller.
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
	      // Each call opens the file in append mode, writes one line and closes it, so no handle
	      // stays open between calls.
	      buf.append(message);
	      buf.newLine();
	      buf.flush();
	      buf.close();
	   }
	   catch (IOException e){
	      e.printStackTrace();
	   }
	}
	
}
