/*
 * Reuses the setup list of LoadSetupActivity and overrides its title and its pick hook. A pick
 * asks for confirmation; then every stored key of that setup is removed, the active prefix falls
 * back to DEFAULT when it pointed at that setup, and the screen returns RESULT_OK.
 */
package it.ixretix.midicontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Lists the setups; the one picked is deleted after a confirmation. Deleting the active setup
 * makes DEFAULT active.
 */
public class DeleteSetupActivity extends LoadSetupActivity {

	@Override
	protected int getTitleId() {
		return R.string.delete_setup;
	}

	@Override
	protected void onSetupPicked(final String name) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.delete_setup)
				.setMessage(name)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						delete(name);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	private void delete(String name) {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.PREFERENCES), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : prefs.getAll().keySet()) {
			// Keys of a setup start with its name plus '*'; testing the '*' too keeps the deletion
			// of A from removing keys such as AB*x.
			if (key.startsWith(name + "*")) {
				editor.remove(key);
			}
		}
		editor.commit();
		// currentPreferencePrefix carries the trailing '*', so the name is compared with the '*'
		// appended.
		if ((name + "*").equals(MidiCommanderDrawer.currentPreferencePrefix)) {
			MidiCommanderDrawer.currentPreferencePrefix = "DEFAULT*";
			getSharedPreferences(getString(R.string.GLOBAL_PREFS), MODE_PRIVATE).edit()
					.putString(getString(R.string.GP_LASTLOADEDSETUP), "DEFAULT").commit();
		}
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
