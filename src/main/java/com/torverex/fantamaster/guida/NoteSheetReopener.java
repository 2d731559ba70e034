package com.torverex.fantamaster.guida;

import com.flipboard.bottomsheet.BottomSheetLayout;

import com.flipboard.bottomsheet.OnSheetDismissedListener;

// Opens the note editor once the current sheet has been dismissed
class NoteSheetReopener implements OnSheetDismissedListener {
    final NoteEditListener listener;

    NoteSheetReopener(NoteEditListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismissed(BottomSheetLayout bottomSheetLayout) {
        // The editor starts from the note captured when the viewer was opened, not from a fresh
        // read.
        listener.activity.showEditNoteSheet(listener.playerName, listener.note);
    }
}
