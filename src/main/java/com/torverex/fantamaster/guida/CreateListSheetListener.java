package com.torverex.fantamaster.guida;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

import ui.sheet.BottomSheetHelper;

/**
 * Extra action of the add-to-lists sheet. The reopener is kept on the activity so that later
 * sheets pass it to removeOnSheetDismissedListener.
 * Built on a ReopenCreateListCallback, it is the dismiss listener that reopens the create-list sheet
 * for the captured player after the sheet it was registered on is dismissed.
 */
class CreateListSheetListener implements BottomSheetHelper.ExtraClickCallback, OnSheetDismissedListener {
    final GuidaListPlayersActivity activity;
    final String playerName;
    final ReopenCreateListCallback owner;

    CreateListSheetListener(GuidaListPlayersActivity activity, String playerName) {
        this.activity = activity;
        this.playerName = playerName;
        this.owner = null;
    }

    CreateListSheetListener(ReopenCreateListCallback callback) {
        this.activity = null;
        this.playerName = callback.playerName;
        this.owner = callback;
    }

    @Override
    public void onClick() {
        activity.sheetDismissListener = new CreateListSheetReopener(this);
        activity.bottomSheet.addOnSheetDismissedListener(activity.sheetDismissListener);
        activity.bottomSheet.dismissSheet();
    }

    @Override
    public void onDismissed(BottomSheetLayout view) {
        owner.activity.showCreateListDialog(owner.playerName);
    }
}
