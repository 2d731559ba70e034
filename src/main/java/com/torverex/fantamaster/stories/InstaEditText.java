/*
 * Fills a rounded highlight behind each laid-out line of an editable text view, joining
 * neighbouring lines with curved steps, and reports back-key events to a listener. Each frame,
 * onDraw clears one shared Path and calls drawLine once per line, top to bottom. drawLine traces a
 * line's top and right edges. It then either closes a rounded rectangle for the last line, or
 * hands off to a step method chosen by comparing right edges. Step methods trace the next line's
 * right, bottom and left sides, then pick a left-side step method by comparing left edges. The
 * same Paint later draws the text in super.onDraw, over the fill.
 */
package com.torverex.fantamaster.stories;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class InstaEditText extends androidx.appcompat.widget.AppCompatEditText {
    /**
     * Shared outline for the current frame. It is cleared in onDraw and on every text change, and
     * every drawing method appends to it in order rather than starting its own.
     */
    Path          path        = new Path();
    /**
     * Diameter in pixels of the oval for full-size rounded corners. cornerOffset is its radius,
     * 18, and cornerSize / 4 (9 px) is the smallest edge difference that counts as a step.
     */
    int           cornerSize   = 36;
    int           cornerOffset = cornerSize / 2;
    /**
     * Horizontal padding added on each side of a line's text bounds; setSideOffset switches it
     * between 15 and 0.
     */
    int           sideOffset   = 15;
    /**
     * The Paint the view draws its text with, so onDraw reapplies the highlight colour, fill style
     * and size to it each frame.
     */
    Paint         paint;
    private int   highlightColor;
    /**
     * Pixel text size held apart from the view so getTextSize returns what setTextSize last
     * stored; it starts at 60 here whatever the attributes say.
     */
    private float textSize;
    private KeyboardDownListener keyboardDownListener;

    public InstaEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        highlightColor = Color.parseColor("#FC812B");
        textSize = 60;
        paint = getPaint();
    }

    /**
     * True when the next line ends at least 9 px further right than line i. Values are truncated
     * to int first, so edges 100.0 and 109.7 give 100 and 109 and count. Needs a line i + 1, which
     * drawLine ensures by handling the last line first.
     */
    private boolean isRightIncreasing(Layout l, int i) {
        int currentR = (int) l.getLineRight(i);
        int nextR = (int) l.getLineRight(i + 1);
        return (nextR - currentR) >= cornerSize / 4f;
    }

    /**
     * Mirror of the check above: true when the next line ends at least 9 px further left, e.g.
     * right edges 130 then 120.
     */
    private boolean isRightDecreasing(Layout l, int i) {
        int currentR = (int) l.getLineRight(i);
        int nextR = (int) l.getLineRight(i + 1);
        return (currentR - nextR) >= cornerSize / 4f;
    }

    /**
     * Compares line i with the line above, so i must be at least 1. True when line i starts at
     * least 9 px further right than line i - 1; callers pass i + 1 from the line they outline.
     */
    private boolean isLeftIncreasing(Layout l, int i) {
        int nextL = (int) l.getLineLeft(i);
        int previousL = (int) l.getLineLeft(i - 1);
        return (nextL - previousL) >= cornerSize / 4f;
    }

    private boolean isLeftDecreasing(Layout l, int i) {
        int nextL = (int) l.getLineLeft(i);
        int previousL = (int) l.getLineLeft(i - 1);
        return (previousL - nextL) >= cornerSize / 4f;
    }

    /**
     * Appends line i's outline and fills the whole accumulated path. Since the path is not reset
     * between lines, each call refills every earlier subpath of the frame too.
     */
    public void drawLine(int i, Canvas canvas, Layout layout) {
        int currentL = (int) layout.getLineLeft(i) + (-sideOffset);
        int currentT = layout.getLineTop(i);
        int currentR = (int) layout.getLineRight(i) + sideOffset;
        int currentB = layout.getLineBottom(i);

        // Skips lines whose padded box is no wider than the padding alone: with sideOffset 15,
        // left = right = 50 gives 35..65, width 30 <= 31, so nothing is added or drawn.
        if (currentR - currentL <= (sideOffset * 2) + 1) {
            return;
        }
        // Start the shape formation
        if (i >= 0) {

            // Top line
            path.moveTo(currentL + cornerOffset, currentT); // start at top-left
            path.lineTo(currentR - cornerOffset, currentT); // draw top-right minus the corner size
            // Android angles start pointing right and positive sweeps turn clockwise on screen, so
            // -90 sweeping 90 rounds the top-right corner. With forceMoveTo false, arcTo joins
            // each arc to the current point with a straight segment.
            path.arcTo(currentR - cornerSize, currentT, currentR, currentT + cornerSize, -90, 90, false); // draw the top-right corner

            // Right line
            path.lineTo(currentR, currentB - cornerOffset);  // draw the right line minus the bottom-right corner size
            // The last line has no neighbour below, so it closes as a plain rounded rectangle;
            // every other line is continued into the next by a step method.
            if ((i + 1) == layout.getLineCount()) {
                // bottom-right corner
                path.arcTo(currentR - cornerSize, currentB - cornerSize, currentR, currentB, 0, 90, false);

                // Bottom line
                path.lineTo(currentL + cornerOffset, currentB);
                path.arcTo(currentL, currentB - cornerSize, currentL + cornerSize, currentB, 90, 90, false);

                // Left line
                path.lineTo(currentL, currentT + cornerOffset);
                path.arcTo(currentL, currentT, currentL + cornerSize, currentT + cornerSize, 180, 90, false);
            } else if (isRightIncreasing(layout, i)) {
                // Next line sticks out to the right, so the outline curves outward onto its top.
                drawLeftStep(layout, i);
            } else if (isRightDecreasing(layout, i)) {
                // Next line ends further left, so the outline curves inward down to it.
                drawTopStep(layout, i);
            } else {
                // Right edges within 9 px are treated as one straight right edge.
                drawBottomStep(layout, i);
            }

            canvas.drawPath(path, paint);
        }
    }

    /**
     * Called when line i + 1 ends left of line i. The first arc turns line i's right edge onto the
     * next line's top; the reversed -90 sweep makes an inward corner down onto the next line's
     * right edge. The left side only gets an upward or flat join; a next line starting further
     * left takes the flat one.
     */
    private void drawTopStep(Layout l, int i) {
        int currentL = (int) l.getLineLeft(i) + (-sideOffset);
        int currentT = l.getLineTop(i);
        int currentR = (int) l.getLineRight(i) + sideOffset;
        int currentB = l.getLineBottom(i);

        int nextL = (int) l.getLineLeft(i + 1) + (-sideOffset);
        int nextT = l.getLineTop(i + 1);
        int nextR = (int) l.getLineRight(i + 1) + sideOffset;
        int nextB = l.getLineBottom(i + 1);

        // top-right corner
        if (currentR - nextR < cornerSize / 2) {
            // Steps under 18 px use an 18 px oval so both curves fit: right edges 130 and 120
            // differ by 10 and take this branch.
            path.arcTo(currentR - cornerSize / 2f, nextT - cornerSize / 2f, currentR, nextT, 0, 90, false);
        } else {
            path.arcTo(currentR - cornerSize, nextT - cornerSize, currentR, nextT, 0, 90, false);
        }

        // Next-top line
        path.lineTo(nextR + cornerOffset, nextT);

        // Same width test as drawLine. For an empty next line the path instead closes with line
        // i's bottom-left corner, before the left-side step chosen below.
        if (nextR - nextL > (sideOffset * 2) + 1) {
            // top-right corner
            if (currentR - nextR < cornerSize / 2) {
                path.arcTo(nextR, nextT, nextR + cornerSize / 2, nextT + cornerSize / 2, 270, -90, false);
            } else {
                path.arcTo(nextR, nextT, nextR + cornerSize, nextT + cornerSize, 270, -90, false);
            }

            // Right line
            path.lineTo(nextR, nextB - cornerOffset);  // draw the right line minus the bottom-right corner size
            // bottom-right corner
            path.arcTo(nextR - cornerSize, nextB - cornerSize, nextR, nextB, 0, 90, false);

            // Bottom line
            path.lineTo(nextL + cornerOffset, nextB);
            path.arcTo(nextL, nextB - cornerSize, nextL + cornerSize, nextB, 90, 90, false);

            // Left line
            path.lineTo(nextL, nextT - cornerOffset);
        } else {
            path.arcTo(currentL, currentB - cornerSize, currentL + cornerSize, currentB, 90, 90, false);
        }

        if (isLeftIncreasing(l, i + 1)) {
            drawUpStep(l, i + 1);
        } else {
            drawFlatStep(l, i + 1);
        }
    }

    /**
     * Here i is the lower line and i - 1 the upper one, and the lower starts further right. A
     * counter-clockwise arc turns from the lower line's left edge onto the upper line's bottom,
     * which runs left to the upper bottom-left corner. The final top-left arc brings the outline
     * back near drawLine's starting point.
     */
    private void drawUpStep(Layout l, int i) {
        int nextL = (int) l.getLineLeft(i) + (-sideOffset);
        int nextT = l.getLineTop(i);
        int nextR = (int) l.getLineRight(i) + sideOffset;
        int nextB = l.getLineBottom(i);

        int currentL = (int) l.getLineLeft(i - 1) + (-sideOffset);
        int currentT = l.getLineTop(i - 1);
        int currentR = (int) l.getLineRight(i - 1) + (sideOffset);
        int currentB = l.getLineBottom(i - 1);

        // Next-Left line
        if (nextR - nextL > (sideOffset * 2) + 1) {
            // top-left corner
            if (nextL - currentL < cornerSize / 2) {
                // Offsets under 18 px use half-size ovals so the inward and outward curves don't
                // overlap.
                path.arcTo(nextL - cornerSize / 2, nextT, nextL, nextT + cornerSize / 2, 0, -90, false);
            } else {
                path.arcTo(nextL - cornerSize, nextT, nextL, nextT + cornerSize, 0, -90, false);
            }

            path.lineTo(currentL + cornerOffset, currentB);

            // bottom-left corner
            if (nextL - currentL < cornerSize / 2) {
                path.arcTo(currentL, currentB - cornerSize / 2, currentL + cornerSize / 2, currentB, 90, 90, false);
            } else {
                path.arcTo(currentL, currentB - cornerSize, currentL + cornerSize, currentB, 90, 90, false);
            }
            path.lineTo(currentL, currentB - cornerOffset);

        }

        // top left corner
        path.arcTo(currentL, currentT, currentL + cornerSize, currentT + cornerSize, 180, 90, false);


    }


    /**
     * Adds only the upper line's top-left arc; arcTo's connecting segment rises straight from the
     * current point, so both lines share one left edge. The values read for line i are not used.
     */
    private void drawFlatStep(Layout l, int i) {
        int currentL = (int) l.getLineLeft(i) + (-sideOffset);
        int currentT = l.getLineTop(i);
        int currentR = (int) l.getLineRight(i) + sideOffset;
        int currentB = l.getLineBottom(i);

        int previousL = (int) l.getLineLeft(i - 1) + (-sideOffset);
        int previousT = l.getLineTop(i - 1);
        int previousR = (int) l.getLineRight(i - 1) + sideOffset;
        int previousB = l.getLineBottom(i - 1);

        // top left corner
        path.arcTo(previousL, previousT, previousL + cornerSize, previousT + cornerSize, 180, 90, false);
    }

    /**
     * Right edges within 9 px: no arc goes between the lines, so arcTo's connecting segment
     * carries line i's right edge straight down to the next line's bottom-right corner. When the
     * next line is empty, line i's own bottom and left are closed instead.
     */
    private void drawBottomStep(Layout l, int i) {
        int currentL = (int) l.getLineLeft(i) + (-sideOffset);
        int currentT = l.getLineTop(i);
        int currentR = (int) l.getLineRight(i) + sideOffset;
        int currentB = l.getLineBottom(i);

        int nextL = (int) l.getLineLeft(i + 1) + (-sideOffset);
        int nextT = l.getLineTop(i + 1);
        int nextR = (int) l.getLineRight(i + 1) + (sideOffset);
        int nextB = l.getLineBottom(i + 1);

        if (nextR - nextL > (sideOffset * 2) + 1) {
            // bottom-right corner
            path.arcTo(nextR - cornerSize, nextB - cornerSize, nextR, nextB, 0, 90, false);

            // Bottom line
            path.lineTo(nextL + cornerOffset, nextB);
            path.arcTo(nextL, nextB - cornerSize, nextL + cornerSize, nextB, 90, 90, false);

            // Left line
            path.lineTo(nextL, nextT - cornerOffset);
        } else {
            // bottom-right corner
            path.arcTo(currentR - cornerSize, currentB - cornerSize, currentR, currentB, 0, 90, false);

            // Bottom line
            path.lineTo(currentL + cornerOffset, currentB);
            path.arcTo(currentL, currentB - cornerSize, currentL + cornerSize, currentB, 90, 90, false);

            // Left line
            path.lineTo(currentL, currentT + cornerOffset);
        }

        // All three left-side cases are handled here, unlike in the other right-side steps.
        if (isLeftIncreasing(l, i + 1)) {
            drawUpStep(l, i + 1);
        } else if (isLeftDecreasing(l, i + 1)) {
            drawDownStep(l, i + 1);
        } else {
            drawFlatStep(l, i + 1);
        }

    }

    /**
     * Here i is the lower line, which starts further left than line i - 1. The outline rounds the
     * lower line's top-left corner and runs along its top toward the upper line. It then turns up
     * with an inward arc (sweep -90), climbs the upper line's left edge and closes with its
     * top-left corner.
     */
    private void drawDownStep(Layout l, int i) {
        int currentL = (int) l.getLineLeft(i) + (-sideOffset);
        int currentT = l.getLineTop(i);
        int currentR = (int) l.getLineRight(i) + sideOffset;
        int currentB = l.getLineBottom(i);

        int nextL = (int) l.getLineLeft(i - 1) + (-sideOffset);
        int nextT = l.getLineTop(i - 1);
        int nextR = (int) l.getLineRight(i - 1) + (sideOffset);
        int nextB = l.getLineBottom(i - 1);

        // top-left corner
        if (nextL - currentL < cornerSize / 2) {
            path.arcTo(currentL, currentT, currentL + cornerSize / 2f, currentT + cornerSize / 2f, 180, 90, false);
        } else {
            path.arcTo(currentL, currentT, currentL + cornerSize, currentT + cornerSize, 180, 90, false);
        }

        // Next-top line
        path.lineTo(nextL - cornerOffset, nextB);

        if (nextL - currentL < cornerSize / 2) {
            path.arcTo(nextL - cornerSize / 2f, nextB - cornerSize / 2f, nextL, nextB, 90, -90, false);
        } else {
            path.arcTo(nextL - cornerSize, nextB - cornerSize, nextL, nextB, 90, -90, false);
        }

        path.lineTo(nextL, nextT + cornerOffset);

        // top-left corner
        path.arcTo(nextL, nextT, nextL + cornerSize, nextT + cornerSize, 180, 90, false);
    }

    @Override
    public float getTextSize() {
        // Returns the stored pixel value rather than the view's own size, so it reflects only this
        // class's setter and the default of 60.
        return textSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Layout l = getLayout();

        // Reapplied every frame because the same paint also draws the text; FILL makes the path a
        // solid shape.
        paint.setTextSize(textSize);
        paint.setColor(highlightColor);
        paint.setStyle(Paint.Style.FILL);

        // Cleared once per frame, then filled line by line; step methods look one line ahead of
        // the index drawLine gets.
        path.reset();
        for (int i = 0; i < l.getLineCount(); i++) {
            drawLine(i, canvas, l);
        }

        // Text is drawn after the fill so it sits on top of the highlight.
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The action isn't checked, so the listener fires for both press and release of
                // the back key.
                if (keyboardDownListener != null) {
                    keyboardDownListener.onKeyboardDown();
                }
        }
        // Returning false leaves the event unconsumed, so normal back handling still runs.
        return false;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Field initializers run only after the superclass constructor returns, so a text change
        // during construction still sees path as null.
        if (path != null) path.reset();
    }

    public void setOnKeyboardDownListener(KeyboardDownListener keyboardDownListener) {
        this.keyboardDownListener = keyboardDownListener;
    }

    /**
     * true restores 15 px padding; false removes it, so the highlight hugs the text and the
     * empty-line test in drawLine drops to widths of 1 px or less.
     */
    public void setSideOffset(boolean sideOffset) {
        if (sideOffset) {
            this.sideOffset = 15;
        } else {
            this.sideOffset = 0;
        }
    }

    @Override
    public void setTextSize(float size) {
        // The size is taken as pixels, not sp: setTextSize(48) gives 48 px text, and onDraw
        // applies 48 to the paint too.
        this.textSize = size;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Called when line i + 1 ends further right. A counter-clockwise arc (180, sweep -90) curves
     * outward from line i's right edge onto the next line's top. A normal corner then rounds the
     * next line's top-right, and its right, bottom and left edges follow.
     */
    private void drawLeftStep(Layout l, int i) {
        int currentL = (int) l.getLineLeft(i) + (-sideOffset);
        int currentT = l.getLineTop(i);
        int currentR = (int) l.getLineRight(i) + (sideOffset);
        int currentB = l.getLineBottom(i);

        int nextL = (int) l.getLineLeft(i + 1) + (-sideOffset);
        int nextT = l.getLineTop(i + 1);
        int nextR = (int) l.getLineRight(i + 1) + (sideOffset);
        int nextB = l.getLineBottom(i + 1);

        // top-right corner
        if (nextR - currentR < cornerSize / 2) {
            // Steps under 18 px use an 18 px oval, so right edges 100 and 112 take this branch.
            path.arcTo(currentR, nextT - cornerSize / 2f, currentR + cornerSize / 2f, nextT, 180, -90, false);
        } else {
            path.arcTo(currentR, nextT - cornerSize, currentR + cornerSize, nextT, 180, -90, false);
        }
        // Next-top line
        path.lineTo(nextR - cornerOffset, nextT);

        if (nextR - currentR < cornerSize / 2) {
            path.arcTo(nextR - cornerSize / 2f, nextT, nextR, nextT + cornerSize / 2f, -90, 90, false);
        } else {
            path.arcTo(nextR - cornerSize, nextT, nextR, nextT + cornerSize, -90, 90, false);
        }

        // Right line
        path.lineTo(nextR, nextB - cornerOffset);  // draw the right line minus the bottom-right corner size
        // bottom-right corner
        path.arcTo(nextR - cornerSize, nextB - cornerSize, nextR, nextB, 0, 90, false);

        // Bottom line
        path.lineTo(nextL + cornerOffset, nextB);
        path.arcTo(nextL, nextB - cornerSize, nextL + cornerSize, nextB, 90, 90, false);

        // Left line
        path.lineTo(nextL, nextT - cornerOffset);

        // Only a downward or flat left join is chosen here; a next line starting further right
        // takes the flat one.
        if (isLeftDecreasing(l, i + 1)) {
            drawDownStep(l, i + 1);
        } else {
            drawFlatStep(l, i + 1);
        }
    }

    /**
     * Callback run from onKeyPreIme for back-key events reaching this view.
     */
    public interface KeyboardDownListener {
        void onKeyboardDown();
    }

}
