/*
 * Reopens the note editor, filled with the stored player and note, once the current bottom sheet
 * finishes dismissing, reaching the activity through the stored listener's fields.
 */
package com.torverex.fantamaster.newguida;

import com.flipboard.bottomsheet.BottomSheetLayout;

import com.flipboard.bottomsheet.OnSheetDismissedListener;

class NoteSheetReopenCallback implements OnSheetDismissedListener {

    // DATA
    final NoteSheetListener listener;

    // CONSTRUCTOR
    NoteSheetReopenCallback(NoteSheetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismissed(BottomSheetLayout bottomSheetLayout) {
        this.listener.activity.showEditNoteSheet(this.listener.playerName, this.listener.note);
    }
}
