/*
 * Setup picker that DeleteSetupActivity extends. onCreate lists setupNames under the title from
 * getTitleId, and a tap passes the name to onSetupPicked; these are the two hooks a subclass
 * overrides. Picking here sets the shared active prefix, records the name in the global prefs and
 * finishes with RESULT_OK.
 */
package it.ixretix.midicontroller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Lists the setups; the one picked becomes the active setup.
 */
public class LoadSetupActivity extends Activity {

	protected List<String> names;

	/**
	 * The distinct setup names: the text before '*' of every key in the setups file, and DEFAULT,
	 * which the app falls back to.
	 */
	static List<String> setupNames(Context context) {
		// A TreeSet drops repeats and sorts: keys B*x, A*y and A*z give A, B, DEFAULT.
		TreeSet<String> names = new TreeSet<>();
		names.add("DEFAULT");
		for (String key : context.getSharedPreferences(context.getString(R.string.PREFERENCES), MODE_PRIVATE).getAll().keySet()) {
			// Keys without '*' belong to no setup and are skipped.
			if (key.contains("*")) {
				names.add(key.substring(0, key.indexOf('*')));
			}
		}
		return new ArrayList<>(names);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getTitleId());
		names = setupNames(this);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes names, the same list the adapter shows.
				onSetupPicked(names.get(position));
			}
		});
		setContentView(list);
	}

	protected int getTitleId() {
		return R.string.load_setup;
	}

	/**
	 * Makes name the active setup and returns, as NewSetupActivity does.
	 */
	protected void onSetupPicked(String name) {
		// Stored with the '*' that separates the setup name from the key in the setups file.
		MidiCommanderDrawer.currentPreferencePrefix = name + "*";
		getSharedPreferences(getString(R.string.GLOBAL_PREFS), MODE_PRIVATE).edit()
				.putString(getString(R.string.GP_LASTLOADEDSETUP), name).commit();
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
