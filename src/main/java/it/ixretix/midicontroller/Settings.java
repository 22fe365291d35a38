/*
 * Shows and edits the app-wide MIDI settings kept in one private SharedPreferences file, and lets
 * the user pick the active USB and BLE device from name lists handed in through the launching
 * Intent. onCreate reads the stored values, fills the spinners, radio buttons, switches and
 * text-size button, then wires listeners that write each change straight back to the same
 * preferences. Device choices are not kept in preferences but in static fields of
 * MidiCommanderDrawer, which the device spinners read on start and update on selection. Back
 * reports RESULT_OK and closes; toggling the driver mode closes the screen at once.
 */
package it.ixretix.midicontroller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.ankri.views.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Settings extends FragmentActivity {
    /**
     * Opened in onCreate and written by every handler below, so no handler may run before onCreate
     * has set it.
     */
    SharedPreferences prefs;
    public static final String DEFAULT_SETTING_NAME = "DEFAULT";
    /**
     * Intent extra keys for the two device-name lists; onCreate reads both and calls size() on
     * them, so the caller must supply both.
     */
    public static final String PROP_DEVICES = "Devices";
    public static final String PROP_BLE_DEVICES = "BLE Devices";
    public static SQLiteDatabase db;


    /**
     * GP_ names are preference keys and DEF_ values the fallbacks used when a key was never
     * written; the cable id is a position in the cables string array.
     */
    public static final String GP_CABLEID = "CableID";
    public static final int DEF_CABLEID = 0;
    public static final String GP_OUTGOING = "ShowOutgoing";
    public static final boolean DEF_OUTGOING = false;
    public static final String GP_TEST = "TestMode";
    public static final String GP_MM_DRIVERS = "MMDrivers";
    public static final boolean DEF_TEST = false;
    public static final String GP_SEND_LAST_DB_VALUES = "SendLastDBValues";
    public static final boolean DEF_SEND_LAST_DB_VALUES = true;
    public static final String GP_SEND_TO_ALL_USB_CONNECTED_DEVICE = "SendToAllUsbConnectedDevices";

    /**
     * Name of the private preferences file that holds the keys above.
     */
    public static final String GLOBAL_PREFS = "it.ixretix.midicontroller.global_prefs";

    public static final String GP_SYSEX_LAST_DIR = "SysexLastDir";
    public static final String GP_SYSEX_LAST_FILE = "SysexLastFile";
    public static final String GP_SYSEX_LAST_FINAL_DELAY = "SysexLastFinalDelay";

    public static final String SPLIT_CHAR = "*";
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu holds this single help entry, shown in the action bar when there is room.
        MenuItem help = menu.add(0, 0, 0, getResources ().getString (R.string.help));
        help.setIcon (android.R.drawable.ic_menu_help);
        help.setShowAsAction (MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any selected item opens the help pages, which is correct only because the menu has just
        // the one entry.
        Intent it = new Intent (this.getApplicationContext (), HelpPages.class);
        it.putExtra (getResources ().getString (R.string.CONFIGURATOR), 7);
        startActivityForResult (it, 26);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.activity_settings);
        prefs = getSharedPreferences (GLOBAL_PREFS, Context.MODE_PRIVATE);
        int cableId = prefs.getInt (GP_CABLEID, DEF_CABLEID);
        boolean showOutgoing = prefs.getBoolean (GP_OUTGOING, DEF_OUTGOING);
        boolean sendLastDBValues = prefs.getBoolean (GP_SEND_LAST_DB_VALUES, DEF_SEND_LAST_DB_VALUES);
        boolean test = prefs.getBoolean (GP_TEST, DEF_TEST);
        boolean mmDrivers = prefs.getBoolean (GP_MM_DRIVERS, false);
        // The MIDI-in mode is stored as an int under a resource-defined key and falls back to the
        // resource's off value.
        int midiInStatus = prefs.getInt (getResources ().getString (R.string.GP_MIDIINMODE), getResources ().getInteger (R.integer.GP_MIDI_IN_OFF));
        int guiTextSize = prefs.getInt (getResources ().getString (R.string.GP_TEXTSIZE), getResources ().getInteger (R.integer.GP_TEXTSIZE_DEFAULT));
        // Sizes below 10 fall back to the default, matching the picker's lower bound of 10 in
        // createTextSizeDialog.
        if (guiTextSize < 10) guiTextSize = getResources ().getInteger (R.integer.GP_TEXTSIZE_DEFAULT);
        Button textSizeButton = (Button) findViewById (R.id.TextSizeButt);
        textSizeButton.setText ("" + guiTextSize);
        final Spinner spinnerDevName = (Spinner) findViewById (R.id.deviceNameSpinner);
        final Spinner spinnerBleDevName = (Spinner) findViewById (R.id.BLEdeviceNameSpinner);
        final ArrayList<String> devices = this.getIntent ().getExtras ().getStringArrayList (PROP_DEVICES);
        final ArrayList<String> bleDevices = this.getIntent ().getExtras ().getStringArrayList (PROP_BLE_DEVICES);

        // Cable labels come from a resource array; the position of a label in it is the value
        // saved under GP_CABLEID.
        List asList = Arrays.asList (getResources ().getStringArray (R.array.cables));
        final ArrayList<String> listCables = new ArrayList<> (asList);

        // Adapter shared by the three spinners: it keeps the list and its spinner so the drop-down
        // can mark the currently selected row in red.
        class MyAdapter extends ArrayAdapter<String>{
            ArrayList<String> devices;
            Spinner spinner;
            public MyAdapter(Context context, int textViewResourceId, ArrayList<String> objects, Spinner sp) {
                super(context, textViewResourceId, objects);
                devices = objects;
                spinner = sp;
            }
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                // A fresh row is inflated on each call, so a red background set for the selected
                // row never carries over to a row reused for another position.
                convertView = getLayoutInflater().inflate (android.R.layout.simple_spinner_item, null);
                TextView nameTv = (TextView) convertView.findViewById (android.R.id.text1);
                nameTv.setText (devices.get (position));
                // Compared with the spinner's live selection, so the highlight follows the user's
                // latest pick.
                if (position ==  spinner.getSelectedItemPosition ())
                    convertView.setBackgroundColor (Color.RED);
                return convertView;
            }

        }


        MyAdapter adapter = new MyAdapter (getApplicationContext(), R.layout.settings_spinner_dropdown_item, devices, spinnerDevName);
        spinnerDevName.setAdapter (adapter);

        MyAdapter bleDevicesAdapter = new MyAdapter (getApplicationContext(), R.layout.settings_spinner_dropdown_item, bleDevices, spinnerBleDevName);
        spinnerBleDevName.setAdapter (bleDevicesAdapter);
        Log.i ("SETTINGS", "CURSELDEV: " + MidiCommanderDrawer.currentlySelectedDevice);
        Log.i ("SETTINGS", "CURSELDEV BLE: " + MidiCommanderDrawer.currentlySelectedBLEDevice);


        // Restores the index chosen earlier from the static field; an index outside the list, e.g.
        // 3 with two devices, or any index on an empty list (size - 1 = -1), resets both spinner
        // and field to 0.
        if(MidiCommanderDrawer.currentlySelectedDevice >= 0 &&
                MidiCommanderDrawer.currentlySelectedDevice <= devices.size() -1)
            spinnerDevName.setSelection (MidiCommanderDrawer.currentlySelectedDevice);
        else {
            spinnerDevName.setSelection (0);
            MidiCommanderDrawer.currentlySelectedDevice = 0;
        }
        // Same range check and reset to 0 for the BLE list.
        if(MidiCommanderDrawer.currentlySelectedBLEDevice >= 0 &&
                MidiCommanderDrawer.currentlySelectedBLEDevice <= bleDevices.size() -1) {

            spinnerBleDevName.setSelection(MidiCommanderDrawer.currentlySelectedBLEDevice);
        }
        else {
            spinnerBleDevName.setSelection (0);
            MidiCommanderDrawer.currentlySelectedBLEDevice = 0;
        }





        // Keeps the static index and name in step with the spinner, so the choice outlives this
        // activity and passes the range check above next time.
        spinnerDevName.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener ()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if(devices != null) {
                    MidiCommanderDrawer.currentlySelectedDevice = pos;
                    MidiCommanderDrawer.currentlySelectedDeviceName = devices.get (pos);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Only the BLE index is tracked; no name is stored for BLE devices.
        spinnerBleDevName.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                 MidiCommanderDrawer.currentlySelectedBLEDevice = pos;

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        final Spinner cableSpinner = (Spinner) findViewById (R.id.cableIdSpinner);
        // Custom spinner coloring for the cables
        cableSpinner.setAdapter (new MyAdapter (getApplicationContext(), R.layout.settings_spinner_dropdown_item, listCables, cableSpinner));

        // The stored cable id is used directly as a spinner position; each later pick saves its
        // position with a synchronous commit.
        cableSpinner.setSelection(cableId);
        cableSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener ()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                prefs.edit().putInt(GP_CABLEID, pos).commit ();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        RadioButton rbOff =  (RadioButton) findViewById (R.id.midi_in_off);
        RadioButton rbOn =  (RadioButton) findViewById (R.id.midi_in_on);
        RadioButton rbThru =  (RadioButton) findViewById (R.id.midi_in_thru);
        // Checks the button for a stored mode of 0, 1 or 2; any other value leaves all three
        // unchecked. Changes are saved by onMidiInModeClick, not by a listener set here.
        switch (midiInStatus) {
            case 0:
                rbOff.setChecked (true);
                break;
            case 1:
                rbOn.setChecked (true);
                break;
            case 2:
                rbThru.setChecked (true);
                break;
        }
        // Each switch shows its stored value and then hands toggles to the matching handler, which
        // reads the state back from the switch itself rather than using isChecked.
        Switch sOutgoing = (Switch) findViewById (R.id.outgoing_switch);
        sOutgoing.setChecked (showOutgoing);
        sOutgoing.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onOutgoingClick (buttonView);
            }
        });
        Switch sSendLastDBValues = (Switch) findViewById (R.id.send_last_DB_values_switch);
        sSendLastDBValues.setChecked (sendLastDBValues);
        sSendLastDBValues.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSendLastDBValuesClick (buttonView);
            }
        });
        Switch sTest = (Switch) findViewById (R.id.test_mode_switch);
        sTest.setChecked (test);
        sTest.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onTestModeClick (buttonView);
            }
        });
        Switch sMMDrivers = (Switch) findViewById (R.id.mm_drivers);
        sMMDrivers.setChecked (mmDrivers);
        sMMDrivers.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onMmDriversClick (buttonView);
            }
        });


    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Sends an empty result Intent with RESULT_OK, the same result whether or not anything
        // changed.
        setResult (RESULT_OK, new Intent ());
        finish ();
    }


    /**
     * Like the other switch handlers, casts v to Switch and commits its checked state
     * synchronously; any other view type throws ClassCastException.
     */
    public void onOrientationClick(View v)
    {
        Switch sw = (Switch) v;
        boolean val = sw.isChecked ();
        prefs.edit ().putBoolean (getResources ().getString (R.string.GP_ORIENTATION), val).commit ();
    }
    public void onOutgoingClick(View v)
    {
        Switch sw = (Switch) v;
        boolean val = sw.isChecked ();
        prefs.edit ().putBoolean (GP_OUTGOING, val).commit ();
    }
    public void onSendLastDBValuesClick(View v)
    {
        Switch sw = (Switch) v;
        boolean val = sw.isChecked ();
        prefs.edit ().putBoolean (GP_SEND_LAST_DB_VALUES, val).commit ();
    }

    public void onSendToAllUsbConnectedDevices(View v)
    {
        Switch sw = (Switch) v;
        boolean val = sw.isChecked ();
        prefs.edit ().putBoolean (GP_SEND_TO_ALL_USB_CONNECTED_DEVICE, val).commit ();
    }


    /**
     * Serves all three MIDI-in radio buttons, told apart by view id; it writes only when the
     * clicked one is checked, so the stored mode is always the one now selected, as a
     * resource-defined integer.
     */
    public void onMidiInModeClick(View v)
    {
        RadioButton rb = (RadioButton) v;
        boolean val = rb.isChecked ();
        int id = rb.getId ();
        switch (id) {
            case R.id.midi_in_off:
                if (val) prefs.edit ().putInt (getResources ().getString (R.string.GP_MIDIINMODE), getResources ().getInteger (R.integer.GP_MIDI_IN_OFF)).commit ();
                break;
            case R.id.midi_in_on:
                if (val) prefs.edit ().putInt (getResources ().getString (R.string.GP_MIDIINMODE), getResources ().getInteger (R.integer.GP_MIDI_IN_ON)).commit ();
                break;
            case R.id.midi_in_thru:
                if (val) prefs.edit ().putInt (getResources ().getString (R.string.GP_MIDIINMODE), getResources ().getInteger (R.integer.GP_MIDI_IN_THRU)).commit ();
                break;
        }
    }
    public void onTestModeClick(View v)
    {
        Switch sw = (Switch) v;
        boolean val = sw.isChecked ();
        prefs.edit ().putBoolean (GP_TEST, val).commit ();
    }
    /**
     * Turning native drivers on needs the platform MIDI feature: with it, the global flag is set
     * and the tabbed screen switches to those drivers; without it, the switch is reverted, val
     * becomes false and only the flag is cleared. Turning off clears the flag and restores the
     * older drivers.
     */
    public void onMmDriversClick(View v)
    {
        Switch sw = (Switch) v;
        boolean val = sw.isChecked ();
        if(val) {
            if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
                GenericUtils.setIsNativeMIDIinUse(true);
                Toast.makeText(this, R.string.using_mm_drivers_toast, Toast.LENGTH_LONG).show();
                MidiCommanderDrawer.getMidiCommanderTabbed().setUpMMDrivers();

            }else {
                sw.setChecked(false);
                val = false;
                GenericUtils.setIsNativeMIDIinUse(false);
                Toast.makeText(this, R.string.no_mm_drivers_toast, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            GenericUtils.setIsNativeMIDIinUse(false);
            Toast.makeText(this, R.string.not_using_mm_drivers_toast, Toast.LENGTH_LONG).show();
            MidiCommanderDrawer.getMidiCommanderTabbed().setUpOldMidiDrivers();
        }
        // Saves with apply(), asynchronously, unlike the commit() of the other handlers, then
        // closes the screen through onBackPressed with RESULT_OK.
        prefs.edit ().putBoolean (GP_MM_DRIVERS, val).apply ();
        onBackPressed();
    }

    /**
     * Opens a picker limited to 10..26 seeded from the button's text; a confirmed value updates
     * the button and is committed under the text-size key.
     */
    public void createTextSizeDialog(View p) //setting the GUI text size
    {
        ValuePickerFragment dialog = new ValuePickerFragment();
        final Button b = (Button) p;
        // The button text holds the current size as set in onCreate or by the listener below;
        // negatives are clamped to 0 before seeding the picker.
        int val = Math.max (0, Integer.parseInt (b.getText ().toString ()));
        dialog.init (getResources ().getString (R.string.chooseTextSize), 10, 26, val, new ValuePickerFragment.Listener ()
        {
            @Override
            public void acknowledge(int val) {
                b.setText ("" + val);
                prefs.edit ().putInt (getResources ().getString (R.string.GP_TEXTSIZE), val).commit ();
            }
        });
        dialog.show(getFragmentManager(), "TextSizeDialogFragment");
    }

}
