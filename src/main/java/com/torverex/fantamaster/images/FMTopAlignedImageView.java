/*
 * Draws its image through a matrix that scales it to cover the content box, pins its top edge and
 * centres any horizontal overflow. The matrix is rebuilt when the frame is set and again after
 * layout, and only the second pass sees the final size.
 */
package com.torverex.fantamaster.images;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FMTopAlignedImageView extends ImageView {
    public FMTopAlignedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // This runs before super.setFrame, so getWidth and getHeight still give the previous frame
        // here.
        alignImageTop();
        return super.setFrame(l, t, r, b);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        alignImageTop();
    }

    private void alignImageTop() {
        Drawable mDrawable = getDrawable();
        if (mDrawable == null) return;

        Matrix matrix = getImageMatrix();

        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        int drawableWidth = mDrawable.getIntrinsicWidth();
        int drawableHeight = mDrawable.getIntrinsicHeight();

        float scale;
        // True when the drawable is relatively wider than the box. Otherwise the width is matched,
        // and any overflow runs off the bottom with the top kept visible.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            // Scala in base all'altezza
            scale = (float) viewHeight / (float) drawableHeight;
        } else {
            // Scala in base alla larghezza
            scale = (float) viewWidth / (float) drawableWidth;
        }

        matrix.setScale(scale, scale);

        // Calcola la posizione del blocco scalato
        float scaledWidth = drawableWidth * scale;

        if(scaledWidth > viewWidth) {
            // Example: a 400x200 drawable in a 100x100 box scales to 200 wide, so dx = -((200 -
            // 100) / 2) = -50 and the middle 100 pixels show.
            float dx = -((scaledWidth - viewWidth) / 2); // Allinea orizzontalmente a metà
            float dy = 0; // Allinea in alto
            matrix.postTranslate(dx, dy);
        } else {
            matrix.postTranslate(0, 0);
        }

        setImageMatrix(matrix);
    }
}
