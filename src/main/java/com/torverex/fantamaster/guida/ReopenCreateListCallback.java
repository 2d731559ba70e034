/*
 * Handles the extra button of the add-to-list sheet: it stores a CreateListSheetListener built
 * from this callback in the activity, registers that listener on the shared bottom sheet, then
 * dismisses the sheet. showCreateListDialog later unregisters the listener.
 */
package com.torverex.fantamaster.guida;

import ui.sheet.BottomSheetHelper;

class ReopenCreateListCallback implements BottomSheetHelper.ExtraClickCallback {

    final GuidaPlayerActivity activity;
    final String playerName;

    ReopenCreateListCallback(GuidaPlayerActivity activity, String playerName) {
        this.activity = activity;
        this.playerName = playerName;
    }

    // Opens the create-list sheet once the current sheet has been dismissed
    @Override
    public void onClick() {
        activity.bottomSheetListener = new CreateListSheetListener(this);
        activity.bottomSheet.addOnSheetDismissedListener(activity.bottomSheetListener);
        activity.bottomSheet.dismissSheet();
    }
}
