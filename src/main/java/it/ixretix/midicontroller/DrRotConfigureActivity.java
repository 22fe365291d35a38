/*
 * Android screen that edits and saves the MIDI settings of one on-screen control: a drawbar, a
 * knob, a toggle or an XY pad, chosen by a string extra of the starting intent. onCreate maps that
 * extra to confMode, inflates the matching layout, loads stored values through MidiPreferencesData
 * under the key prefix dp, and fills the views. The CCSpecConf holders ccs, ccs2 and tccs keep
 * each picked number together with the button that shows it. View callbacks open
 * ValuePickerFragment dialogs that write the choice back into button text or a holder, and
 * checkbox callbacks enable or disable dependent controls. savePreferences reads everything back,
 * stores it, returns RESULT_OK and finishes; it and every callback rely on fields that onCreate
 * sets for the current mode.
 */
package it.ixretix.midicontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;

import de.ankri.views.Switch;

import it.ixretix.midicontroller.graphics.Util;
import it.ixretix.midicontroller.midi.CCSpecConf;
import it.ixretix.midicontroller.midi.MidiPreferencesData;

import yuku.ambilwarna.AmbilWarnaDialog;

public class DrRotConfigureActivity extends FragmentActivity
	{
		/**
		 * Second CC spec of the XY pad; it is only created in mode 3, so it stays null in the
		 * other modes.
		 */
		CCSpecConf	ccs2;
		/**
		 * Main CC spec, created in every mode; its value is only meaningful in mode 2, and the
		 * other modes set it to -1.
		 */
		CCSpecConf	ccs;
		/**
		 * Only looked up in modes 0 and 1, so it stays null elsewhere; createCCMaxValueDialog
		 * checks for that before unchecking it.
		 */
		android.widget.CheckBox	offset = null;
		/**
		 * 0 = drawbar, 1 = knob, 2 = toggle, 3 = XY pad, as set from the intent extra in onCreate
		 * and used by every mode switch below.
		 */
		int					confMode;
		/**
		 * Key prefix for every stored setting of this control: current preference prefix + mode
		 * prefix + control index.
		 */
		String				dp;
		String				currentPref;
		SharedPreferences	sharedPrefs = null;
		/**
		 * Set only in modes 0 and 1, where the CC max value button exists; offsetCheck does
		 * nothing while it is null.
		 */
		Button				ccMaxB = null;
		/**
		 * Holds the prefix string of whichever mode is active, not only the drawbar one; it is
		 * also the intent extra key for the control index.
		 */
		String				DB_PREFIX;
		String				PREFERENCES;
		String				CHANNEL;
		String				LABEL;
		String				COLOR;
		String				SYSEX;

		//////////////////////////////////////
		
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Both items use id 0, so the order value (0 for save, 20 for help) is what
			// onOptionsItemSelected uses to tell them apart.
			MenuItem save = menu.add(0, 0, 0,getResources().getString(R.string.Save));
			MenuItem help = menu.add(0, 0, 20,getResources().getString(R.string.help));
			if(save!=null){
				save.setIcon(android.R.drawable.ic_menu_save);
				save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    }
			if(help!=null){
				help.setIcon(android.R.drawable.ic_menu_help);
				help.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		    }
			
		    return super.onCreateOptionsMenu(menu);
		}

		@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
			// Dispatches on the order given in onCreateOptionsMenu rather than on the item id.
			switch ( item.getOrder() ) {
			case 0:
				savePreferences();
				return true;
			case 20:
				Intent help  = new Intent(getApplicationContext(), HelpPages.class);
				// Passes confMode so the help screen can match this control type.
				help.putExtra(getResources().getString(R.string.CONFIGURATOR), confMode);
				startActivityForResult(help, 26);
			return true;
		}
			
		// Any other item is reported as handled without doing anything.
		return true;
		}		

		// /////////////PC DRKNOB////////////////////
		String				PC;
		/**
		 * Key suffix under which the toggle-or-PC choice is stored: 0 selects the toggle CC, 1
		 * selects program change.
		 */
		String				TOGGLE_PC_ENABLED_PREFIX;
		String				PCDK_ENABLED_PREFIX;
		int					PCDEFAULT;
		// //////////////////////////////////////

		// ///////////////////CC-TOGGLES/////////////////////////
		String				CCTOGGLETYPE;
		String				CCTOGGLEVALUE;
		int					CCTOGGLETYPEDEF;
		int					CCTOGGLEVALUEDEF;
		/**
		 * CC type and value sent on push in knob mode; it is set up only in mode 1, together with
		 * pcb, pcR and toggleR.
		 */
		CCSpecConf			tccs;
		RadioButton			pcR;
		RadioButton			toggleR;
		Button				pcb;

		// //////////////////////////////////////////////////////
		@Override
		protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				PREFERENCES = getResources().getString(R.string.PREFERENCES);
				CHANNEL = ButtonConfigureMidiOutFragment.CHANNELPREFIX(0);
				LABEL = getResources().getString(R.string.LABEL);
				COLOR = getResources().getString(R.string.COLOR);
				SYSEX = getResources().getString(R.string.SYSEX);
				// ////////PC DRKNOB/////////////
				PC = ButtonConfigureMidiOutFragment.PCPREFIX(0);
				PCDEFAULT = getResources().getInteger(R.integer.PCDEFAULT);
				CCTOGGLETYPE = getResources().getString(R.string.CCTOGGLETYPE);
				CCTOGGLEVALUE = getResources().getString(R.string.CCTOGGLEVALUE);
				CCTOGGLETYPEDEF = getResources().getInteger(R.integer.CCTOGGLETYPEDEF);
				CCTOGGLEVALUEDEF = getResources().getInteger(R.integer.CCTOGGLEVALUEDEF);
				TOGGLE_PC_ENABLED_PREFIX = getResources().getString(R.string.TOGGLE_PC_ENABLED_PREFIX);
				PCDK_ENABLED_PREFIX = getResources().getString(R.string.PCDrKnobENABLED_PREFIX);
				// ////////////////////////////////
				currentPref = MidiCommanderDrawer.currentPreferencePrefix;
				sharedPrefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
				Intent intent = getIntent();
				// Each branch compares against one mode prefix; if no branch matches, confMode
				// keeps its default of 0 and the screen opens as a drawbar.
				String confmodeData = intent.getStringExtra(getResources().getString(R.string.CONFIGURATOR));
				MidiPreferencesData data = null;
				if ( confmodeData.equals(getResources().getString(R.string.DB_PREFIX)) )
					{
						confMode = 0;
					}
				if ( confmodeData.equals(getResources().getString(R.string.ROT_PREFIX)) )
					{
						confMode = 1;
					}
				if ( confmodeData.equals(getResources().getString(R.string.TOGGLE_D_PREFIX)) )
					{
						confMode = 2;
					}
				if ( confmodeData.equals(getResources().getString(R.string.XY_PREFIX)) )
					{
						confMode = 3;
					}

				switch ( confMode )
				{
					case 0:
						DB_PREFIX = getResources().getString(R.string.DB_PREFIX);
						// The control index comes from an int extra keyed by the mode prefix and
						// falls back to 1 when absent.
						setTitle("Drawbar " + intent.getIntExtra(DB_PREFIX, 1));
						setContentView(R.layout.activity_drawbar_configure);
						// For example, index 3 makes dp end in the drawbar prefix followed by "3",
						// so every key below is unique to that drawbar.
						dp = currentPref + DB_PREFIX + intent.getIntExtra(DB_PREFIX, 1);
						data = new MidiPreferencesData(dp, sharedPrefs, MidiCommanderDrawer.getMidiCommanderTabbed());
						CheckBox oMcheck = (CheckBox) findViewById(R.id.OrganModeCheck);
						oMcheck.setChecked(data.organModeEnabled);
						break;
					case 1:
						DB_PREFIX = getResources().getString(R.string.ROT_PREFIX);
						setTitle("Knob " + intent.getIntExtra(DB_PREFIX, 1));
						setContentView(R.layout.activity_rotary_configure);
						dp = currentPref + DB_PREFIX + intent.getIntExtra(DB_PREFIX, 1);
						data = new MidiPreferencesData(dp, sharedPrefs, MidiCommanderDrawer.getMidiCommanderTabbed());
						// ////////////////PC/////////////////////////
						String aKey = dp + PC;
						int defaultValue = PCDEFAULT;
						int PCvalue = sharedPrefs.getInt(aKey, defaultValue);
						tccs = new CCSpecConf();
						String aK = dp + CCTOGGLETYPE;
						int defaultV = CCTOGGLETYPEDEF;
						int value = sharedPrefs.getInt(aK, defaultV);
						tccs.type = value;
						aK = dp + CCTOGGLEVALUE;
						defaultV = CCTOGGLEVALUEDEF;
						value = sharedPrefs.getInt(aK, defaultV);
						tccs.value = value;
						aK = dp + TOGGLE_PC_ENABLED_PREFIX;
						defaultV = 0;
						// Defaults to 0, so a knob with nothing stored starts with the toggle CC
						// option selected.
						int toggle_pc_enabled = sharedPrefs.getInt(aK, defaultV);
						aK = dp + getResources().getString(R.string.PUSH_ENABLED_PREFIX);
						// Push is treated as enabled when nothing is stored yet.
						boolean pushEnabled = sharedPrefs.getBoolean(aK, true);
						CheckBox pushOn = (CheckBox) findViewById(R.id.PushCheck);
						pushOn.setChecked(pushEnabled);
						pcb = (Button) findViewById(R.id.PCButt);
						pcb.setEnabled(pushEnabled);
						pcb.setText(PCvalue + "");
						Button toggleType = (Button) findViewById(R.id.ToggleCCType);
						tccs.buttonType = toggleType;
						toggleType.setText(tccs.type + "");
						Button toggleValue = (Button) findViewById(R.id.ToggleCCValue);
						tccs.buttonValue = toggleValue;
						toggleValue.setText(tccs.value + "");
						toggleType.setEnabled(pushEnabled);
						toggleValue.setEnabled(pushEnabled);
						toggleR = (RadioButton) findViewById(R.id.toggle_radio);
						pcR = (RadioButton) findViewById(R.id.pc_radio);
						// Only one of the PC button and the toggle type/value buttons is enabled
						// at a time, following the stored choice; with push off both radios are
						// disabled.
						if ( pushEnabled )
							{
								if ( toggle_pc_enabled == 0 )
									{
										toggleR.setChecked(true);
										toggleR.setEnabled(true);
										pcR.setChecked(false);
										pcb.setEnabled(false);
										tccs.buttonType.setEnabled(true);
										tccs.buttonValue.setEnabled(true);
									} else {
										toggleR.setChecked(false);
										toggleR.setEnabled(true);
										pcR.setChecked(true);
										pcb.setEnabled(true);
										tccs.buttonType.setEnabled(false);
										tccs.buttonValue.setEnabled(false);
									}
							} else {
								toggleR.setEnabled(false);
								pcR.setEnabled(false);
							}
						// ///////////////////////
						break;
					case 2:
						DB_PREFIX = getResources().getString(R.string.TOGGLE_D_PREFIX);
						// Reads the index under the same TOGGLE_D_PREFIX key that DB_PREFIX holds.
						setTitle("Toggle " + intent.getIntExtra(getResources().getString(R.string.TOGGLE_D_PREFIX), 1));
						setContentView(R.layout.activity_toggle_dbconfigure);
						dp = currentPref + DB_PREFIX + intent.getIntExtra(DB_PREFIX, 1);
						data = new MidiPreferencesData(dp, sharedPrefs, MidiCommanderDrawer.getMidiCommanderTabbed());
						Switch toggle = (Switch) findViewById(R.id.toggleswitch);
						// Only the latch type turns the switch on; any other stored type shows as
						// momentary, and savePreferences writes it back as momentary.
						if ( data.toggleType.equals(getResources().getString(R.string.TOGGLE_D_LATCH)) )
							{
								toggle.setChecked(true);
							} else {
								toggle.setChecked(false);
							}
						break;
					case 3:
						DB_PREFIX = getResources().getString(R.string.XY_PREFIX);
						setTitle("XY Pad " + intent.getIntExtra(DB_PREFIX, 1));
						setContentView(R.layout.activity_xypad_configure);
						dp = currentPref + DB_PREFIX + intent.getIntExtra(DB_PREFIX, 1);
						data = new MidiPreferencesData(dp, sharedPrefs, MidiCommanderDrawer.getMidiCommanderTabbed());
						Button xyButton = (Button) findViewById(R.id.DB_Channel2);
						xyButton.setText(data.channel2 + "");
						// The XY pad's second axis gets its own channel, enable flag and CC type,
						// kept separately from ccs.
						ccs2 = new CCSpecConf();
						ccs2.enabled = data.enabled2;
						ccs2.type = data.type2;
						CheckBox checkBox_cc2 = (CheckBox) findViewById(R.id.CC2Check);
						checkBox_cc2.setChecked(ccs2.enabled);
						Button cc_type2 = (Button) findViewById(R.id.CC2Type);
						cc_type2.setText(ccs2.type + "");
						cc_type2.setEnabled(ccs2.enabled);
						ccs2.buttonType = cc_type2;						
						break;
				}// END EACH CASE

				
				// NRPN/RPN, offset, CC max value and the PCDK flag exist only in the drawbar and
				// knob layouts.
				if(confMode == 0 || confMode == 1){
				// COMMON (OR SEMICOMMON) DATA
				///////////////NRPN/////////////////////////
				RadioButton nrpn = (RadioButton) findViewById(R.id.NRPN_radio);
				RadioButton rpn  = (RadioButton) findViewById(R.id.RPN_radio);
				Button msb 	= 	(Button) 	findViewById(R.id.NRPNMSB);
				Button lsb 	= 	(Button) 	findViewById(R.id.NRPNLSB);
				CheckBox nrpnCheckBox = (CheckBox) findViewById(R.id.NRPNCheck);
				nrpnCheckBox.setChecked(data.nrpnChecked);
				// A stored type equal to the NRPN_ID resource selects NRPN; any other value shows
				// RPN.
				if(data.nrpnType == getResources().getInteger(R.integer.NRPN_ID)){
					nrpn.setChecked(true);
				}
				else { //rpn.
					rpn.setChecked(true);
				}
				msb.setText(data.nrpnMsb+"");
				lsb.setText(data.nrpnLsb+"");
				// The radios and the MSB/LSB buttons are usable only while the NRPN checkbox is
				// on, matching what checkNRPN does later.
				nrpn.setEnabled(data.nrpnChecked);
				rpn.setEnabled(data.nrpnChecked);
				msb.setEnabled(data.nrpnChecked);
				lsb.setEnabled(data.nrpnChecked);
				offset = (CheckBox) findViewById(R.id.OffsetCheck);
				offset.setChecked(data.offsetEnabled);
				ccMaxB = (Button) findViewById(R.id.CCMaxValue);
				ccMaxB.setText(data.ccMaxV+"");
				CheckBox pcdk = (CheckBox) findViewById(R.id.PCDKCheck);
				pcdk.setChecked(data.pcDKenabled);
				}
				//////////////////////////////////////////////
				ccs = new CCSpecConf();
				ccs.enabled = data.enabled;
				ccs.type = data.type;
				// Only the toggle layout (mode 2) has a CCValue button, so only there is a value
				// loaded and tied to a button.
				if(confMode!=0 && confMode!=1 && confMode!=3){
				ccs.value = data.value;
				Button value = (Button) findViewById(R.id.CCValue);
				value.setText(ccs.value + "");
				value.setEnabled(true);
				ccs.buttonValue = value;
				}
				else 
					ccs.value=-1;
				CheckBox checkBox_cc = (CheckBox) findViewById(R.id.CCCheck);
				checkBox_cc.setChecked(ccs.enabled);
				Button cc_type = (Button) findViewById(R.id.CCType);
				cc_type.setText(ccs.type + "");
				cc_type.setEnabled(ccs.enabled);
				ccs.buttonType = cc_type;
				Button cc_channel = (Button) findViewById(R.id.DB_Channel);
				cc_channel.setText(data.channel + "");
				EditText cc_label = (EditText) findViewById(R.id.DB_Label);
				cc_label.setText(data.label);
				EditText cc_sysex = cc_label; //default
				// The XY pad layout has no sysex field.
				if(confMode!=3){
					cc_sysex = (EditText) findViewById(R.id.Sysex);
					cc_sysex.setText(data.sysex);
				}
				bgColor = data.color;
				Button color_button = (Button) findViewById(R.id.color_button);
			    final DisplayMetrics metrics = new DisplayMetrics();
			    getWindowManager().getDefaultDisplay().getMetrics(metrics);
			    // The colour button takes a quarter of the screen width, for example 270 px on a
			    // 1080 px wide display.
			    color_button.setWidth( metrics.widthPixels/4 );
			    color_button.setHeight( 200 );
			    // A seven-character "#RRGGBB" string is drawn as the button colour; any other
			    // length, including the empty string, is shown as no colour by checking ColorCheck
			    // and disabling the button.
			    if(bgColor.length()==7){
				color_button.setBackgroundColor(Color.parseColor(bgColor));}
			    else{
					CheckBox colorCheckBox = (CheckBox) findViewById(R.id.ColorCheck);
					colorCheckBox.setChecked(true);
					color_button.setEnabled(false);
			    }
				ScrollView svw  = (ScrollView) findViewById(R.id.configuration_view);
				// Starts the form at the top of the scroll view.
				svw.smoothScrollTo(0, 0);
				// The views have no window token yet in onCreate, so the window hides the keyboard
				// when it takes focus.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}

		/**
		 * Builds a fresh MidiPreferencesData from the current views and holders, then stores it
		 * for this control unless the sysex text has odd length.
		 */
		public void savePreferences()
			{		
				// Starts from an empty data object, so only the fields each mode sets below carry
				// the user's choices.
				MidiPreferencesData data = new MidiPreferencesData();
				switch ( confMode )
					{
						case 0:
							data.organModeEnabled = ((CheckBox) findViewById(R.id.OrganModeCheck)).isChecked();
							break;
						case 1:
							// ////////AGGIUNGO PROGRAM CHANGE
							SharedPreferences.Editor editor = sharedPrefs.edit();
							editor.putInt(dp + CCTOGGLETYPE, tccs.type);
							editor.putInt(dp + CCTOGGLEVALUE, tccs.value);
							String aKey = dp + TOGGLE_PC_ENABLED_PREFIX;
							// Stores 0 when the toggle CC radio is selected and 1 when program
							// change is selected, the same encoding onCreate reads.
							if ( toggleR.isChecked() )
								{
									editor.putInt(aKey, 0);

								} else {
									editor.putInt(aKey, 1);
								}
							// The button text is always a number, because it is set only from a
							// stored int or from the picker.
							int pcvalue = Integer.parseInt(((Button) findViewById(R.id.PCButt)).getText().toString());
							editor.putInt(dp + PC, pcvalue);
							CheckBox pushOn = (CheckBox) findViewById(R.id.PushCheck);
							String aK = dp + getResources().getString(R.string.PUSH_ENABLED_PREFIX);
							editor.putBoolean(aK, pushOn.isChecked());
							editor.commit();
							// /////////////////////////////////////////
							break;
						case 2:
							data.toggleType = getResources().getString(R.string.TOGGLE_D_TYPE_PREFIX);
							Switch toggle = (Switch) findViewById(R.id.toggleswitch);
							if ( toggle.isChecked() )
								{
									data.toggleType = getResources().getString(R.string.TOGGLE_D_LATCH);
								} else {
									data.toggleType = getResources().getString(R.string.TOGGLE_D_MOMENTARY);
								}
							Log.i("DrROT", "TRYING TO SAVE CC VALUE: " + ccs.value);
							// The CC value last picked in createCCValueDialog, or the stored one
							// if the picker was not used.
							data.value = ccs.value;
							break;
						case 3:
							getResources().getString(R.string.XY_PREFIX);
							// The second channel is read back from the button text that
							// createChannelDialog updates.
							data.channel2 = Integer.parseInt(((Button) findViewById(R.id.DB_Channel2)).getText().toString());
							data.enabled2 = ccs2.enabled;
							data.type2 = ccs2.type;
					}// END EACH CASE
				
				
				if(confMode == 0 || confMode == 1){
				data.nrpnChecked = ((CheckBox) findViewById(R.id.NRPNCheck)).isChecked();
				RadioButton nrpn = (RadioButton) findViewById(R.id.NRPN_radio);
				RadioButton rpn = (RadioButton) findViewById(R.id.RPN_radio);
				// Exactly one radio is expected to be checked; its resource id becomes the stored
				// type.
				if(nrpn.isChecked())
					data.nrpnType = getResources().getInteger(R.integer.NRPN_ID);
				if(rpn.isChecked())
					data.nrpnType = getResources().getInteger(R.integer.RPN_ID); 
				data.nrpnMsb 	= 	Integer.parseInt(((Button) findViewById(R.id.NRPNMSB)).getText().toString());
				data.nrpnLsb	= 	Integer.parseInt(((Button) findViewById(R.id.NRPNLSB)).getText().toString());
				// May be up to 255, the upper bound of createCCMaxValueDialog.
				data.ccMaxV = Integer.parseInt(((Button) findViewById(R.id.CCMaxValue)).getText().toString());
				data.offsetEnabled = ((CheckBox) findViewById(R.id.OffsetCheck)).isChecked();
				data.pcDKenabled = ((CheckBox) findViewById(R.id.PCDKCheck)).isChecked();
				
				}
				data.enabled = ccs.enabled;
				data.type = ccs.type;
				// The channel button holds 0 to 15 as set by createChannelDialog.
				data.channel = Integer.parseInt(((Button) findViewById(R.id.DB_Channel)).getText().toString());
				data.label = ((EditText) findViewById(R.id.DB_Label)).getText().toString();
				boolean errorSysex = false; 
				if(confMode!=3){ //NO SYSEX IN XYPAD
					data.sysex = ((EditText) findViewById(R.id.Sysex)).getText().toString();
					// An odd number of characters is rejected; for example "F07" has length 3 and
					// sets errorSysex.
					if (data.sysex.length() % 2 != 0){
						errorSysex = true;
					}
				}
				CheckBox cb = (CheckBox) findViewById(R.id.ColorCheck);
					// A checked ColorCheck means no colour, stored as the empty string, which
					// onCreate reads back as a checked ColorCheck.
					if(cb.isChecked())
						data.color = "";
					else
						data.color = bgColor;
					
				// On a sysex error only a red toast is shown and the screen stays open so the
				// field can be corrected.
				if(errorSysex){
					Util.addToast(null, getResources().getString(R.string.SysexError), getApplicationContext(), Color.RED);
				} else {
					// confMode is passed so that saveMidiData can choose which of the filled
					// fields belong to this control type.
					data.saveMidiData(dp, this.confMode, sharedPrefs, getApplicationContext());
					// Returns the starting intent unchanged.
					setResult(RESULT_OK, getIntent());
					finish();
				}
			}

		/**
		 * Opens a 0-127 program change picker seeded from the clicked button's text and writes the
		 * choice back into that text only.
		 */
		public void createPCDialog(View buttonView)
			{
				ValuePickerFragment Picker = new ValuePickerFragment();
				final Button b = (Button) buttonView;
				int mc = Integer.parseInt(b.getText().toString());

				// A negative value in the button is raised to 0 so the picker starts inside its
				// range; the same guard is repeated in the other text-seeded pickers below.
				if ( mc < 0 )
					{
						mc = 0;
					}
				// PC values from 0 to 127.
				Picker.init(getString(R.string.PCLong), 0, 127, mc, new ValuePickerFragment.Listener()
					{

						@Override
						public void acknowledge(final int selectedVal)
							{
								b.setText(selectedVal + "");
							}
					});
				Picker.show(getFragmentManager(), "PCDialogFragment");
			}

		public void createCCTypeDialog(View buttonView)
			{
				final ValuePickerFragment Picker = new ValuePickerFragment();
				// The names label each CC number 0-127 in the picker.
				String[] CCNames = getResources().getStringArray(R.array.control_change_types);
				Picker.init(getString(R.string.CCType1), 0, 127, ccs.type, CCNames, new ValuePickerFragment.Listener()
					{

						@Override
						public void acknowledge(final int selectedVal)
							{
								// The holder is updated first so savePreferences reads the number
								// and not the button text.
								ccs.type = selectedVal;
								ccs.buttonType.setText(selectedVal + "");
							}
					});
				Picker.show(getFragmentManager(), "CCTypeDialogFragment");
			}

		public void createCC2TypeDialog(View buttonView)
			{
				final ValuePickerFragment Picker = new ValuePickerFragment();
				String[] CCNames = getResources().getStringArray(R.array.control_change_types);
				// Same as createCCTypeDialog but for the XY pad's second CC, held in ccs2.
				Picker.init(getString(R.string.CCType2), 0, 127, ccs2.type, CCNames, new ValuePickerFragment.Listener()
					{

						@Override
						public void acknowledge(final int selectedVal)
							{
								ccs2.type = selectedVal;
								ccs2.buttonType.setText(selectedVal + "");
							}
					});
				Picker.show(getFragmentManager(), "CC2TypeDialogFragment");
			}

		/**
		 * Picks the CC type sent on push in knob mode; tccs is filled only in mode 1.
		 */
		public void createCCToggleTypeDialog(View buttonView)
			{
				final ValuePickerFragment Picker = new ValuePickerFragment();
				String[] CCNames = getResources().getStringArray(R.array.control_change_types);
				Picker.init(getString(R.string.CCType1), 0, 127, tccs.type, CCNames, new ValuePickerFragment.Listener()
					{

						@Override
						public void acknowledge(final int selectedVal)
							{
								tccs.type = selectedVal;
								tccs.buttonType.setText(selectedVal + "");
							}
					});
				Picker.show(getFragmentManager(), "ToggleCCTypeDialogFragment");
			}

		/**
		 * Picks the 0-127 value sent with the knob's push CC and keeps it in tccs and its button.
		 */
		public void createCCToggleValueDialog(View buttonView)
			{
				final ValuePickerFragment Picker = new ValuePickerFragment();
				Picker.init(getString(R.string.value), 0, 127, tccs.value, new ValuePickerFragment.Listener()
					{

						@Override
						public void acknowledge(final int selectedVal)
							{
								tccs.value = selectedVal;
								tccs.buttonValue.setText(selectedVal + "");
							}
					});
				Picker.show(getFragmentManager(), "ToggleCCValueDialogFragment");
			}

		/**
		 * Only the toggle layout has the value button, so ccs.buttonValue is set only in mode 2.
		 */
		public void createCCValueDialog(View buttonView)
			{
				final ValuePickerFragment Picker = new ValuePickerFragment();
				Picker.init(getString(R.string.value), 0, 127, ccs.value, new ValuePickerFragment.Listener()
					{

						@Override
						public void acknowledge(final int selectedVal)
							{
								ccs.value = selectedVal;
								ccs.buttonValue.setText(selectedVal + "");
							}
					});
				Picker.show(getFragmentManager(), "CC ValueDialogFragment");
			}

		public void createCCMaxValueDialog(View buttonView)
			{
				final ValuePickerFragment Picker = new ValuePickerFragment();
				final Button b = (Button) buttonView;
				int mc = Integer.parseInt(b.getText().toString());
				if ( mc < 0 )
					{
						mc = 0;
					}
				// The range goes up to 255, beyond the 7-bit CC range of 127.
				Picker.init(getString(R.string.CCMaxValue), 0, 255, mc, new ValuePickerFragment.Listener()
					{

						@Override
						public void acknowledge(final int selectedVal)
							{
								b.setText(selectedVal + "");
								// A maximum above 127 turns the offset checkbox off; with
								// offsetCheck this stops offset and such a maximum from both being
								// on through the picker.
								if ( offset != null && selectedVal > 127 )
									{
										offset.setChecked(false);
									}
							}
					});
				Picker.show(getFragmentManager(), "CCMaxValueDialogFragment");
			}

		public void createChannelDialog(View buttonView)
			{
				final ValuePickerFragment Picker = new ValuePickerFragment();
				final Button b = (Button) buttonView;
				int mc = Integer.parseInt(b.getText().toString());
				if ( mc < 0 )
					{
						mc = 0;
					}
				// MIDI channels are offered as 0 to 15.
				Picker.init(getString(R.string.Channel), 0, 15, mc, new ValuePickerFragment.Listener()
					{

						@Override
						public void acknowledge(final int selectedVal)
							{
								b.setText(selectedVal + "");
							}
					});
				Picker.show(getFragmentManager(), "ChannelDialogFragment");
			}

		/**
		 * Shares createNRPNDialog; only the title and the fragment tag differ between MSB and LSB.
		 */
		public void createNRPNMSBDialog(View buttonView){
			createNRPNDialog(buttonView, getResources().getString(R.string.NRPNMSB));
		}		

		public void createNRPNLSBDialog(View buttonView){
			createNRPNDialog(buttonView, getResources().getString(R.string.NRPNLSB));
		}

		public void createNRPNDialog(View buttonView, String label){
			final ValuePickerFragment Picker = new ValuePickerFragment();
			final Button b = (Button) buttonView;
			int mc = Integer.parseInt(b.getText().toString());
			if ( mc < 0 )
				{
					mc = 0;
				}
			Picker.init(label, 0, 127, mc, new ValuePickerFragment.Listener()
				{
					@Override
					public void acknowledge(final int selectedVal)
						{
							b.setText(selectedVal + "");
						}
				});
			// Includes the label in the tag so the MSB and LSB dialogs get different tags.
			Picker.show(getFragmentManager(), "NRPN"+label+"DialogFragment");
	}
		/**
		 * Enables the control with the given id while the clicked checkbox is checked, disables it
		 * otherwise, and returns the checkbox state.
		 */
		boolean toggle(View view, int buttonID){
			CheckBox checkBox = (CheckBox) view;
			View but = findViewById(buttonID);
			Button bb;
			if(view instanceof Button){
				bb = ( Button ) 		but;
			} else {
				bb = ( RadioButton )	but;
			}
			if ( checkBox.isChecked() )
				{
				bb.setEnabled(true);
				} else {
				bb.setEnabled(false);
				}
			return checkBox.isChecked();
		}
		
		public void checkCC(View view){
			// Stores the enable flag in the holder as well, because savePreferences reads
			// ccs.enabled rather than the checkbox.
			ccs.enabled = this.toggle(view, R.id.CCType);
		}

		public void checkCC2(View view){
			ccs2.enabled = this.toggle(view, R.id.CC2Type);
		}

		/**
		 * When the CC max value is above 127 this undoes checking offset and shows a warning; at
		 * 127 or below the click is left as it is.
		 */
		public void offsetCheck(View view)
			{
				if(this.ccMaxB!=null){
					int mc = Integer.parseInt(this.ccMaxB.getText().toString());
					if ( mc > 127 )
						{
							CheckBox checkBox = (CheckBox) view;
							checkBox.setChecked(false);
							AlertDialog.Builder builder;
							builder = new AlertDialog.Builder(this);
							String explanation = getResources().getString(R.string.CCoffsetMessage);
							String title = getResources().getString(R.string.warning);
							// The dialog cannot be dismissed by back or an outside touch, only by
							// OK.
							builder.setMessage(explanation).setTitle(title).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									// cancel dialog
									public void onClick(DialogInterface dialog, int id)
										{
											dialog.cancel();
										}
								}).setIcon(android.R.drawable.ic_dialog_alert).show();
						}	
				}
			}

		/**
		 * Either a "#RRGGBB" string or empty for no colour; it is loaded in onCreate and changed
		 * by colorPicker.
		 */
		String				bgColor;

		public void colorPicker(View v)
			{
				{

					final Button b = (Button) v;
					int initialColor;
					// With no colour stored, the picker starts from dark gray.
					if ( !bgColor.isEmpty() )
						{
							initialColor = Color.parseColor(bgColor);
						} else {
							initialColor = Color.DKGRAY;
						}
					final AmbilWarnaDialog dialog = new AmbilWarnaDialog(DrRotConfigureActivity.this, initialColor, new AmbilWarnaDialog.OnAmbilWarnaListener()
						{
							@Override
							public
								void
								onOk(AmbilWarnaDialog dialog, int color)
								{
									b.setBackgroundColor(color);
									// With an opaque colour, toHexString gives eight digits such
									// as "ff336699", and dropping the alpha pair yields "#336699",
									// the seven-character form onCreate accepts.
									String myColor = "#" + Integer.toHexString(color).substring(2);
									bgColor = myColor;
								}

							@Override
							public
								void
								onCancel(AmbilWarnaDialog dialog)
								{
								}
						});
					dialog.show();
				}
			}
		
		
		
		/**
		 * All four NRPN controls follow the one NRPN checkbox.
		 */
		public void checkNRPN(View view){
			toggle(view, R.id.NRPNMSB);
			toggle(view, R.id.NRPNLSB);
			toggle(view, R.id.NRPN_radio);
			toggle(view, R.id.RPN_radio);
		}
		
		public void checkOrganMode(View view){
		}
		
		/**
		 * Only logs the new state; the NRPN/RPN choice is read from the radios in savePreferences.
		 */
		public void onNRPNRadioClicked(View view) {
		    boolean checked = ((RadioButton) view).isChecked();
		    Log.v("BUTTON CONFIGURE", "NRPN RADIO: " + checked);
		}
		
		/**
		 * Applies the same enablement rules as onCreate: push off disables the PC button, the
		 * toggle buttons and both radios; push on enables the radios and the side of the selected
		 * one.
		 */
		public void checkPush(View view){
			CheckBox checkBox = (CheckBox) view;
			boolean tt = checkBox.isChecked();
			if ( !tt )
				{
				pcb.setEnabled(false);
				tccs.buttonType.setEnabled(false);
				tccs.buttonValue.setEnabled(false);
				toggleR.setEnabled(false);
				pcR.setEnabled(false);
				} else {
				toggleR.setEnabled(true);
				pcR.setEnabled(true);
				if ( toggleR.isChecked() )
					{
						pcb.setEnabled(false);
						tccs.buttonType.setEnabled(true);
						tccs.buttonValue.setEnabled(true);
					} else {
						pcb.setEnabled(true);
						tccs.buttonType.setEnabled(false);
						tccs.buttonValue.setEnabled(false);
					}
				}
		}
		
		public void onTogglePCRadioClicked(View view) {
		    boolean checked = ((RadioButton) view).isChecked();
		    RadioButton rb = (RadioButton) view;
		    // Told apart by view id: the toggle radio enables the toggle CC buttons, any other
		    // radio enables the PC button.
		    if ( rb.getId() == findViewById(R.id.toggle_radio).getId() )
				{
				tccs.buttonType.setEnabled(true);
				tccs.buttonValue.setEnabled(true);
				pcb.setEnabled(false);
				} else {
				tccs.buttonType.setEnabled(false);
				tccs.buttonValue.setEnabled(false);
				pcb.setEnabled(true);
				}
		    Log.v("BUTTON CONFIGURE", "NRPN RADIO: " + checked);
		}

		
		/**
		 * A checked ColorCheck disables the colour button; bgColor is kept, so unchecking before
		 * saving brings the old colour back.
		 */
		public void checkColor(View view){
			CheckBox checkBox = (CheckBox) view;
			Button colorButton = (Button) findViewById(R.id.color_button);
			if(checkBox.isChecked()){
				colorButton.setEnabled(false);
			} else {
				colorButton.setEnabled(true);
			}
		}

		
	}
