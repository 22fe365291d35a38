/*
 * Shows the change log once per app version. firstRun compares the version code stored in the
 * global prefs with the running one and records the running one, so only the first call after an
 * update returns true; getLogDialog builds the dialog to show at that point.
 */
package it.ixretix.midicontroller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shows what is new once per version.
 */
public class ChangeLog {

	private static final String LAST_VERSION_CODE = "CHANGELOG_VERSION_CODE";
	private final Context context;
	private final SharedPreferences prefs;

	public ChangeLog(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(context.getString(R.string.GLOBAL_PREFS), Context.MODE_PRIVATE);
	}

	/**
	 * True the first time it is asked for this version code.
	 */
	public boolean firstRun() {
		if (prefs.getInt(LAST_VERSION_CODE, 0) == BuildConfig.VERSION_CODE) {
			return false;
		}
		// Written before returning, so a second call returns false.
		prefs.edit().putInt(LAST_VERSION_CODE, BuildConfig.VERSION_CODE).commit();
		return true;
	}

	public AlertDialog getLogDialog() {
		return new AlertDialog.Builder(context)
				.setTitle(R.string.changelog_title)
				.setMessage(R.string.changelog)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
