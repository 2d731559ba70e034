/*
 * Builds a dialog around a number picker whose positions 0 to length-1 show the strings of the
 * argument array, one per position. OK hands the string at the chosen position to the host
 * activity, and cancel just closes the dialog.
 */
package picker;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torverex.fantamaster.R;

/**
 * Lets the user pick one of the strings passed in its arguments under
 * R.string.string_picker_dialog_values; OK hands the chosen one to the activity, which implements
 * PickerListener.
 */
public class StringPickerDialog extends DialogFragment {

    public interface PickerListener {
        void onClick(String value);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if the fragment was given no arguments.
        final String[] values = requireArguments().getStringArray(getString(R.string.string_picker_dialog_values));
        final NumberPicker picker = new NumberPicker(requireContext());
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        // Picker value i shows values[i], so value 2 displays and returns values[2].
        picker.setDisplayedValues(values);
        picker.setWrapSelectorWheel(false);
        return new AlertDialog.Builder(requireContext())
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // If the activity does not implement PickerListener, OK closes the dialog
                    // without reporting anything.
                    if (getActivity() instanceof PickerListener) {
                        ((PickerListener) getActivity()).onClick(values[picker.getValue()]);
                    }
                })
                .create();
    }
}
