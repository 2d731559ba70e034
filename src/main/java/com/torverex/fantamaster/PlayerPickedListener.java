package com.torverex.fantamaster;

import android.app.Dialog;
import android.content.ContentValues;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Puts the picked player in the picker's position: a negative position makes them captain, 0-10
 * is a field slot and 11 on are the bench slots. Once the eleven are filled the lineup can be saved.
 */
class PlayerPickedListener implements AdapterView.OnItemClickListener {
    final CreateTeamLineupActivity activity;
    final Dialog dialog;
    final int position;
    final List<ContentValues> players;
    final String restrictedRole;

    PlayerPickedListener(CreateTeamLineupActivity activity, Dialog dialog, int position, List<ContentValues> players, String restrictedRole) {
        this.activity = activity;
        this.dialog = dialog;
        this.position = position;
        this.players = players;
        this.restrictedRole = restrictedRole;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        String name = players.get(index).getAsString("name");
        if (position < 0)
            activity.captain = name;
        else if (position < 11)
            activity.starters.set(position, name);
        else if (position - 11 < activity.bench.size())
            activity.bench.set(position - 11, name);

        dialog.dismiss();
        activity.pickerOpen = false;

        activity.updateFieldFragment();
        activity.benchAdapter.notifyDataSetChanged();

        if (!activity.starters.contains(null)) {
            activity.saveButton.setEnabled(true);
            activity.saveButton.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimary));
        }
    }
}
