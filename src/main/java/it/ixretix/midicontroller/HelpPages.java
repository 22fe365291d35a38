/*
 * Displays one help text in a scrolling TextView, picking it by index from the help_pages string
 * array.
 */
package it.ixretix.midicontroller;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the help page whose number comes in the CONFIGURATOR extra: 0 drawbar, 1 knob, 2 toggle
 * configuration, 3 XY pad, 4 buttons, 5 drawbars, 6 rotary tab, 7 settings, 8 button editor.
 */
public class HelpPages extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no CONFIGURATOR extra, page 4, the buttons help, is shown.
		int page = getIntent().getIntExtra(getString(R.string.CONFIGURATOR), 4);
		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		text.setTextSize(18);
		// The index must lie within help_pages, whose order matches the numbers in the class
		// comment.
		text.setText(getResources().getStringArray(R.array.help_pages)[page]);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
		setTitle(getString(R.string.help));
	}
}
