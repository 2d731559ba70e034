package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

import app.widget.RangeSeekBarListener;

/**
 * Stand-in for Jay-Goo's RangeSeekBar (com.jaygoo.widget), which no registry serves: the members the app calls.
 * A track between a minimum and a maximum with two thumbs; dragging the nearer thumb moves its value and tells the
 * listener; each thumb's value is drawn above it in the given typeface and decimal format.
 */
public class RangeSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0f, max = 100f, left = 0f, right = 100f;
    private DecimalFormat format = new DecimalFormat("0");
    private RangeSeekBarListener listener;
    private boolean draggingLeft;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        // The range a layout gives (app:rsb_min, app:rsb_max), as the library reads it.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            // Every other rsb_ attribute is ignored here, the library's rsb_mode among them, so
            // this bar is always a two-thumb range.
            if (attrs.getAttributeName(i).equals("rsb_min")) min = attrs.getAttributeFloatValue(i, min);
            if (attrs.getAttributeName(i).equals("rsb_max")) max = attrs.getAttributeFloatValue(i, max);
        }
        setProgress(min, max);
    }

    public void setRange(float min, float max) {
        this.min = min;
        this.max = max > min ? max : min;
        setProgress(left, right);
    }

    public void setProgress(float leftValue, float rightValue) {
        left = clamp(Math.min(leftValue, rightValue));
        right = clamp(Math.max(leftValue, rightValue));
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setIndicatorTextDecimalFormat(String pattern) {
        format = new DecimalFormat(pattern);
        invalidate();
    }

    public void setOnRangeChangedListener(RangeSeekBarListener listener) {
        this.listener = listener;
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    private float xOf(float value) {
        float pad = getHeight() / 2f;
        return max == min ? pad : pad + (getWidth() - 2 * pad) * (value - min) / (max - min);
    }

    private float valueAt(float x) {
        float pad = getHeight() / 2f, width = getWidth() - 2 * pad;
        return width <= 0 ? min : clamp(min + (x - pad) / width * (max - min));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = valueAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeft = Math.abs(value - left) <= Math.abs(value - right);
                if (listener != null) listener.onStartTouch(this, draggingLeft);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTouch(this, draggingLeft);
                return true;
        }
        if (draggingLeft) left = Math.min(value, right); else right = Math.max(value, left);
        invalidate();
        if (listener != null) listener.onRangeChanged(this, left, right, true);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 0.7f, radius = getHeight() * 0.15f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(radius / 2);
        canvas.drawLine(xOf(min), y, xOf(max), y, paint);
        paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        canvas.drawLine(xOf(left), y, xOf(right), y, paint);
        for (float value : new float[]{left, right}) {
            canvas.drawCircle(xOf(value), y, radius, paint);
            String text = format.format(value);
            canvas.drawText(text, xOf(value) - paint.measureText(text) / 2, y - radius * 2, paint);
        }
    }
}
