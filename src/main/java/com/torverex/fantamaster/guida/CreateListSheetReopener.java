package com.torverex.fantamaster.guida;

import com.flipboard.bottomsheet.BottomSheetLayout;

import com.flipboard.bottomsheet.OnSheetDismissedListener;

// Opens the create-list sheet once the current sheet has been dismissed
class CreateListSheetReopener implements OnSheetDismissedListener {
    final CreateListSheetListener listener;

    CreateListSheetReopener(CreateListSheetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismissed(BottomSheetLayout bottomSheetLayout) {
        // The new list will hold the player captured when the add-to-lists sheet was opened.
        listener.activity.showCreateListDialog(listener.playerName);
    }
}
