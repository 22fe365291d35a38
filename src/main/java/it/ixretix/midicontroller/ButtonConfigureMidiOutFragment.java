/*
 * Builds the MIDI output settings screen for one button. It inflates the layout and forms a key
 * prefix from the current preference prefix, "BUT" and the button number. Controls are filled from
 * ButtonCATab.tempValues, and SharedPreferences is read only for entries still null, so edits made
 * earlier in the session win over stored values. In learn mode it turns a stored comma-separated
 * list of learned messages into readable text and hides the manual sections. Static state lets
 * static helpers such as loadMMFields refresh the PC/CC area after onCreateView, and
 * removeFromChain relinks stored chain links.
 */
package it.ixretix.midicontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.text.Html;
import android.text.SpannableString;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.ixretix.midicontroller.graphics.Util;
import it.ixretix.midicontroller.midi.CCSpecConf;
import it.ixretix.midicontroller.midi.MidiDriverAutonomous;

import java.util.ArrayList;

public class ButtonConfigureMidiOutFragment extends Fragment{

	/**
	 * Static so the static loadMMFields can find controls; each onCreateView replaces it, so
	 * loadMMFields always works on the most recently inflated layout and needs at least one
	 * inflation first.
	 */
	static View bcView;
	public static MidiCommanderDrawer activity;
	ButtonCATab tabActivity;
	/**
	 * Button number copied from ButtonCATab; appended after BUTTON_PREFIX it selects this button's
	 * keys, e.g. button 4 gives the prefix followed by "BUT4".
	 */
	int buttonFrom;
	/**
	 * Indexed from zero, while chain links hold button numbers counted from one, hence the "- 1"
	 * wherever a linked button's label is shown.
	 */
	String buttonLabels[];
	GridLayout midiFilterGrid;


	/**
	 * Name of the SharedPreferences file, opened in MODE_PRIVATE, that holds every per-button
	 * setting read here.
	 */
	public static final String PREFERENCES = "it.ixretix.midiController.Preferences";

	public static final String PC = "PC";
	public static final String BUTTON_PREFIX = "BUT";
	public static final String CHANNEL = "CHANNEL";
	public static final String LABEL = "LABEL";
	public static final String SYSEX = "SYSEX";	
	public static final String COLOR = "COLOR";
	/**
	 * Sixteen two-digit numbers, 00 through 15, concatenated in order.
	 */
	public static final String MIDIFILTERDEFAULT = "00010203040506070809101112131415";
	/**
	 * Suffix for the final delay key; its default is a string because the delay is stored and
	 * edited as text.
	 */
	public static final String F7DELAY = "DELAY";
	public static final String F7DELAYDEFAULT = "100";
	public static final int PCDEFAULT = 0;

	/**
	 * Only a seven-character value is applied as a colour; anything else, including the empty
	 * default, counts as no custom colour.
	 */
	public static String bgColor;
	static String buttonTag;
	static SharedPreferences sharedPrefs;

	/**
	 * Chain links: -1 means no link, 0 marks the chain end and n > 0 is button n. oldNextInChain
	 * always holds the stored next link, even when nextInChain carries an edited one from
	 * tempValues.
	 */
	public static int nextInChain, previousInChain, oldNextInChain;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("But conf Act", "KKK Before inflate OUT");

		// Inflate the layout for this fragment
		bcView = inflater.inflate(R.layout.activity_button_configure_midiout, container, false);
		final String currentPreferencePrefix = MidiCommanderDrawer.currentPreferencePrefix;
		activity = MidiCommanderDrawer.getMidiCommanderTabbed();
		tabActivity = ButtonCATab.singleton;
		sharedPrefs = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		this.buttonFrom = ButtonCATab.buttonFrom;

		// Every per-button key below starts with this prefix, and the key helpers or resource
		// suffixes append the field name.
		final String readPreferencePrefixButton = currentPreferencePrefix + BUTTON_PREFIX + buttonFrom;

		buttonTag = ButtonCATab.buttonTag;
		buttonLabels = ButtonCATab.buttonLabels;

		Log.i("BUTTON CONF FRAG", "TAG: " + buttonTag);
		
