/*
 * Applies a color chosen in the picker: parses the string, stores it in the activity field picked
 * by the originating cell's position, then redraws the preview and rebinds the grid so the
 * swatches update.
 */
package com.torverex.fantamaster;

import android.graphics.Color;

class ColorPickListener implements app.colorpicker.ColorPicker.OnColorSelectedListener {
    final ColorClickListener listener;

    ColorPickListener(ColorClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onColorSelected(String color) {
        final int pickedColor = Color.parseColor(color);
        // A position outside 0 to 2 stores nothing but still refreshes the preview and grid.
        switch (listener.position) {
            case 0:
                listener.activity.primaryColor = pickedColor;
                break;
            case 1:
                listener.activity.secondaryColor = pickedColor;
                break;
            case 2:
                listener.activity.detailsColor = pickedColor;
                break;
        }
        listener.activity.updatePreview();
        listener.activity.adapter.notifyDataSetChanged();
    }
}
