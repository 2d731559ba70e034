package com.torverex.fantamaster;

import android.view.View;
import android.widget.AdapterView;

class SeasonItemClickListener implements AdapterView.OnItemClickListener {
    final SeasonClickListener owner;

    SeasonItemClickListener(SeasonClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int posicion, long id) {
        // Reverses the list order: id 3 gives season 2022, shown as "2022/2023".
        owner.activity.season = 2025 - (int) id;
        owner.seasonView.setText(String.format("%d/%d", owner.activity.season, owner.activity.season + 1));
    }
}
