package com.jaygoo.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Jay-Goo's RangeSeekBar (com.jaygoo.widget), which no registry serves: only the type
 * that app.widget.RangeSeekBarListener names.
 */
public class RangeSeekBar extends View {
    public RangeSeekBar(Context context) {
        super(context);
    }
}
