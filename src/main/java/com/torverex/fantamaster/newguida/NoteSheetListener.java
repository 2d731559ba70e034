package com.torverex.fantamaster.newguida;

import ui.sheet.BottomSheetHelper;

/**
 * Edit action of the read-only note sheet. It reopens the editor with the note captured when the
 * sheet was built; the notes argument is not used.
 */
class NoteSheetListener implements BottomSheetHelper.TextCallback {

    // ACTIVITY
    final GuidaNewListPlayersActivity activity;

    // DATA
    final String playerName;
    final String note;

    NoteSheetListener(GuidaNewListPlayersActivity activity, String playerName, String note) {
        this.activity = activity;
        this.playerName = playerName;
        this.note = note;
    }

    @Override
    public void onClick(String notes) {
        // open the note editor once the current sheet has been dismissed
        this.activity.sheetCallback = new NoteSheetReopenCallback(this);
        // The callback is kept on the activity, so showEditNoteSheet can later pass the same field
        // to bottomSheet.removeOnSheetDismissedListener.
        this.activity.bottomSheet.addOnSheetDismissedListener(this.activity.sheetCallback);
        this.activity.bottomSheet.dismissSheet();
    }
}
