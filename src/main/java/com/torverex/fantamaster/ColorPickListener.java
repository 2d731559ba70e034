package com.torverex.fantamaster;

import android.graphics.Color;

/**
 * Writes a picked colour into the slot of its ColorClickListener, then refreshes the preview and
 * grid. An unknown slot changes no colour but still refreshes.
 */
class ColorPickListener implements app.colorpicker.ColorPicker.OnColorSelectedListener {
    final ColorClickListener listener;

    ColorPickListener(ColorClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onColorSelected(String color) {
        final int finalColor = Color.parseColor(color);
        switch (listener.position) {
            case 0:
                listener.activity.primaryColor = finalColor;
                break;
            case 1:
                listener.activity.secondaryColor = finalColor;
                break;
            case 2:
                listener.activity.detailsColor = finalColor;
                break;
        }
        listener.activity.updatePreview();
        listener.activity.adapter.notifyDataSetChanged();
    }
}
