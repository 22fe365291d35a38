/*
 * Shows a paged grid of rotary knobs and a row of preset buttons, each knob sending MIDI data to
 * the USB, BLE or other outputs held in its preferences. onCreateView posts a setup task that
 * calls addPresets and then addRotaries. Page changes, picker dialogs, background preference edits
 * and activity results all end in loadPreferences, which clears and rebuilds both rows from the
 * shared preferences. Each knob's settings live under keys built as current prefix + ROT_PREFIX +
 * knob number + field name, and each preset stores per-knob values under ROT_SETUP_PREFIX keys.
 * Context menus on preset buttons, the settings button and the knobs route through group ids and
 * item order to labelling, saving, recalling, linking, copying, moving and resetting those keys.
 */
package it.ixretix.midicontroller.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.ixretix.midicontroller.ButtonConfigureMidiOutFragment;
import it.ixretix.midicontroller.DrRotConfigureActivity;
import it.ixretix.midicontroller.MidiCommanderDrawer;
import it.ixretix.midicontroller.R;
import it.ixretix.midicontroller.ValuePickerFragment;
import it.ixretix.midicontroller.graphics.ActualFragmentScreenSize;
import it.ixretix.midicontroller.graphics.RoundKnobButton;
import it.ixretix.midicontroller.graphics.Util;
import it.ixretix.midicontroller.midi.KnobSpec;
import it.ixretix.midicontroller.midi.MidiPreferencesData;
import it.ixretix.midicontroller.midi.MyMMmidiSender;
import it.ixretix.midicontroller.midi.RotDrawbSetupSpec;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import jp.kshoji.driver.midi.device.MidiOutputDevice;

public class RotaryFragment extends Fragment {

    /**
     * Group ids that tell onContextItemSelected which kind of view opened the menu: a preset
     * button, the settings image button, or a knob.
     */
    final private static int ROTARY_FRAGMENT_PRESET_CONTEXT_MENU = 21;
    final private static int ROTARY_FRAGMENT_PLUSB_CONTEXT_MENU = 22;
    final private static int ROTARY_FRAGMENT_KNOB_CONTEXT_MENU = 23;
    LayoutInflater inflater;
    /**
     * Read from a static accessor when the fragment object is constructed, so that activity must
     * already exist at that point; sharedPrefs on the next line is read from it at the same
     * moment.
     */
    final MidiCommanderDrawer activity = MidiCommanderDrawer.getMidiCommanderTabbed();
    SharedPreferences sharedPrefs = activity.sharedPrefs;
    GridLayout grid;

    private MidiOutputDevice midiOutputDeviceUSB = null;
    private jp.kshoji.blemidi.device.MidiOutputDevice midiOutputDeviceBLE = null;
    private MyMMmidiSender mmInputPort = null;

    /**
     * NROT is the total knob count and is refreshed from activity.nrotarys() on every addRotaries
     * call; NROT_PRESETS is fixed by an integer resource.
     */
    int NROT, NROT_PRESETS;
    /**
     * One-based page index. Page p shows knobs maxShownRotarys*(p-1)+1 through
     * min(p*maxShownRotarys, nrotarys).
     */
    private int currentPageRotarys;
    TextView pageNLabel;
    ImageButton minusPageButton, plusPageButton;
    /**
     * One entry per preset button, indexed by preset number minus one. Each entry holds the button
     * and flags for whether the preset has stored knob values and whether it has a linked page.
     */
    RotDrawbSetupSpec[] presetIds;
    /**
     * Holds every knob, shown or not, indexed by knob number minus one. This lets presets read and
     * update knobs on pages that are not currently displayed.
     */
    KnobSpec[] rotKnobs;
    /**
     * Groups the same KnobSpec objects by the controller type taken from their preferences;
     * replaced with an empty array on every addRotaries call.
     */
    public SparseArray <LinkedList <KnobSpec>> knobs;
    LinearLayout rotPresetsLinear;
    int selectedPreset;
    /**
     * A MenuItem only carries the view id and an order value, so the preset button that opened the
     * menu is kept here for the selection handler.
     */
    private Button contextButton;
    private int contextKnobId;
    /**
     * Static, so it is shared by every instance. Each message passes it to Util.addToast and
     * stores whatever comes back.
     */
    private static Toast myToast;
    /**
     * ROT_PREFIX is set in onCreateView and is used both to build knob keys and inside the
     * key-matching patterns of MoveCopyResetKnobTask.
     */
    String DB_PREFIX, ROT_PREFIX;
    ImageButton settingsButtonR;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ROT FRAG", "GIOGIO INIZIO ONCREATEVIEW");

        // Kept because addRotaries inflates one rotary_layout per knob long after this method has
        // returned.
        this.inflater = inflater;

        NROT = activity.nrotarys();
        NROT_PRESETS = this.getResources().getInteger(R.integer.NROTARY_PRESETS);
        ROT_PREFIX = this.getResources().getString(R.string.ROT_PREFIX);
        // Sized once here. addPresets overwrites every slot each time it runs.
        presetIds = new RotDrawbSetupSpec [ NROT_PRESETS ];


        selectedPreset = -1;
        view = inflater.inflate(R.layout.rotarys_layout, null);
        grid = (GridLayout)view.findViewById(R.id.grid);
        currentPageRotarys = 1;

        final View v = view;


        // The rest of the setup is posted on the view rather than run inline. addRotaries
        // subtracts rotRelativeLayout.getHeight(), which stays zero until the view has been laid
        // out. The isAdded check skips all of this if the fragment was detached before the task
        // ran.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    TextView presetsText = (TextView) v.findViewById(R.id.presetsText);
                    presetsText.setText(getResources().getString(R.string.presets));
                    rotPresetsLinear = (LinearLayout) v.findViewById(R.id.rotPresetsLinear);
                    // Must run before addRotaries, which reads rotPresetsLinear's height in its
                    // log line and would fail if the field were still null.
                    addPresets();

                    pageNLabel = (TextView) v.findViewById(R.id.pageNLabel);
                    // Label reads current/total, where total = ceil(nrotarys / maxShownRotarys).
                    // For example, 10 knobs at 4 per page gives 1/3.
                    pageNLabel.setText(currentPageRotarys + "/" + (int) Math.ceil((double) activity.nrotarys() / (double) (activity.maxShownRotarys())));

                    minusPageButton = (ImageButton) v.findViewById(R.id.minusButton);
                    plusPageButton = (ImageButton) v.findViewById(R.id.plusButton);

