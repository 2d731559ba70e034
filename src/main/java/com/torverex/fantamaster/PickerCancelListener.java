package com.torverex.fantamaster;

import android.content.DialogInterface;

/**
 * Lets the next picker open once this one is cancelled.
 */
class PickerCancelListener implements DialogInterface.OnCancelListener {
    final CreateTeamLineupActivity activity;

    PickerCancelListener(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.pickerOpen = false;
    }
}
