package com.torverex.fantamaster.newguida;

import com.flipboard.bottomsheet.BottomSheetLayout;
import listeners.SheetDismissListener;

/**
 * After the add-to-list sheet is dismissed, this opens the create sheet for the same player.
 */
class ReopenListDialogCallback implements SheetDismissListener {
    final ReopenListDialogClick click;

    ReopenListDialogCallback(ReopenListDialogClick cl)
    {
        click = cl;
    }

    @Override
    public void onSheetDismissed(BottomSheetLayout bottomSheetLayout) {
        click.activity.showCreateListSheet(click.playerName);
    }
}
