/*
 * Handles the create-new-list button of the list selection sheet: it registers a listener that
 * opens the create-list sheet, then dismisses the current sheet so that listener fires.
 */
package com.torverex.fantamaster.newguida;

import ui.sheet.BottomSheetHelper;

class ReopenListDialogClick implements BottomSheetHelper.ExtraClickCallback {
    final GuidaNewActivity activity;
    final String playerName;

    ReopenListDialogClick(GuidaNewActivity act, String player)
    {
        activity = act;
        playerName = player;
    }

    @Override
    public void onClick() {
        activity.pendingSheetAction = new ReopenListDialogCallback(this);
        activity.bottomSheet.addOnSheetDismissedListener(activity.pendingSheetAction);
        activity.bottomSheet.dismissSheet();
    }
}
