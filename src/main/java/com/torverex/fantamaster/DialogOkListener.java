package com.torverex.fantamaster;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The OK button of a screen's message dialog: it only closes the dialog.
 */
public class DialogOkListener implements DialogInterface.OnClickListener {
    public DialogOkListener(Activity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
