// Stand-in for com.github.skydoves:colorpickerview (ColorPickerDialog.Builder), which no registry
// here serves: only the members the app calls, written from its callers. An AlertDialog whose view
// sets a colour with red, green and blue sliders (and alpha when asked), over a preview swatch.
package com.skydoves.colorpickerview;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

/**
 * Red, green and blue sliders stand in here for the library's colour palette view with its
 * brightness slider.
 */
public class ColorPickerDialog {

    public static class Builder extends AlertDialog.Builder {
        private final SeekBar[] channels = new SeekBar[4];
        private final View preview;
        private final LinearLayout layout;

        public Builder(Context context) {
            super(context);
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(pad, pad, pad, pad);
            preview = new View(context);
            layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * pad));
            for (int i = 0; i < 4; i++) {
                channels[i] = new SeekBar(context);
                channels[i].setMax(255);
                channels[i].setProgress(255);
                channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        preview.setBackgroundColor(color());
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                if (i > 0) layout.addView(channels[i]);
            }
            preview.setBackgroundColor(color());
            setView(layout);
        }

        private int color() {
            int alpha = channels[0].getParent() == null ? 255 : channels[0].getProgress();
            return Color.argb(alpha, channels[1].getProgress(), channels[2].getProgress(), channels[3].getProgress());
        }

        public Builder setAlphaSlideBar(boolean value) {
            if (value && channels[0].getParent() == null) layout.addView(channels[0], 1);
            if (!value && channels[0].getParent() != null) layout.removeView(channels[0]);
            preview.setBackgroundColor(color());
            return this;
        }

        public Builder setPositiveButton(CharSequence text, final ColorEnvelopeListener listener) {
            super.setPositiveButton(text, (dialog, which) -> {
                if (listener != null) listener.onColorSelected(new ColorEnvelope(color()), true);
            });
            return this;
        }
    }
}
