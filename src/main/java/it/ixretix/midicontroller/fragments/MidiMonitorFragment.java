/*
 * Shows incoming MIDI text in a TextView inside a ScrollView; receiveMsg appends a line and keeps
 * the newest line in view.
 */
package it.ixretix.midicontroller.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import it.ixretix.midicontroller.R;

/**
 * MIDI monitor tab: one line per incoming message. Its check boxes call the activity's checkNOTE,
 * checkPC, checkCC and checkOTHER.
 */
public class MidiMonitorFragment extends Fragment {

	private TextView monitorText;
	private ScrollView monitorScroll;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_midi_monitor, container, false);
		monitorText = (TextView) view.findViewById(R.id.monitorText);
		monitorScroll = (ScrollView) view.findViewById(R.id.monitorScroll);
		return view;
	}

	public void receiveMsg(String msg) {
		// Before onCreateView has run there is no view, and the message is dropped.
		if (monitorText == null) {
			return;
		}
		monitorText.append(msg + "\n");
		// Posted so the scroll runs after the appended text is laid out; scrolling at once would
		// stop short of the new last line.
		monitorScroll.post(new Runnable() {
			@Override
			public void run() {
				monitorScroll.fullScroll(View.FOCUS_DOWN);
			}
		});
	}
}
