/*
 * Handles the edit button of the note viewer: the passed text is ignored, a listener that opens
 * the edit sheet after the close is registered, and the current sheet is dismissed.
 */
package com.torverex.fantamaster.newguida;

import ui.sheet.BottomSheetHelper;

class ReopenNoteEditClick implements BottomSheetHelper.TextCallback {
    final GuidaNewActivity activity;
    final String playerName;
    final String note;

    ReopenNoteEditClick(GuidaNewActivity act, String player, String n)
    {
        activity = act;
        playerName = player;
        note = n;
    }

    @Override
    public void onClick(String text) {
        activity.pendingSheetAction = new ReopenNoteEditCallback(this);
        activity.bottomSheet.addOnSheetDismissedListener(activity.pendingSheetAction);
        activity.bottomSheet.dismissSheet();
    }
}
