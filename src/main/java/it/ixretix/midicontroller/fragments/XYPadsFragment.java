/*
 * Builds a screen with one touch pad that turns a two-axis touch position into a pair of MIDI
 * control-change values. onCreateView inflates the layout and opens the preferences, then addPads
 * sizes the pad from the display metrics, reads its settings into a MidiPreferencesData and
 * attaches a listener. On swipe and on release the listener scales each axis by 127/100, rewrites
 * the readout and sends each enabled value to whichever BLE, USB or other output is present. In
 * edit mode touches are ignored and a long press opens the configuration screen instead.
 * loadPreferences rebuilds the pad from scratch.
 */
package it.ixretix.midicontroller.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ixretix.midicontroller.DrRotConfigureActivity;
import it.ixretix.midicontroller.MidiCommanderDrawer;
import it.ixretix.midicontroller.R;
import it.ixretix.midicontroller.graphics.XYPad;
import it.ixretix.midicontroller.midi.MidiPreferencesData;
import it.ixretix.midicontroller.midi.WhichMidiDriver;

/**
 * Qui viene creato il fragment per XY pads
 */
public class XYPadsFragment extends Fragment {

    /**
     * Top of the sent range: progress is scaled as progress*127/100, so 100 gives 127 and 50 gives
     * 63 by integer division.
     */
    public static final int PAD_XMAX = 127;
    public static final int PAD_YMAX = 127;
    public static final String XY_ENABLED = "XYENABLED";
    /**
     * Number of pads the grid must fit; the cell count grows by one when X*Y falls below it.
     */
    public static final int NPADS = 1;

    /**
     * Opened in onCreateView and handed to MidiPreferencesData to read the pad's saved settings.
     */
    SharedPreferences sharedPrefs;

