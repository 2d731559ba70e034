/*
 * Turns the edit action of the note viewer into a hand-off: it stores a NoteSheetReopener on the
 * activity, registers it on the shared bottom sheet and dismisses that sheet, so the editor opens
 * once dismissal completes.
 */
package com.torverex.fantamaster.guida;

import ui.sheet.BottomSheetHelper;

class NoteEditListener implements BottomSheetHelper.TextCallback {
    final GuidaListPlayersActivity activity;
    final String playerName;
    final String note;

    NoteEditListener(GuidaListPlayersActivity activity, String playerName, String note) {
        this.activity = activity;
        this.playerName = playerName;
        this.note = note;
    }

    @Override
    public void onClick(String value) {
        activity.sheetDismissListener = new NoteSheetReopener(this);
        activity.bottomSheet.addOnSheetDismissedListener(activity.sheetDismissListener);
        activity.bottomSheet.dismissSheet();
    }
}
