/*
 * Holds one button's MIDI output settings, loaded from SharedPreferences under a key prefix in the
 * constructor and written back by saveMidiData. sendMidiData turns them into Program Change,
 * Control Change, NRPN/RPN and SysEx messages and sends each one to every present output: a BLE
 * device, a USB device (with a cable ID from the preferences) and the port from getMmInputPort,
 * all reached through the WhichMidiDriver in wmd. The whichCC argument selects the button kind: 0
 * and 1 a CC button with optional PC, NRPN and value scaling, 2 a toggle, and 3 one that also
 * stores a second CC and skips storing sysex. openMidiDrivers hands wmd to the activity, and
 * sendMidiData sends nothing while wmd has no output.
 */
package it.ixretix.midicontroller.midi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.ixretix.midicontroller.ButtonConfigureMidiOutFragment;
import it.ixretix.midicontroller.MidiCommanderDrawer;
import it.ixretix.midicontroller.R;

import jp.kshoji.driver.midi.device.MidiOutputDevice;

public class MidiPreferencesData {

  public boolean enabled; //CC_1
  public boolean enabled2; //CC_2
  public int value; //CC_1 value
  public int value2;
  public int type; //CC_1 type
  public int type2; //CC_2 type
  public int channel; //CC_1 & DB
  public int channel2; //CC_2

  /**
   * Not read from preferences; sendMidiData sets it to the CC value, scaled when offsetEnabled,
   * and sends it as the Program Change number.
   */
  public int pcDKvalue; //PC & Dr.Knob
  public boolean pcDKenabled; //PC & Dr.Knob

  /**
   * Current toggle state; when it is unchecked, sendMidiData sends 0 for the latch toggleType and
   * value followed by 0 for any other type.
   */
  public boolean isToggleChecked;
  public String toggleType;

  /**
   * Set from the outgoing value in sendMidiData, then shifted left seven bits to form the NRPN/RPN
   * data.
   */
  public int nrpnValue;

  /**
   * When true, sendMidiData rescales value from 0..ccMaxV to 0..127; the default ccMaxV of 127
   * leaves values unchanged.
   */
  public boolean offsetEnabled;
  public int ccMaxV;

  public boolean nrpnChecked;
  public int nrpnMsb;
  public int nrpnLsb;
  /**
   * 0 sends NRPN and 1 sends RPN, with nrpnMsb and nrpnLsb as the parameter number bytes; any
   * other number sends neither.
   */
  public int nrpnType;

  /**
   * Hex text of the SysEx body, which finalSysexByteArray wraps in F0 ... F7; it may hold
   * placeholders that sendMidiData fills with the value, and empty means no SysEx.
   */
  public String sysex;

  public String label;
  public String color;

  public boolean organModeEnabled;

  /**
   * Holder of the output devices, created in the constructor; the three getters return whatever it
   * holds at the time of the call.
   */
  private WhichMidiDriver wmd;

  /**
   * The constructor's context cast to the activity, so that context must be a MidiCommanderDrawer
   * or the cast throws ClassCastException.
   */
  private MidiCommanderDrawer activity;

  /**
   * Leaves wmd, activity and the strings null, so the getters, sendMidiData, closeMMinputPort and
   * openMidiDrivers throw NullPointerException on an instance built this way.
   */
  public MidiPreferencesData(){

  }

  public MyMMmidiSender getMmInputPort() {
    return wmd.getMmInputPort();
  }

  public MidiOutputDevice getMidiOutputDeviceUSB(){
    return wmd.getMidiOutputDeviceUSB();
  }

  public jp.kshoji.blemidi.device.MidiOutputDevice getMidiOutputDeviceBLE(){
    return wmd.getMidiOutputDeviceBLE();
  }

