/*
 * Text callback for the read-only note sheet. It ignores the text it receives, stores an
 * EditNoteSheetListener carrying this player name and note in the activity, registers it on the
 * shared sheet and dismisses the sheet; showEditNoteDialog later unregisters it.
 */
package com.torverex.fantamaster.guida;

import ui.sheet.BottomSheetHelper;

class ReopenNoteEditCallback implements BottomSheetHelper.TextCallback {

    final GuidaPlayerActivity activity;
    final String note;
    final String playerName;

    ReopenNoteEditCallback(GuidaPlayerActivity activity, String playerName, String note) {
        this.activity = activity;
        this.playerName = playerName;
        this.note = note;
    }

    // Opens the note editor once the current sheet has been dismissed
    @Override
    public void onClick(String s) {
        activity.bottomSheetListener = new EditNoteSheetListener(this);
        activity.bottomSheet.addOnSheetDismissedListener(activity.bottomSheetListener);
        activity.bottomSheet.dismissSheet();
    }
}
