// Stand-in for ChatMessageView (me.himanshusoni.chatmessageview:chat-message-view, not served): a layout that holds a
// chat message inside a rounded bubble with a small arrow on its left, in a colour that darkens to the pressed colour
// while it is pressed. Written from its callers; called members only.
package me.himanshusoni.chatmessageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

public class ChatMessageView extends RelativeLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path bubble = new Path();
    private final float arrowSize;
    private final float cornerRadius;
    private int backgroundColor = Color.WHITE;
    private int pressedColor = Color.LTGRAY;

    public ChatMessageView(Context context) {
        this(context, null);
    }

    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        arrowSize = 8 * density;
        cornerRadius = 8 * density;
        setWillNotDraw(false);
        setPadding(getPaddingLeft() + Math.round(arrowSize), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    /** The bubble's colour and its colour while pressed, as colour resources. */
    public void setBackgroundColorRes(int backgroundColorRes, int pressedColorRes) {
        backgroundColor = ContextCompat.getColor(getContext(), backgroundColorRes);
        pressedColor = ContextCompat.getColor(getContext(), pressedColorRes);
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = cornerRadius;
        bubble.reset();
        bubble.addRoundRect(new RectF(arrowSize, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
        bubble.moveTo(arrowSize, top);
        bubble.lineTo(0, top + arrowSize / 2);
        bubble.lineTo(arrowSize, top + arrowSize);
        bubble.close();
        paint.setColor(isPressed() ? pressedColor : backgroundColor);
        canvas.drawPath(bubble, paint);
        super.onDraw(canvas);
    }
}
