package com.torverex.fantamaster.guida;

import com.flipboard.bottomsheet.BottomSheetLayout;

import com.flipboard.bottomsheet.OnSheetDismissedListener;

/**
 * Reopens the create-list sheet for the captured player after the sheet it was registered on is
 * dismissed.
 */
class CreateListSheetListener implements OnSheetDismissedListener {

    final ReopenCreateListCallback owner;

    CreateListSheetListener(ReopenCreateListCallback callback) {
        owner = callback;
    }

    @Override
    public void onDismissed(BottomSheetLayout view) {
        owner.activity.showCreateListDialog(owner.playerName);
    }
}
