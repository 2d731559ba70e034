/*
 * Fills activity.savedCompetitions and then calls saveLineup. Non-league lineups, and leagues with
 * fewer than two competitions, copy the whole competitions list at once. Otherwise a dialog lists
 * the competition names, all checked. Only SALVA copies the checked ones and saves; ANNULLA saves
 * nothing.
 */
package com.torverex.fantamaster;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * Saves the lineup. A league lineup playable in more than one competition first asks which
 * competitions it is saved for, all checked at first.
 */
class SaveButtonListener implements View.OnClickListener {
    final CreateTeamLineupActivity activity;

    SaveButtonListener(CreateTeamLineupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Only league lineups have competitions; other lineups are saved with none (id 0).
        if (activity.savedCompetitions == null)
            activity.savedCompetitions = new ArrayList<>();
        // For example, a league with one competition saves with that one and shows no dialog.
        if (!CreateTeamLineupActivity.lineupType.equalsIgnoreCase("leagues") || activity.competitions.size() < 2) {
            activity.savedCompetitions.clear();
            if (activity.competitions != null)
                activity.savedCompetitions.addAll(activity.competitions);
            activity.saveLineup();
            return;
        }
        final int count = activity.competitions.size();
        final CharSequence[] names = new CharSequence[count];
        // checked is shared by the toggle listener and the SALVA listener, so SALVA reads the
        // toggles the user made. It is final so the anonymous classes can capture it.
        final boolean[] checked = new boolean[count];
        for (int i = 0; i < count; i++) {
            names[i] = activity.competitions.get(i).optString("name");
            checked[i] = true;
        }
        new AlertDialog.Builder(activity)
                .setTitle("SALVA FORMAZIONE PER")
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("SALVA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is cleared first, so unchecking every competition saves with an
                        // empty list. With three competitions and the second unchecked, the first
                        // and third are kept, in order.
                        activity.savedCompetitions.clear();
                        for (int i = 0; i < count; i++) {
                            if (checked[i])
                                activity.savedCompetitions.add(activity.competitions.get(i));
                        }
                        activity.saveLineup();
                    }
                })
                .setNegativeButton("ANNULLA", null)
                .show();
    }
}
