/*
 * Builds the MIDI thru filter screen for the button chosen in ButtonCATab, with three filter check
 * boxes and sixteen per-channel buttons that show the current channel mapping. Each value comes
 * from ButtonCATab.tempValues when it is already set there. Otherwise it is read from shared
 * preferences under a per-button key, and most values are then cached back into tempValues. The
 * active MidiFilter is kept in a static field and handed to MidiCommanderDrawer.buttonsFragment,
 * and picker edits update that filter, tempValues and the fragment together. Nothing here writes
 * to shared preferences.
 */
package it.ixretix.midicontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import it.ixretix.midicontroller.graphics.ActualFragmentScreenSize;
import it.ixretix.midicontroller.midi.MidiFilter;

public class ButtonConfigureMidiThruFragment extends Fragment {

    public static final String PREFERENCES = "it.ixretix.midiController.Preferences";
    SharedPreferences sharedPrefs = null;

    ButtonCATab tabActivity;
    MidiCommanderDrawer activity;


    public static final String BUTTON_PREFIX = "BUT";

    public static final String CHANNEL = "CHANNEL";
    public static final String LABEL = "LABEL";

    public static final String PC = "PC";
    public static final String COLOR = "COLOR";
    public static final String SYSEX = "SYSEX";
    public static final int PCDEFAULT = 0;
    /**
     * Static and shared with other classes; it is replaced in onCreateView and changed in place by
     * the channel picker.
     */
    public static MidiFilter midiFilter;

    public static CheckBox midiFilterC;
    public static CheckBox PCFilterC;
    public static CheckBox CCFilterC;
    GridLayout midiFilterGrid;
    View bcView;
    /**
     * Sixteen two-digit groups, 00 through 15, one per channel in order, used when no filter
     * string is stored for the button.
     */
    public static final String MIDIFILTERDEFAULT = "00010203040506070809101112131415";

    public ButtonConfigureMidiThruFragment() {
    }



    /**
     * Copied from ButtonCATab each time the view is created; buttonFrom becomes part of every
     * preference key read here.
     */
    int buttonFrom;
    String buttonTag;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("But conf Act", "KKK Before inflate THRU");
        bcView =  inflater.inflate(R.layout.activity_button_configure_midithru, container, false);
        // Keys are built as currentPreferencePrefix + "BUT" + buttonFrom + a resource suffix, so
        // each button in each preference set has its own entries.
        String pref = MidiCommanderDrawer.currentPreferencePrefix;

        activity = MidiCommanderDrawer.getMidiCommanderTabbed();
        tabActivity = ButtonCATab.singleton;

