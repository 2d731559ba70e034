/*
 * Dismiss listener that, once the note viewer has closed, opens the note editor with the player
 * and note held by its ReopenNoteEditClick.
 */
package com.torverex.fantamaster.newguida;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

class ReopenNoteEditCallback implements OnSheetDismissedListener {
    final ReopenNoteEditClick click;

    ReopenNoteEditCallback(ReopenNoteEditClick cl)
    {
        click = cl;
    }

    @Override
    public void onDismissed(BottomSheetLayout bottomSheetLayout) {
        click.activity.showEditNoteSheet(click.playerName, click.note);
    }
}
