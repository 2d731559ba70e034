/*
 * Sizes the view so its width follows the drawable's aspect ratio at the height it is given, and
 * after each layout builds a scale-and-translate matrix that covers the content box and keeps the
 * image's left edge. onMeasure fixes the size that alignImageLeft later reads back through
 * getWidth and getHeight. With no drawable, both fall back to plain ImageView behaviour.
 */
package com.torverex.fantamaster.images;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FMLeftAlignedImageView extends ImageView {

    public FMLeftAlignedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        return super.setFrame(l, t, r, b);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super, so the new frame size is in place when the matrix is computed.
        alignImageLeft();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable mDrawable = getDrawable();

        if (mDrawable==null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int mPaddingH = getPaddingStart();
        mPaddingH += + getPaddingLeft();

        int desiredWidth = mDrawable.getIntrinsicWidth();
        int desiredHeight = mDrawable.getIntrinsicHeight();

        // La larghezza segue l'aspect ratio del drawable rispetto all'altezza disponibile
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Example: a 300x150 drawable under a 200-pixel height gives ceil(200*300/150) = 400 wide,
        // whatever the width spec asks.
        int widthSize = (int)Math.ceil((float)heightSize*desiredWidth/desiredHeight);

        setMeasuredDimension(widthSize,heightSize);

    }

    private void alignImageLeft() {
        Drawable mDrawable = getDrawable();
        if (mDrawable == null) return;

        Matrix matrix = getImageMatrix();

        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        int drawableWidth = mDrawable.getIntrinsicWidth();
        int drawableHeight = mDrawable.getIntrinsicHeight();

        float scale;
        // Compares aspect ratios by cross-multiplying. This is true when the drawable is
        // relatively wider than the box, so matching the heights makes it overflow sideways.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            // Scala in base all'altezza
            scale = (float) viewHeight / (float) drawableHeight;
        } else {
            // Scala in base alla larghezza
            scale = (float) viewWidth / (float) drawableWidth;
        }

        // setScale replaces whatever the matrix held, so repeated layouts do not stack transforms.
        matrix.setScale(scale, scale);

        // Calcola la posizione del blocco scalato per allineare a sinistra a metà
        float scaledWidth = drawableWidth * scale;

        if(scaledWidth > viewWidth) {
            float dx = 0; // Allinea a sinistra
            // Example: a 400x200 drawable in a 100x100 box scales by 0.5 to 200x100, so dy =
            // -((100 - 100) / 2) = 0 and the left 100 pixels show.
            float dy = -((drawableHeight * scale - viewHeight) / 2); // Allinea verticalmente a metà
            matrix.postTranslate(dx, dy);
        } else {
            matrix.postTranslate(0, 0);
        }

        setImageMatrix(matrix);
    }

}
