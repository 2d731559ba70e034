package com.torverex.fantamaster.guida;

import ui.sheet.BottomSheetHelper;

/**
 * Extra action of the add-to-lists sheet. The reopener is kept on the activity so that later
 * sheets pass it to C.
 */
class CreateListSheetListener implements BottomSheetHelper.ExtraClickCallback {
    final GuidaListPlayersActivity activity;
    final String playerName;

    CreateListSheetListener(GuidaListPlayersActivity activity, String playerName) {
        this.activity = activity;
        this.playerName = playerName;
    }

    @Override
    public void onClick() {
        activity.sheetDismissListener = new CreateListSheetReopener(this);
        activity.bottomSheet.addOnSheetDismissedListener(activity.sheetDismissListener);
        activity.bottomSheet.dismissSheet();
    }
}
