/*
 * Lets the user edit and test what one controller button sends: program change, note, NRPN/RPN,
 * two control changes, channel, SysEx string, label and background color. onCreate reads each
 * setting from the private SharedPreferences store, using keys made from the current preference
 * prefix, "BUT" and the button index from the intent, and loads them into widgets. Picker dialogs
 * and checkboxes then change the widgets and the shared ccSpecs list. testPreferences reads that
 * same state and sends it to the host activity's MIDI output device, while savePreferences writes
 * it back under the same keys and finishes with RESULT_OK. When the intent's tag equals the learn
 * tag, only the label and color can be edited and saved.
 */
package it.ixretix.midicontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Toast;

import it.ixretix.midicontroller.graphics.Util;
import it.ixretix.midicontroller.midi.CCSpecConf;
import it.ixretix.midicontroller.midi.MidiDriverAutonomous;
import it.ixretix.midicontroller.midi.MidiUtil;

import java.util.ArrayList;
import java.util.List;

import jp.kshoji.driver.midi.device.MidiOutputDevice;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Every field is filled in onCreate, so the click handlers below rely on onCreate having run
 * first.
 */
public class ButtonConfigureActivity extends FragmentActivity {
	/**
	 * Host drawer activity, taken from a static getter; testPreferences uses its globalPrefs, its
	 * output device and its application context.
	 */
	MidiCommanderDrawer activity;
	/**
	 * Color string for the button background; a custom color is held as "#rrggbb" (7 chars).
	 * colorPicker overwrites it, and savePreferences stores it unless the default-color box is
	 * ticked.
	 */
	String bgColor;
	/**
	 * Tag passed in the intent; comparing it with the BUTTON_LEARN resource string switches the
	 * screen into learn mode, where the MIDI fields are locked and not saved.
	 */
	String buttonTag;
	/**
	 * Holds exactly two entries, index 0 for CC1 and index 1 for CC2. Each entry also keeps its
	 * type and value buttons, so a dialog listener can update the model and the label together.
	 * Testing and saving read CC data from this list, not from the button text.
	 */
	List<CCSpecConf> ccSpecs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_button_configure);
		// Every key for this button starts with the current prefix, then "BUT", then the index
		// passed as an int extra named "BUT" (default 1). For index 3 the program change key is
		// prefix+"BUT3PC".
		String currentPref = MidiCommanderDrawer.currentPreferencePrefix;
		activity = MidiCommanderDrawer.getMidiCommanderTabbed();
		SharedPreferences sp = getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		sharedPrefs = sp;
		String bp = currentPref + BUTTON_PREFIX
				+ getIntent().getIntExtra(BUTTON_PREFIX, 1);
		String key;
		
		buttonTag = getIntent().getStringExtra(getResources().getString(R.string.BUTTON_TAG));
		 Button testButton = (Button) findViewById(R.id.TestButton);
		// In learn mode the test button is disabled, so only saving is possible.
		if (buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))){
			testButton.setEnabled(false);
		}
		Log.i("BUTTON CONF FRAG","TAG: "+buttonTag);
		MidiDriverAutonomous.appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "BUTTON TAG: "+buttonTag); 

		// Program Change
		key = bp + PC;
		int pc = sp.getInt(key, PCDEFAULT);
		key = bp + getResources().getString(R.string.PCENABLED_PREFIX);
		// PC enabled defaults to true, so a button that was never saved shows "0" with its box
		// ticked.
		boolean pce = sp.getBoolean(key, true);
		Button pcb = (Button) findViewById(R.id.PCButt);
		CheckBox pcc = (CheckBox) findViewById(R.id.PCCheck);
		pcb.setText("" + pc);
		pcc.setChecked(pce);
		pcb.setEnabled(pce);
		if (buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))){
			pcb.setEnabled(false);
			pcc.setEnabled(false);
		}
		
		// Midi Note
		key = bp + getResources().getString(R.string.NOTEVALUE_PREFIX);
		int noteValue = sp.getInt(key,
				getResources().getInteger(R.integer.NOTEVALUEdef));
		key = bp + getResources().getString(R.string.NOTEOCTAVE_PREFIX);
		// Defaults for a button never saved: octave 4, velocity 100, and the note index from the
		// NOTEVALUEdef resource.
		int noteOct = sp.getInt(key, 4);
		key = bp + getResources().getString(R.string.NOTEVELOCITY_PREFIX);
		int noteVel = sp.getInt(key, 100);
		key = bp + getResources().getString(R.string.NOTEENABLED_PREFIX);
		boolean noteChecked = sp.getBoolean(key, false);
		Button noteValueB = (Button) findViewById(R.id.NOTEValue);
		Button noteOctB = (Button) findViewById(R.id.NOTEOctave);
		Button noteVelB = (Button) findViewById(R.id.NOTEVelocity);
		if (buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))){
			noteValueB.setEnabled(false);
			noteOctB.setEnabled(false);
			noteVelB.setEnabled(false);
		}
		CheckBox noteC = (CheckBox) findViewById(R.id.NOTECheck);
		noteC.setChecked(noteChecked);
		if (buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))){
			noteC.setEnabled(false);
		}
		Log.v("BUTTON CONF ACT", "noteValue: "+noteValue+" noteOct: "+noteOct+" noteVel: "+noteVel);
		String [] noteNames = getResources().getStringArray(R.array.note_values);
		// The stored note is an index into note_values. The button shows the name, and NOTEID
		// turns the name back into the index when reading.
		noteValueB.setText(noteNames[noteValue]);
		noteOctB.setText("" + noteOct);
		noteVelB.setText("" + noteVel);
		
		noteValueB.setEnabled(noteChecked);
		noteOctB.setEnabled(noteChecked);
		noteVelB.setEnabled(noteChecked);
		
		
		// NRPN
		key = bp + getResources().getString(R.string.NRPNTYPE_PREFIX);
		// The stored type defaults to NRPN_ID, so the NRPN radio is selected unless RPN was saved.
		int nrpnType = sp.getInt(key,
				getResources().getInteger(R.integer.NRPN_ID));
		key = bp + getResources().getString(R.string.NRPNMSB_PREFIX);
		int nrpnMsb = sp.getInt(key, getResources().getInteger(R.integer.NRPNdef));
		key = bp + getResources().getString(R.string.NRPNLSB_PREFIX);
		int nrpnLsb = sp.getInt(key, getResources().getInteger(R.integer.NRPNdef));
		key = bp + getResources().getString(R.string.NRPNVALUE1_PREFIX);
		int nrpnValue1 = sp.getInt(key,
				getResources().getInteger(R.integer.NRPNdef));
		key = bp + getResources().getString(R.string.NRPNVALUE2_PREFIX);
		int nrpnValue2 = sp.getInt(key,
				getResources().getInteger(R.integer.NRPNdef));
		key = bp + getResources().getString(R.string.NRPNENABLED_PREFIX);
		boolean nrpnChecked = sp.getBoolean(key, false);
		RadioButton NRPNr = (RadioButton) findViewById(R.id.NRPN_radio);
		RadioButton RPNr = (RadioButton) findViewById(R.id.RPN_radio);
		Button NRPNMsbb = (Button) findViewById(R.id.NRPNMSB);
		Button NRPNLsbb = (Button) findViewById(R.id.NRPNLSB);
		Button NRPNValue1b = (Button) findViewById(R.id.NRPNValue1);
		Button NRPNValue2b = (Button) findViewById(R.id.NRPNValue2);
		CheckBox NRPNc = (CheckBox) findViewById(R.id.NRPNCheck);
		NRPNc.setChecked(nrpnChecked);
		if (nrpnType == getResources().getInteger(R.integer.NRPN_ID)) {
			NRPNr.setChecked(true);
		} else {
			RPNr.setChecked(true);
		}
		if (buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))){
			NRPNc.setEnabled(false);
		}
		NRPNMsbb.setText("" + nrpnMsb);
		NRPNLsbb.setText("" + nrpnLsb);
		NRPNValue1b.setText("" + nrpnValue1);
		NRPNValue2b.setText("" + nrpnValue2);
		NRPNr.setEnabled(nrpnChecked);
		RPNr.setEnabled(nrpnChecked);
		NRPNMsbb.setEnabled(nrpnChecked);
		NRPNLsbb.setEnabled(nrpnChecked);
		NRPNValue1b.setEnabled(nrpnChecked);
		NRPNValue2b.setEnabled(nrpnChecked);
		
		
		// CC
		int ccN = 1;
		ccSpecs = new ArrayList<CCSpecConf>();
		do {
			key = bp + CCENABLED(ccN);
			CCSpecConf ccs = new CCSpecConf();
			ccs.enabled = sharedPrefs.getBoolean(key, CCENABLEDDEF(ccN));
			ccs.type = sharedPrefs.getInt(bp + CCTYPE(ccN), CCTYPEDEF(ccN));
			ccs.value = sharedPrefs.getInt(bp + CCVALUE(ccN), 0);
			ccSpecs.add(ccs);
			ccN++;
		} while (ccN <= 2);
		CheckBox cc1cb = (CheckBox) findViewById(R.id.CC1Check);
		cc1cb.setChecked(ccSpecs.get(0).enabled);
		Button cc1TypeB = (Button) findViewById(R.id.CCType1);
		cc1TypeB.setText(""+ccSpecs.get(0).type);
		cc1TypeB.setEnabled(ccSpecs.get(0).enabled);
		// The button reference is kept so that createCCXTypeDialog's listener can rewrite this
		// label.
		ccSpecs.get(0).buttonType=cc1TypeB;

		Button cc1ValueB = (Button) findViewById(R.id.CCValue1);
		cc1ValueB.setText("" + ccSpecs.get(0).value);
		
		cc1ValueB.setEnabled(ccSpecs.get(0).enabled);
		ccSpecs.get(0).buttonValue=cc1ValueB;
 
		CheckBox cc2cb = (CheckBox) findViewById(R.id.CC2Check);
		cc2cb.setChecked(ccSpecs.get(1).enabled);
		Button cc2TypeB = (Button) findViewById(R.id.CCType2);
		cc2TypeB.setText("" + ccSpecs.get(1).type);
		cc2TypeB.setEnabled(ccSpecs.get(1).enabled);
		ccSpecs.get(1).buttonType=cc2TypeB;
		Button cc2ValueB = (Button) findViewById(R.id.CCValue2);
		cc2ValueB.setText("" + ccSpecs.get(1).value);
		
		cc2ValueB.setEnabled(ccSpecs.get(1).enabled);
		ccSpecs.get(1).buttonValue=cc2ValueB;
		
		if (buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))){
			cc1cb.setEnabled(false);
			cc2cb.setEnabled(false);
			cc1TypeB.setEnabled(false);
			cc2TypeB.setEnabled(false);
			cc1ValueB.setEnabled(false);
			cc2ValueB.setEnabled(false);
		}
		
		// Channel
		key = bp + CHANNEL;
		// Channel is stored and shown as 0 to 15, the range createChannelDialog allows.
		int channel = sp.getInt(key, 0);
		Button channelButton = (Button) findViewById(R.id.Channel);
		channelButton.setText("" + channel);
		if (buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))){
			channelButton.setEnabled(false);
		}

		// Label
		key = bp + LABEL;
		String label = sp.getString(key, "");
		EditText labelEdit = (EditText) findViewById(R.id.Label);
		labelEdit.setText(label);

		// Sysex
		key = bp + SYSEX;
		label = sp.getString(key, "");
		EditText sysexEdit = (EditText) findViewById(R.id.Sysex);
		sysexEdit.setText(label);
		if (buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))){
			sysexEdit.setEnabled(false);
		}
		// Hides the soft keyboard so it doesn't open over the form when the screen appears.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(sysexEdit.getWindowToken(), 0);
		
		// Color
		key = bp + COLOR;
		bgColor = sp.getString(key, "");
		Button colorb = (Button)findViewById(R.id.color_button);
		DisplayMetrics dm =  new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width =  dm.widthPixels;
		// The color button is a quarter of the screen width wide and 200 px high.
		int nwidth = width/4;
		colorb.setWidth(nwidth);
		colorb.setHeight(200);
		// Only a 7-char string such as "#336699" is parsed as a color. Anything else, including
		// the empty default, ticks the default-color box and disables the picker button.
		if (bgColor.length() == 7) {
			Util.setViewColor(colorb, Color.parseColor(bgColor));
		} else {
			CheckBox cbox=(CheckBox) findViewById(R.id.ColorCheck);
			cbox.setChecked(true);
			colorb.setEnabled(false);
		}
		ScrollView view = (ScrollView) findViewById(R.id.configuration_view);
		// Scrolls the form back to the top after the widgets are filled.
		view.smoothScrollTo(0,0);
	}

	/**
	 * Sends the values currently on screen, not the stored ones. It first shows an optional
	 * summary toast, then sends each enabled message. CC data comes from ccSpecs, which checkCC1/2
	 * and the CC dialogs keep up to date.
	 */
	public void testPreferences(View view) {
		
		Button pcButton = (Button) findViewById(R.id.PCButt);
		int pc = Integer.parseInt(pcButton.getText().toString());
		CheckBox pcc = (CheckBox) findViewById(R.id.PCCheck);
		boolean pce = pcc.isChecked();
		
		CheckBox noteCheck = (CheckBox) findViewById(R.id.NOTECheck);
		boolean noteChecked = noteCheck.isChecked();
		Button noteValueB = (Button) findViewById(R.id.NOTEValue);
		int noteValue = NOTEID(noteValueB.getText().toString());
		Button noteOctB = (Button) findViewById(R.id.NOTEOctave);
		int noteOct = Integer.parseInt(noteOctB.getText().toString());
		Button noteVelB = (Button) findViewById(R.id.NOTEVelocity);
		int noteVel = Integer.parseInt(noteVelB.getText().toString());


		CheckBox NRPNc = (CheckBox) findViewById(R.id.NRPNCheck);
		boolean nrpnChecked = NRPNc.isChecked();
		RadioButton NRPNr = (RadioButton) findViewById(R.id.NRPN_radio);
		RadioButton RPNr = (RadioButton) findViewById(R.id.RPN_radio);
		// The type starts as NRPN_ID; if the RPN radio is checked it wins.
		int nrpnType = getResources().getInteger(R.integer.NRPN_ID);
		if (NRPNr.isChecked()) {
			nrpnType = getResources().getInteger(R.integer.NRPN_ID);
		} 
		if (RPNr.isChecked()) {
			nrpnType = getResources().getInteger(R.integer.RPN_ID);
		}
		Button NRPNMsbb = (Button) findViewById(R.id.NRPNMSB);
		int nrpnMsb = Integer.parseInt(NRPNMsbb.getText().toString());
		Button NRPNLsbb = (Button) findViewById(R.id.NRPNLSB);
		int nrpnLsb = Integer.parseInt(NRPNLsbb.getText().toString());
		Button NRPNValue1b = (Button) findViewById(R.id.NRPNValue1);
		int nrpnValue1 = Integer.parseInt(NRPNValue1b.getText().toString());
		Button NRPNValue2b = (Button) findViewById(R.id.NRPNValue2);
		int nrpnValue2 = Integer.parseInt(NRPNValue2b.getText().toString());
		
		Button channelButton = (Button) findViewById(R.id.Channel);
		int channel = Integer.parseInt(channelButton.getText().toString());
		
		EditText sysexEdit = (EditText) findViewById(R.id.Sysex);
		String sysex = sysexEdit.getText().toString();
		
		boolean sysexError = false;
		// A SysEx string with an odd number of characters is flagged; it is then neither sent nor
		// reported as sent.
		if (sysex.length() % 2 != 0) {
			sysexError = true;
		}

		StringBuilder message = new StringBuilder("");
		// The summary is built only when the global "ShowOutgoing" flag is true. For example, CC1
		// type 7 value 100 with PC 5 on channel 0 gives "CC1(7): 100 PC: 5 CH: 0SENT!".
		if (activity.globalPrefs.getBoolean("ShowOutgoing", false)) {
			for (int i=0; i < ccSpecs.size(); ++i) {
				if (ccSpecs.get(i).enabled) {
					message.append("CC"+(i+1)+"("+ccSpecs.get(i).type+"): ");
					message.append(ccSpecs.get(i).value);
					message.append(" ");
				}
			}
			if (pce) {
				message.append("PC: "+pc + " ");
			}
			message.append("CH: " + channel );
			if (!sysex.isEmpty()) {
				message.append(" SysEx --  ");
			}
			if (noteChecked) {
				String [] values=(	getResources().getStringArray(R.array.note_values));
				message.append(" NOTE("+values[noteValue]+noteOct+", "+noteVel+") -- " );
			}
			if (nrpnChecked) {
				if (nrpnType == getResources().getInteger(R.integer.NRPN_ID)) {
					
					message.append(" NRPN("+nrpnMsb+", "+nrpnLsb+", "+nrpnValue1+", "+nrpnValue2+") -- " );
				
				} else {
					message.append(" RPN("+nrpnMsb+", "+nrpnLsb+", "+nrpnValue1+", "+nrpnValue2+") -- " );
					
				}
			}
			// With a SysEx error, a red error toast replaces the summary, but the other enabled
			// messages below are still sent.
			if (sysexError) {
				Toast toast = Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.SysexError), Toast.LENGTH_LONG);
				toast.getView().setBackgroundColor(Color.RED);
				toast.show();
			} else {
				message.append("SENT!");
				Toast toast = Toast.makeText(activity.getApplicationContext(),
						message.toString(), Toast.LENGTH_SHORT);
				toast.getView().setBackgroundColor(Color.RED);
				toast.show();
			}
		}

		// Nothing is sent when the drawer has no output device or DEVELOP_MODE is set. Each send
		// uses the cable from the global "CableID" setting (default 0).
		MidiOutputDevice midiOutputDevice = activity.myGetMidiOutputDevice();
		if (midiOutputDevice !=null ) {
			if (MidiCommanderDrawer.DEVELOP_MODE) {
				// Nothing is sent while in development mode
			} else {	
				// Send order is SysEx, enabled CCs in list order, program change, note on, then
				// NRPN/RPN.
				if (!sysex.isEmpty() && ! sysexError) {
					byte [] systemExclusive = MidiUtil.finalSysexByteArray(sysex, false);
					
					MidiCommanderDrawer.appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "SYSEX: "+sysex);
					Log.i("BUTTON CONFIG","CCC FINAL SYSEX STRING: "+ Util.bytesToHexString(systemExclusive));
					midiOutputDevice.sendMidiSystemExclusive(activity.globalPrefs
							.getInt("CableID", 0), systemExclusive);
				}
				for (CCSpecConf spec: ccSpecs) {
					if (spec.enabled) {
						midiOutputDevice.sendMidiControlChange(activity.globalPrefs
							.getInt("CableID", 0), channel, spec.type, spec.value);
					}
				}
				if (pce) {
					midiOutputDevice.sendMidiProgramChange(activity.globalPrefs
							.getInt("CableID", 0), channel, pc);
				}
				if (noteChecked) {
					// Note number = (octave-1)*12 + note index + 24. Octave 4 with index 0 gives
					// 36+0+24 = 60; octave 0 with index 0 gives 12.
					midiOutputDevice.sendMidiNoteOn(activity.globalPrefs.getInt("CableID", 0), channel, ((noteOct -1)*12) + noteValue + 24, noteVel);
				}
				if (nrpnChecked) {
					// Value1 is shifted left 7 bits and ORed with value2 masked to 8 bits. For
					// example, 1 and 5 give 128|5 = 133, and 127 and 127 give 16256|127 = 16383.
					int nrpnValue = ( nrpnValue1 << 7 ) | ( nrpnValue2 & 0xFF );
					
					// The cases are the literals 0 and 1, while nrpnType comes from the
					// NRPN_ID/RPN_ID resources; a value matching neither case sends nothing.
					switch (nrpnType) {
						case 0: midiOutputDevice.sendNRPNMessage(activity.globalPrefs.getInt("CableID", 0), channel, nrpnMsb, nrpnLsb, nrpnValue);
							break;
						case 1: midiOutputDevice.sendRPNMessage(activity.globalPrefs.getInt("CableID", 0), channel, nrpnMsb, nrpnLsb, nrpnValue);
					}
				}
			}
		}
	}

	/**
	 * Each value is written with its own commit as it is read. So when a SysEx error stops the
	 * finish, every earlier value has already been saved. In learn mode the PC, note, NRPN, CC,
	 * channel and SysEx fields are skipped; the label and color are always written.
	 */
	public void savePreferences(View view) {
		String currentPref = MidiCommanderDrawer.currentPreferencePrefix;
		
		SharedPreferences sp = getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		String bp = currentPref+BUTTON_PREFIX+getIntent().getIntExtra(BUTTON_PREFIX,1);
		
		String key;
		boolean sysexError = false;
		
		// Save PC
		if (!buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))) {
		
			key = bp + PC;
			Button pcButton = (Button) findViewById(R.id.PCButt);
			int pc = Integer.parseInt(pcButton.getText().toString());
			sp.edit().putInt(key, pc).commit();
			CheckBox pcc = (CheckBox) findViewById(R.id.PCCheck);
			key = bp
					+ getResources().getString(R.string.PCENABLED_PREFIX);
			sp.edit().putBoolean(key, pcc.isChecked()).commit();
			
			// Save NOTE Value & Enabled
			key = bp + getResources().getString(R.string.NOTEENABLED_PREFIX);
			CheckBox noteChecked = (CheckBox) findViewById(R.id.NOTECheck);
			sp.edit().putBoolean(key, noteChecked.isChecked()).commit();
			key = bp + getResources().getString(R.string.NOTEVALUE_PREFIX);
			Button noteValueB = (Button) findViewById(R.id.NOTEValue);
			// NOTEID maps the displayed note name back to its index before storing.
			int noteValue = NOTEID(noteValueB.getText().toString());
			sp.edit().putInt(key, noteValue).commit();
			key = bp + getResources().getString(R.string.NOTEOCTAVE_PREFIX);
			Button noteOctB = (Button) findViewById(R.id.NOTEOctave);
			int noteOct = Integer.parseInt(noteOctB.getText().toString());
			sp.edit().putInt(key, noteOct).commit();
			key = bp + getResources().getString(R.string.NOTEVELOCITY_PREFIX);
			Button noteVelB = (Button) findViewById(R.id.NOTEVelocity);
			int noteVel = Integer.parseInt(noteVelB.getText().toString());
			sp.edit().putInt(key, noteVel).commit();
			
			// Save NRPN/RPN Value & Enabled
			key = bp + getResources().getString(R.string.NRPNENABLED_PREFIX);
			CheckBox NRPNc = (CheckBox) findViewById(R.id.NRPNCheck);
			sp.edit().putBoolean(key, NRPNc.isChecked()).commit();
			key = bp + getResources().getString(R.string.NRPNTYPE_PREFIX);
			RadioButton NRPNr = (RadioButton) findViewById(R.id.NRPN_radio);
			RadioButton RPNr = (RadioButton) findViewById(R.id.RPN_radio);
			int value = getResources().getInteger(R.integer.NRPN_ID);
			if (NRPNr.isChecked()) {
				value = getResources().getInteger(R.integer.NRPN_ID);
			} 
			if (RPNr.isChecked()) {
				value = getResources().getInteger(R.integer.RPN_ID);
			}
			sp.edit().putInt(key, value).commit();
			key = bp + getResources().getString(R.string.NRPNMSB_PREFIX);
			Button NRPNMsbb = (Button) findViewById(R.id.NRPNMSB);
			int nrpnMsb = Integer.parseInt(NRPNMsbb.getText().toString());
			sp.edit().putInt(key, nrpnMsb).commit();
			key = bp + getResources().getString(R.string.NRPNLSB_PREFIX);
			Button NRPNLsbb = (Button) findViewById(R.id.NRPNLSB);
			int nrpnLsb = Integer.parseInt(NRPNLsbb.getText().toString());
			sp.edit().putInt(key, nrpnLsb).commit();
			key = bp + getResources().getString(R.string.NRPNVALUE1_PREFIX);
			Button NRPNValue1b = (Button) findViewById(R.id.NRPNValue1);
			int nrpnValue1 = Integer.parseInt(NRPNValue1b.getText().toString());
			sp.edit().putInt(key, nrpnValue1).commit();
			key = bp + getResources().getString(R.string.NRPNVALUE2_PREFIX);
			Button NRPNValue2b = (Button) findViewById(R.id.NRPNValue2);
			int nrpnValue2 = Integer.parseInt(NRPNValue2b.getText().toString());
			sp.edit().putInt(key, nrpnValue2).commit();
			
			
			int ccN = 1;
			// ccN counts 1, 2 alongside the list, so the keys match the CC1/CC2 keys onCreate
			// reads.
			for (CCSpecConf ccSpec: ccSpecs) {
				key = bp + CCENABLED(ccN);
				sp.edit().putBoolean(key, ccSpec.enabled).commit();
				key = bp + CCTYPE(ccN);
				sp.edit().putInt(key, ccSpec.type).commit();
				key = bp + CCVALUE(ccN);
				sp.edit().putInt(key, ccSpec.value).commit();
				ccN++;
			}
			key = bp + CHANNEL;
			Button channelButton = (Button) findViewById(R.id.Channel);
			int channel = Integer.parseInt(channelButton.getText().toString());
			sp.edit().putInt(key, channel).commit();
		}
		key = bp + LABEL;
		EditText labelEdit = (EditText) findViewById(R.id.Label);
		String label = labelEdit.getText().toString();
		sp.edit().putString(key, label).commit();

		if (!buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))) {
			key = bp + SYSEX;
			EditText sysexEdit = (EditText) findViewById(R.id.Sysex);
			label = sysexEdit.getText().toString();
			// An odd-length SysEx string is not written, so the old stored value stays, and the
			// error keeps the activity open.
			if (label.length() % 2 == 0 ) {
				sp.edit().putString(key, label).commit();
			} else {
				sysexError = true;
			}
		}
		
		CheckBox colorCB = (CheckBox) findViewById(R.id.ColorCheck);
		key = bp + COLOR;
		// A ticked default box stores "", which onCreate treats as the default color because its
		// length is not 7.
		if (colorCB.isChecked()) {
			// Default color
			sp.edit().putString(key, "").commit();
		} else {
			sp.edit().putString(key, bgColor).commit();
		}

		// On error the user stays on this screen; otherwise the original intent goes back with
		// RESULT_OK and the activity closes.
		if (sysexError) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.SysexError), Toast.LENGTH_LONG);
			toast.getView().setBackgroundColor(Color.RED);
			toast.show();
		} else {
			// Notify the activity
			this.setResult(RESULT_OK, getIntent());
			finish();
		}
	}

	/**
	 * PREFERENCES names the SharedPreferences file; the other strings are key fragments added
	 * after the button prefix.
	 */
	public static final String PREFERENCES = "it.ixretix.midiController.Preferences";
	public static final String CHANNEL = "CHANNEL";
	public static final String BUTTON_PREFIX = "BUT";
	public static final String PC = "PC";
	public static final int PCDEFAULT = 0;
	public static final String LABEL = "LABEL";
	public static final String SYSEX = "SYSEX";
	public static final String COLOR = "COLOR";
	/**
	 * Set in onCreate to the same store as the local sp, and read by the CC loading loop.
	 */
	SharedPreferences sharedPrefs = null;
	
	/**
	 * Opens a 0 to 127 picker seeded from the button's text, with negatives raised to 0. On accept
	 * only the button text changes; the value reaches storage when savePreferences parses that
	 * text.
	 */
	public void createPCDialog(View v) {
		ValuePickerFragment dialog = new ValuePickerFragment();
		final Button b = (Button) v;
		int value = Integer.parseInt(b.getText().toString());
		value = Math.max(0, value);
		
		dialog.init(getString(R.string.PCLong), 0, 127, value,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int value) {
						b.setText("" + value);
					}
				});
		dialog.show(getFragmentManager(), "PCDialogFragment");
	}

	public void createCC1TypeDialog(View v) {
		createCCXTypeDialog(v,0,R.string.CCType1);
	}
	
	public void createCC2TypeDialog(View v) {
		createCCXTypeDialog(v,1,R.string.CCType2);
	}
	/**
	 * id is the ccSpecs index (0 or 1). The control_change_types strings are passed to the picker
	 * as labels for the 0 to 127 range, and the listener updates both the model type and the
	 * button label.
	 */
	void createCCXTypeDialog(View v,final int id,int label) {
		ValuePickerFragment dialog = new ValuePickerFragment();
		
		final String types[]=(	getResources().getStringArray(R.array.control_change_types));

		dialog.init(getString(label), 0, 127, ccSpecs.get(id).type, types,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int value) {
						ccSpecs.get(id).type  = value;
						ccSpecs.get(id).buttonType.setText("" + value);
					}
				});
		dialog.show(getFragmentManager(), "CC"+id+"TypeDialogFragment");
	}
	public void createCC1ValueDialog(View v) {
		createCCXValueDialog(v,0);
	}

	public void createCC2ValueDialog(View v) { 
		createCCXValueDialog(v,1);	
	}
	/**
	 * Same pattern as the type dialog, but it edits the CC value; the picker is seeded from the
	 * model rather than from the button text.
	 */
	void createCCXValueDialog(View v,final int id) {
		ValuePickerFragment dialog = new ValuePickerFragment();
		dialog.init(getString(R.string.value), 0, 127, ccSpecs.get(id).value,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int value) {
						ccSpecs.get(id).value = value;
						ccSpecs.get(id).buttonValue.setText("" + value);
					}
				});
		dialog.show(getFragmentManager(), "CC"+id+"ValueDialogFragment");

	}
	
	
	
	public void createNRPNMSBDialog(View v) {
		createNRPNDialog(v,getResources().getString(R.string.NRPNMSB));
	}
	public void createNRPNLSBDialog(View v) {
		createNRPNDialog(v,getResources().getString(R.string.NRPNLSB));
	}
	public void createNRPNValue1Dialog(View v) {
		createNRPNDialog(v,getResources().getString(R.string.NRPNValue1));
	}
	public void createNRPNValue2Dialog(View v) {
		createNRPNDialog(v,getResources().getString(R.string.NRPNValue2));
	}

	/**
	 * Shared by the four NRPN pickers; id is used both as the dialog title and inside the fragment
	 * tag, so each field gets its own tag.
	 */
	public void createNRPNDialog(View v, final String id) {
		ValuePickerFragment dialog = new ValuePickerFragment();
		final Button b = (Button) v;
		int value = Integer.parseInt(b.getText().toString());
		value = Math.max(0, value);
		dialog.init(id, 0, 127, value,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int value) {
						b.setText("" + value);
					}
				});
		dialog.show(getFragmentManager(), "NRPN"+id+"DialogFragment");
	}
	
	/**
	 * The picker range is 0 to 15, matching the channel numbers the send calls receive.
	 */
	public void createChannelDialog(View v) {
		ValuePickerFragment dialog = new ValuePickerFragment();
		final Button b = (Button) v;
		int value = Integer.parseInt(b.getText().toString());
		value = Math.max(0, value);
		dialog.init(getString(R.string.Channel), 0, 15, value,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int value) {
						b.setText("" + value);
					}
				});
		dialog.show(getFragmentManager(), "ChannelDialogFragment");
	}
	/**
	 * Octave range is 0 to 8; testPreferences turns the octave into a note number with the
	 * (octave-1)*12 offset.
	 */
	public void createNoteOctaveDialog(View v) {
		ValuePickerFragment dialog = new ValuePickerFragment();
		final Button b = (Button) v;
		int value = Integer.parseInt(b.getText().toString());
		value = Math.max(0, value);
		dialog.init(getString(R.string.NOTE_OCTAVE), 0, 8, value,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int value) {
						b.setText("" + value);
					}
				});
		dialog.show(getFragmentManager(), "NOTEOCTAVE DialogFragment");
	} 	public void createNoteValueDialog(View v) {
		// Seeded with NOTEID of the shown name; a name not found (-1) is raised to 0. The range is
		// 0 to length-1 of note_values, and the button gets the name rather than the number.
		ValuePickerFragment dialog = new ValuePickerFragment();
		final String [] values = (	getResources().getStringArray(R.array.note_values));
		final Button b = (Button) v;
		int value = NOTEID(b.getText().toString());
		value = Math.max(0, value);
		dialog.init(getString(R.string.NOTE), 0, values.length -1, value, values,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int value) {
						b.setText(values[value]);
					}
				});
		dialog.show(getFragmentManager(), "NOTEVALUE DialogFragment");
	} 	public void createNoteVelocityDialog(View v) {
		
		ValuePickerFragment dialog = new ValuePickerFragment();
		
		// Velocity picker, 0 to 127, writing the number back into the button text.
		final Button b = (Button) v;
		int value = Integer.parseInt(b.getText().toString());
		value = Math.max(0, value);
		dialog.init(getString(R.string.NOTE_VELOCITY), 0, 127, value,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int value) {
						b.setText("" + value);
					}
				});
		dialog.show(getFragmentManager(), "NOTEVELOCITY DialogFragment");
	}

	/**
	 * Enables the target view when the checkbox v is ticked and disables it otherwise, then
	 * returns the checkbox state so callers can copy it into ccSpecs.
	 */
	boolean toggle(View v, final int rid) {
		CheckBox c = (CheckBox) v;
		View w = findViewById(rid);
		Button b;
		if (v instanceof Button) {
			b = (Button) w;
		} else {
			b = (RadioButton) w;
		}
		
		if (c.isChecked()) {
			b.setEnabled(true);
		} else {
			b.setEnabled(false);
		}
		return c.isChecked();
	}

	/**
	 * Note box: the value, octave and velocity buttons follow its state.
	 */
	public void checkNote(View v) {
		toggle(v, R.id.NOTEValue);
		toggle(v, R.id.NOTEOctave);
		toggle(v, R.id.NOTEVelocity);
		
		
	}

	public void checkCC1(View v) {
		toggle(v, R.id.CCType1);
		// The return value of the last toggle updates the model, because testing and saving read
		// enabled from ccSpecs.
		ccSpecs.get(0).enabled= toggle(v, R.id.CCValue1);
	}

	public void checkCC2(View v) {
		toggle(v, R.id.CCType2);
		ccSpecs.get(1).enabled=toggle(v, R.id.CCValue2);
	}

	/**
	 * Changes only the CC2 value button and leaves the model untouched.
	 */
	public void checkLSB(View v) {
		toggle(v,  R.id.CCValue2);
	}

	public void checkPC(View v) {
		toggle(v, R.id.PCButt);
	}
	

	/**
	 * The two type radios follow the NRPN box as well, so the type can't be changed while NRPN is
	 * off.
	 */
	public void checkNRPN(View v) {
		toggle(v, R.id.NRPNMSB);
		toggle(v, R.id.NRPNLSB);
		toggle(v, R.id.NRPNValue1);
		toggle(v, R.id.NRPNValue2);
		toggle(v, R.id.NRPN_radio);
		toggle(v, R.id.RPN_radio);
	}
	
	/**
	 * Only logs the new state; testing and saving read the radios directly.
	 */
	public void onNRPNRadioClicked(View v) {
	    // Is the button now checked?
	    RadioButton rb = (RadioButton) v;
	    
	    boolean checked = rb.isChecked();
	    Log.v("BUTTON CONFIGURE","NRPN RADIO: "+checked);
	}
	
	/**
	 * Opens the color dialog starting at dark gray. On OK it paints the button right away and
	 * stores the color in bgColor; the color reaches storage only through savePreferences.
	 */
	public void colorPicker(View v) {
		final Button b = (Button) v;
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, Color.DKGRAY, new AmbilWarnaDialog.OnAmbilWarnaListener() {
		        public void onOk(AmbilWarnaDialog  dialog, int color) {
		            // color is the color selected by the user.
		        	b.setBackgroundColor(color);
		        	Integer intColor = Integer.valueOf(color);
		        	// toHexString of an opaque color gives 8 hex digits with alpha first;
		        	// substring(2) drops the alpha. For example, 0xFF336699 becomes "ff336699",
		        	// then "336699", then "#336699", the 7-char form onCreate parses.
		        	String hexColor = Integer.toHexString(intColor).substring(2);
		        	hexColor="#"+hexColor;
		        	bgColor =hexColor;
		        }
		               
		        public void onCancel(AmbilWarnaDialog dialog) {
		                // cancel was selected by the user
		        }
		});
		dialog.show();
	}
	
	/**
	 * Ticking the default box disables the picker; savePreferences then stores "" instead of
	 * bgColor.
	 */
	public void checkColor(View v) {
		CheckBox c = (CheckBox) v;
		Button b = (Button) findViewById(R.id.color_button);
		if (c.isChecked()) {
			b.setEnabled(false);
		} else {
			b.setEnabled(true);
		}
	}
	
	
	
	/**
	 * Key suffixes for CC number ccN, added after the button prefix: "CC1E" is enabled, "CC1T" is
	 * type, "CC1V" is value.
	 */
	public static String CCENABLED(int ccN) {
		return "CC"+ccN+"E";
	}
	
	public static String CCTYPE(int ccN) {
		return "CC"+ccN+"T";
	}
	
	public static String CCVALUE(int ccN) {
		return "CC"+ccN+"V";
	}
	
	/**
	 * Default CC type: 32 for CC2, 0 for any other number.
	 */
	public static int CCTYPEDEF(int ccN) {
		int id = 0;
		switch (ccN) {
			case 2: id = 32;
				break;
		}
		return id;
	}
	/**
	 * Default enabled flag: true only for CC numbers 1 and 2.
	 */
	public static boolean CCENABLEDDEF(int ccN) {
		return (ccN > 0 && ccN <3);
	}
	
	/**
	 * Searches note_values, taken from the drawer's resources, in order and returns the index of
	 * the first exact match, or -1 when nothing matches.
	 */
	public static int NOTEID(String noteName) {
		MidiCommanderDrawer activity = MidiCommanderDrawer.getMidiCommanderTabbed();
		int id = -1;
		String [] values=(	activity.getResources().getStringArray(R.array.note_values));
		for (int i=0; i< values.length; ++i) {
			if (values[i].equals(noteName)) {
				id = i;
				Log.v("BUTT CONF ACT","NOTEID "+noteName+" : "+id);
				break;
			}
		}
		return id;
	}

}
