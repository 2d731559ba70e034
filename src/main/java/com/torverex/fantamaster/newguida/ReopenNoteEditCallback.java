package com.torverex.fantamaster.newguida;

import com.flipboard.bottomsheet.BottomSheetLayout;
import listeners.SheetDismissListener;

/**
 * After the note sheet is dismissed, this opens the editor with the same player and note.
 */
class ReopenNoteEditCallback implements SheetDismissListener {
    final ReopenNoteEditClick click;

    ReopenNoteEditCallback(ReopenNoteEditClick cl)
    {
        click = cl;
    }

    @Override
    public void onSheetDismissed(BottomSheetLayout bottomSheetLayout) {
        click.activity.showEditNoteSheet(click.playerName, click.note);
    }
}
