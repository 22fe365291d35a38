/*
 * Shows a number picker inside an alert dialog and passes the value confirmed with OK to a
 * listener supplied by the caller. Callers set range, start value, title and optional display
 * labels through init before showing it, since onCreateDialog only reads those fields. The
 * instance is retained across configuration changes, so the fields set by init survive
 * re-creation; Cancel only dismisses.
 */
package it.ixretix.midicontroller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

public class ValuePickerFragment extends DialogFragment {

    public int min = 0;
    public int max = 100;
    public int value = 0;
    public String label = "default";
    public String[] labels = null;
    Listener listener;
    /**
     * Created in onCreateDialog and read by the OK handler to get the chosen value.
     */
    NumberPicker picker;

    /**
     * Short form without labels, so the picker shows plain numbers.
     */
    public void init(String label, int min, int max, int value, Listener listener) {
        init(label, min, max, value, null, listener);
    }
    public interface Listener {
        public void acknowledge(int val);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dv = inflater.inflate(R.layout.dialog_value_picker, null);
        builder.setView(dv);
        TextView tv = (TextView) dv.findViewById(R.id.dialog_label);
        tv.setText(label);
        picker = (NumberPicker) dv.findViewById(R.id.number_picker);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        // Labels replace the shown numbers one to one from min upward; Android requires at least
        // max - min + 1 of them.
        if (labels != null) {
            picker.setDisplayedValues(labels);
            picker.setMeasureWithLargestChildEnabled(true);
        }
        builder.setPositiveButton(getText(R.string.OK), new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports the raw picker value even when labels are shown. A dialog that the
                // framework restored without init has no listener: OK then only closes it.
                if (listener != null) {
                    listener.acknowledge(picker.getValue());
                }
            }
        });
        builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ValuePickerFragment.this.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Only stores the values; a dialog already created is not changed, so call it before show.
     */
    public void init(String label, int min, int max, int value, String[] labels, Listener listener) {

        this.min = min;
        this.max = max;
        this.label = label;
        this.labels = labels;
        this.value = value;
        this.listener = listener;
    }
}