                    settingsButtonR = (ImageButton) v.findViewById(R.id.settingsButtonR);
                    // Only the settings button is registered for a context menu. A plain click on
                    // it opens the same menu through showContextMenu.
                    registerForContextMenu(settingsButtonR);
                    minusPageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickMinusB(v);
                        }
                    });
                    plusPageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickPlusB(v);
                        }
                    });
                    settingsButtonR.setOnClickListener(new View.OnClickListener() {


                        @Override
                        public void onClick(View v) {
                            v.showContextMenu();
                        }
                    });

                    // The page and settings buttons must be looked up before this call, since
                    // addRotaries sets their visibility. onEditChanged then reapplies the
                    // edit-mode rules to them.
                    addRotaries(grid);
                    onEditChanged();
                }
            }
        },10);
        Log.i("ROT FRAG", "GIOGIO FINE ONCREATEVIEW");
        return view;
    }

    /**
     * There is no bounds check here. The page only stays in range because onEditChanged and
     * addRotaries hide the minus button on page 1, hide the plus button on the last page, and hide
     * both in edit mode.
     */
    public void clickMinusB(View view) {
        currentPageRotarys--;
        // Rebuilds the knobs and presets for the new page and updates the label.
        loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
    }

    public void clickPlusB(View view) {
        currentPageRotarys++;
        loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
    }

    /**
     * Applies the edit-mode visibility rules. While editing, only the settings button is shown;
     * otherwise the label is shown and each page button appears only when there is a page in its
     * direction.
     */
    public void onEditChanged() {
        // The buttons are assigned inside the posted setup task, so a call that arrives before
        // that task has run does nothing.
        if (plusPageButton == null)
            return;
        Log.i("ROT FRAG", "GIOGIO ON EDIT CHANGED uno");
        Log.i("ROT FRAG", "KKLL due.uno");
        if (MidiCommanderDrawer.isEditOn()) {
            plusPageButton.setVisibility(View.INVISIBLE);
            settingsButtonR.setVisibility(View.VISIBLE);
            pageNLabel.setVisibility(View.INVISIBLE);
            minusPageButton.setVisibility(View.INVISIBLE);

            Log.i("ROT FRAG", "KKLL tre");
        } else {
            Log.i("ROT FRAG", "KKLL quattro");
            // Last knob number on this page. It equals nrotarys only on the final page; for
            // example, page 3 of 10 knobs at 4 per page gives min(12, 10) = 10.
            int lastPlusOne = Math.min(currentPageRotarys*activity.maxShownRotarys(), activity.nrotarys());
            settingsButtonR.setVisibility(View.INVISIBLE);
            pageNLabel.setVisibility(View.VISIBLE);
            if (lastPlusOne == activity.nrotarys())
                plusPageButton.setVisibility(View.INVISIBLE);
            else
                plusPageButton.setVisibility(View.VISIBLE);
            Log.i("ROT FRAG", "GIOGIO KKLL cinque");
            // The first knob number on the page is greater than 1 exactly when the page is past
            // the first one.
            if ((currentPageRotarys-1) *activity.maxShownRotarys()+1 > 1)
                minusPageButton.setVisibility(View.VISIBLE);
            else
                minusPageButton.setVisibility(View.INVISIBLE);
        }

        Log.i("ROT FRAG", "GIOGIO ON EDIT CHANGED cinque.uno");

    }

    /**
     * Lays out the knob grid for the current page and rebuilds rotKnobs and knobs for every knob.
     * The available area comes from ActualFragmentScreenSize minus the header's height. The grid
     * shape aims for cells of roughly 2:3, and the knob side is the smaller cell dimension. Each
     * knob takes its MIDI settings from MidiPreferencesData and its stored position from the
     * CURRENT_ROT_VALUE key. Only knobs on the current page are added to the grid and given
     * listeners.
     */
    private void addRotaries(GridLayout grid) {
        ActualFragmentScreenSize actualSize = new ActualFragmentScreenSize();
        actualSize.getActualScreenSize(activity, 1);
        int rotaryWidth = actualSize.screenWidth;
        int rotaryHeight = actualSize.screenHeight;
        boolean land = actualSize.land;

        Log.i("ROT FRAG", "SIZE KNOB R: " + rotaryWidth + "," + rotaryHeight);
        double rot_scale = ((double)rotaryHeight);
        // In landscape, only 80% of the reported height is used.
        if (land)
            rot_scale *= 0.8;
        RelativeLayout rotRelativeLayout = (RelativeLayout) view.findViewById(R.id.relative);
        // Subtracts the header layout's current height, which is why this method has to run after
        // the view has been laid out.
        rotaryHeight = (int) rot_scale - rotRelativeLayout.getHeight();

        Log.i("ROT FRAG", "SIZE KNOB: RelativeH " + rotRelativeLayout.getHeight() + " -- PresetsH " + rotPresetsLinear.getHeight() + " -- " + MidiCommanderDrawer.buttonsFragment.relativeHeight);
        double ratio = ((double) rotaryWidth) / ((double) rotaryHeight);
        // Rows = round(sqrt(maxShown * 2/3 / ratio)), at least 1. For example, a 1000x600 area
        // with 12 knobs gives ratio 1.667, then 8 / 1.667 = 4.8, sqrt 2.19, so 2 rows; 12 / 2 then
        // gives 6 columns.
        int nRows = Math.max(1, (int) Math.round(Math.sqrt((((double) activity.maxShownRotarys()) * (2.0 / 3.0)) / ratio)));
        int nCols = Math.max(1, (int) Math.round(((double) activity.maxShownRotarys()) / (double) nRows));


        Log.i("ROT", "SIZE KNOB R first: " + ratio + " C: " + nCols + " R: " + nRows + "maxShown: " + activity.maxShownRotarys());

        // Rounding can leave fewer cells than knobs. For example, 7 knobs in 3 rows gives
        // round(2.33) = 2 columns and only 6 cells; landscape then adds a row (4x2) and portrait
        // adds a column (3x3).
        if ((nCols * nRows) < activity.maxShownRotarys()) {
            if (land)
                nRows += 1;
            else
                nCols = nCols + 1;
        }
        // cell sizes use integer division before scaling
        int knobWidth = (int)((double)(rotaryWidth / nCols) / Math.max(1.0, (2.0/3.0)));
        int knobHeight = (int)((double)(rotaryHeight / nRows) * Math.min(1.0, (2.0/3.0)));

        Log.i("ROT", "R: " + ratio + " C: " + nCols + " R: " + nRows + " " + knobWidth + "," + knobHeight);
        // Takes the smaller of the two sizes. In the 1000x600 example: width 1000/6 = 166 is
        // divided by 1, and height 600/2 = 300 times 2/3 gives 200, so the knob side is 166.
        int knobDiameter = Math.min(knobWidth, knobHeight);
        knobDiameter = Math.min(knobDiameter, knobDiameter);
        knobDiameter = Math.min(knobDiameter, knobHeight);
        grid.setColumnCount(nCols);
        grid.setRowCount(nRows);



        Log.i("ROT FRAG", "SIZE KNOB R: WIDTH -- HEIGHT -- SIDE: " + rotaryWidth + " - " + rotaryHeight + " - " + knobDiameter);
        // NROT is refreshed here, so a count changed through the picker takes effect on the next
        // rebuild. Both collections are created anew rather than appended to.
        rotKnobs = new KnobSpec [NROT = activity.nrotarys()];
        knobs = new SparseArray <>(NROT);

        String prefix = MidiCommanderDrawer.currentPreferencePrefix + this.getResources().getString(R.string.ROT_PREFIX);

        // Inclusive range of knob numbers shown on this page, using the same formula as
        // onEditChanged.
        int firstOne = activity.maxShownRotarys() * (currentPageRotarys-1) + 1;
        int lastOne = Math.min(currentPageRotarys*activity.maxShownRotarys(), activity.nrotarys());

        if (firstOne == 1)
            minusPageButton.setVisibility(View.INVISIBLE);
        else
            minusPageButton.setVisibility(View.VISIBLE);
        if (lastOne == activity.nrotarys())
            plusPageButton.setVisibility(View.INVISIBLE);
        else
            plusPageButton.setVisibility(View.VISIBLE);

        // Edit mode overrides the page-button choice just made above.
        if (MidiCommanderDrawer.isEditOn()) {
            plusPageButton.setVisibility(View.INVISIBLE);
            minusPageButton.setVisibility(View.INVISIBLE);
            settingsButtonR.setVisibility(View.VISIBLE);
            pageNLabel.setVisibility(View.INVISIBLE);
        } else {
            pageNLabel.setVisibility(View.VISIBLE);
            settingsButtonR.setVisibility(View.INVISIBLE);
        }

        Log.i("ROT FRAG", "GIOGIO PRIMA DI INSERIMENTO ROT....");

        // Builds all NROT knobs even though only one page of them is shown. This way rotKnobs has
        // an entry for every knob number used by presets.
        for (int j = 1; j <= NROT; j++) {

            Log.i("ROT FRAG", "GIOGIO INSERIMENTO ROT...." + j + " di " + NROT);


            String thisPref = prefix + j;

            MidiPreferencesData midiPrefData = new MidiPreferencesData(thisPref, sharedPrefs, activity);

            String ck = prefix + j + this.getResources().getString(R.string.CURRENT_ROT_VALUE);
            // Last stored knob position as a MIDI value, defaulting to 0. It is written by
            // onActionUp and by preset recall.
            int currentValue = activity.sharedPrefs.getInt(ck,0);

            KnobSpec knobsData = new KnobSpec();

            knobsData.ccType = midiPrefData.type;
            knobsData.channel = midiPrefData.channel;
            knobsData.enabled = midiPrefData.enabled;
            knobsData.maxVal = midiPrefData.ccMaxV;

            // Square knob of side knobDiameter; its range is taken from ccMaxV.
            RoundKnobButton rotor01 = new RoundKnobButton(activity, R.drawable.stator, R.drawable
                    .rotoron, R.drawable.rotoroff, midiPrefData.ccMaxV, knobDiameter, knobDiameter);
            knobsData.knob = rotor01;

            View rotLayout = inflater.inflate(R.layout.rotary_layout, null);
            TextView lValue = (TextView) rotLayout.findViewById(R.id.value);
            TextView lRot = (TextView) rotLayout.findViewById(R.id.rotLabel);

            // The view id is the knob number. onCreateContextMenu reads it back into
            // contextKnobId.
            rotor01.setId(j);

            registerForContextMenu(rotor01);

            // Converts the stored value to a percentage. For example, 64 with ccMaxV 127 gives
            // 6400 / 127 = 50.39, which rounds to 50.
            rotor01.setRotorPercentage(Math.round(currentValue * 100.0f / midiPrefData.ccMaxV));

            knobsData.knobValueLabel = lValue;

            final int finalRots = j;
            // Only knobs on the current page are attached to the grid and wired to listeners. The
            // others keep their knob and label objects for presets but never reach the grid.
            if ((j >= firstOne) && (j <= lastOne)) {

                RelativeLayout rl = (RelativeLayout) rotLayout.findViewById(R.id.linear);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout
                        .LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                rl.addView(rotor01, params);

                // An empty color string keeps the layout's own background; otherwise
                // Color.parseColor decodes the stored color.
                if (!midiPrefData.color.isEmpty()){
                    rl.setBackgroundColor(Color.parseColor(midiPrefData.color));
                }
                lValue.setText("" + currentValue);
                lRot.setText(midiPrefData.label);

                final MidiPreferencesData midiPrefDataFinal = midiPrefData;
                final KnobSpec knobsDataFinal = knobsData;
                final int finalCurrentRots = finalRots;

                rotor01.SetListener(new RoundKnobButton.RoundKnobButtonListener() {

                    // Handles a push on the knob. With push enabled it sends either a control
                    // change (ccValue in the ON state, 0 in the OFF state) or, when the PC flag is
                    // nonzero, a program change, to every output present. These settings are
                    // re-read from preferences on each push, so edits take effect without a
                    // rebuild.
                    public void onStateChange(boolean newState) {
                        StringBuilder outMess = new StringBuilder(("" ));

                        String thisPref = MidiCommanderDrawer.currentPreferencePrefix + ROT_PREFIX + finalCurrentRots;
                        String pc_value_str = thisPref + ButtonConfigureMidiOutFragment.PCPREFIX(0);

                        int pc_value = activity.sharedPrefs.getInt(pc_value_str, getResources().getInteger(R.integer.PCDEFAULT));

                        String push_enable_str = thisPref + getResources().getString(R.string.PUSH_ENABLED_PREFIX);
                        boolean push_enable = activity.sharedPrefs.getBoolean(push_enable_str, true);

                        String pc_enable_str = thisPref + getResources().getString(R.string.TOGGLE_PC_ENABLED_PREFIX);
                        int pc_enable = activity.sharedPrefs.getInt(pc_enable_str, 0);

                        String ccType_str = thisPref + getResources().getString(R.string.CCTOGGLETYPE);
                        int ccType = activity.sharedPrefs.getInt(ccType_str, getResources().getInteger(R.integer.CCTOGGLETYPEDEF));
                        String ccValue_str = thisPref + getResources().getString(R.string.CCTOGGLEVALUE);
                        int ccValue = activity.sharedPrefs.getInt(ccValue_str, getResources().getInteger(R.integer.CCTOGGLEVALUEDEF));


                        // The outgoing-message toast is built before the device check below. It
                        // therefore appears even when no output is configured or develop mode is
                        // on.
                        if (activity.globalPrefs.getBoolean("ShowOutgoing", false)) {
                            String labelString = thisPref + getResources().getString(R.string.LABEL);
                            String label = activity.sharedPrefs.getString(labelString, "");

                            if (label.isEmpty())
                                outMess.append(finalCurrentRots + ": ");
                            else
                                outMess.append(label + ": ");
                            if (push_enable) {
                                if (pc_enable == 0) {
                                    if (newState)
                                        outMess.append("TOGGLE: " + ccType + ", ON: " + ccValue + " - ");
                                    else
                                        outMess.append("TOGGLE: " + ccType + ", OFF - ");
                                } else {
                                    outMess.append("PC: " + pc_value + " - ");
                                }
                                outMess = outMess.append("CH: " + knobsDataFinal.channel).append(" " +
                                        getResources().getString(R.string.msgSent));
                                myToast = Util.addToast(myToast, outMess.toString(), activity.getApplicationContext(), Color.RED);
                            }

                        }

                        // Outputs come from midiPrefData, captured when the grid was built, and
                        // are stored in fields shared by all knobs of this fragment.
                        midiOutputDeviceUSB = midiPrefData.getMidiOutputDeviceUSB();
                        midiOutputDeviceBLE = midiPrefData.getMidiOutputDeviceBLE();
                        mmInputPort = midiPrefData.getMmInputPort();

                        // With no output configured, nothing is sent or logged.
                        if ((midiOutputDeviceUSB == null) && (midiOutputDeviceBLE == null) && (mmInputPort == null))
                            return;

                        if (MidiCommanderDrawer.DEVELOP_MODE)
                            return;

                        if (push_enable) {
                            if (pc_enable == 0) {
                                if (newState) {
                                    // Only the USB send takes a cable number, read from the global
                                    // CableID preference with a default of 0.
                                    if (midiOutputDeviceUSB != null)
                                        midiOutputDeviceUSB.sendMidiControlChange(activity.globalPrefs.getInt("CableID", 0), knobsDataFinal.channel, ccType, ccValue);
                                    if (midiOutputDeviceBLE != null)
                                        midiOutputDeviceBLE.sendMidiControlChange(knobsDataFinal.channel, ccType, ccValue);
                                    if (mmInputPort != null)
                                        mmInputPort.sendMidiControlChange(knobsDataFinal.channel, ccType, ccValue);
                                    MidiCommanderDrawer.appendLog(getResources().getString(R.string.extStoragePrefDirname), null,  "TOGGLE -- CH: " + knobsDataFinal.channel + ", Type: " + ccType + ", ON: " + ccValue);
                                } else {
                                    if (midiOutputDeviceUSB != null)
                                        midiOutputDeviceUSB.sendMidiControlChange(activity.globalPrefs.getInt("CableID", 0), knobsDataFinal.channel, ccType, 0);
                                    if (midiOutputDeviceBLE != null)
                                        midiOutputDeviceBLE.sendMidiControlChange(knobsDataFinal.channel, ccType, 0);
                                    if (mmInputPort != null)
                                        mmInputPort.sendMidiControlChange(knobsDataFinal.channel, ccType, 0);
                                    MidiCommanderDrawer.appendLog(getResources().getString(R.string.extStoragePrefDirname), null, "TOGGLE -- CH: " + knobsDataFinal.channel + ", Type: " + ccType + ", OFF");
                                }
                            } else {
                                if (midiOutputDeviceUSB != null)
                                    midiOutputDeviceUSB.sendMidiProgramChange(activity.globalPrefs.getInt("CableID", 0), knobsDataFinal.channel, pc_value);
                                if (midiOutputDeviceBLE != null)
                                    midiOutputDeviceBLE.sendMidiProgramChange(knobsDataFinal.channel, pc_value);
                                if (mmInputPort != null)
                                    mmInputPort.sendMidiProgramChange(knobsDataFinal.channel, pc_value);
                                MidiCommanderDrawer.appendLog(getResources().getString(R.string.extStoragePrefDirname), null,  "PC -- CH: " + knobsDataFinal.channel + ", " + pc_value);
                            }
                        }
                    }

                    // Maps the percentage back to a value, updates the label and sends the value;
                    // it is ignored in edit mode. For example, 50% of 127 is 63.5, which rounds to
                    // 64. Nothing is stored here; onActionUp saves the position when the finger
                    // lifts.
                    public void onRotate(int percentage) {
                        if (MidiCommanderDrawer.isEditOn())
                            return;

                        int ccValue = (Math.round(midiPrefDataFinal.ccMaxV * ((float) percentage / 100.0f)));
                        midiPrefDataFinal.value = ccValue;
                        midiPrefDataFinal.pcDKvalue = ccValue;
                        lValue.setText("" + midiPrefDataFinal.value);
                        midiPrefDataFinal.sendMidiData(finalCurrentRots, 1, activity.globalPrefs, getActivity().getApplicationContext());
                    }

                    // In edit mode, a long press opens the knob's context menu.
                    public void onLongClik(MotionEvent event) {
                        if (MidiCommanderDrawer.isEditOn()) {
                            Log.i("ROT FRAG", "onContext onLongClick");
                            rotor01.showContextMenu();
                        }
                    }

                    // Saves the release position, using the same rounding as onRotate, under the
                    // key that addRotaries reads on the next rebuild.
                    public void onActionUp(int percentage) {
                        if (MidiCommanderDrawer.isEditOn())
                            return;

                        String thisPref = MidiCommanderDrawer.currentPreferencePrefix + ROT_PREFIX + finalCurrentRots;
                        String ck = thisPref + getResources().getString(R.string.CURRENT_ROT_VALUE);
                        activity.sharedPrefs.edit().putInt(ck, (Math.round(midiPrefDataFinal.ccMaxV * ((float) percentage / 100.0f)))).commit();
                    }

                    // Requests to open and close drivers are passed to midiPrefDataFinal, except
                    // in edit mode.
                    public void onOpenDrivers() {
                        if (MidiCommanderDrawer.isEditOn())
                            return;

                        midiPrefDataFinal.openMidiDrivers();
                    }

                    public void onCloseDrivers() {
                        if (MidiCommanderDrawer.isEditOn())
                            return;

                        midiPrefDataFinal.closeMMinputPort();
                    }
                });

                grid.addView(rotLayout);
            }
            // Stored for every knob, whether or not it is shown.
            rotKnobs[j-1] = knobsData;
            // Adds the knob to the list for its type, creating the list when it is the first knob
            // of that type.
            if (knobs.indexOfKey(midiPrefData.type) < 0) {
                LinkedList <KnobSpec> l = new LinkedList<>();
                l.add(knobsData);
                knobs.put(midiPrefData.type, l);
            } else {
                LinkedList <KnobSpec> l = knobs.get(midiPrefData.type);
                l.add(knobsData);
                knobs.put(midiPrefData.type, l);
            }
        }
        Log.i("ROT FRAG", "GIOGIO DOPO INSERIMENTO ROT....");
    }

    /**
     * Builds one button per preset into rotPresetsLinear and refills presetIds. Width is the
     * screen width divided by (NROT_PRESETS + 1); for example, 1080 px with 8 presets gives 120.
     * In landscape the height becomes a tenth of the screen height, capped at the width and raised
     * to at least 40. For example, a height of 720 gives min(120, 72) = 72.
     */
    private void addPresets() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        int buttonw = width / (NROT_PRESETS + 1);
        int buttonh = buttonw;
        if (height < width)
            buttonh = Math.max(40, Math.min(buttonw, height/10));

        String thisPref = MidiCommanderDrawer.currentPreferencePrefix;

        for (int j = 1; j <= NROT_PRESETS; j++) {
            final RotDrawbSetupSpec p = new RotDrawbSetupSpec();
            Button b = new Button(activity);
            // Offsetting the id by 200 keeps preset buttons apart from knob ids 1..NROT.
            // getIndexOf finds presets by this id.
            b.setId(j + 200);
            p.setupButton = b;
            presetIds[j - 1] = p;
            b.setBackgroundResource(R.drawable.db_preset_button_background);
            b.setLayoutParams(new LinearLayout.LayoutParams(buttonw, buttonh));
            b.setPadding(0, 0, 0, 0);
            String prefix = thisPref + this.getResources().getString(R.string.ROT_SETUP_PREFIX) + (j);
            // Key of the stored value for knob 1. The preset counts as saved when this key exists,
            // because setupButtonX writes a key for every knob.
            String saved = prefix + this.getResources().getString(R.string.ROT_SETUP_VALUE) + 1;
            String preset_label_str = prefix + this.getResources().getString(R.string.ROT_SETUP_LABEL);
            // The label defaults to the preset number.
            b.setText(sharedPrefs.getString(preset_label_str, "" + j));
            b.setTextSize(8);
            String linkToPage_str = prefix + this.getResources().getString(R.string.ROT_SETUP_LINK_TO_PAGE);
            // Both flags start false and are set only from the keys present, so each rebuild
            // reflects the current preferences.
            presetIds[j-1].active = false;
            presetIds[j-1].linkToPageActive = false;
            b.setBackgroundResource(R.drawable.db_preset_button_background);
            if (sharedPrefs.contains(saved)) {
                Util.setViewColor(b);
                presetIds[j-1].active = true;
            }
            if (sharedPrefs.contains(linkToPage_str)) {
                Util.setViewColor(b);
                presetIds[j-1].linkToPageActive = true;
            }

            registerForContextMenu(b);
            final int finalJ = j;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click recalls the preset only outside edit mode.
                    if (MidiCommanderDrawer.isEditOn())
                        return;
                    recallButtonX(finalJ);
                }
            });
            rotPresetsLinear.addView(b);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v instanceof Button) {
            // Remembers the preset button, because labelButtonX and the other handlers need the
            // Button itself.
            contextButton = (Button) v;
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.setHeaderTitle(this.getResources().getString(R.string.choose_action));
            menu.add(ROTARY_FRAGMENT_PRESET_CONTEXT_MENU, v.getId(), 0, this.getResources().getString(R.string.rot_db_preset_name));
            menu.add(ROTARY_FRAGMENT_PRESET_CONTEXT_MENU, v.getId(), 5, this.getResources().getString(R.string.save_rotary_preset));
            menu.add(ROTARY_FRAGMENT_PRESET_CONTEXT_MENU, v.getId(), 10, this.getResources().getString(R.string.link_this_page_preset));
            menu.add(ROTARY_FRAGMENT_PRESET_CONTEXT_MENU, v.getId(), 15, this.getResources().getString(R.string.reset));
        }
        if (v instanceof ImageButton) {
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.add(ROTARY_FRAGMENT_PLUSB_CONTEXT_MENU, v.getId(), 0, activity.getResources().getString(R.string.changeNRotarys));
            menu.add(ROTARY_FRAGMENT_PLUSB_CONTEXT_MENU, v.getId(), 10, activity.getResources().getString(R.string.setMaxRPerPage));
        }

        if (v instanceof RoundKnobButton) {
            Log.i("ROT FRAG", "onContext RoundKnob");
            // Knob number, taken from the id set in addRotaries.
            contextKnobId =v.getId();
            super.onCreateContextMenu(menu, v, menuInfo);
            menu.setHeaderTitle(activity.getResources().getString(R.string.choose_action));
            menu.add(ROTARY_FRAGMENT_KNOB_CONTEXT_MENU, v.getId(), 0, activity.getResources().getString(R.string.modify));
            menu.add(ROTARY_FRAGMENT_KNOB_CONTEXT_MENU, v.getId(), 10, activity.getResources().getString(R.string.copy_to));
            menu.add(ROTARY_FRAGMENT_KNOB_CONTEXT_MENU, v.getId(), 20, activity.getResources().getString(R.string.move_to));
            menu.add(ROTARY_FRAGMENT_KNOB_CONTEXT_MENU, v.getId(), 30, activity.getResources().getString(R.string.reset));

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == ROTARY_FRAGMENT_PLUSB_CONTEXT_MENU) {
            int itemId = item.getOrder();
            if (itemId == 0) {
                createRotarysPerPageDialog(0);
                return true;
            }
            if (itemId == 10) {
                createRotarysPerPageDialog(10);
                return true;
            }
        }
        if (item.getGroupId() == ROTARY_FRAGMENT_PRESET_CONTEXT_MENU) {
            int itemId = item.getOrder();
            switch (itemId) {
                case 0:
                    labelButtonX(contextButton);
                    return true;
                case 5:
                    setupButtonX(contextButton);
                    return true;
                case 10:
                    linkToPageButtonX(contextButton);
                    return true;
                case 15:
                    resetButtonX(contextButton);
                    return true;
                default:
                    return false;
            }
        }
        if (item.getGroupId() == ROTARY_FRAGMENT_KNOB_CONTEXT_MENU) {
            int itemId = item.getOrder();
            switch (itemId) {
                case 0:
                    configureRotary(contextKnobId);
                    return true;
                case 10:
                    copyMoveToClick(contextKnobId, 0);
                    return true;
                case 20:
                    copyMoveToClick(contextKnobId, 1);
                    return true;
                case 30:
                    // Reset has no target knob: the arguments are source knob, -1 and operation 2.
                    new MoveCopyResetKnobTask().execute(contextKnobId, -1, 2);
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }


    /**
     * Opens a number picker starting at 1. mItem 0 edits the total knob count, up to MAX_N_ROTS.
     * mItem 10 edits knobs per page, up to the smaller of MAX_SHOW_N_ROTS and the current count.
     * Any other mItem leaves the range at 1..0 with an empty title.
     */
    public void createRotarysPerPageDialog(int mItem) {

        ValuePickerFragment newFragment = new ValuePickerFragment();
        String title = "";
        int maxv = 0;
        int current_value = 0;

        if (mItem == 0) {
            maxv = this.getResources().getInteger(R.integer.MAX_N_ROTS);
            current_value = activity.nrotarys();
            title = getString(R.string.changeNRotarys);
        }

        if (mItem == 10) {
            maxv = Math.min(this.getResources().getInteger(R.integer.MAX_SHOW_N_ROTS),
                    activity.nrotarys());
            current_value = activity.maxShownRotarys();
            title = getString(R.string.setMaxRPerPage);
        }


        newFragment.init(title, 1, maxv, current_value,
                new ValuePickerFragment.Listener() {
                    @Override
                    public void acknowledge(int reqKey) {
                        if (mItem == 0) {
                            // Stored under the current preference prefix.
                            activity.sharedPrefs.edit().putInt(MidiCommanderDrawer.currentPreferencePrefix + activity.getResources().getString(R.string.NROTARYS_PREFIX), reqKey).commit();
                            // A smaller count may end before the current page.
                            currentPageRotarys = 1;
                        }
                        if (mItem == 10) {
                            activity.sharedPrefs.edit().putInt(MidiCommanderDrawer.currentPreferencePrefix + activity.getResources().getString(R.string.MAXSHOW_NROTARYS_PREFIX), reqKey).commit();
                            // Changing the page size shifts which knobs each page holds, so the
                            // view returns to page 1.
                            currentPageRotarys = 1;
                        }
                        // Rebuilds with the new count or page size.
                        loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
                    }
                });

        newFragment.show(getFragmentManager(), "MaxRotarysPerPageDialogFragment");
    }


    /**
     * Recalls the given preset. It first marks that preset as pressed and gives the other saved or
     * linked presets the normal set color. It then applies the stored knob values if the preset
     * has them, and jumps to the linked page if it has one.
     */
    public void recallButtonX(int number) {
        String thisPref = MidiCommanderDrawer.currentPreferencePrefix;
        String prefix = thisPref + this.getResources().getString(R.string.ROT_SETUP_PREFIX) + (number);
        String prefixROT = thisPref + this.getResources().getString(R.string.ROT_PREFIX);
        StringBuilder retStr = new StringBuilder("Preset " + number + ": ");
        int i;

        for (i = 1; i <= NROT_PRESETS; i++) {
            if (presetIds[i-1].active || presetIds[i-1].linkToPageActive) {
                if (i == number) {
                    Util.setViewBackground(presetIds[number - 1].setupButton, R.drawable.db_preset_button_set_pressed);
                } else {
                    Util.setViewColor(presetIds[i-1].setupButton);
                }
            }
        }

        boolean sent = false;
        if (presetIds[number-1].active) {
            // For each knob, the stored value (0 when absent) becomes the current value, the knob
            // position and the label. Only knobs that actually have a stored key are sent.
            for (i = 1; i <= NROT; i++){
                String prefN = prefixROT + i;
                MidiPreferencesData tmpValue = new MidiPreferencesData(prefN, sharedPrefs, activity);
                String saved = prefix + this.getResources().getString(R.string.ROT_SETUP_VALUE) + i;
                int lst = sharedPrefs.getInt(saved,0);
                String crv = prefixROT + i + this.getResources().getString(R.string.CURRENT_ROT_VALUE);
                sharedPrefs.edit().putInt(crv,lst).commit();
                tmpValue.value = lst;
                tmpValue.nrpnValue = lst;
                tmpValue.pcDKvalue = lst;
                KnobSpec tmpRotor = rotKnobs[i-1];

                // For example, 100 with a maxVal of 127 gives 78.74, rounded to 79%; the label
                // then shows round(0.79 * 127) = 100.
                int rotPercentage = Math.round(lst * 100.0f / tmpRotor.maxVal);

                tmpRotor.knob.setRotorPercentage(rotPercentage);
                tmpRotor.knobValueLabel.setText("" + Math.round(((float)rotPercentage/100.0f)*(float)tmpRotor.maxVal));

                if (sharedPrefs.contains(saved)) {
                    sent = true;
                    // Drivers are opened before each send.
                    tmpValue.openMidiDrivers();
                    tmpValue.sendMidiData(i, 1, activity.globalPrefs, getActivity().getApplicationContext());
                }
            }
        }

        if (presetIds[number-1].linkToPageActive) {
            String linkToPage_str = prefix + this.getResources().getString(R.string.ROT_SETUP_LINK_TO_PAGE);

            int nPage = sharedPrefs.getInt(linkToPage_str, -1);
            // -1 is the default returned when no page is stored.
            if (nPage == -1) {
                myToast = Util.addToast(myToast, this.getResources().getString(R.string.invalidPageNumber), activity.getApplicationContext(), Color.RED);
                return;
            }

            // Pages past ceil(nrotarys / maxShown) are rejected; for example, page 4 is rejected
            // when 10 knobs at 4 per page make 3 pages. Both checks return before the SENT toast
            // is shown.
            if (nPage > Math.ceil((double) activity.nrotarys() / (double) (activity.maxShownRotarys()))) {
                myToast = Util.addToast(myToast, this.getResources().getString(R.string.invalidPageNumber), activity.getApplicationContext(), Color.RED);
                return;
            }
            currentPageRotarys = nPage;
            // Only a page link rebuilds the grid. A recall of values only updates the existing
            // knobs in place.
            loadPreferences(thisPref);
        }
        // The toast appears only when at least one knob was sent and ShowOutgoing is on.
        if (sent && activity.globalPrefs.getBoolean("ShowOutgoing", false)) {
            retStr = retStr.append("SENT!");
            myToast = Util.addToast(myToast, retStr.toString(), activity.getApplicationContext(), Color.RED);
        }
    }

    /**
     * Asks for a new preset label of at most 6 characters. On Ok, it stores the label and rebuilds
     * the preset row so the button shows it.
     */
    public void labelButtonX(Button button) {
        // Index found from the button id. The button came from presetIds through the context menu,
        // so the id is found.
        int index = getIndexOf(button.getId(), presetIds);

        String prefix = MidiCommanderDrawer.currentPreferencePrefix+this.getResources().getString(R.string.ROT_SETUP_PREFIX)+(index+1);
        final String preset_label_str =prefix+getResources().getString(R.string.ROT_SETUP_LABEL);

        String currentName = button.getText().toString();

        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(this.getResources().getString(R.string.rot_db_preset_name));
        alert.setMessage(this.getResources().getString(R.string.choose_rot_db_preset_name));

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});

        input.setText(currentName);

        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String presetLabel = input.getText().toString();
                sharedPrefs.edit().putString(preset_label_str, presetLabel).commit();

                // Clearing first stops addPresets from appending a second row of buttons.
                rotPresetsLinear.removeAllViews();
                addPresets();

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }


    /**
     * Links the preset to the page currently shown; recallButtonX will jump to that page.
     */
    private void linkToPageButtonX(Button b) {
        int i = getIndexOf(b.getId(), presetIds);
        String thisPref = MidiCommanderDrawer.currentPreferencePrefix;
        String prefix = thisPref + this.getResources().getString(R.string.ROT_SETUP_PREFIX) + (i+1);
        String linkToPage_str = prefix + this.getResources().getString(R.string.ROT_SETUP_LINK_TO_PAGE);
        sharedPrefs.edit().putInt(linkToPage_str, currentPageRotarys).commit();
        presetIds[i].linkToPageActive = true;
        Util.setViewColor(b);
        myToast = Util.addToast(myToast, this.getResources().getString(R.string.drawbar_preset_saved), getActivity(), Color.RED);
    }


    /**
     * Saves every knob's position into the preset, converting the percentage back to a value. For
     * example, 50% of 127 stores round(63.5) = 64. It does nothing in edit mode.
     */
    private void setupButtonX(Button b) {
        if (MidiCommanderDrawer.isEditOn())
            return;
        int i = getIndexOf(b.getId(), presetIds);
        String thisPref = MidiCommanderDrawer.currentPreferencePrefix;
        String prefix = thisPref + this.getResources().getString(R.string.ROT_SETUP_PREFIX) + (i+1);

        for (int j = 1; j <= NROT; j++){
            String saved = prefix + this.getResources().getString(R.string.ROT_SETUP_VALUE) + j;
            KnobSpec tmp = rotKnobs[j-1];
            int value = tmp.knob.getRotorPercentage();
            sharedPrefs.edit().putInt(saved, Math.round(tmp.maxVal * ((float)value/100.0f))).commit();
        }
        presetIds[i].active = true;
        Util.setViewColor(b);
        myToast = Util.addToast(myToast, this.getResources().getString(R.string.drawbar_preset_saved), getActivity(), Color.RED);
    }


    /**
     * Removes the preset's knob values, page link and label in a single commit. It then restores
     * the button's default number and background.
     */
    private void resetButtonX(Button b) {
        int i = getIndexOf(b.getId(), presetIds);
        String thisPref = MidiCommanderDrawer.currentPreferencePrefix;
        String prefix = thisPref+this.getResources().getString(R.string.ROT_SETUP_PREFIX)+(i+1);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        for (int j = 1; j <= NROT; j++){
            String saved = prefix + this.getResources().getString(R.string.ROT_SETUP_VALUE) + j;
            editor.remove(saved);
        }
        String linkToPage_str = prefix + this.getResources().getString(R.string.ROT_SETUP_LINK_TO_PAGE);
        editor.remove(linkToPage_str);
        String preset_label_str = prefix + this.getResources().getString(R.string.ROT_SETUP_LABEL);
        editor.remove(preset_label_str);
        editor.commit();
        b.setText(""+(i+1));
        presetIds[i].active = false;
        presetIds[i].linkToPageActive = false;
        b.setBackgroundResource(R.drawable.db_preset_button_background);
    }


    /**
     * Linear search by view id; returns -1 if no preset button has that id.
     */
    public int getIndexOf(int i, RotDrawbSetupSpec [] in) {
        for (int j = 0; j < in.length; j++) {
            if (in[j].setupButton.getId() == i)
                return j;
        }
        return -1;
    }



        /**
         * Asks for a destination knob and then runs MoveCopyResetKnobTask with operation r: 0 to
         * copy, 1 to move. The picker spans 1..nrotarys, shows labels Knob 1..Knob NROT, and
         * starts at the source knob.
         */
        public void copyMoveToClick(int i, int r) {
            final int from = i;
            final int operation = r;

            ValuePickerFragment newFragment = new ValuePickerFragment();
            String title = "";
            int minv = 1;
            int maxv = activity.nrotarys();
            int current_value = from;
            String[] vals = new String[NROT];
            for (int k = 0; k < vals.length; k++)
                vals[k] = "Knob " + (k+1);

            if (r == 0)
                title = activity.getResources().getString(R.string.choose_destination_copy) + " " + from;
            else
                title = activity.getResources().getString(R.string.choose_destination_move) + " " + from + " " + activity.getResources().getString(R.string.choose_destination_move_extra);

            newFragment.init(title, minv, maxv, current_value, vals, new ValuePickerFragment.Listener() {
                @Override
                public void acknowledge(int reqKey) {
                    final int to = reqKey;
                    new MoveCopyResetKnobTask().execute(from, to, operation);
                }
            });

            newFragment.show(getActivity().getFragmentManager(), "CopyButtonDialogFragment");
        }


    /**
     * Copies, moves or resets a knob's preferences off the UI thread, behind a progress dialog
     * that cannot be cancelled, then rebuilds the view in onPostExecute. The parameters are source
     * knob, target knob and operation.
     */
    private class MoveCopyResetKnobTask extends AsyncTask <Integer, String, Integer> {
        ProgressDialog progDailog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(activity);
            progDailog.setMessage(activity.getResources().getString(R.string.please_wait));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
        @Override
        protected Integer doInBackground(Integer... params) {
            int from = params[0];
            int to = params[1];
            int operation = params[2]; // copy = 0, move = 1, reset = 2;

            // Reads come from activity.sharedPrefs, while all writes go through this editor on the
            // named preferences file.
            SharedPreferences appPrefs = activity.getSharedPreferences("it.ixretix.midiController.Preferences", Context
                    .MODE_PRIVATE);
            SharedPreferences.Editor editor = appPrefs.edit();

            if ((operation == 0) || (operation == 1)) {
                // The source and target are the same knob, so there is nothing to do.
                if (from == to)
                    return operation;

                SharedPreferences prefs = activity.sharedPrefs;
                Map<String, ?> keys = prefs.getAll();
                String fromString = Integer.toString(from);
                String toString = Integer.toString(to);

                Map <String, Object> newKeys = new HashMap<>();

                // First pass: every target key is queued for removal, and its value is kept in
                // newKeys under the matching source key name. Keys are split on '*', and the part
                // before it plus '*' must equal the current prefix. The pattern requires a capital
                // letter right after the number, so knob 1 does not match knob 12's keys.
                for(Map.Entry<String, ?> entry : keys.entrySet()){
                    String key = entry.getKey();
                    String [] prefName = key.split(Pattern.quote("*"));
                    if (((prefName[0] + "*").equals(MidiCommanderDrawer.currentPreferencePrefix)) && (prefName[1].matches("" + ROT_PREFIX + toString + "[A-Z].*"))) {
                        Log.i("BUTT FRAG", "BBB prefName[0] -- prefName[1]: " + prefName[0] + " -- " + prefName[1]);
                        // Replaces the first occurrence of the target number in the key name with
                        // the source number.
                        String newKey = prefName[1].replaceFirst(toString, fromString);
                        newKeys.put(MidiCommanderDrawer.currentPreferencePrefix + newKey, entry.getValue());
                        editor.remove(key);
                    }
                }

                // Second pass: each source value is written under the target name. A put after the
                // earlier remove of the same key in this editor replaces that remove, so target
                // keys that the source lacks stay removed.
                for(Map.Entry<String, ?> entry : keys.entrySet()){
                    Object value = entry.getValue();
                    String key = entry.getKey();
                    String [] prefName = key.split(Pattern.quote("*"));
                    if (((prefName[0] + "*").equals(MidiCommanderDrawer.currentPreferencePrefix)) && (prefName[1].matches("" + ROT_PREFIX + fromString + "[A-Z].*"))) {
                        String newKey = prefName[1].replaceFirst(fromString, toString);
                        newKey = MidiCommanderDrawer.currentPreferencePrefix + newKey;

                        // Only these five value types are written under the new name.
                        if (value instanceof Boolean)
                            editor.putBoolean(newKey, ((Boolean)value).booleanValue());
                        else if (value instanceof Float)
                            editor.putFloat(newKey, ((Float)value).floatValue());
                        else if (value instanceof Integer)
                            editor.putInt(newKey, ((Integer)value).intValue());
                        else if (value instanceof Long)
                            editor.putLong(newKey, ((Long)value).longValue());
                        else if (value instanceof String)
                            editor.putString(newKey, ((String)value));
                    }
                }

                // Move: the source keys are removed, and the old target values saved in newKeys
                // are written under the source names, so the two knobs swap settings. A copy
                // leaves the source untouched and never uses newKeys.
                if (operation == 1) {
                    for(Map.Entry<String, ?> entry : keys.entrySet()){
                        String key = entry.getKey();
                        String [] prefName = key.split(Pattern.quote("*"));
                        if (((prefName[0] + "*").equals(MidiCommanderDrawer.currentPreferencePrefix)) && (prefName[1].matches("" + ROT_PREFIX + fromString + "[A-Z].*"))) {
                            editor.remove(key);
                        }
                    }

                    for(Map.Entry<String, ?> entry : newKeys.entrySet()){
                        Object value =  entry.getValue();
                        String key = entry.getKey();
                        if (value instanceof Boolean)
                            editor.putBoolean(key, ((Boolean)value).booleanValue());
                        else if (value instanceof Float)
                            editor.putFloat(key, ((Float)value).floatValue());
                        else if (value instanceof Integer)
                            editor.putInt(key, ((Integer)value).intValue());
                        else if (value instanceof Long)
                            editor.putLong(key, ((Long)value).longValue());
                        else if (value instanceof String)
                            editor.putString(key, ((String)value));
                    }
                }
            }

            // Reset removes every key of the source knob under the current prefix.
            if (operation == 2) {

                String thisPref = MidiCommanderDrawer.currentPreferencePrefix;
                String prefLabel = ROT_PREFIX;

                SharedPreferences prefs = activity.sharedPrefs;
                Map<String, ?> keys = prefs.getAll();
                String fromString = Integer.toString(from);

                for(Map.Entry<String, ?> entry : keys.entrySet()){
                    String key = entry.getKey();
                    String [] prefName = key.split(Pattern.quote("*"));
                    if (((prefName[0] + "*").equals(MidiCommanderDrawer.currentPreferencePrefix)) && (prefName[1].matches("" + ROT_PREFIX + fromString + "[A-Z].*"))) {
                        editor.remove(key);
                    }
                }
            }

            // A single commit applies all the queued removals and puts together.
            editor.commit();
            return operation;
        }

        @Override
        protected void onPostExecute(Integer operation) {
            loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
            progDailog.dismiss();
        }
    }

    /**
     * Rebuilds the knob grid and the preset row from preferences and refreshes the page label.
     * Both containers are cleared first, since addRotaries and addPresets only append.
     */
    public void loadPreferences(String preset) {
        Log.i("ROT FRAG", "GIOGIO IN LOAD PREFERENCES....");
        grid.removeAllViews();
        addRotaries(grid);
        rotPresetsLinear.removeAllViews();
        addPresets();
        pageNLabel.setText(currentPageRotarys + "/" + (int) Math.ceil((double) activity.nrotarys() / (double) (activity.maxShownRotarys())));
    }

    /**
     * Opens DrRotConfigureActivity for knob k; the extras carry the knob number and the
     * configurator type. It is started through the hosting activity with request code 16, so the
     * result goes to that activity.
     */
    public void configureRotary(int k) {

        Intent devCon = new Intent(getActivity(), DrRotConfigureActivity.class);
        devCon.putExtra(getResources().getString(R.string.ROT_PREFIX), k);
        devCon.putExtra(getResources().getString(R.string.CONFIGURATOR), getResources().getString
                (R.string.ROT_PREFIX));

        getActivity().startActivityForResult(devCon, 16);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        System.out.println("DRAWBARS -- RELOADING PREFS");

        if (((requestCode == 1) ||
                (requestCode == 2) ||
                (requestCode == 3) ||
                (requestCode == 4) ||
                (requestCode == 9))
                && (resultCode == Activity.RESULT_OK)) {
            Log.i("DRAWBARS", "RELOADING PREFS");
            loadPreferences(MidiCommanderDrawer.currentPreferencePrefix);
        }
    }

    /**
     * Sets the page without redrawing; a following loadPreferences call shows it.
     */
    public void setCurrentPage(int currentPageRotarys) {
        this.currentPageRotarys = currentPageRotarys;
    }

}
