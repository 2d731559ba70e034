/*
 * Turns a chosen season row back into its start year, stores it in the activity's season field,
 * and shows it as a two-year label on the label it was given.
 */
package com.torverex.fantamaster;

import android.view.View;
import android.widget.AdapterView;

class SeasonItemClickListener implements AdapterView.OnItemClickListener {
    final SeasonClickListener owner;
    final SeasonPickListener pickListener;

    SeasonItemClickListener(SeasonClickListener owner) {
        this.owner = owner;
        this.pickListener = null;
    }

    SeasonItemClickListener(SeasonPickListener pickListener) {
        this.pickListener = pickListener;
        this.owner = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (pickListener != null) {
            onSeasonPicked(id);
            return;
        }
        // Inverts the picker labels: id 3 gives 2022, shown as 2022/2023. Every row gives a
        // non-zero season, which the save check treats as chosen.
        owner.activity.season = 2025 - (int) id;
        owner.seasonView.setText(String.format("%d/%d", owner.activity.season, owner.activity.season + 1));
    }

    private void onSeasonPicked(long selected) {
        pickListener.activity.season = 2025 - (int)selected;
        pickListener.seasonText.setText(String.format("%d/%d", pickListener.activity.season, pickListener.activity.season+1));
    }
}
