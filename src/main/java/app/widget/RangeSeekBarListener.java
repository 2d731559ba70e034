/*
 * Callbacks for a RangeSeekBar's range changes and for touches that start and stop on a thumb.
 */
package app.widget;

import com.jaygoo.widget.RangeSeekBar;

public interface RangeSeekBarListener {
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);
    void onStartTouch(RangeSeekBar view, boolean isLeft);
    void onStopTouch(RangeSeekBar view, boolean isLeft);
}
