package com.torverex.fantamaster;

import android.content.DialogInterface;

/**
 * Closes the free-text competition dialog; competitionName keeps its previous value.
 */
class CompetitionCancelListener implements DialogInterface.OnClickListener {

    final CompetitionItemClickListener itemListener;

    CompetitionCancelListener(CompetitionItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