        sharedPrefs = activity.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);

        buttonFrom = ButtonCATab.buttonFrom;
        String prefix =  pref + BUTTON_PREFIX + buttonFrom ;

        buttonTag = ButtonCATab.buttonTag;

        boolean midiFilterChecked;
        String midiFilterChannelEnabled = prefix +
                getResources().getString(R.string.MIDIFILTERENABLED_PREFIX);
        // A null Boolean in tempValues means no unsaved value exists yet, so the stored preference
        // (default false) is read and cached; recreating the view later reuses the cached value
        // instead.
        if (ButtonCATab.tempValues.midiFilterChecked == null) {

            midiFilterChecked = sharedPrefs.getBoolean(midiFilterChannelEnabled, false);
            ButtonCATab.tempValues.midiFilterChecked = midiFilterChecked;
        }
        else{
            midiFilterChecked = ButtonCATab.tempValues.midiFilterChecked;
        }

        String PCFilterEnabledKey = prefix +
                getResources().getString(R.string.PCFILTERENABLED_PREFIX);
        // PC and CC filters default to true when nothing is stored, and their check boxes below
        // read straight from tempValues.
        if (ButtonCATab.tempValues.PCFilterChecked == null) {

            ButtonCATab.tempValues.PCFilterChecked = sharedPrefs.getBoolean(PCFilterEnabledKey, true);
        }
        String CCFilterEnabledKey = prefix +
                getResources().getString(R.string.CCFILTERENABLED_PREFIX);
        if (ButtonCATab.tempValues.CCFilterChecked == null) {

            ButtonCATab.tempValues.CCFilterChecked = sharedPrefs.getBoolean(CCFilterEnabledKey, true);
        }


        Log.i("MIDI BUT PREF TEMP", "KKK MidiFilterChecked...." + midiFilterChecked);
        midiFilterC = ((CheckBox) bcView.findViewById(R.id.MidiFilterCheck));
        midiFilterC.setChecked(midiFilterChecked);
        // All three check boxes are editable only when MIDI_IN_MODE is 2; otherwise they still
        // show their state but cannot be changed.
        midiFilterC.setEnabled(MidiCommanderDrawer.MIDI_IN_MODE == 2);

        PCFilterC = ((CheckBox) bcView.findViewById(R.id.PCFilterCheck));
        PCFilterC.setChecked(ButtonCATab.tempValues.PCFilterChecked);
        PCFilterC.setEnabled(MidiCommanderDrawer.MIDI_IN_MODE == 2);

        CCFilterC = ((CheckBox) bcView.findViewById(R.id.CCFilterCheck));
        CCFilterC.setChecked(ButtonCATab.tempValues.CCFilterChecked);
        CCFilterC.setEnabled(MidiCommanderDrawer.MIDI_IN_MODE == 2);


        TextView warningView = ((TextView) bcView.findViewById(R.id.warningMidiThruMessage));

        // The test uses the enabled state set just above, so the warning appears exactly when
        // MIDI_IN_MODE is not 2.
        if(! midiFilterC.isEnabled()) {
            Spanned result = Html.fromHtml(getResources().getString(R.string.warningMidiThruMsg));
            warningView.setText(new SpannableString(result));
            warningView.setTextSize(18.0f);
        }
        else{

            warningView.setText("");
        }

        String MIDIFILTER = prefix +
                 getResources().getString(R.string.MIDIFILTER_PREFIX);

        // Unlike the flags, a freshly parsed filter is not stored back into tempValues here; that
        // happens only after a picker change.
        if (ButtonCATab.tempValues.midiFilter == null){
            String midiFilterPref = sharedPrefs.getString(MIDIFILTER, MIDIFILTERDEFAULT);
            this.midiFilter = new MidiFilter(midiFilterPref);
        }
        else{
            this.midiFilter = ButtonCATab.tempValues.midiFilter;

        }

        // The buttons fragment gets the filter only while filtering is checked; otherwise its
        // filter is set to null.
        if ( midiFilterChecked)
            MidiCommanderDrawer.buttonsFragment.midiFilter = midiFilter;
        else
            MidiCommanderDrawer.buttonsFragment.midiFilter = null;

        midiFilterGrid = (GridLayout) bcView.findViewById(R.id.midiFilterGrid);

        addMidiFilterButtons(midiFilterGrid, midiFilterChecked);

        ScrollView rv = (ScrollView) bcView.findViewById(R.id.configuration_view);
        rv.smoothScrollTo(0, 0);

        return bcView;
    }

    protected void addMidiFilterButtons(GridLayout midiFilterGrid, boolean checked) {

        ActualFragmentScreenSize a = new ActualFragmentScreenSize();

        a.getActualScreenSize(activity, 2);
        boolean land = a.land;

        int margin = 15;
        // One eighth of the width left after two 15-unit margins, e.g. a screen width of 1080
        // gives (1080 - 30) / 8 = 131, and in landscape the height is half of that, 65.
        int buttonW = (a.screenWidth - 2 * margin) / 8;
        int buttonH;

        if (land)
            buttonH = buttonW/2;
        else
            buttonH = buttonW;

        // One button per MIDI channel 0 to 15; the view id is the channel index, which the picker
        // later uses as the channel to change.
        for (int i = 0; i <= 15; i++) {

            final Button button = new Button(activity);

            button.setId(i);

            button.setTextSize(10);
            // Values 0 to 15 are shown as numbers, and any larger value is labelled with entry 16
            // of the midiFilter string array.
            if (midiFilter.getIthFilter(i) <= 15)
                button.setText("" + midiFilter.getIthFilter(i));
            else
                button.setText(getResources().getStringArray(R.array.midiFilter)[16]);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = buttonW;
            params.height = buttonH;

            params.setGravity(Gravity.CENTER);
            button.setLayoutParams(params);

            // Buttons can be clicked only when filtering is checked and MIDI_IN_MODE is 2.
            button.setEnabled(checked && MidiCommanderDrawer.MIDI_IN_MODE == 2);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createMidiFilterButtonDialog(v);
                }
            });

            midiFilterGrid.addView(button);
        }

    }

    public void createMidiFilterButtonDialog(View v) {

        final ValuePickerFragment pickerMidiFilterDialog = new ValuePickerFragment();

        final Button button = (Button) v;

        // The current value is recovered from the label: a number maps to itself, the non-numeric
        // label maps to 16, the picker's last index, and negative numbers are clamped to 0.
        int current;
        try {
            current = Integer.parseInt(button.getText().toString());
        }
        // non-numeric label
        catch (NumberFormatException e) {
            current = 16;
        }

        if (current < 0)
            current = 0;

        // The range 0 to 16 matches the midiFilter array used for the labels, so the chosen index
        // maps straight back to the button text.
        pickerMidiFilterDialog.init(getString(R.string.Channel) + " " + v.getId(), 0, 16, current,
                getResources().getStringArray(R.array.midiFilter),
                new ValuePickerFragment.Listener() {
                    public void acknowledge(int value) {

                        button.setText(getResources().getStringArray(R.array.midiFilter)[value]);

                        // The shared filter is changed in place, then the same object is placed in
                        // tempValues and on the buttons fragment so the unsaved edit takes effect
                        // at once.
                        midiFilter.setIthFilter(button.getId(), value);
                        ButtonCATab.tempValues.midiFilter = midiFilter;

                        activity.buttonsFragment.midiFilter = midiFilter;
                    }
                });

        // Uses tabActivity's fragment manager, so ButtonCATab.singleton must be set before any
        // channel button is clicked.
        pickerMidiFilterDialog.show(tabActivity.getFragmentManager(), "ChannelMidiFilterDialogFragment");

    }
}
