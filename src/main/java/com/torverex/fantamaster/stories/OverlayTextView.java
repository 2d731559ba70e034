package com.torverex.fantamaster.stories;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A story's text overlay as the story viewer shows it: its text size is fitted into a box.
 */
public class OverlayTextView extends AppCompatTextView {
    private boolean canResize = true;

    public OverlayTextView(Context context) {
        super(context);
    }

    /** Whether the view refits its text by itself when the text changes. */
    public void setCanResize(boolean canResize) {
        this.canResize = canResize;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (canResize && getWidth() > 0 && getHeight() > 0) {
            fitText(getWidth(), getHeight(), true, 0f);
        }
    }

    /**
     * Sets and returns the largest text size (in pixels, stepping down by one) at which the text
     * fits width x height. It starts from the current text size when fromCurrentSize is set, else
     * from startSize.
     */
    public float fitText(float width, float height, boolean fromCurrentSize, float startSize) {
        float size = fromCurrentSize ? getTextSize() : startSize;
        CharSequence text = getText();
        TextPaint paint = new TextPaint(getPaint());
        int layoutWidth = Math.max(1, (int) width);
        while (size > 1) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, layoutWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            boolean wordsFit = true;
            for (String word : text.toString().split("\\s+")) {
                if (paint.measureText(word) > width) wordsFit = false;
            }
            if (layout.getHeight() <= height && wordsFit) break;
            size--;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        return size;
    }
}