		MidiDriverAutonomous.appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "BUTTON TAG: " + buttonTag);

		((TextView) bcView.findViewById(R.id.textMM)).setText(
				new SpannableString(Html.fromHtml(getResources().getString(R.string.MMLabel))));
		
		// MIDI LEARN
		if (buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))) {
			((LinearLayout) bcView.findViewById(R.id.LearnMsgLL)).setVisibility(View.VISIBLE);
			
			// All learned messages for this button sit under this one key as a single
			// comma-separated string.
			String prefLearnMsg = readPreferencePrefixButton + getResources().getString(R.string.LEARNmsg_PREFIX);
			
			String learnMsg = sharedPrefs.getString(prefLearnMsg, "");
			String learnStrings[] = null;
			
			int size = -1;
			// An empty stored string leaves size at -1, so the parse loop never runs and the learn
			// text stays empty.
			if (!learnMsg.isEmpty()) {
				learnStrings = learnMsg.split(",");
				size = learnStrings.length;
				
			}
			String learnMsgDisplay = "";
			// Each learned message occupies a type-dependent number of comma-separated fields
			int i = 0;
			// Each pass tests types in a fixed order: note on, then note off, CC, PC, pitch wheel
			// and finally sysex. Every test re-checks i < size because the test before may have
			// consumed the last record. Example: a CC record followed by a PC record, size 9. The
			// first pass shows the CC from fields 3 and 4 and moves i to 5. It then shows the PC
			// from field 8 and moves i to 9, which ends the loop.
			while (i < size) {
				if (Integer.parseInt(learnStrings[i]) == activity.getResources().getInteger(R.integer.NOTE_ON_learn)) {
					learnMsgDisplay += "NOTE: " + learnStrings[i + 3] + " Vel: " + learnStrings[i + 4] + "\n";
					i = i + 5;
				}
				if (i < size) {
					if (Integer.parseInt(learnStrings[i]) == activity.getResources().getInteger(R.integer.NOTE_OFF_learn)) {
						i = i + 5;
					}
				}
				if (i < size) {
					if (Integer.parseInt(learnStrings[i]) == activity.getResources().getInteger(R.integer.CC_learn)) {
						learnMsgDisplay += "CC: " + learnStrings[i+3] + " Val: " + learnStrings[i+4] + "\n";
						i = i + 5;
					}
				}
				if (i < size) {
					if (Integer.parseInt(learnStrings[i]) == activity.getResources().getInteger(R.integer.PC_learn)) {
						learnMsgDisplay += "PC: " + learnStrings[i+3] + "\n";
						i = i + 4;
					}
				}
				if (i < size) {
					if (Integer.parseInt(learnStrings[i]) == activity.getResources().getInteger(R.integer.PW_learn)) {
						learnMsgDisplay += "Pitch Wheel: " + learnStrings[i + 3] + "\n";
						i = i + 4;
					}
				}
				if (i < size) {
					if (Integer.parseInt(learnStrings[i]) == activity.getResources().getInteger(R.integer.SYSEX_learn)) {
						// The sysex bytes sit Base64-encoded in field i + 2; masking with 0xFF
						// prints each byte as unsigned hex with no zero padding, so byte -16
						// prints as f0 and byte 5 as 5.
						byte sysex[] = Base64.decode(learnStrings[i + 2], Base64.DEFAULT);
						for (int j = 0; j < sysex.length; j++) {
							int num = sysex[j] & 0xFF;
							Log.i("BCMOF", "MIDI LEARN SYSEX: " + sysex.length + ":" + num);
							learnMsgDisplay += Integer.toHexString(num) + " ";
						}
						learnMsgDisplay += "SYSEX\n";
						i = i + 3;
					}
				}
			}
			((TextView) bcView.findViewById(R.id.LearnMsg)).setText(learnMsgDisplay);
			((LinearLayout) bcView.findViewById(R.id.MainInfo)).setVisibility(View.GONE);
			((LinearLayout) bcView.findViewById(R.id.LinearSysex)).setVisibility(View.GONE);
			((LinearLayout) bcView.findViewById(R.id.LinearDelay)).setVisibility(View.GONE);
			((LinearLayout) bcView.findViewById(R.id.LinearNote)).setVisibility(View.GONE);
			((LinearLayout) bcView.findViewById(R.id.LinearNRPN)).setVisibility(View.GONE);
			((TextView) bcView.findViewById(R.id.LinearDelayLabel)).setVisibility(View.GONE);
		}
		
		// MIDI MESSAGE (PC, CC) INITIALIZATION
		
		for (int i = 0; i <= 5; i++) {
		
			// Six slots, 0 to 5, each keep their own PC, PC-enabled flag, channel and pair of CCs.
			// A slot's value is read from preferences only while its tempValues entry is null.
			final String prefPC = readPreferencePrefixButton + PCPREFIX(i);
			
			if (ButtonCATab.tempValues.pc[i] == null) {
				int pc = sharedPrefs.getInt(prefPC, PCDEFAULT);
				ButtonCATab.tempValues.pc[i] = pc;
			}
			
			final String prefPCE = readPreferencePrefixButton + PCENABLED(i);
			
			if (ButtonCATab.tempValues.pce[i] == null) {
				// Only slot 0 has program change enabled by default.
				Boolean PCEnabled = sharedPrefs.getBoolean(prefPCE, PCENABLEDDEF(i));
				ButtonCATab.tempValues.pce[i] = PCEnabled;
			}
			
			final String prefChannel = readPreferencePrefixButton + CHANNELPREFIX(i);
			
			if (ButtonCATab.tempValues.channel[i] == null) {
				int channel = sharedPrefs.getInt(prefChannel, 0);
				ButtonCATab.tempValues.channel[i] = channel;
			}
			
			//Get preferences of first and second CC
			//Check if it has already been initialized
			
			if (ButtonCATab.tempValues.ccSpecsMM.get(i) == null) {	
				
				// The pair is built in order, index 0 for CC1 and index 1 for CC2, which
				// loadMMFields relies on. Defaults give CC1 type 0, CC2 type 0x20 (32), value 0,
				// and enabled only in slot 0.
				ArrayList<CCSpecConf> ccSpecs = new ArrayList<CCSpecConf>();
				
				for (int j = 1; j <= 2; j++) {
					
					final String prefCC = readPreferencePrefixButton + CCENABLED(j, i);
	
					CCSpecConf tmp = new CCSpecConf();
					tmp.enabled = sharedPrefs.getBoolean(prefCC, CCENABLEDDEF(j, i));
					tmp.type = sharedPrefs.getInt(readPreferencePrefixButton + CCTYPE(j, i), CCTYPEDEF(j));
					tmp.value = sharedPrefs.getInt(readPreferencePrefixButton + CCVALUE(j, i), 0);
					
					ccSpecs.add(tmp);
					
				}
				
				// Stored at index i so that ccSpecsMM.get(slot) returns that slot's pair.
				ButtonCATab.tempValues.ccSpecsMM.add(i, ccSpecs);				
			}
			
		}
		
		// Slot 0 is shown first; loadMMFields can later load another slot into the same controls.
		loadMMFields(0);
		
		// NOTEON INFORMATION INITIALIZATION
		
		int noteValue, noteOctave, noteVelocity;
		boolean noteCheck;
		
		// NOTE VALUE
		String noteSelect = readPreferencePrefixButton + getResources().getString(R.string.NOTEVALUE_PREFIX);
		
		if (ButtonCATab.tempValues.noteValue == null) {
			noteValue = sharedPrefs.getInt(noteSelect, getResources().getInteger(R.integer.NOTEVALUEdef));
			ButtonCATab.tempValues.noteValue = noteValue;
		} else
			noteValue = ButtonCATab.tempValues.noteValue;
		
		// NOTE OCTAVE
		String octaveSelect = readPreferencePrefixButton + getResources().getString(R.string.NOTEOCTAVE_PREFIX);
		
		if (ButtonCATab.tempValues.noteOct == null) {
			noteOctave = sharedPrefs.getInt(octaveSelect, getResources().getInteger(R.integer.NOTEOCTAVEdef));
			ButtonCATab.tempValues.noteOct = noteOctave;
		} else {
			noteOctave = ButtonCATab.tempValues.noteOct;
		}
		
		// NOTE VELOCITY
		String velocSelect = readPreferencePrefixButton + getResources().getString(R.string.NOTEVELOCITY_PREFIX);
		
		if (ButtonCATab.tempValues.noteVel == null) {
			// Velocity falls back to 100 when nothing is stored.
			noteVelocity = sharedPrefs.getInt(velocSelect, 100);
			ButtonCATab.tempValues.noteVel = noteVelocity;
		} else {
			noteVelocity = ButtonCATab.tempValues.noteVel;
		}
		
		// NOTE ENABLED
		
		String noteEnabled = readPreferencePrefixButton + getResources().getString(R.string.NOTEENABLED_PREFIX);

		if (ButtonCATab.tempValues.noteCheck == null) {
			noteCheck = sharedPrefs.getBoolean(noteEnabled, false);
			ButtonCATab.tempValues.noteCheck = noteCheck;
		} else
			noteCheck = ButtonCATab.tempValues.noteCheck;
		
		Button note = (Button) bcView.findViewById(R.id.NOTEValue);
		Button octave = (Button) bcView.findViewById(R.id.NOTEOctave);
		Button velocity = (Button) bcView.findViewById(R.id.NOTEVelocity);
		CheckBox NoteEnabledCheck = (CheckBox) bcView.findViewById(R.id.NOTECheck);
		NoteEnabledCheck.setChecked(noteCheck);
		
		
		// noteValue is a position in note_values, the same kind of index NOTEID returns, so it
		// must lie within that array's bounds.
		note.setText(getResources().getStringArray(R.array.note_values)[noteValue]);
		octave.setText("" + noteOctave);
		velocity.setText("" + noteVelocity);
		
		// The three note buttons follow the enabled flag, so a disabled note keeps its values but
		// cannot be edited.
		note.setEnabled(noteCheck);
		octave.setEnabled(noteCheck);
		velocity.setEnabled(noteCheck);
		
		// NRPN INITIALIZATION
		
		int nrpnType, nrpnMsb, nrpnLsb, nrpnValue1, nrpnValue2;
		boolean nrpnChecked;
		
		// NRPN radio
		String nrpnTypeString = readPreferencePrefixButton + getResources().getString(R.string.NRPNTYPE_PREFIX);
		
		if (ButtonCATab.tempValues.nrpnType == null) {
			nrpnType = sharedPrefs.getInt(nrpnTypeString, getResources().getInteger(R.integer.NRPN_ID));
			ButtonCATab.tempValues.nrpnType = nrpnType;
		} else
			nrpnType = ButtonCATab.tempValues.nrpnType;
		
		// NRPN MSB
		String nrpnMSBString = readPreferencePrefixButton + getResources().getString(R.string.NRPNMSB_PREFIX);
		
		if (ButtonCATab.tempValues.nrpnMsb == null) {
			nrpnMsb = sharedPrefs.getInt(nrpnMSBString, getResources().getInteger(R.integer.NRPNdef));
			ButtonCATab.tempValues.nrpnMsb = nrpnMsb;
		} else {
			nrpnMsb = ButtonCATab.tempValues.nrpnMsb;
		}
		
		// NRPN LSB
		String nrpnLSBString = readPreferencePrefixButton + getResources().getString(R.string.NRPNLSB_PREFIX);
		
		if (ButtonCATab.tempValues.nrpnLsb == null) {
			nrpnLsb = sharedPrefs.getInt(nrpnLSBString, getResources().getInteger(R.integer.NRPNdef));
			ButtonCATab.tempValues.nrpnLsb = nrpnLsb;
		} else {
			nrpnLsb = ButtonCATab.tempValues.nrpnLsb;
		}
		
		// NRPN VALUE 1
		String nrpnValue1String = readPreferencePrefixButton + getResources().getString(R.string.NRPNVALUE1_PREFIX);
		
		if (ButtonCATab.tempValues.nrpnValue1 == null) {
			nrpnValue1 = sharedPrefs.getInt(nrpnValue1String, getResources().getInteger(R.integer.NRPNdef));
			ButtonCATab.tempValues.nrpnValue1 = nrpnValue1;
		} else {
			nrpnValue1 = ButtonCATab.tempValues.nrpnValue1;
		}
		
		// NRPN VALUE 2
		String nrpnValue2String = readPreferencePrefixButton + getResources().getString(R.string.NRPNVALUE2_PREFIX);
		
		if (ButtonCATab.tempValues.nrpnValue2 == null) {
			nrpnValue2 = sharedPrefs.getInt(nrpnValue2String, getResources().getInteger(R.integer.NRPNdef));
			ButtonCATab.tempValues.nrpnValue2 = nrpnValue2;
		} else {
			nrpnValue2 = ButtonCATab.tempValues.nrpnValue2;
		}
		
		// NRPN ENABLED
		
		String nrpnEnabled = readPreferencePrefixButton + getResources().getString(R.string.NRPNENABLED_PREFIX);

		if (ButtonCATab.tempValues.nrpnChecked == null) {
			nrpnChecked = sharedPrefs.getBoolean(nrpnEnabled, false);
			ButtonCATab.tempValues.nrpnChecked = nrpnChecked;
		} else
			nrpnChecked = ButtonCATab.tempValues.nrpnChecked;
		
		RadioButton radio1 = (RadioButton) bcView.findViewById(R.id.NRPN_radio);
		RadioButton radio2 = (RadioButton) bcView.findViewById(R.id.RPN_radio);
		
		Button nrpnMSB = (Button) bcView.findViewById(R.id.NRPNMSB);
		Button nrpnLSB = (Button) bcView.findViewById(R.id.NRPNLSB);
		
		Button nrpnDataMSB = (Button) bcView.findViewById(R.id.NRPNValue1);
		Button nrpnDataLSB = (Button) bcView.findViewById(R.id.NRPNValue2);
		
		CheckBox NRPNDataLSBEnabledCheck = (CheckBox) bcView.findViewById(R.id.NRPNCheck);
		
		//Initialization of GUI
		
		NRPNDataLSBEnabledCheck.setChecked(nrpnChecked);
		
		// Any stored type other than NRPN_ID selects the RPN radio.
		if (nrpnType == getResources().getInteger(R.integer.NRPN_ID))
			radio1.setChecked(true);
		else
			radio2.setChecked(true);
		
		nrpnMSB.setText("" + nrpnMsb);
		nrpnLSB.setText("" + nrpnLsb);
		nrpnDataMSB.setText("" + nrpnValue1);
		nrpnDataLSB.setText("" + nrpnValue2);
		// Both type radios and all four value buttons follow the enabled flag.
		radio1.setEnabled(nrpnChecked);
		radio2.setEnabled(nrpnChecked);
		
		nrpnMSB.setEnabled(nrpnChecked);
		nrpnLSB.setEnabled(nrpnChecked);
		
		nrpnDataMSB.setEnabled(nrpnChecked);
		nrpnDataLSB.setEnabled(nrpnChecked);
		
		// ASSIGNED KEY INITIALIZATION
		
		String keyString = readPreferencePrefixButton + getResources().getString(R.string.KEY);

		String key;
		
		if (ButtonCATab.tempValues.assignedKey == null) {
			// "--" is what the key button shows when no key has been assigned.
			key = sharedPrefs.getString(keyString, "--");
			ButtonCATab.tempValues.assignedKey = key;
		} else
			key = ButtonCATab.tempValues.assignedKey;
		
		Button keyButton = (Button) bcView.findViewById(R.id.KeyValueButton);
		
		keyButton.setText(key);
		
		// LABEL INITIALIZATION

		String labelSelect = readPreferencePrefixButton + LABEL;
		
		if (ButtonCATab.tempValues.label == null) {
			ButtonCATab.tempValues.label = sharedPrefs.getString(labelSelect, "");
		}
		
		EditText label = (EditText) bcView.findViewById(R.id.Label);
		label.setText(ButtonCATab.tempValues.label);
		
		// SYSEX INITIALIZATION
		
		String sysexSelect = readPreferencePrefixButton + SYSEX;
		
		if (ButtonCATab.tempValues.sysex == null) {
			ButtonCATab.tempValues.sysex = sharedPrefs.getString(sysexSelect, "");
		}
		
		EditText sysex = (EditText) bcView.findViewById(R.id.Sysex);
		sysex.setText(ButtonCATab.tempValues.sysex);

		// F7 DELAY INITIALIZATION
		
		String prefDelay = readPreferencePrefixButton + F7DELAY;
		
		if (ButtonCATab.tempValues.f7Delay == null) {
			// The delay falls back to F7DELAYDEFAULT, "100", when nothing is stored.
			ButtonCATab.tempValues.f7Delay = sharedPrefs.getString(prefDelay, F7DELAYDEFAULT);
		}
		
		final EditText delayFinalTimeText = (EditText) bcView.findViewById(R.id.delay_final_time);
		delayFinalTimeText.setText(ButtonCATab.tempValues.f7Delay);
		
		// Initialization of Roland checksum status
		
		final ToggleButton rolandChecksumToggle = (ToggleButton) bcView.findViewById(R.id.rolandChecksumButton);
		
		// The listener copies each user toggle into tempValues; setting the checked state in code
		// below does not fire it, because it reacts to clicks only.
		rolandChecksumToggle.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Log.i("BUT CONF MIDI OUT", "IS CHECKED: " + rolandChecksumToggle.isChecked());
		    	ButtonCATab.tempValues.rolandChecksum = rolandChecksumToggle.isChecked();	    	    
		    }
		});
		
		String rolandChecksum = readPreferencePrefixButton + getResources().getString(R.string.ROLANDCHECKSUM);
		
		// The checksum defaults to on when nothing is stored.
		if (ButtonCATab.tempValues.rolandChecksum == null)
			ButtonCATab.tempValues.rolandChecksum = sharedPrefs.getBoolean(rolandChecksum, true);
		
		rolandChecksumToggle.setChecked(ButtonCATab.tempValues.rolandChecksum);

		// Removes automatic possibly existing keyboards after opening: the view has no window
		// token yet, so the window hides the keyboard when it takes focus.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// CHAIN INITIALIZATION

		final String nextInChainString = readPreferencePrefixButton + getResources().getString(R.string.CHAINEXT);
		final Button chainTo = (Button) bcView.findViewById(R.id.chainTo);
		
		// Only the next link can come from tempValues; previousInChain is always the stored one,
		// and unlike other fields the stored next link is not copied back into tempValues.
		if (ButtonCATab.tempValues.nextInChain == null) {
			nextInChain = sharedPrefs.getInt(nextInChainString, -1);
		} else {
			nextInChain = ButtonCATab.tempValues.nextInChain;
		}
		
		oldNextInChain = sharedPrefs.getInt(nextInChainString, -1);
		
		final String previousInChainString = readPreferencePrefixButton + getResources().getString(R.string.CHAINPREV);
		final TextView previousChain = (TextView) bcView.findViewById(R.id.previousInChain);
		previousInChain = sharedPrefs.getInt(previousInChainString, -1);
		
		// Example: nextInChain 3 shows buttonLabels[2]. A 0 shows the chain-end text only when the
		// button has a previous link, and "--" otherwise.
		if (nextInChain != -1) {
			if (nextInChain != 0)
				chainTo.setText(buttonLabels[nextInChain - 1]);
			else if (previousInChain == -1)
				chainTo.setText("--");
			else
				chainTo.setText(getResources().getString(R.string.chain_end));		
		}
		// in this case -1 means that it is a button without chain		
		else
			chainTo.setText("--");

		// A stored previous link n shows the label at n - 1 inside brackets.
		if (previousInChain != -1) {
			previousChain.setText("[" + getResources().getString(R.string.previousChain) + " "
					+ buttonLabels[previousInChain - 1] + "]");
		}
		// in this case -1 means this is the button chain begin
		else
			previousChain.setText("[--]");

		// BUTTON COLOR INITIALIZATION

		String prefButtonColor = readPreferencePrefixButton + COLOR;

		if (ButtonCATab.tempValues.bgColor == null) {
			bgColor = sharedPrefs.getString(prefButtonColor, "");
			ButtonCATab.tempValues.bgColor = bgColor;
		} else {
			bgColor = ButtonCATab.tempValues.bgColor;
		}

		Button buttonColor = (Button) bcView.findViewById(R.id.color_button);
		
		// Setting dimensions to button color	
		DisplayMetrics metrics = new DisplayMetrics();

		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The colour swatch is a quarter of the screen width and a fixed 200 pixels high, e.g. 270
		// by 200 on a 1080-pixel-wide screen.
		buttonColor.setWidth(metrics.widthPixels / 4);
		buttonColor.setHeight(200);

		// Only a seven-character value such as "#1A2B3C" is parsed; for any other value the
		// ColorCheck box is ticked and the swatch disabled.
		if (bgColor.length() == 7) {
			Util.setViewColor(buttonColor, Color.parseColor(bgColor));
		} else {
			CheckBox colorCheck = (CheckBox) bcView.findViewById(R.id.ColorCheck);
			colorCheck.setChecked(true);
			buttonColor.setEnabled(false);
		}

		ScrollView s = (ScrollView) bcView.findViewById(R.id.configuration_view);		
		// Opens the form scrolled to the top.
		s.smoothScrollTo(0, 0);

		return bcView;

	}
	
	/**
	 * Copies one slot's PC, both CCs and channel from tempValues into the shared controls. It
	 * needs bcView from an earlier onCreateView and a filled slot, because pc, pce and channel are
	 * unboxed and a null entry throws. It also stores the CC type and value buttons on each
	 * CCSpecConf, so the specs of the slot shown last reference the live controls.
	 */
	public static void loadMMFields(int position) {
		
		Log.i("BUT CONF", "loadMMFields called BEFORE");
		
		int pc = ButtonCATab.tempValues.pc[position];
		boolean pce = ButtonCATab.tempValues.pce[position];
		
		Button PCButton = (Button) bcView.findViewById(R.id.PCButt);
		CheckBox PCEnabledCheck = (CheckBox) bcView.findViewById(R.id.PCCheck);
		
		PCButton.setText("" + pc);
		PCEnabledCheck.setChecked(pce);
		// The PC button is editable only while its enabled flag is set.
		PCButton.setEnabled(pce);
		
		//CC1
		
		CheckBox cce = (CheckBox) bcView.findViewById(R.id.CC1Check);
		cce.setChecked(ButtonCATab.tempValues.ccSpecsMM.get(position).get(0).enabled);
		
		Button cc = (Button) bcView.findViewById(R.id.CCType1);
		cc.setText("" + ButtonCATab.tempValues.ccSpecsMM.get(position).get(0).type);
		cc.setEnabled(ButtonCATab.tempValues.ccSpecsMM.get(position).get(0).enabled);
		ButtonCATab.tempValues.ccSpecsMM.get(position).get(0).buttonType = cc;
		
		Button ccValue = (Button) bcView.findViewById(R.id.CCValue1);
		ccValue.setText("" + ButtonCATab.tempValues.ccSpecsMM.get(position).get(0).value);
		ccValue.setEnabled(ButtonCATab.tempValues.ccSpecsMM.get(position).get(0).enabled);
		ButtonCATab.tempValues.ccSpecsMM.get(position).get(0).buttonValue = ccValue;
		
		// CC2
		
		CheckBox cce2 = (CheckBox) bcView.findViewById(R.id.CC2Check);
		cce2.setChecked(ButtonCATab.tempValues.ccSpecsMM.get(position).get(1).enabled);
		
		Button cc2 = (Button) bcView.findViewById(R.id.CCType2);
		cc2.setText("" + ButtonCATab.tempValues.ccSpecsMM.get(position).get(1).type);
		cc2.setEnabled(ButtonCATab.tempValues.ccSpecsMM.get(position).get(1).enabled);
		ButtonCATab.tempValues.ccSpecsMM.get(position).get(1).buttonType = cc2;
		
		Button ccValue2 = (Button) bcView.findViewById(R.id.CCValue2);
		ccValue2.setText("" + ButtonCATab.tempValues.ccSpecsMM.get(position).get(1).value);
		ccValue2.setEnabled(ButtonCATab.tempValues.ccSpecsMM.get(position).get(1).enabled);
		ButtonCATab.tempValues.ccSpecsMM.get(position).get(1).buttonValue = ccValue2;
				
		int ch = ButtonCATab.tempValues.channel[position];
		
		Button channel = (Button) bcView.findViewById(R.id.Channel);
		channel.setText("" + ch);		
	}
	
	/**
	 * Unlinks button currentOne from a doubly linked chain held in preferences. pointing is the
	 * button whose next link led to currentOne (-1 when currentOne was the head). pointedBy is the
	 * button currentOne linked to (0 when it was the end). Example: for 2 -> 5 -> 7, where 7's
	 * next is 0, removing 5 (pointedBy 7, pointing 2) sets 7's previous to 2 and 2's next to 7. It
	 * then clears 5's previous and head links.
	 */
	public static void removeFromChain(SharedPreferences preferences, int currentOne, int pointedBy, int pointing) {
		
		final String currentPreferencePrefix = MidiCommanderDrawer.currentPreferencePrefix;
		SharedPreferences.Editor sharedPrefsEditor = preferences.edit();

		String buttonPointedBy = currentPreferencePrefix + ButtonConfigureMidiOutFragment.BUTTON_PREFIX + pointedBy;
		String buttonPointing = currentPreferencePrefix + ButtonConfigureMidiOutFragment.BUTTON_PREFIX + pointing;
		final String previousInChainString = buttonPointedBy + MidiCommanderDrawer.getMidiCommanderTabbed().getResources().
				getString(R.string.CHAINPREV);
		final String nextInChainString = buttonPointing	+ MidiCommanderDrawer.getMidiCommanderTabbed().getResources().
				getString(R.string.CHAINEXT);

		if (pointedBy != 0)
			sharedPrefsEditor.putInt(previousInChainString, pointing);

		// Removing the head: if the old second button was also the end, its next becomes -1 and it
		// stands alone; otherwise it becomes the new head.
		if (pointing == -1) {
			String headNeighbour = buttonPointedBy + MidiCommanderDrawer.getMidiCommanderTabbed().getResources().
					getString(R.string.CHAINEXT);
			if (preferences.getInt(headNeighbour, -1) == 0) {
				sharedPrefsEditor.putInt(headNeighbour, -1);
			} else {
				String head = buttonPointedBy + MidiCommanderDrawer.getMidiCommanderTabbed().getResources().
						getString(R.string.CHAINHEAD);
				int headValue = preferences.getInt(headNeighbour, -1);
				// Follows the stored next links from pointedBy and writes pointedBy as the head of
				// each button visited, stopping once a link reads -1 (absent keys read as -1).
				// Reads go to preferences, not the editor, so they see the links as stored before
				// this call. Example: removing head 2 from 2 -> 5 -> 7 writes head 5 on buttons 5
				// and 7. It then reads the next link of button 0.
				while (headValue != -1) {
					sharedPrefsEditor.putInt(head, pointedBy);
					String buttonFollowing = currentPreferencePrefix + ButtonConfigureMidiOutFragment.BUTTON_PREFIX + preferences.
							getInt(headNeighbour, -1);
					headNeighbour = buttonFollowing + MidiCommanderDrawer.getMidiCommanderTabbed().getResources().
							getString(R.string.CHAINEXT);
					head = buttonFollowing + MidiCommanderDrawer.getMidiCommanderTabbed().getResources().getString(R.string.CHAINHEAD);
					headValue = preferences.getInt(headNeighbour, -1);
				}
			}
		}

		if (pointing != -1)
			sharedPrefsEditor.putInt(nextInChainString, pointedBy);

		// Removing the end: if pointing has no previous link it would be left alone, so both of
		// its links become -1. This put of nextInChainString comes after the one above, so -1
		// replaces the 0 written there.
		if (pointedBy == 0) {
			String headNeighbour = buttonPointing + MidiCommanderDrawer.getMidiCommanderTabbed().getResources().getString(R.string.CHAINPREV);
			int headValue = preferences.getInt(headNeighbour, -1);
			if (headValue == -1) {
				sharedPrefsEditor.putInt(headNeighbour, -1);
				sharedPrefsEditor.putInt(nextInChainString, -1);
			}
		}

		String thisButtonPreferencePrefix = currentPreferencePrefix + ButtonConfigureMidiOutFragment.
				BUTTON_PREFIX + currentOne;
		sharedPrefsEditor.putInt(thisButtonPreferencePrefix + MidiCommanderDrawer.getMidiCommanderTabbed().getResources().
				getString(R.string.CHAINPREV), -1);
		sharedPrefsEditor.putInt(thisButtonPreferencePrefix + MidiCommanderDrawer.getMidiCommanderTabbed().getResources().
																							getString(R.string.CHAINHEAD), -1);
		// commit writes synchronously, so the relinked chain is stored by the time this method
		// returns.
		sharedPrefsEditor.commit();
	}

	/**
	 * Returns the index of noteName in note_values, or -1 when it is not listed.
	 */
	public static int NOTEID(String noteName) {
		// The first exact, case-sensitive match wins; the result is the same kind of index the
		// note button uses to display noteValue.
		String[] noteValues = MidiCommanderDrawer.getMidiCommanderTabbed().getResources().getStringArray(R.array.note_values);
		for (int i = 0; i < noteValues.length; i++) {
			if (noteValues[i].equals(noteName))
				return i;
		}
		return -1;	
	}
	
	/**
	 * Returns the index of octave in note_octaves, or -1 when it is not listed.
	 */
	public static int NOTEOCT(String octave) {
		// The result is a position in the note_octaves array, found by exact string match.
		String[] noteOctaves = MidiCommanderDrawer.getMidiCommanderTabbed().getResources().getStringArray(R.array.note_octaves);
		for (int i = 0; i < noteOctaves.length; i++) {
			if (noteOctaves[i].equals(octave))
				return i;
		}
		return -1;
	}
	

	
	/**
	 * Slot 0 keeps the bare name and other slots append their number: PCPREFIX(0) is "PC" and
	 * PCPREFIX(2) is "PC2".
	 */
	public static String PCPREFIX(int pos) {
		return pos == 0 ? PC : PC + pos;
	}
	
	/**
	 * Same rule as PCPREFIX: CHANNELPREFIX(5) gives "CHANNEL5".
	 */
	public static String CHANNELPREFIX(int pos) {
		return pos == 0 ? CHANNEL : CHANNEL + pos;
	}
	
	/**
	 * The E comes before the slot number: PCENABLED(0) gives "PCE" and PCENABLED(4) gives "PCE4".
	 */
	public static String PCENABLED(int pos) {
		return pos == 0 ? PC + "E" : PC + "E" + pos;
	}
	
	/**
	 * Slot 0 has no suffix: CCENABLED(1, 0) gives "CC1E".
	 */
	public static String CCENABLED(int ccN, int slot) {
		return slot == 0 ? "CC" + ccN + "E" : "CC" + ccN + "E" + slot;
	}
	
	/**
	 * CCTYPE(2, 3) gives "CC2T3"; CCVALUE places V in the same position.
	 */
	public static String CCTYPE(int ccN, int slot) {
		return slot == 0 ? "CC" + ccN + "T" : "CC" + ccN + "T" + slot;
	}
	
	public static String CCVALUE(int ccN, int slot) {
		return slot == 0 ? "CC" + ccN + "V" : "CC" + ccN + "V" + slot; 
		
	}
	
	/**
	 * Only slot 0 sends a program change by default.
	 */
	public static boolean PCENABLEDDEF(int slot) {
		return (slot == 0);
	}
	
	/**
	 * Both CCs are enabled by default only in slot 0.
	 */
	public static boolean CCENABLEDDEF(int ccN, int slot) {
		return slot == 0 && ccN > 0 && ccN < 3;
	}
	
	/**
	 * CC2 defaults to type 0x20 (32) and any other CC to 0.
	 */
	public static int CCTYPEDEF(int ccN) {
		return ccN == 2 ? 0x20 : 0;
	}

}
