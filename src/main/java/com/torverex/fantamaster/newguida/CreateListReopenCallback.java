/*
 * Reopens the create-list sheet for the stored player once the current bottom sheet finishes
 * dismissing, calling back into the activity through the stored listener's fields.
 */
package com.torverex.fantamaster.newguida;

import com.flipboard.bottomsheet.BottomSheetLayout;

import com.flipboard.bottomsheet.OnSheetDismissedListener;

class CreateListReopenCallback implements OnSheetDismissedListener {

    // DATA
    final CreateListOpenListener listener;

    // CONSTRUCTOR
    CreateListReopenCallback(CreateListOpenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismissed(BottomSheetLayout bottomSheetLayout) {
        this.listener.activity.showCreateListSheet(this.listener.playerName);
    }
}