  /**
   * Each key is the prefix plus a fixed suffix from resources or ButtonConfigureMidiOutFragment,
   * so different prefixes keep separate settings in one preferences file; saveMidiData writes the
   * same keys.
   */
  public MidiPreferencesData(String prefix, SharedPreferences prefs , Context context){


    activity = (MidiCommanderDrawer) context;
    wmd =  new WhichMidiDriver();

    label = prefs.getString(prefix + context.getResources().getString(R.string.LABEL), "");
    color = prefs.getString(prefix + context.getResources().getString(R.string.COLOR), "");
    nrpnType = prefs.getInt(prefix + context.getResources().getString(R.string.NRPNTYPE_PREFIX), context.getResources().getInteger(R.integer.NRPNdef));
    nrpnMsb = prefs.getInt(prefix + context.getResources().getString(R.string.NRPNMSB_PREFIX), context.getResources().getInteger(R.integer.NRPNdef));
    nrpnLsb = prefs.getInt(prefix + context.getResources().getString(R.string.NRPNLSB_PREFIX), context.getResources().getInteger(R.integer.NRPNdef));
    nrpnChecked = prefs.getBoolean(prefix + context.getResources().getString(R.string.NRPNENABLED_PREFIX), false );

    pcDKenabled = prefs.getBoolean(prefix + context.getResources().getString(R.string.PCDrKnobENABLED_PREFIX), false );
    // Missing keys give enabled and enabled2 true, value and value2 127, type from CCTYPEDEF(1),
    // type2 and both channels 0.
    enabled = prefs.getBoolean(prefix + ButtonConfigureMidiOutFragment.CCENABLED(1, 0), true);
    type = prefs.getInt(prefix + ButtonConfigureMidiOutFragment.CCTYPE(1, 0), ButtonConfigureMidiOutFragment.CCTYPEDEF(1));
    value = prefs.getInt(prefix + ButtonConfigureMidiOutFragment.CCVALUE(1, 0), 127);
    enabled2 = prefs.getBoolean(prefix + ButtonConfigureMidiOutFragment.CCENABLED(2, 0), true);
    type2 = prefs.getInt(prefix + ButtonConfigureMidiOutFragment.CCTYPE(2, 0), 0);
    value2 = prefs.getInt(prefix + ButtonConfigureMidiOutFragment.CCVALUE(2, 0), 127);
    channel = prefs.getInt(prefix + ButtonConfigureMidiOutFragment.CHANNELPREFIX(0), 0);
    channel2 = prefs.getInt(prefix + context.getResources().getString(R.string.CHANNEL2), 0);
    offsetEnabled = prefs.getBoolean(prefix + context.getResources().getString(R.string.DB_AS_OFFSET_PREFIX), false);

    sysex = prefs.getString(prefix + context.getResources().getString(R.string.SYSEX), "");
    // Organ mode defaults to on, toggleType to the latch string and the toggle to unchecked.
    organModeEnabled = prefs.getBoolean(prefix + context.getResources().getString(R.string.ORGANMODEENABLED_PREFIX), true );
    ccMaxV = prefs.getInt(prefix + context.getResources().getString(R.string.MAX_DB_VALUE), 127);
    toggleType = prefs.getString(prefix + context.getResources().getString(R.string.TOGGLE_D_TYPE_PREFIX), context.getResources().getString(R.string.TOGGLE_D_LATCH));
    isToggleChecked = prefs.getBoolean(prefix + context.getResources().getString(R.string.TOGGLE_D_STATUS), false );


  }

