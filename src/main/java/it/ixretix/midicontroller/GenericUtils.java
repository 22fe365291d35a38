/*
 * Static helpers: getStoragePath builds and creates the app's folder on external storage, and a
 * process-wide flag records which MIDI stack is active, false until setIsNativeMIDIinUse is
 * called.
 */
package it.ixretix.midicontroller;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Helpers shared by the activities: the folder the app keeps its files in, and which MIDI stack
 * runs.
 */
public class GenericUtils {

	private static boolean isNativeMIDIinUse;

	/**
	 * The app's own external files folder. It is built from the package name, so a call without a
	 * context (null) gives the same folder, and it needs no storage permission.
	 */
	public static File getStoragePath(Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + BuildConfig.APPLICATION_ID + "/files");
		// Creates the folder and any missing parents when absent; an existing folder is left as it
		// is.
		dir.mkdirs();
		return dir;
	}

	public static void setIsNativeMIDIinUse(boolean inUse) {
		isNativeMIDIinUse = inUse;
	}

	public static boolean getIsNativeMIDIinUse() {
		return isNativeMIDIinUse;
	}
}
