/*
 * Opens a color picker for one of the three shirt color slots of LeagueCustomizeShirtActivity,
 * starting from that slot's current color; a ColorPickListener built around this listener later
 * writes the choice back to the same slot.
 */
package com.torverex.fantamaster;

import android.graphics.Color;
import android.view.View;

class ColorClickListener implements View.OnClickListener {

    final int position;
    final LeagueCustomizeShirtActivity activity;

    ColorClickListener(LeagueCustomizeShirtActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        app.colorpicker.ColorPicker colorPicker = new app.colorpicker.ColorPicker(activity);
        colorPicker.listener = new ColorPickListener(ColorClickListener.this);
        // Positions 0, 1 and 2 are primary, secondary and details color; any other position starts
        // the picker at white.
        int currentColor;
        switch (position) {
            case 0:
                currentColor = activity.primaryColor;
                break;
            case 1:
                currentColor = activity.secondaryColor;
                break;
            case 2:
                currentColor = activity.detailsColor;
                break;
            default:
                currentColor = Color.WHITE;
        }
        colorPicker.showColorSheetForColor(currentColor);
    }
}