  /**
   * Writes only the keys of the kind in whichCC: every kind stores channel, label, color, the PC
   * flag and the first CC's enabled flag and type; 0 and 1 add NRPN and scaling settings, 0 adds
   * organ mode, 2 adds toggleType and value, 3 adds the second CC and does not store sysex. Keys
   * not written keep their earlier values.
   */
  public void saveMidiData(String prefix, int whichCC, SharedPreferences prefs, Context context){

    SharedPreferences.Editor editor = prefs.edit();

    editor.putInt(prefix + ButtonConfigureMidiOutFragment.CHANNELPREFIX(0), channel);

    editor.putString(prefix + context.getResources().getString(R.string.LABEL), label);

    if (whichCC != 3) {
      editor.putString(prefix + context.getResources().getString(R.string.SYSEX), sysex);
    }

    String key = prefix + context.getResources().getString(R.string.COLOR);

    // A seven-character color such as "#FF0000" is stored as is; anything else, the empty default
    // included, is stored as an empty string.
    if(color.length() != 7) {
      editor.putString(key, "");
    } else {
      editor.putString(key, color);
    }


    if (whichCC == 0 || whichCC == 1) {

      editor.putBoolean(prefix + context.getResources().getString(R.string.NRPNENABLED_PREFIX), nrpnChecked);
      //nrpn type
      editor.putInt(prefix +  context.getResources().getString(R.string.NRPNTYPE_PREFIX), nrpnType);
      editor.putInt(prefix + context.getResources().getString(R.string.NRPNMSB_PREFIX), nrpnMsb);
      editor.putInt(prefix + context.getResources().getString(R.string.NRPNLSB_PREFIX), nrpnLsb);

      editor.putInt(prefix + context.getResources().getString(R.string.MAX_DB_VALUE), ccMaxV);
      editor.putBoolean(prefix + context.getResources().getString(R.string.DB_AS_OFFSET_PREFIX), offsetEnabled);

    }


    if (whichCC == 0 ) {
      editor.putBoolean(prefix + context.getResources().getString(R.string.ORGANMODEENABLED_PREFIX), organModeEnabled);
    }

    if (whichCC == 2) {
      editor.putString(prefix + context.getResources().getString(R.string.TOGGLE_D_TYPE_PREFIX), toggleType);
      editor.putInt(prefix + ButtonConfigureMidiOutFragment.CCVALUE(1, 0), value);
    }
    editor.putBoolean(prefix + context.getResources().getString(R.string.PCDrKnobENABLED_PREFIX), pcDKenabled);

    editor.putBoolean(prefix + ButtonConfigureMidiOutFragment.CCENABLED(1, 0), enabled);
    editor.putInt(prefix + ButtonConfigureMidiOutFragment.CCTYPE(1, 0), type);

    if (whichCC == 3) {
      editor.putBoolean(prefix + ButtonConfigureMidiOutFragment.CCENABLED(2, 0), enabled2);
      editor.putInt(prefix + ButtonConfigureMidiOutFragment.CCTYPE(2, 0), type2);
      editor.putInt(prefix + context.getResources().getString(R.string.CHANNEL2), channel2);
    }

    // commit writes to storage before returning, unlike apply.
    editor.commit();
  }

