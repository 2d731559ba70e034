package com.torverex.fantamaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

/**
 * Colours a message dialog's buttons once it is shown (before that they do not exist): positive
 * and neutral in the app's blue, negative in red. A styling failure leaves the default colours.
 */
public class DialogShowListener implements DialogInterface.OnShowListener {
    private final AlertDialog dialog;

    public DialogShowListener(Activity activity, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        try {
            Button pos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button neg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button neu = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (pos != null) pos.setTextColor(Color.parseColor("#090c65"));
            if (neg != null) neg.setTextColor(Color.parseColor("#FF0040"));
            if (neu != null) neu.setTextColor(Color.parseColor("#090c65"));
        } catch (Exception ignored) {
        }
    }
}
