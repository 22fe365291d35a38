/*
 * An Android screen for configuring one controller button, picked by the launching intent, across
 * two tabs: MIDI out and MIDI thru. Click handlers named in the layouts open value pickers and
 * checkbox toggles, and each writes its choice into the shared static tempValues. For program
 * change, channel and control change, the write goes to the micro-message slot held in selectedMM.
 * savePreferences copies those values into SharedPreferences under keys prefixed by the current
 * preference set and button number, repairs the button chain links and finishes. testPreferences
 * sends the same values to whichever BLE, USB or MIDI port driver is available on a background
 * thread, then reports a summary through the drawer's handler.
 */
package it.ixretix.midicontroller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.ToggleButton;

import it.ixretix.midicontroller.graphics.ToastType;
import it.ixretix.midicontroller.graphics.Util;
import it.ixretix.midicontroller.midi.CCSpecConf;
import it.ixretix.midicontroller.midi.MidiButtonsPrefTempData;
import it.ixretix.midicontroller.midi.MidiUtil;
import it.ixretix.midicontroller.midi.WhichMidiDriver;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ButtonCATab extends FragmentActivity implements
		TabHost.OnTabChangeListener {

	/**
	 * Holds the output driver references; it is filled by activity.whichUSBDriver inside the test
	 * thread before each send.
	 */
	private WhichMidiDriver wdm;

	/**
	 * Highest micro-message index rather than a count: the loops use <= so they visit indices 0 to
	 * 5, six slots, one per PCCC1 to PCCC6 radio button.
	 */
	private final static int TotalMMessages = 5;

	/**
	 * The main drawer activity; it supplies the global preferences, the input event handler and
	 * the driver lookup used by testPreferences.
	 */
	MidiCommanderDrawer activity;

	/**
	 * One-based number of the button being configured; it indexes buttonLabels as buttonFrom - 1
	 * and is the suffix of every preference key written here.
	 */
	public static int buttonFrom;

	/**
	 * Kept so savePreferences can hand the same intent back through setResult when it finishes.
	 */
	public static Intent intent;
	public static String[] buttonLabels; // preferences... more elegant would be
											// to use an standard method
	public static String buttonTag; // takes trace of the tag of the button
									// is drawn.
	public static String pushedButtonLabel; // takes trace of the clicked button
											// label

	public FragmentTabHost mTabHost;

	/**
	 * Index (0 to 5) of the micro-message whose PC, channel and CC fields the pickers currently
	 * edit; onPCCCclicked changes it and onCreate resets it to 0.
	 */
	public static int selectedMM; // Choosen MM subtab, read from CC/PC buttons.

	/**
	 * Static reference to the live instance, assigned at the start of onCreate.
	 */
	public static ButtonCATab singleton;

	/**
	 * Edits collected across both tabs and dialogs; a new instance per onCreate, so values from a
	 * previous configuration session do not carry over.
	 */
	public static MidiButtonsPrefTempData tempValues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		singleton = this;
		wdm = new WhichMidiDriver();
		tempValues = new MidiButtonsPrefTempData();
		selectedMM = 0;
		Intent i = getIntent();
		ButtonCATab.intent = i;
		// The extra is one-based and defaults to 1, so a missing extra configures the first
		// button; the label lookup below then reads index 0.
		buttonFrom = i.getIntExtra(
				getResources().getString(R.string.BUTTON_PREFIX), 1);
		buttonTag = i.getStringExtra(getResources().getString(
				R.string.BUTTON_TAG));
		// Must be present; the next line indexes it directly, and the chain picker and title also
		// depend on it.
		buttonLabels = i.getStringArrayExtra("ButtonLabels");
		pushedButtonLabel = buttonLabels[buttonFrom - 1];

		setContentView(R.layout.activity_button_ctab);

		// Fetched after setContentView; later handlers use it to reach globalPrefs, the event
		// handler and the driver resolution.
		activity = MidiCommanderDrawer.getMidiCommanderTabbed();

		this.setTitle(getString(R.string.title_activity_button_configure)
				+ ": " + pushedButtonLabel);

		// SETTING UP TABS
		mTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
		// Fragments for each tab are placed into android.R.id.tabcontent, so only the active tab's
		// views can be found by findViewById.
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

		mTabHost.addTab(
				mTabHost.newTabSpec("tab1").setIndicator("Midi Out Configure"),
				ButtonConfigureMidiOutFragment.class, null);
		mTabHost.addTab(
				mTabHost.newTabSpec("tab2").setIndicator("Midi Thru Configure"),
				ButtonConfigureMidiThruFragment.class, null);
		// Registered after both tabs exist, so edited text is saved into tempValues on every later
		// switch.
		mTabHost.setOnTabChangedListener(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem save, help;
		// Both items share the item id MENU; onOptionsItemSelected tells them apart by their
		// order, 0 for save and 20 for help.
		save = menu.add(Menu.NONE, MENU, 0, getResources().getString(R.string.Save));
		help = menu.add(Menu.NONE, MENU, 20, getResources().getString(R.string.help));

		if (save != null) {
			save.setIcon(android.R.drawable.ic_menu_save);
			save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		if (help != null) {
			help.setIcon(android.R.drawable.ic_menu_help);
			help.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		// Done here rather than in onCreate; this runs after the tab fragments have inflated, so
		// the test button can be found.
		Button button = (Button) findViewById(R.id.TestButton);

		// Buttons tagged as learned hide the test action; testPreferences is only reachable for
		// buttons whose MIDI content is configured here.
		if (buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))) {
			button.setVisibility(Button.GONE);
		}

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == MENU) {

			// Order values must match those passed to menu.add above; any other order is ignored
			// and the call still returns true.
			switch (item.getOrder()) {
			case 0:
				savePreferences();
				break;
			case 20:
				Intent help = new Intent(getApplicationContext(),HelpPages.class);
				// The extra value 8 selects which help page HelpPages opens; the request code 26
				// is not handled in this class.
				help.putExtra(getResources().getString(R.string.CONFIGURATOR), 8);
				startActivityForResult(help, 26);
				break;
			}
		}
		return true;
	}

	private static final int MENU = 20;

	@Override
	public void onTabChanged(String tabId) {

		// Captures the text fields that can be found at switch time into tempValues, so their
		// contents survive when those views are gone; savePreferences and testPreferences read
		// tempValues whenever findViewById returns null.
		EditText Label = (EditText) findViewById(R.id.Label);
		if (Label != null) {
			tempValues.label = Label.getText().toString();
		}

		EditText Sysex = (EditText) findViewById(R.id.Sysex);
		if (Sysex != null) {
			tempValues.sysex = Sysex.getText().toString();
		}

		EditText f7d = (EditText) findViewById(R.id.delay_final_time);
		if (f7d != null) {
			tempValues.f7Delay = f7d.getText().toString();
		}

	}

	/**
	 * Enables or disables the view with the given id to match checkbox v and returns the checked
	 * state. v must be a CheckBox, and the target view must be a Button or subclass because both
	 * branches cast to Button.
	 */
	boolean toggle(View v, int id) {

		CheckBox c = (CheckBox) v;
		Button b;
		View w;

		w = findViewById(id);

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

	public void checkMidiFilter(View v) {

		// The checked state is stored for saving and also pushed to the live buttons fragment, so
		// filtering takes effect at once. Unchecking sets its filter to null.
		CheckBox c = (CheckBox) v;
		tempValues.midiFilterChecked = c.isChecked();
		if (c.isChecked()) {
			// Live set of filter values coming from Button
			MidiCommanderDrawer.buttonsFragment.midiFilter = tempValues.midiFilter;
		} else {
			MidiCommanderDrawer.buttonsFragment.midiFilter = null;
		}

		// Walks the view ids 0 through 15 and enables or disables each one found with the
		// checkbox.
		for (int hallo = 0; hallo <= 15; hallo++) {

			toggle(v, hallo);
		}

	}

	public void checkPCFilter(View v) {

		CheckBox c = (CheckBox) v;
		tempValues.PCFilterChecked = c.isChecked();
		// Mirrors the flag into the buttons fragment immediately as well as into tempValues for
		// saving.
		MidiCommanderDrawer.buttonsFragment.PCFilterChecked = tempValues.PCFilterChecked;
	}

	public void checkCCFilter(View v) {

		CheckBox c = (CheckBox) v;
		tempValues.CCFilterChecked = c.isChecked();
		MidiCommanderDrawer.buttonsFragment.CCFilterChecked = tempValues.CCFilterChecked;
	}

	// onclick methods for dialogs and other graphic things

	public void checkNote(View v) {

		// The checkbox state gates the three note pickers; testPreferences sends a note only when
		// noteCheck is true.
		CheckBox c = (CheckBox) v;
		tempValues.noteCheck = c.isChecked();
		toggle(v, R.id.NOTEValue);
		toggle(v, R.id.NOTEOctave);
		toggle(v, R.id.NOTEVelocity);

	}

	public void checkCC1(View v) {

		// The type button is toggled too, but only the value toggle's return is kept; both return
		// the same checkbox state. It is stored as the enabled flag of the first CC in the current
		// micro-message.
		toggle(v, R.id.CCType1);
		tempValues.ccSpecsMM.get(selectedMM).get(0).enabled = toggle(v, R.id.CCValue1);
	}

	public void checkCC2(View v) {

		// Same as checkCC1 but for the second CC spec, index 1, of the selected micro-message.
		toggle(v, R.id.CCType2);
		tempValues.ccSpecsMM.get(selectedMM).get(1).enabled = toggle(v, R.id.CCValue2);

	}

	public void checkLSB(View v) {
		toggle(v, R.id.CCValue2);
	}

	public void checkPC(View v) {

		CheckBox c = (CheckBox) v;
		// Stores the PC enable flag into the selectedMM slot, so each of the six micro-messages
		// keeps its own flag.
		tempValues.pce[selectedMM] = c.isChecked();

		toggle(v, R.id.PCButt);
	}

	public void checkNRPN(View v) {

		CheckBox c = (CheckBox) v;
		// The six controls toggled below are the four NRPN value pickers and the NRPN/RPN radio
		// pair.
		tempValues.nrpnChecked = c.isChecked();
		toggle(v, R.id.NRPNMSB);
		toggle(v, R.id.NRPNLSB);
		toggle(v, R.id.NRPNValue1);
		toggle(v, R.id.NRPNValue2);
		toggle(v, R.id.NRPN_radio);
		toggle(v, R.id.RPN_radio);

	}

	public void checkColor(View v) {

		CheckBox c = (CheckBox) v;

		Button button; // Opens the color picker.
		button = (Button) findViewById(R.id.color_button);

		// A checked box means no custom color: the picker is disabled and both copies of bgColor
		// become empty. savePreferences then stores "" and colorPickerB falls back to its default.
		if (c.isChecked()) {
			button.setEnabled(false);
			ButtonConfigureMidiOutFragment.bgColor = tempValues.bgColor = "";
		} else {
			button.setEnabled(true);
		}

	}

	public void createPCDialog(View v) {

		ValuePickerFragment dialog = new ValuePickerFragment();
		final Button b = (Button) v;
		int val = 0;
		// The button's own text is the current value, so it must parse as an integer; negative
		// values clamp to 0 before the 0 to 127 picker opens.
		val = Integer.parseInt(b.getText().toString());
		val = Math.max(0, val);

		final String id = "PC";
		dialog.init(getString(R.string.PCLong), 0, 127, val,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int which) {
						b.setText("" + which);
						// Written into the current micro-message slot; changing selectedMM before
						// confirming would target the newly selected slot, because the listener
						// reads selectedMM when it runs.
						tempValues.pc[selectedMM] = which;
					}
				});

		dialog.show(getFragmentManager(), id + "DialogFragment");
	}
	
	public void createCC1TypeDialog(View v) {
		createCCXTypeDialog(v, 0, R.string.CCType1);
	}

	public void createCC2TypeDialog(View v) {
		createCCXTypeDialog(v, 1, R.string.CCType2);
	}

	/**
	 * Shared by both CC type buttons; id is the CC spec index, 0 or 1, in the selected
	 * micro-message. The picker is seeded from the stored type and offers the control_change_types
	 * names.
	 */
	void createCCXTypeDialog(View v, final int id, int titleId) {

		ValuePickerFragment dialog = new ValuePickerFragment();
		String[] LocalCCList = getResources().getStringArray(
				R.array.control_change_types);

		dialog.init(getString(titleId), 0, 127,
				tempValues.ccSpecsMM.get(selectedMM).get(id).type, LocalCCList,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int which) {
						tempValues.ccSpecsMM.get(selectedMM).get(id).type = which;
						// The spec holds a reference to its on-screen type button, so the
						// confirmed number is shown without looking the view up again.
						tempValues.ccSpecsMM.get(selectedMM).get(id).buttonType.setText("" + which);

					}
				});

		dialog.show(getFragmentManager(), "CC" + id + "TypeDialogFragment");
	}

	public void createCC1ValueDialog(View v) {
		createCCXValueDialog(v, 0);
	}

	public void createCC2ValueDialog(View v) {
		createCCXValueDialog(v, 1);
	}

	/**
	 * Like createCCXTypeDialog but for the CC value. The picker starts from the stored value and
	 * writes back both the spec field and the spec's value button text.
	 */
	void createCCXValueDialog(View v, final int id) {

		ValuePickerFragment dialog = new ValuePickerFragment();

		dialog.init(getString(R.string.value), 0, 127,
				tempValues.ccSpecsMM.get(selectedMM).get(id).value,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int which) {
						tempValues.ccSpecsMM.get(selectedMM).get(id).value = which;
						tempValues.ccSpecsMM.get(selectedMM).get(id).buttonValue.setText("" + which);
					}
				});

		dialog.show(getFragmentManager(), "CC" + id + "ValueDialogFragment");
	}

	public void createNRPNMSBDialog(View v) {
		createNRPNDialog(v, getResources().getString(R.string.NRPNMSB));
	}

	public void createNRPNLSBDialog(View v) {
		createNRPNDialog(v, getResources().getString(R.string.NRPNLSB));
	}

	public void createNRPNValue1Dialog(View v) {
		createNRPNDialog(v, getResources().getString(R.string.NRPNValue1));
	}

	public void createNRPNValue2Dialog(View v) {
		createNRPNDialog(v, getResources().getString(R.string.NRPNValue2));
	}

	/**
	 * One picker serves four fields; the dialog title string doubles as the key that the listener
	 * compares to decide which NRPN field receives the value.
	 */
	public void createNRPNDialog(View v, final String id) {

		ValuePickerFragment dialog = new ValuePickerFragment();
		final Button b = (Button) v;
		int val = 0;
		val = Integer.parseInt(b.getText().toString());
		val = Math.max(0, val);

		dialog.init(id, 0, 127, val, new ValuePickerFragment.Listener() {
			public void acknowledge(int which) {
				b.setText("" + which);

				if (id.equals(getResources().getString(R.string.NRPNMSB))) {
					tempValues.nrpnMsb = which;
				}
				if (id.equals(getResources().getString(R.string.NRPNLSB))) {
					tempValues.nrpnLsb = which;
				}
				if (id.equals(getResources().getString(R.string.NRPNValue1))) {
					tempValues.nrpnValue1 = which;
				}
				if (id.equals(getResources().getString(R.string.NRPNValue2))) {
					tempValues.nrpnValue2 = which;
				}
			}
		});

		dialog.show(getFragmentManager(), "NRPN" + id + "DialogFragment");
	}

	public void createChannelDialog(View v) {

		ValuePickerFragment dialog = new ValuePickerFragment();

		final Button b = (Button) v;
		int val = 0;
		val = Integer.parseInt(b.getText().toString());
		val = Math.max(0, val);

		// MIDI channels are offered as 0 to 15 and stored per micro-message in
		// channel[selectedMM].
		dialog.init(getString(R.string.Channel), 0, 15, val,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int which) {
						b.setText("" + which);
						tempValues.channel[selectedMM] = which;
					}
				});

		dialog.show(getFragmentManager(), "ChannelDialogFragment");
	}

	public void createKeyValueDialog(View v) { // Piano keyboard assigment

		ValuePickerFragment dialog = new ValuePickerFragment();

		final Button b = (Button) v;
		// Stays -1 when the button text matches no entry in keyboards_values; -1 is then passed to
		// the picker as the initial position.
		int val = -1;

		String pressedKey = b.getText().toString();

		for (int i = 0; i < getResources().getStringArray(
				R.array.keyboards_values).length; i++) {
			if (getResources().getStringArray(R.array.keyboards_values)[i]
					.equals(pressedKey)) {
				val = i;
				break;
			}
		}

		dialog.init(getString(R.string.keybValue), 0, getResources()
				.getStringArray(R.array.keyboards_values).length - 1, val,
				getResources().getStringArray(R.array.keyboards_values),
				new ValuePickerFragment.Listener() {
					public void acknowledge(int which) {
						b.setText(getResources().getStringArray(
								R.array.keyboards_values)[which]);
						tempValues.assignedKey = getResources()
								.getStringArray(R.array.keyboards_values)[which];
					}
				});

		// This reuses the channel dialog's fragment tag.
		dialog.show(getFragmentManager(), "ChannelDialogFragment");

	}

	
	// TODO: WHAT IF I WANT THE LAST BUTTON TO BE CHAINED TO THE FIRST?
	public void createChainToDialog(View v) { // Button Chaining methods

		ValuePickerFragment dialog = new ValuePickerFragment();
		final Button b = (Button) v;
		// Starts the picker at the current next button; values below 1, such as -1 for no
		// successor, become 1.
		int val = Math.max(1, ButtonConfigureMidiOutFragment.nextInChain);


		// Positions run from 1 to the number of buttons, and the labels array is indexed as which
		// - 1, so the pick matches the one-based buttonFrom numbering.
		dialog.init(getResources().getString(R.string.choose_next_chain), 1,
				ButtonConfigureMidiOutFragment.activity.nbuttons(), val,
				buttonLabels, new ValuePickerFragment.Listener() {
					public void acknowledge(int which) {
						b.setText(buttonLabels[which - 1]);

						// Picking the button itself means no successor; -1 is the marker that
						// later triggers removeFromChain in savePreferences.
						if (which == buttonFrom) {
							ButtonConfigureMidiOutFragment.nextInChain = -1;
							tempValues.nextInChain = -1;
						} else {
							ButtonConfigureMidiOutFragment.nextInChain = which;
							tempValues.nextInChain = which;
						}
					}
				});

		dialog.show(getFragmentManager(), "ChainToDialogFragment");

	}

	public void createNoteOctaveDialog(View v) {

		ValuePickerFragment dialog = new ValuePickerFragment();
		final String[] NoteOctaves = getResources().getStringArray(
				R.array.note_octaves);
		final Button b = (Button) v;
		int val = 0;

		// The current text is turned into a picker position by NOTEOCT, and a negative result
		// clamps to 0.
		val = ButtonConfigureMidiOutFragment
				.NOTEOCT(b.getText().toString());

		val = Math.max(0, val);

		dialog.init(getString(R.string.NOTE_OCTAVE), 0, NoteOctaves.length - 1,
				val, NoteOctaves, new ValuePickerFragment.Listener() {
					public void acknowledge(int select) {
						b.setText(NoteOctaves[select]);
						// Stores the parsed octave label, not the picker index; the note number
						// formula in testPreferences uses this value directly.
						tempValues.noteOct = Integer
								.parseInt(NoteOctaves[select]);
						Log.v("BCATAB", "OCTSEL: " + select + "-"
								+ NoteOctaves[select] + "-" + tempValues.noteOct);
					}
				});
		dialog.show(getFragmentManager(), "NOTEOCTAVE DialogFragment");

	}

	public void createNoteValueDialog(View v) {

		ValuePickerFragment dialog = new ValuePickerFragment();
		final String[] NoteValues = getResources().getStringArray(
				R.array.note_values);
		final Button b = (Button) v;
		int val = 0;

		val = ButtonConfigureMidiOutFragment.NOTEID(b
				.getText().toString());

		val = Math.max(0, val);

		dialog.init(getString(R.string.NOTE), 0, NoteValues.length - 1, val,
				NoteValues, new ValuePickerFragment.Listener() {
					public void acknowledge(int which) {
						b.setText(NoteValues[which]);
						// Stores the index into note_values; testPreferences uses it as the
						// semitone offset and to look the name up again for the summary.
						tempValues.noteValue = which;
					}
				});
		dialog.show(getFragmentManager(), "NOTEVALUE DialogFragment");

	}

	public void createNoteVelocityDialog(View v) {

		ValuePickerFragment dialog = new ValuePickerFragment();
		final Button b = (Button) v;
		int val = 0;
		val = Integer.parseInt(b.getText().toString());
		val = Math.max(0, val);

		dialog.init(getString(R.string.NOTE_VELOCITY), 0, 127, val,
				new ValuePickerFragment.Listener() {
					public void acknowledge(int which) {
						b.setText("" + which);
						tempValues.noteVel = which;
					}
				});

		dialog.show(getFragmentManager(), "NOTEVELOCITY DialogFragment");

	}

	// Handling click on MicroMessages togglers. Swapping...

	public void onPCCCclicked(View v) {

		boolean checked;
		RadioButton b = ((RadioButton) v);
		checked = b.isChecked();

		Log.i("BUTTON CONFIGURE", "PCC3: " + checked);

		// Each radio maps to a micro-message index, PCCC1 to 0 through PCCC6 to 5. loadMMFields
		// then refreshes the visible fields from that slot, so later picker edits land in the
		// right slot. Unchecked events change nothing.
		switch (b.getId()) {

		case R.id.PCCC1_radio:
			if (checked) {
				Log.i("BUT CATAb", "PREMUTO PC-CC1");
				selectedMM = 0;
				ButtonConfigureMidiOutFragment.loadMMFields(selectedMM);
			}
			break;

		case R.id.PCCC2_radio:
			if (checked) {
				Log.i("BUT CATAb", "PREMUTO PC-CC2");
				selectedMM = 1;
				ButtonConfigureMidiOutFragment.loadMMFields(selectedMM);
			}
			break;

		case R.id.PCCC3_radio:
			if (checked) {
				Log.i("BUT CATAb", "PREMUTO PC-CC3");
				selectedMM = 2;
				ButtonConfigureMidiOutFragment.loadMMFields(selectedMM);
			}
			break;

		case R.id.PCCC4_radio:
			if (checked) {
				Log.i("BUT CATAb", "PREMUTO PC-CC4");
				selectedMM = 3;
				ButtonConfigureMidiOutFragment.loadMMFields(selectedMM);
			}
			break;

		case R.id.PCCC5_radio:
			if (checked) {
				Log.i("BUT CATAb", "PREMUTO PC-CC5");
				selectedMM = 4;
				ButtonConfigureMidiOutFragment.loadMMFields(selectedMM);
			}
			break;

		case R.id.PCCC6_radio:
			if (checked) {
				Log.i("BUT CATAb", "PREMUTO PC-CC6");
				selectedMM = 5;
				ButtonConfigureMidiOutFragment.loadMMFields(selectedMM);
			}
			break;
		}

	}

	public void onNRPNRadioClicked(View v) {

		boolean checked;
		RadioButton b = ((RadioButton) v);
		checked = b.isChecked();
		Log.v("BUTTON CONFIGURE", "NRPN RADIO: " + checked);

		switch (b.getId()) {
		case (R.id.NRPN_radio):
			if (checked) {
				// The stored type is the resource integer; the switch in testPreferences handles 0
				// as NRPN and 1 as RPN, so these resources must match those numbers.
				tempValues.nrpnType = getResources().getInteger(R.integer.NRPN_ID);
			}
			;
			break;

		case (R.id.RPN_radio):
			if (checked) {
				tempValues.nrpnType = getResources().getInteger(R.integer.RPN_ID);
			}
			;
			break;

		}

	}

	public void colorPickerB(View v) {

		int actualColor;

		final Button b = (Button) v;

		// An empty string means no custom color, so the picker opens on a fixed default instead of
		// parsing.
		if (!ButtonConfigureMidiOutFragment.bgColor
				.isEmpty()) {
			actualColor = Color
					.parseColor(ButtonConfigureMidiOutFragment.bgColor);
		} else {
			actualColor = -12303292;
		}
		
		Log.i("BCATab", "start color: " + actualColor);

		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, actualColor,
				new AmbilWarnaDialog.OnAmbilWarnaListener() {

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {

						// Integer.toHexString of an ARGB color with a nonzero top byte gives eight
						// hex digits; substring(2) keeps RRGGBB. For example 0xFF336699 gives
						// "ff336699", stored as "#336699".
						b.setBackgroundColor(color);
						// drops the alpha byte
						ButtonConfigureMidiOutFragment.bgColor = "#"
								+ Integer.toHexString(color).substring(2);
						tempValues.bgColor = ButtonConfigureMidiOutFragment.bgColor;
					}

					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
					}
				});
		dialog.show();
	}// end colorPickerB

	public void savePreferences() {

		// Every key below starts with this set prefix plus BUTTON_PREFIX and the button number, so
		// for button 3 each field key begins with the prefix followed by that resource string and
		// "3".
		String currentPreferencePrefix = MidiCommanderDrawer.currentPreferencePrefix;
		boolean zeroLabel = false;
		SharedPreferences settings = getSharedPreferences(getResources()
				.getString(R.string.PREFERENCES), 0);
		final String buttonPrefix = currentPreferencePrefix
				+ getResources().getString(R.string.BUTTON_PREFIX)
				+ buttonFrom;

		SharedPreferences.Editor editor = settings.edit();

		// Learned buttons skip all MIDI content fields; only label, key, chain, color and the
		// values after this block are written for them.
		if (!buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))) {

			// Each field is written only when non-null, so fields never touched in this session
			// keep their previously saved values.
			if (tempValues.noteCheck != null) {
				editor.putBoolean(
						buttonPrefix
								+ getResources().getString(
										R.string.NOTEENABLED_PREFIX),
						tempValues.noteCheck);
			}

			if (tempValues.noteValue != null) {
				editor.putInt(
						buttonPrefix
								+ getResources().getString(
										R.string.NOTEVALUE_PREFIX),
						tempValues.noteValue);
			}

			if (tempValues.noteOct != null) {

				editor.putInt(
						buttonPrefix
								+ getResources().getString(
										R.string.NOTEOCTAVE_PREFIX),
						tempValues.noteOct);
			}

			if (tempValues.noteVel != null) {
				editor.putInt(
						buttonPrefix
								+ getResources().getString(
										R.string.NOTEVELOCITY_PREFIX),
						tempValues.noteVel);
			}

			if (tempValues.midiFilterChecked != null) {
				editor.putBoolean(
						buttonPrefix
								+ getResources().getString(
										R.string.MIDIFILTERENABLED_PREFIX),
						tempValues.midiFilterChecked);
			}

			if (tempValues.PCFilterChecked != null) {
				editor.putBoolean(
						buttonPrefix
								+ getResources().getString(
										R.string.PCFILTERENABLED_PREFIX),
						tempValues.PCFilterChecked);

			}

			if (tempValues.CCFilterChecked != null) {
				editor.putBoolean(
						buttonPrefix
								+ getResources().getString(
										R.string.CCFILTERENABLED_PREFIX),
						tempValues.CCFilterChecked);
			}

			if (tempValues.midiFilter != null) {
				editor.putString(
						buttonPrefix
								+ getResources().getString(
										R.string.MIDIFILTER_PREFIX),
						tempValues.midiFilter.toString());
			}

			if (tempValues.nrpnChecked != null) {
				editor.putBoolean(
						buttonPrefix
								+ getResources().getString(
										R.string.NRPNENABLED_PREFIX),
						tempValues.nrpnChecked);
			}

			if (tempValues.nrpnType != null) {
				editor.putInt(buttonPrefix
						+ getResources()
								.getString(R.string.NRPNTYPE_PREFIX),
						tempValues.nrpnType);
			}

			if (tempValues.nrpnMsb != null) {
				editor.putInt(buttonPrefix
						+ getResources().getString(R.string.NRPNMSB_PREFIX),
						tempValues.nrpnMsb);
			}

			if (tempValues.nrpnLsb != null) {
				editor.putInt(buttonPrefix
						+ getResources().getString(R.string.NRPNLSB_PREFIX),
						tempValues.nrpnLsb);
			}

			if (tempValues.nrpnValue1 != null) {
				editor.putInt(buttonPrefix
						+ getResources().getString(
								R.string.NRPNVALUE1_PREFIX),
						tempValues.nrpnValue1);
			}

			if (tempValues.nrpnValue2 != null) {
				editor.putInt(buttonPrefix
						+ getResources().getString(
								R.string.NRPNVALUE2_PREFIX),
						tempValues.nrpnValue2);
			}

			// And now the MicroMessages preferences:

			for (int i = 0; i <= TotalMMessages; i++) {

				if (tempValues.pc[i] != null) {

					// The per-slot key suffixes come from ButtonConfigureMidiOutFragment, so the
					// keys match the ones that fragment reads when loading.
					editor.putInt(buttonPrefix
							+ ButtonConfigureMidiOutFragment.PCPREFIX(i),
							tempValues.pc[i]);
				}

				if (tempValues.pce[i] != null) {

					editor.putBoolean(buttonPrefix
							+ ButtonConfigureMidiOutFragment.PCENABLED(i),
							tempValues.pce[i]);
				}

				// CC numbering in the keys is one-based, u starting at 1, while the spec list is
				// zero-based; all CC specs of every slot are written, whether or not they were
				// edited.
				int u = 1;

				for (CCSpecConf c : tempValues.ccSpecsMM.get(i)) {

					editor.putBoolean(
							buttonPrefix + ButtonConfigureMidiOutFragment.CCENABLED(u, i),
							c.enabled);

					editor.putInt(buttonPrefix
							+ ButtonConfigureMidiOutFragment.CCTYPE(u, i),
							c.type);
					editor.putInt(buttonPrefix
							+ ButtonConfigureMidiOutFragment.CCVALUE(u, i),
							c.value);
					u++;
				}

				if (tempValues.channel[i] != null) {

					editor.putInt(buttonPrefix
							+ ButtonConfigureMidiOutFragment.CHANNELPREFIX(i),
							tempValues.channel[i]);
				}
			}
		}

		// I do those even when the button is a learned button, because only
		// these can change for a learned button.

		final String labelPrefix = buttonPrefix
				+ getResources().getString(R.string.LABEL);

		// The live field wins when its tab is showing; otherwise the copy captured by onTabChanged
		// is used.
		EditText Label = (EditText) findViewById(R.id.Label);

		if (Label != null) {
			editor.putString(labelPrefix, Label.getText().toString());
		} else {
			editor.putString(labelPrefix, tempValues.label);
		}

		if (tempValues.assignedKey != null) {

			editor.putString(
					buttonPrefix
							+ getResources().getString(R.string.KEY),
					tempValues.assignedKey);
		}

		// Always written, so a button with no successor stores -1.
		editor.putInt(
				buttonPrefix
						+ getResources().getString(R.string.CHAINEXT),
				ButtonConfigureMidiOutFragment.nextInChain);

		// note the position of CHAIN STARTER KEY is expressed in terms of
		// button.

		String chainStarter = buttonPrefix
				+ getResources().getString(R.string.CHAINHEAD);

		// A button without a predecessor heads its own chain. The commit is needed because the
		// later settings.getInt(chainStarter, ...) reads only committed values, not pending editor
		// writes.
		if (ButtonConfigureMidiOutFragment.previousInChain == -1) {
			editor.putInt(chainStarter, buttonFrom);
			editor.commit();
		}

		// When a successor is chosen, it gets this button as its predecessor and inherits this
		// button's stored chain head, with buttonFrom as the fallback.
		if (ButtonConfigureMidiOutFragment.nextInChain > 0) {

			String newNextButt = currentPreferencePrefix
					+ getResources().getString(R.string.BUTTON_PREFIX)
					+ ButtonConfigureMidiOutFragment.nextInChain;

			// creating a "null" field for next button in chain external (!)
			// next.

			final String externalNext = newNextButt
					+ getResources().getString(R.string.CHAINEXT);

			// A successor with no stored next marker gets 0, distinguishing a button that is only
			// linked from outside from one never chained (-1).
			if (settings.getInt(externalNext, -1) == -1) {
				editor.putInt(externalNext, 0);
			}

			editor.putInt(
					newNextButt
							+ getResources().getString(R.string.CHAINPREV),
					buttonFrom);

			editor.putInt(
					newNextButt
							+ getResources().getString(R.string.CHAINHEAD),
					settings.getInt(chainStarter, buttonFrom));

		}

		// When the successor changes to another button, the previous successor is detached: its
		// predecessor and head are cleared to -1. Its next marker drops from 0 back to -1 only if
		// it had been merely linked from outside.
		if ((ButtonConfigureMidiOutFragment.nextInChain != ButtonConfigureMidiOutFragment.oldNextInChain)
				&& (ButtonConfigureMidiOutFragment.nextInChain != -1)) {

			String oldNextButt = currentPreferencePrefix
					+ getResources().getString(R.string.BUTTON_PREFIX)
					+ ButtonConfigureMidiOutFragment.oldNextInChain;
			editor.putInt(
					oldNextButt + getResources().getString(R.string.CHAINPREV),
					-1);

			String externalOldNext = oldNextButt
					+ getResources().getString(R.string.CHAINEXT);

			if (settings.getInt(externalOldNext, -1) == 0) { // If the next
																// button has
																// nothing to
																// do with the
																// current
																// button's
																// chain
																// (externally)
				editor.putInt(externalOldNext, -1); // its external next is -1
			}

			editor.putInt(
					oldNextButt + getResources().getString(R.string.CHAINHEAD),
					-1);

			// end of swapping
		}

		// Choosing no successor unlinks this button using the old successor and predecessor the
		// fragment loaded.
		if (ButtonConfigureMidiOutFragment.nextInChain == -1) {
			ButtonConfigureMidiOutFragment.removeFromChain(settings,
					buttonFrom, ButtonConfigureMidiOutFragment.oldNextInChain,
					ButtonConfigureMidiOutFragment.previousInChain);
		}

		if (!buttonTag.equals(getResources().getString(R.string.BUTTON_LEARN))) {

			final String learnLabelPrefix = buttonPrefix
					+ getResources().getString(R.string.LABEL);

			if (Label != null) { // same thing
				editor.putString(learnLabelPrefix, Label.getText().toString());
			} else {
				editor.putString(learnLabelPrefix, tempValues.label);
			}

			EditText f7Delay = (EditText) findViewById(R.id.delay_final_time);

			final String f7delayPrefix = buttonPrefix
					+ getResources().getString(R.string.F7DELAY);

			if (f7Delay != null) { // takes delay
				editor.putString(f7delayPrefix, f7Delay.getText().toString());
			} else {
				editor.putString(f7delayPrefix, tempValues.f7Delay);
			}

			EditText Sysex = (EditText) findViewById(R.id.Sysex);
			final String sysexPrefix = buttonPrefix
					+ getResources().getString(R.string.SYSEX);

			String stringSysex;

			if (Sysex != null) {
				stringSysex = Sysex.getText().toString();
			} else {
				stringSysex = tempValues.sysex;
			}

			// SysEx is stored as hex text, two characters per byte, so only even-length strings
			// are saved; an odd length blocks closing the screen below.
			if (stringSysex.length() % 2 == 0) {
				editor.putString(sysexPrefix, stringSysex);
			} else {
				zeroLabel = true; // odd-length sysex string is not saved
			}

			// Save Roland Checksum (yeah, this are not _really_ temp values
			// :D)

			editor.putBoolean(
					buttonPrefix
							+ getResources().getString(
									R.string.ROLANDCHECKSUM),
					tempValues.rolandChecksum);

			// end of Learned Button skip.
		}
		
		

		// A null color is stored as an empty string so the key always exists.
		final String colorPrefix = buttonPrefix
				+ getResources().getString(R.string.COLOR);

		if (ButtonConfigureMidiOutFragment.bgColor == null) { // Null
																					// color
			editor.putString(colorPrefix, "");
		} else {
			editor.putString(colorPrefix,
					ButtonConfigureMidiOutFragment.bgColor);
		}

		// Committed in both outcomes; a SysEx error keeps the screen open with a toast, but every
		// other value is already saved.
		editor.commit();

		if (zeroLabel) {
			Util.addToast(null, getResources().getString(R.string.SysexError),
					getApplicationContext(), Color.RED);

		} else {
			setResult(RESULT_OK, intent);
			finish();
		}

	}

	/**
	 * Runs the whole send on a new thread so the sleeps between SysEx chunks do not block the UI
	 * thread; view visibility changes are posted back with runOnUiThread.
	 */
	public void testPreferences(View v) {

		Log.i("BCATAb", "TestPreferences clicked");

		// Messages with what = 5 sent to this handler carry the ToastType as obj and are the only
		// report of the result.
		final Handler eventHandler = activity.getMidiInputEventHandler();

		Thread simThread = new Thread(new Runnable() {

			@Override
			public void run() {

				ToastType msg = new ToastType(Gravity.BOTTOM, 0, 0,
						Color.LTGRAY);
				int delayExistence = 0;
				boolean errore = false;
				String result = "";

				EditText Sysex = (EditText) findViewById(R.id.Sysex);
				if (Sysex != null) {
					tempValues.sysex = Sysex.getText().toString();
				}

				EditText delay = (EditText) findViewById(R.id.delay_final_time);
				if (delay != null) {
					tempValues.f7Delay = delay.getText().toString();
				}

				// Null, empty or "0" means no pause; any other text must parse as an integer, and
				// that many milliseconds are slept after every SysEx chunk.
				if ((tempValues.f7Delay == null)
						|| (tempValues.f7Delay.isEmpty())
						|| (Integer.parseInt(tempValues.f7Delay) == 0)) {
					delayExistence = 0;
				} else {
					delayExistence = 1;
				}

				ToggleButton rolandChecksumButton = (ToggleButton) findViewById(R.id.rolandChecksumButton);
				if (rolandChecksumButton != null) {
					tempValues.rolandChecksum = rolandChecksumButton
							.isChecked();
				}

				// Odd length marks the SysEx as invalid; it is then not sent, but the other
				// messages still go out.
				if (tempValues.sysex.length() % 2 != 0) {
					errore = true;
				}

				result = "";

				// The summary text is built only when ShowOutgoing is enabled. Otherwise msg carries
				// only a SysEx error.
				if (activity.globalPrefs.getBoolean("ShowOutgoing", false)) {

					for (int k = 0; k <= TotalMMessages; k++) {

						// Builds one line per micro-message, for example "MM0--CC1(7): 100 PC: 5
						// CH: 0" followed by a newline, listing only enabled CCs and a PC only
						// when its flag is set.
						result += "MM" + k + "--";

						for (int p = 0; p < tempValues.ccSpecsMM.get(k).size(); p++) {
							CCSpecConf c = tempValues.ccSpecsMM.get(k).get(p);
							
							if (c.enabled) {

								result += "CC" + (p+1) + "(" + c.type + "): "; 
								result += c.value;
								result += " ";
							}
						}

						// pce entries are Boolean and are unboxed here and in the send loop, so
						// each slot needs a value by this point.
						if (tempValues.pce[k]) {
							result += "PC: " + tempValues.pc[k] + " ";
						}

						result += "CH: " + tempValues.channel[k] + "\n";
					}

					if (!tempValues.sysex.isEmpty()) {
						result += " SysEx --  ";
					}

					if (delayExistence==1) {

						result += "Delay: " + tempValues.f7Delay + " - ";
					}

					if (tempValues.noteCheck) {

						result += " NOTE("
								+ getResources().getStringArray(
										R.array.note_values)[tempValues.noteValue]
								+ tempValues.noteOct + ", "
								+ tempValues.noteVel + ") -- ";

					}

					if (tempValues.nrpnChecked) {

						if (tempValues.nrpnType == getResources().getInteger(
								R.integer.NRPN_ID)) {

							result += " NRPN(" + tempValues.nrpnMsb + ", "
									+ tempValues.nrpnLsb + ", "
									+ tempValues.nrpnValue1 + ", "
									+ tempValues.nrpnValue2 + ") -- ";
						} else {
							result += " RPN(" + tempValues.nrpnMsb + ", "
									+ tempValues.nrpnLsb + ", "
									+ tempValues.nrpnValue1 + ", "
									+ tempValues.nrpnValue2 + ") -- ";
						}

					}
					
					if ((tempValues.midiFilter != null)
							&& (tempValues.midiFilterChecked)) {
						result += " [MidiTHRU filtering ON] ";
					}

					if (errore) {
						msg.setMsg(getResources().getString(
								R.string.SysexError));
					} else {
						msg.setMsg(result
								+ activity.getResources().getString(
										R.string.msgSent));
					}

				} else if (errore) {
					msg.setMsg(getResources().getString(R.string.SysexError));
				}

				// Resolves the currently available output drivers into wdm; each send below checks
				// every driver for null separately.
				activity.whichUSBDriver(null,wdm);
				
				// No output device available (or develop mode): only show the message.
				if (((wdm.getMidiOutputDeviceBLE()==null) 
						&& (wdm.getMidiOutputDeviceUSB()==null)
						&& (wdm.getMmInputPort()==null))
							|| (MidiCommanderDrawer.DEVELOP_MODE)) {
					
					eventHandler.sendMessage(Message.obtain(eventHandler, 5,
							msg));
					return;
				}

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Button button = (Button) findViewById(R.id.TestButton);
						button.setVisibility(Button.INVISIBLE);
						ProgressBar spinProgBar = (ProgressBar) findViewById(R.id.TestButtonPB);

						spinProgBar.setVisibility(ProgressBar.VISIBLE);

					}

				});

				// Chunks come from MidiUtil.sysexChunksByteArray, with the Roland checksum option
				// applied there. Each chunk is sent to every available output before the optional
				// delay.
				if (!tempValues.sysex.isEmpty()) {
					if (!errore) { // No "else" here, there's a msg in toast if
									// Sysex string is not an even length.

						for (byte[] send : MidiUtil.sysexChunksByteArray(tempValues.sysex,tempValues.rolandChecksum)) {

							Log.i("BUTTON CONFIG", "CCC FINAL SYSEX STRING: "
									+ Util.bytesToHexString(send));

							if (wdm.getMidiOutputDeviceBLE()!=null) wdm.getMidiOutputDeviceBLE()
									.sendMidiSystemExclusive(send);

							if (wdm.getMidiOutputDeviceUSB()!=null) wdm.getMidiOutputDeviceUSB().sendMidiSystemExclusive(
									activity.globalPrefs.getInt("CableID", 0),
									send);
							
							if (wdm.getMmInputPort()!=null) wdm.getMmInputPort().sendMidiSystemExclusive(send);

							if (delayExistence==1) {
								SystemClock.sleep(Integer
										.parseInt(tempValues.f7Delay));
							}

						}

					}
				}

				// Order of output: SysEx first, then per micro-message its enabled CCs followed by
				// its PC, then the note, then NRPN/RPN.
				for (int k = 0; k <= TotalMMessages; k++) {
					
					for (CCSpecConf c : tempValues.ccSpecsMM.get(k)) {

						if (c.enabled) {
							
							if (wdm.getMidiOutputDeviceBLE()!=null) wdm.getMidiOutputDeviceBLE()
									.sendMidiControlChange(
											tempValues.channel[k], c.type,
											c.value);
							
							if (wdm.getMidiOutputDeviceUSB()!=null) wdm.getMidiOutputDeviceUSB()
									.sendMidiControlChange(
											activity.globalPrefs.getInt("CableID",
													0), tempValues.channel[k],
											c.type, c.value);
							
							if (wdm.getMmInputPort()!=null) wdm.getMmInputPort().sendMidiControlChange(
									tempValues.channel[k], c.type, c.value);

						}

					}

					if (tempValues.pce[k]) {
						
						if (wdm.getMidiOutputDeviceBLE()!=null) wdm.getMidiOutputDeviceBLE()
								.sendMidiProgramChange(tempValues.channel[k],
										tempValues.pc[k]);
						
						if (wdm.getMidiOutputDeviceUSB()!=null) wdm.getMidiOutputDeviceUSB()
								.sendMidiProgramChange(
										activity.globalPrefs.getInt("CableID", 0),
										tempValues.channel[k], tempValues.pc[k]);
						
						if (wdm.getMmInputPort()!=null) wdm.getMmInputPort().sendMidiProgramChange(
								tempValues.channel[k], tempValues.pc[k]);

					}
				}

				if (tempValues.noteCheck) {
					
					if (wdm.getMidiOutputDeviceBLE()!=null) {
						Log.i("BCATAB", "OCTSEL sending BLE: " + tempValues.noteOct);

						// Note number is noteValue + 12 * noteOct + 24, e.g. noteValue 0 and
						// octave 3 give 0 + 36 + 24 = 60. The note always goes out on the first
						// micro-message's channel.
						wdm.getMidiOutputDeviceBLE().sendMidiNoteOn(tempValues.channel[0],
								tempValues.noteValue + 12 * tempValues.noteOct + 12 * 2,
								tempValues.noteVel);
					}

					if (wdm.getMidiOutputDeviceUSB()!=null) {
						Log.i("BCATAB", "OCTSEL sending USB: " + tempValues.noteOct);
						wdm.getMidiOutputDeviceUSB()
								.sendMidiNoteOn(
										activity.globalPrefs.getInt("CableID", 0),
										tempValues.channel[0],
										tempValues.noteValue + 12 * (tempValues.noteOct)
												+ 12 * 2, tempValues.noteVel);												
					}

					if (wdm.getMmInputPort()!=null) {
						Log.i("BCATAB", "OCTSEL sending MM: " + tempValues.noteOct);
						wdm.getMmInputPort().sendMidiNoteOn(
								tempValues.channel[0],
								tempValues.noteValue + 12 * (tempValues.noteOct)
										+ 12 * 2, tempValues.noteVel);
					}
				}

				if (tempValues.nrpnChecked) {

					// Packs value1 as the high 7-bit part and value2 as the low part, for example
					// value1 1 and value2 5 give 128 | 5 = 133.
					int nrpnValue = (tempValues.nrpnValue1 << 7)
							| (tempValues.nrpnValue2 & 0xff);

					// nrpnType 0 sends NRPN and 1 sends RPN; any other value sends neither. Both
					// use the first micro-message's channel.
					switch (tempValues.nrpnType) {

					case 0:
						
						if (wdm.getMidiOutputDeviceBLE()!=null) {
							wdm.getMidiOutputDeviceBLE().sendNRPNMessage(
									tempValues.channel[0], tempValues.nrpnMsb,
									tempValues.nrpnLsb, nrpnValue);
						}

						if (wdm.getMidiOutputDeviceUSB()!=null) {
							wdm.getMidiOutputDeviceUSB().sendNRPNMessage(
									activity.globalPrefs.getInt("CableID", 0),
									tempValues.channel[0], tempValues.nrpnMsb,
									tempValues.nrpnLsb, nrpnValue);
						}

						if (wdm.getMmInputPort()!=null) {
							wdm.getMmInputPort().sendNRPNMessage(tempValues.channel[0], tempValues.nrpnMsb, tempValues.nrpnLsb,nrpnValue);
						}

						break;
						
					case 1:

						if (wdm.getMidiOutputDeviceBLE()!=null) {
						
							wdm.getMidiOutputDeviceBLE().sendRPNMessage(
								tempValues.channel[0], tempValues.nrpnMsb,
								tempValues.nrpnLsb, nrpnValue);
						
						}
						
						if (wdm.getMidiOutputDeviceUSB()!=null) {
							
							wdm.getMidiOutputDeviceUSB().sendRPNMessage(
								activity.globalPrefs.getInt("CableID", 0),
								tempValues.channel[0], tempValues.nrpnMsb,
								tempValues.nrpnLsb, nrpnValue);
						
						}
						
						if (wdm.getMmInputPort()!=null) {
							
							wdm.getMmInputPort().sendRPNMessage(tempValues.channel[0], tempValues.nrpnMsb, tempValues.nrpnLsb, nrpnValue);
						
						}

						break;

					}

				}

				// Reached only after real output; the early return above reports the same way when
				// no driver is available.
				eventHandler.sendMessage(Message.obtain(eventHandler, 5, msg));

				// Restores the test button and hides the spinner shown before sending, on the UI
				// thread.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Button button = (Button) findViewById(R.id.TestButton);
						button.setVisibility(Button.VISIBLE);
						ProgressBar spinProgBar = (ProgressBar) findViewById(R.id.TestButtonPB);
						spinProgBar.setVisibility(ProgressBar.INVISIBLE);

					}

				});
				
				
			} // End of run of the simulator thread

		}); // end of simulator thread code
		// Each click starts a separate thread.
		simThread.start();

	}

} // FINE CLASSE QUI
