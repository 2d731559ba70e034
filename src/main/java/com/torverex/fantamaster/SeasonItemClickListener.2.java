package com.torverex.fantamaster;

import android.view.View;
import android.widget.AdapterView;

class SeasonItemClickListener implements AdapterView.OnItemClickListener {

    final SeasonPickListener pickListener;

    SeasonItemClickListener(SeasonPickListener pickListener) {
        this.pickListener = pickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int id, long selected) {
        // Inverse of the list built in SeasonPickListener (index 0 is 2025, index 35 is 1990), so
        // the two must change together.
        pickListener.activity.season = 2025 - (int)selected;
        pickListener.seasonText.setText(String.format("%d/%d", pickListener.activity.season, pickListener.activity.season+1));
    }
}
