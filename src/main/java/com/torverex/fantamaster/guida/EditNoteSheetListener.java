/*
 * On sheet dismissal, opens the note editor through showEditNoteDialog, using the player name and
 * note held by the ReopenNoteEditCallback that created this listener.
 */
package com.torverex.fantamaster.guida;

import com.flipboard.bottomsheet.BottomSheetLayout;

import com.flipboard.bottomsheet.OnSheetDismissedListener;

class EditNoteSheetListener implements OnSheetDismissedListener {

    final ReopenNoteEditCallback owner;

    EditNoteSheetListener(ReopenNoteEditCallback callback) {
        owner = callback;
    }

    @Override
    public void onDismissed(BottomSheetLayout view) {
        owner.activity.showEditNoteDialog(owner.playerName, owner.note);
    }
}
