package com.torverex.fantamaster.guida;

import com.flipboard.bottomsheet.BottomSheetLayout;

import listeners.SheetDismissListener;

// Opens the note editor once the current sheet has been dismissed
class NoteSheetReopener implements SheetDismissListener {
    final NoteEditListener listener;

    NoteSheetReopener(NoteEditListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSheetDismissed(BottomSheetLayout bottomSheetLayout) {
        // The editor starts from the note captured when the viewer was opened, not from a fresh
        // read.
        listener.activity.showEditNoteSheet(listener.playerName, listener.note);
    }
}
