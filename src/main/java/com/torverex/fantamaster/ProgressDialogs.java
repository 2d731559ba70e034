/*
 * Builds and shows a dialog with the app's alert theme and a custom progress layout, sets the
 * title and message in two app typefaces, and returns the dialog so the caller can dismiss it.
 */
package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public abstract class ProgressDialogs {
    /**
     * With cancelable false, the back button does not close the dialog; only a dismiss call does.
     */
    public static Dialog show(Context context, String title, String message, boolean indeterminate, boolean cancelable) {
        final Dialog dialog = new Dialog(context, R.style.MyAlertDialogTheme);
        dialog.setCancelable(cancelable);
        dialog.setContentView(R.layout.myprogressdialog_layout);
        // Errors while filling the views are ignored, so the dialog still shows with whatever text
        // was set before the failure.
        try {
            TextView titleView = (TextView) dialog.findViewById(R.id.myProgressDialogTitle);
            titleView.setText(title);
            titleView.setTypeface(MyApplication.getTypeface("AkrobatBold"));
            TextView messageView = (TextView) dialog.findViewById(R.id.myProgressDialogSubtitle);
            messageView.setText(message);
            messageView.setTypeface(MyApplication.getTypeface("AkrobatSemiBold"));
        } catch (Exception ignored) {
        }
        dialog.show();
        return dialog;
    }
}
