/*
 * A Shape that shows a blurred, mask-shaped cut of a background, with content drawn sharp over it
 * and cut to the same mask. onResize does the work: it sizes the three drawables to the content's
 * intrinsic size and renders the masked background into a bitmap. It then blurs that bitmap
 * through blur, paints the masked content on top, and sets matrix to fit the result centred in the
 * new bounds. draw only paints the cached bitmap through that matrix, so onResize must run before
 * the first draw.
 */
package com.torverex.fantamaster.stories;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.Shape;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurShape extends Shape {


    Context context;
    Matrix matrix = new Matrix();
    Drawable maskDrawable;
    Bitmap blurredBitmap;
    Drawable contentDrawable;
    Drawable backgroundDrawable;
    float blurRadius;

    public BlurShape(Context context, Drawable contentDrawable, Drawable maskDrawable, Drawable backgroundDrawable, float blurRadius) {
        this.context = context;
        this.contentDrawable = contentDrawable;
        this.maskDrawable = maskDrawable;
        this.backgroundDrawable = backgroundDrawable;
        this.blurRadius = blurRadius;
    }

    /**
     * Writes into a new bitmap of the same size and config. ScriptIntrinsicBlur works on 4-byte
     * RGBA pixels and accepts a radius above 0 and up to 25, so blurRadius must lie in that range.
     * A RenderScript context is created and destroyed on every call.
     */
    Bitmap blur(Bitmap image) {
        Bitmap outputBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());

        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, image, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        blurScript.setRadius(blurRadius);
        blurScript.setInput(tmpIn);
        blurScript.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        rs.destroy();
        return outputBitmap;
    }


    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawColor(0x00FFFFFF);
        canvas.drawBitmap(blurredBitmap, matrix, null);
    }

    @Override
    protected void onResize(float width, float height) {
        // Content, mask and background share one pixel grid, so the mask lines up with both
        // layers. A drawable with no intrinsic size reports -1, and Bitmap.createBitmap then
        // throws.
        int contentWidth = contentDrawable.getIntrinsicWidth();
        int contentHeight = contentDrawable.getIntrinsicHeight();
        contentDrawable.setBounds(0, 0, contentWidth, contentHeight);
        maskDrawable.setBounds(0, 0, contentWidth, contentHeight);
        backgroundDrawable.setBounds(0, 0, contentWidth, contentHeight);
        RectF contentRectF = new RectF(0, 0, contentWidth, contentHeight);
        RectF resizedRectF = new RectF(0, 0, width, height);
        // CENTER keeps the aspect ratio; e.g. 200 by 100 content in 400 by 400 bounds is scaled by
        // 2 to 400 by 200 and offset 100 down.
        matrix.setRectToRect(contentRectF, resizedRectF, Matrix.ScaleToFit.CENTER);

        Canvas canvas;
        Paint paint;

        paint = new Paint();

        // layers drawn with this paint keep only what lies under the mask
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        blurredBitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);

        // background, cut to the mask shape
        canvas = new Canvas(blurredBitmap);
        backgroundDrawable.draw(canvas);

        // The mask gets its own layer so that DST_IN is applied once, at restore, to the whole
        // background already in the bitmap.
        canvas.saveLayer(null, paint, Canvas.ALL_SAVE_FLAG);
        maskDrawable.draw(canvas);
        canvas.restore();

        // blur the masked background
        blurredBitmap = blur(blurredBitmap);
        // content on top of the blur, cut to the mask shape as well
        canvas = new Canvas(blurredBitmap);
        // The outer layer holds the content alone. restoreToCount pops both layers: it first masks
        // the content with DST_IN, then blends the masked content over the blur with normal alpha.
        final int count = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        contentDrawable.draw(canvas);
        canvas.saveLayer(null, paint, Canvas.ALL_SAVE_FLAG);

        maskDrawable.draw(canvas);
        canvas.restoreToCount(count);
    }
}