    /**
     * Must be set by onCreateView before loadPreferences is called, since that clears and refills
     * it.
     */
    LinearLayout grid; //contenitore principale
    /**
     * Kept from onCreateView so loadPreferences can rebuild the pad later.
     */
    LayoutInflater inflater;
    MidiCommanderDrawer activity;
    /**
     * Created once per view; its three output getters are null-checked before every send.
     */
    private WhichMidiDriver wmd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.xypads_layout, null);
        this.inflater = inflater;
        // The cast throws ClassCastException if the host activity is not a MidiCommanderDrawer.
        activity = (MidiCommanderDrawer) getActivity();
        wmd = new WhichMidiDriver();
        sharedPrefs = activity.getSharedPreferences("it.ixretix.midiController.Preferences", activity.MODE_PRIVATE);
        // qui crea un contenitore per i pad
        grid = (LinearLayout) v.findViewById(R.id.grid);
        // Runs last because addPads needs activity, wmd and sharedPrefs set above.
        addPads(grid, this.inflater);
        return v;
    }

    private void addPads(LinearLayout grid, LayoutInflater inflater) {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Height goes into screenX and width into screenY, so landscape is true when height is
        // less than width.
        int screenX = displaymetrics.heightPixels;
        int screenY = displaymetrics.widthPixels;
        final boolean landscape = (screenX < screenY);
        // In landscape the two axis readouts are stacked on separate lines; in portrait they share
        // one line.
        final String on_text_separator = landscape ? "\n" : ", ";
        final double edgefactor = landscape ? 0.75 : 0.9;

        int availableScreenX = screenX;
        // For a 1080-pixel height in landscape this gives 1080*0.75 = 810.
        int availableScreenY = (int) (availableScreenX * edgefactor);
        double tmp = (double) screenY / availableScreenY;
        //qui X e Y possono cambiare a seconda dello schermo
        int Y = Math.max(1, (int) Math.round(Math.sqrt((double) 1 / tmp)));
        int X = Math.max(1, (int) Math.round(((double) 1 / Y)));
        Log.i("ROT", "R first: " + tmp + "XY C: " + X + "XY R: " + Y);
        int currently_possible = X * Y;
        // With X and Y each at least 1 the product is at least 1, so this branch runs only when
        // NPADS is larger than that.
        if (currently_possible < NPADS) {
            if (landscape) Y++;
            else X++;
        }
        // lato del pad: minimo tra larghezza e altezza della cella, ridotto al 90%
        final int outer = Math.min(screenY / X, availableScreenY / Y) * 90 / 100;


        // The pad's preference key is this prefix plus "1", so changing currentPreferencePrefix
        // makes a rebuild read another page.
        final String TAG = MidiCommanderDrawer.currentPreferencePrefix + this.getResources().getString(R.string.XY_PREFIX);
        View xyLayout = inflater.inflate(R.layout.xypad_layout, null);
        RelativeLayout basicLayout = (RelativeLayout) xyLayout.findViewById(R.id.linear);
        final TextView fxyValueLabel = (TextView) xyLayout.findViewById(R.id.xyValueLabel);
        String page_i = TAG + "1";
        // Final so the listener can capture it; every callback overwrites its value and value2
        // fields.
        final MidiPreferencesData mpd = new MidiPreferencesData(page_i, sharedPrefs, activity);
        final XYPad xypad;
        // An empty color string falls back to white; a non-empty string that Color.parseColor
        // cannot read throws IllegalArgumentException.
        if (!mpd.color.isEmpty())
            xypad = new XYPad(activity, Color.parseColor(mpd.color), outer); //CREATING XYPAD
        else
            xypad = new XYPad(activity, Color.WHITE, outer);//CREATING XYPAD
        // Square of side outer, centred in the pad's own layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                outer, outer);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);


        basicLayout.addView(xypad, params);
        // The else belongs to the inner landscape test, so an empty label leaves the text view as
        // inflated until the first touch.
        if (!mpd.label.isEmpty())
            if (landscape) fxyValueLabel.setText(mpd.label + "\n\n");
            else fxyValueLabel.setText(mpd.label + "\n");
        xypad.SetListener(new XYPad.XYPadListener() {

            @Override
            public void onActionDown() {
                // In edit mode touches drive no MIDI and leave the stored values and the readout
                // unchanged.
                if (MidiCommanderDrawer.isEditOn()) return;
                activity.whichUSBDriver(null, wmd);
            }

            @Override
            public void onSwipe(int progressX, int progressY) {
                if (MidiCommanderDrawer.isEditOn()) return;
                Log.i("XYPAD", "XY on scroll");
                // Example: progressX 50 gives 50*127/100 = 63.
                mpd.value = progressX * PAD_XMAX / 100;
                mpd.value2 = progressY * PAD_YMAX / 100;

                // A disabled axis shows "--" in the readout, though its scaled value is still
                // stored in mpd.
                final String a = (mpd.enabled) ? Integer.toString(mpd.value) : "--";
                final String b = (mpd.enabled2) ? Integer.toString(mpd.value2) : "--";
                if (mpd.label.isEmpty())
                    fxyValueLabel.setText("(CC " + Integer.toString(mpd.type) + ", CH " + Integer.toString(mpd.channel) + "): " + a + on_text_separator +
                            "(CC " + Integer.toString(mpd.type2) + ", CH " + Integer.toString(mpd.channel2) + "): " + b);
                else
                    fxyValueLabel.setText(mpd.label + "\n" +
                            "(CC " + Integer.toString(mpd.type) + ", CH " + Integer.toString(mpd.channel) + "): " + a + on_text_separator +
                            "(CC " + Integer.toString(mpd.type2) + ", CH " + Integer.toString(mpd.channel2) + "): " + b);
                // Returns only after the readout is updated, so in development mode or with no
                // output the display still follows the touch.
                if (MidiCommanderDrawer.DEVELOP_MODE || (wmd.getMidiOutputDeviceBLE() == null && wmd.getMidiOutputDeviceUSB() == null && wmd.getMmInputPort() == null))
                    return;

                // Each enabled axis goes to every output that is non-null, so with several outputs
                // connected the same message is sent to each.
                if (mpd.enabled) {
                    if (wmd.getMidiOutputDeviceBLE() != null)
                        wmd.getMidiOutputDeviceBLE().sendMidiControlChange(mpd.channel, mpd.type, mpd.value);
                    // The USB path also takes a cable number from the global preferences,
                    // defaulting to 0.
                    if (wmd.getMidiOutputDeviceUSB() != null)
                        wmd.getMidiOutputDeviceUSB().sendMidiControlChange(
                                activity.globalPrefs.getInt("CableID", 0), mpd.channel, mpd.type, mpd.value);
                    if (wmd.getMmInputPort() != null)
                        wmd.getMmInputPort().sendMidiControlChange(mpd.channel, mpd.type, mpd.value);


                }
                if (mpd.enabled2) {
                    if (wmd.getMidiOutputDeviceBLE() != null)
                        wmd.getMidiOutputDeviceBLE().sendMidiControlChange(mpd.channel2, mpd.type2, mpd.value2);
                    if (wmd.getMidiOutputDeviceUSB() != null)
                        wmd.getMidiOutputDeviceUSB().sendMidiControlChange(
                                activity.globalPrefs.getInt("CableID", 0), mpd.channel2, mpd.type2, mpd.value2);
                    if (wmd.getMmInputPort() != null)
                        wmd.getMmInputPort().sendMidiControlChange(mpd.channel2, mpd.type2, mpd.value2);

                }

            }

            @Override
            public void onLongClik(MotionEvent e) {
                // Outside edit mode a long press does nothing; inside it, pad 1 is configured.
                if (MidiCommanderDrawer.isEditOn())
                    configureXY(1);
            }

            @Override
            public void onActionUp(int progressX,int progressY) {
                if (MidiCommanderDrawer.isEditOn())
                    return;
                // Repeats the swipe handling with the release position, so the position at
                // lift-off is also shown and sent.
                mpd.value = progressX * PAD_XMAX / 100;
                mpd.value2 = progressY * PAD_YMAX / 100;
                Log.i("XY PAD FRAG", "XY ON TOUCH UP:  ProgressX: " + progressX + " ProgressY: " + progressY);
                final String a = (mpd.enabled) ? Integer.toString(mpd.value) : "--";
                final String b = (mpd.enabled2) ? Integer.toString(mpd.value2) : "--";
                if (mpd.label.isEmpty())
                    fxyValueLabel.setText("(CC " + Integer.toString(mpd.type) + ", CH " + Integer.toString(mpd.channel) + "): " + a + on_text_separator +
                            "(CC " + Integer.toString(mpd.type2) + ", CH " + Integer.toString(mpd.channel2) + "): " + b);
                else
                    fxyValueLabel.setText(mpd.label + "\n" +
                            "(CC " + Integer.toString(mpd.type) + ", CH " + Integer.toString(mpd.channel) + "): " + a + on_text_separator +
                            "(CC " + Integer.toString(mpd.type2) + ", CH " + Integer.toString(mpd.channel2) + "): " + b);


                // Same guard as in onSwipe: no output or development mode stops after the readout
                // update.
                if (MidiCommanderDrawer.DEVELOP_MODE || (wmd.getMidiOutputDeviceBLE() == null && wmd.getMidiOutputDeviceUSB() == null && wmd.getMmInputPort() == null))
                    return;

                if (mpd.enabled) {
                    if (wmd.getMidiOutputDeviceBLE() != null)
                        wmd.getMidiOutputDeviceBLE().sendMidiControlChange(mpd.channel, mpd.type, mpd.value);
                    if (wmd.getMidiOutputDeviceUSB() != null)
                        wmd.getMidiOutputDeviceUSB().sendMidiControlChange(
                                activity.globalPrefs.getInt("CableID", 0), mpd.channel, mpd.type, mpd.value);
                    if (wmd.getMmInputPort() != null)
                        wmd.getMmInputPort().sendMidiControlChange(mpd.channel, mpd.type, mpd.value);
                }
                if (mpd.enabled2) {
                    if (wmd.getMidiOutputDeviceBLE() != null)
                        wmd.getMidiOutputDeviceBLE().sendMidiControlChange(mpd.channel2, mpd.type2, mpd.value2);
                    if (wmd.getMidiOutputDeviceUSB() != null)
                        wmd.getMidiOutputDeviceUSB().sendMidiControlChange(
                                activity.globalPrefs.getInt("CableID", 0), mpd.channel2, mpd.type2, mpd.value2);
                    if (wmd.getMmInputPort() != null)
                        wmd.getMmInputPort().sendMidiControlChange(mpd.channel2, mpd.type2, mpd.value2);
                }

            }
        });

        // The single pad view is appended to the grid, below anything already in it.
        grid.addView(xyLayout);
    }

    public void loadPreferences(String preferencePrefix) {
        // Clearing first keeps a rebuild from stacking a second pad under the old one; addPads
        // rereads the settings through MidiCommanderDrawer.currentPreferencePrefix.
        grid.removeAllViews();
        addPads(grid, inflater);
    }

    public void configureXY(int n) {
        Intent configIntent;
        configIntent = new Intent(getActivity(), DrRotConfigureActivity.class);

        // The pad number is stored under the XY prefix string, which is also passed as the
        // configurator kind on the next line.
        configIntent.putExtra(getResources().getString(R.string.XY_PREFIX), n);
        configIntent.putExtra(getResources().getString(R.string.CONFIGURATOR), getResources().getString(R.string.XY_PREFIX));
        // Started from the activity, so the result arrives in the activity's onActivityResult with
        // request code 36, not in this fragment.
        getActivity().startActivityForResult(configIntent, 36);

    }
}
