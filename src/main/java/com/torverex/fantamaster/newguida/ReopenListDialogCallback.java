/*
 * Dismiss listener that, once the current sheet has closed, opens the create-list sheet for the
 * player held by its ReopenListDialogClick.
 */
package com.torverex.fantamaster.newguida;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;

class ReopenListDialogCallback implements OnSheetDismissedListener {
    final ReopenListDialogClick click;

    ReopenListDialogCallback(ReopenListDialogClick cl)
    {
        click = cl;
    }

    @Override
    public void onDismissed(BottomSheetLayout bottomSheetLayout) {
        click.activity.showCreateListSheet(click.playerName);
    }
}