  /**
   * Works out the outgoing value for whichCC, builds the SysEx press and release messages, then on
   * each present output sends Program Change, Control Change, NRPN/RPN and SysEx in that order.
   */
  public void sendMidiData(int buttonColor, int whichCC, SharedPreferences prefs, Context context){

    int finalValue = 0;

    if (whichCC == 0 || whichCC == 1) {
      finalValue = value;
      // With ccMaxV 0 the factor is infinite: any nonzero value ends as 127, while value 0 gives
      // NaN, which Math.round turns into 0.
      if (offsetEnabled) {
        // The value is scaled from 0..ccMaxV to 0..127 and then rounded. With ccMaxV 100, value
        // 50 gives 64 and value 100 gives 127.
        finalValue = Math.min(Math.round(127.0F / ccMaxV * value), 127);
      }
      // value itself is overwritten, so with offsetEnabled a later call scales the result again:
      // with ccMaxV 100, 50 becomes 64 and then 81.
      value = finalValue;
      nrpnValue = finalValue;
      pcDKvalue = finalValue;
    }

    // An unchecked latch toggle sends 0; a checked toggle and an unchecked momentary one send
    // value.
    if(whichCC == 2) {
      finalValue = value;
      if(isToggleChecked){
        finalValue = value;
      } else {
        if(toggleType.equals(context.getResources().getString(R.string.TOGGLE_D_LATCH))){
          finalValue = 0;
        }
        //Momentary case do nothing
      }
    }

    byte[] finalSysexByteU = null;
    byte[] finalSysexByteD = null;
    String savedSysex = sysex;

    //Sending SysEx uses this below
    //Skip if no sysex
    if(!sysex.isEmpty()) {
      // Two lowercase hex digits for 0..255: 5 gives "05" and 127 gives "7f".
      String valueSysEx = Integer.toHexString(finalValue);
      if(finalValue < 16){
        valueSysEx = "0" + valueSysEx;
      }

      boolean isAxeFX = false;
      // The Axe-Fx placeholder takes the value split into two bytes, low nibble first, so "7f"
      // becomes "0f07"; when only this placeholder is present nothing is appended.
      if (sysex.contains(context.getString(R.string.SysexVariableAxeFx))) {
        //converto il valore per axe fx
        String valueAxeFX = "0" + valueSysEx.charAt(1) + "0" + valueSysEx.charAt(0);
        Log.i("MIDI PREF DATA", "value SYSEX: " + finalValue + " -- " + valueSysEx + " -- AXE: " + valueAxeFX );
        sysex = sysex.replace(context.getString(R.string.SysexVariableAxeFx), valueAxeFX);
        isAxeFX = true;
      }

      // The generic placeholder takes the two hex digits; with neither placeholder they are
      // appended, so "4100" with value 127 becomes "41007f".
      if(sysex.contains(context.getString(R.string.SysexVariableOne))){
        sysex = sysex.replace(context.getString(R.string.SysexVariableOne), valueSysEx);
      } else if(!isAxeFX){

        //No variable specified in SysEx string: append the value
        sysex = sysex + valueSysEx;

      }

      // isRoland true means a body starting with "41" also gets the Roland checksum before F7;
      // restoring sysex afterwards keeps the placeholders for the next call.
      finalSysexByteU = MidiUtil.finalSysexByteArray(sysex, true);

      //Restore the configured sysex
      sysex = savedSysex;

      //Momentary toggle: second message with value zero
      if (whichCC == 2 && !isToggleChecked
              && !toggleType.equals(context.getResources().getString(R.string.TOGGLE_D_LATCH))) {
        // The release message substitutes value 0 as the press does: "00" for the generic
        // placeholder, "0000" for the Axe-Fx one, else "00" appended.
        sysex = sysex.replace(context.getString(R.string.SysexVariableAxeFx), "0000");
        if (sysex.contains(context.getString(R.string.SysexVariableOne))) {
          sysex = sysex.replace(context.getString(R.string.SysexVariableOne), "00");
        } else if (!isAxeFX) {
          sysex = sysex + "00";
        }
        finalSysexByteD = MidiUtil.finalSysexByteArray(sysex, true);
        sysex = savedSysex;
      }
    }


    // Nothing is sent unless at least one output exists, though the value updates above have
    // already happened.
    if (wmd.getMidiOutputDeviceUSB() != null || wmd.getMidiOutputDeviceBLE() != null || wmd.getMmInputPort() != null ){

      // In develop mode the method returns here, after the values were updated but before anything
      // is sent.
      if (MidiCommanderDrawer.DEVELOP_MODE) {
        return;
      }

      if(whichCC == 2) {
        if (isToggleChecked) {
          if (enabled) {
            if (getMidiOutputDeviceBLE() != null) {
              getMidiOutputDeviceBLE().sendMidiControlChange(channel, type, value);
            }
            if (getMidiOutputDeviceUSB() != null) {
              // USB sends carry the cable ID stored under "CableID", 0 if it is absent.
              getMidiOutputDeviceUSB().sendMidiControlChange(prefs.getInt("CableID", 0), channel, type, value);
            }
            if (getMmInputPort() != null) {
              getMmInputPort().sendMidiControlChange(channel, type, value);
            }
          }

        } else {
          if (toggleType.equals(context.getResources().getString(R.string.TOGGLE_D_LATCH))) {
            if (enabled) {
              if (getMidiOutputDeviceBLE() != null) {
                getMidiOutputDeviceBLE().sendMidiControlChange(channel, type, 0);
              }
              if (getMidiOutputDeviceUSB() != null) {
                getMidiOutputDeviceUSB().sendMidiControlChange(prefs.getInt("CableID", 0), channel, type, 0);
              }
              if (getMmInputPort() != null) {
                getMmInputPort().sendMidiControlChange(channel, type, 0);
              }
            }
          } else {
            //Momentary !
            if (enabled) {
              // Momentary toggle: value then 0, back to back on each port.
              if (getMidiOutputDeviceBLE() != null) {
                getMidiOutputDeviceBLE().sendMidiControlChange(channel, type, value);
                getMidiOutputDeviceBLE().sendMidiControlChange(channel, type, 0);
              }
              if (getMidiOutputDeviceUSB() != null) {
                getMidiOutputDeviceUSB().sendMidiControlChange(prefs.getInt("CableID", 0), channel, type, value);
                getMidiOutputDeviceUSB().sendMidiControlChange(prefs.getInt("CableID", 0), channel, type, 0);
              }
              if (getMmInputPort() != null) {
                getMmInputPort().sendMidiControlChange(channel, type, value);
                getMmInputPort().sendMidiControlChange(channel, type, 0);
              }
            }
          }

        }
      }

      if (whichCC == 0 || whichCC == 1) {

        if(pcDKenabled){


          if (getMidiOutputDeviceBLE() != null) {
            getMidiOutputDeviceBLE().sendMidiProgramChange(channel, pcDKvalue);
          }
          if (getMidiOutputDeviceUSB() != null) {
            getMidiOutputDeviceUSB().sendMidiProgramChange(prefs.getInt("CableID", 0), channel, pcDKvalue);
          }
          if (getMmInputPort() != null) {
            getMmInputPort().sendMidiProgramChange(channel, pcDKvalue);
          }

        }

        if(enabled) {

          if (getMidiOutputDeviceBLE() != null) {
            getMidiOutputDeviceBLE().sendMidiControlChange(channel, type, value);
          }
          if (getMidiOutputDeviceUSB() != null) {
            getMidiOutputDeviceUSB().sendMidiControlChange(prefs.getInt("CableID", 0), channel, type, value);
          }
          if (getMmInputPort() != null) {
            getMmInputPort().sendMidiControlChange(channel, type, value);
          }

        }

        if (nrpnChecked) {

          // Places the 7-bit value in the upper seven bits of the 14-bit data word: 127 becomes
          // 16256 and 1 becomes 128.
          int LSB = nrpnValue << 7;

          switch (nrpnType) {

            //NRPN
            case 0:

              if (getMidiOutputDeviceBLE() != null) {
                getMidiOutputDeviceBLE().sendNRPNMessage(channel, nrpnMsb, nrpnLsb, LSB);
              }
              if (getMidiOutputDeviceUSB() != null) {
                getMidiOutputDeviceUSB().sendNRPNMessage(prefs.getInt("CableID", 0), channel, nrpnMsb, nrpnLsb, LSB);
              }
              if (getMmInputPort() != null) {
                getMmInputPort().sendNRPNMessage(channel, nrpnMsb, nrpnLsb, LSB);
              }

              break;

            //RPN
            case 1:

              if (getMidiOutputDeviceBLE() != null) {
                getMidiOutputDeviceBLE().sendRPNMessage(channel, nrpnMsb, nrpnLsb, LSB);
              }
              if (getMidiOutputDeviceUSB() != null) {
                getMidiOutputDeviceUSB().sendRPNMessage(prefs.getInt("CableID", 0), channel, nrpnMsb, nrpnLsb, LSB);
              }
              if (getMmInputPort() != null) {
                getMmInputPort().sendRPNMessage(channel, nrpnMsb, nrpnLsb, LSB);
              }

              break;
          }

        }


      }

      // sysex was restored above, so this tests the configured text; the press message goes out
      // first, then the release message for a momentary toggle.
      if (!sysex.isEmpty()) {

        if (getMidiOutputDeviceBLE() != null) {
          getMidiOutputDeviceBLE().sendMidiSystemExclusive(finalSysexByteU);
        }
        if (getMidiOutputDeviceUSB() != null) {
          getMidiOutputDeviceUSB().sendMidiSystemExclusive(prefs.getInt("CableID", 0), finalSysexByteU);
        }
        if (getMmInputPort() != null) {
          getMmInputPort().sendMidiSystemExclusive(finalSysexByteU);
        }

        if (finalSysexByteD != null) {

          if (getMidiOutputDeviceBLE() != null) {
            getMidiOutputDeviceBLE().sendMidiSystemExclusive(finalSysexByteD);
          }
          if (getMidiOutputDeviceUSB() != null) {
            getMidiOutputDeviceUSB().sendMidiSystemExclusive(prefs.getInt("CableID", 0), finalSysexByteD);
          }
          if (getMmInputPort() != null) {
            getMmInputPort().sendMidiSystemExclusive(finalSysexByteD);
          }
        }
      }


    } // end null


  }

  /**
   * Closes only the port held in wmd; the BLE and USB devices stay as they are.
   */
  public void closeMMinputPort() {
    if(getMmInputPort() != null) {
      getMmInputPort().closeInputPort();
    }
  }

  /**
   * Passes wmd to the activity's whichUSBDriver; the getters and sendMidiData use whatever that
   * call leaves in wmd.
   */
  public void openMidiDrivers(){
    activity.whichUSBDriver(null, wmd);
  }

}
