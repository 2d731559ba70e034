package com.torverex.fantamaster.newguida;

import ui.sheet.BottomSheetHelper;

/**
 * Extra "Crea nuova lista" action of the list chooser, bound to one player.
 */
class CreateListOpenListener implements BottomSheetHelper.ExtraClickCallback {

    // ACTIVITY
    final GuidaNewListPlayersActivity activity;

    // DATA
    final String playerName;

    // CONSTRUCTOR
    CreateListOpenListener(GuidaNewListPlayersActivity activity, String playerName) {
        this.activity = activity;
        this.playerName = playerName;
    }

    @Override
    public void onClick() {
        // open the create-list sheet once the current sheet has been dismissed
        this.activity.sheetCallback = new CreateListReopenCallback(this);
        // Stored on the activity, so showCreateListSheet can pass the same field to bottomSheet.removeOnSheetDismissedListener.
        this.activity.bottomSheet.addOnSheetDismissedListener(this.activity.sheetCallback);
        this.activity.bottomSheet.dismissSheet();
    }
}
