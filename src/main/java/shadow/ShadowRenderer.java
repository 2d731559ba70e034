/*
 * Paints soft shadows for rounded shapes: a radial-gradient wedge for each corner and a
 * linear-gradient band for each edge, both fading from a translucent shadow color to transparent.
 * setShadowColor derives three alpha levels from one color, and the constructor calls it before
 * any drawing. Each draw call saves the canvas, applies the caller's matrix, paints and then
 * restores. Both draw methods change the RectF they are given. The gradient color and position
 * arrays are static, so every instance shares them and each call rewrites them.
 */
package shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

/**
 * 阴影渲染代理，画角和边的阴影。
 *
 */
public class ShadowRenderer {

    private static final int[] edgeColors = new int[3];
    private static final float[] edgePositions = new float[]{0.0F, 0.5F, 1.0F};
    private static final int[] cornerColors = new int[4];
    private static final float[] cornerPositions = new float[]{0.0F, 0.0F, 0.5F, 1.0F};

    private final Path path = new Path();
    private final Paint cornerPaint;
    private final Paint edgePaint;
    private final Paint innerPaint;
    private final Paint shadowPaint;

    private int colorStart;
    private int colorMid;
    private int colorEnd;

    public ShadowRenderer() {
        this(Color.BLACK);
    }

    public ShadowRenderer(int shadowColor) {

        shadowPaint = new Paint();

        setShadowColor(shadowColor);

        innerPaint = new Paint();
        innerPaint.setColor(Color.TRANSPARENT);

        cornerPaint = new Paint(Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);

        edgePaint = new Paint(cornerPaint);
    }

    public Paint getShadowPaint() {
        return shadowPaint;
    }

    public void setShadowColor(int shadowColor) {
        // Alpha 0x44, 0x14 and 0 give the strongest, middle and fully transparent stops; the plain
        // shadow paint uses the strongest.
        colorStart = ColorUtils.setAlphaComponent(shadowColor, 0x44);
        colorMid = ColorUtils.setAlphaComponent(shadowColor, 0x14);
        colorEnd = ColorUtils.setAlphaComponent(shadowColor, 0);

        shadowPaint.setColor(colorStart);
    }

    /**
     * 画一个边角的阴影。
     *
     * @param canvas          画布
     * @param transform       变换矩阵
     * @param bounds          阴影所在的区域
     * @param shadowElevation 阴影最大的范围
     * @param startAngle      起始角度
     * @param sweepAngle      要画的范围角度，可以是负数。
     */
    public void drawCorner(Canvas canvas, Matrix transform, RectF bounds, int shadowElevation,
                           float startAngle, float sweepAngle) {

        // A negative sweep skips the wedge path and the inset and reverses the gradient, so the
        // strongest color sits at the outer rim.
        boolean sweepAngle_negative = sweepAngle < 0;

        Path shadowPath = path;
        if (sweepAngle_negative) {
            cornerColors[0] = 0;
            cornerColors[1] = colorEnd;
            cornerColors[2] = colorMid;
            cornerColors[3] = colorStart;
        }
        else {
            // The wedge of the original bounds is recorded before the inset grows the bounds. It
            // is clipped out later so the shadow falls only outside the shape.
            shadowPath.rewind();
            shadowPath.moveTo(bounds.centerX(), bounds.centerY());
            shadowPath.arcTo(bounds, startAngle, sweepAngle);
            shadowPath.close();

            float bound = -shadowElevation;
            bounds.inset(bound, bound);

            cornerColors[0] = 0;
            cornerColors[1] = colorStart;
            cornerColors[2] = colorMid;
            cornerColors[3] = colorEnd;
        }

        float radius = bounds.width() / 2;
        // A zero or negative width draws nothing.
        if (radius <= 0) {
            return;
        }

        // 渐变从半径减去阴影范围的位置开始。
        float shadowScale = 1 - shadowElevation / radius;
        // Example: bounds 20 wide with elevation 4 grow to 28, giving radius 14, so the stops sit
        // at 0, about 0.714, about 0.857 and 1.
        cornerPositions[1] = shadowScale;
        cornerPositions[2] = ((1 - shadowScale) / 2) + shadowScale;

        RadialGradient shader = new RadialGradient(bounds.centerX(), bounds.centerY(),
                radius, cornerColors, cornerPositions, Shader.TileMode.CLAMP);

        cornerPaint.setShader(shader);

        canvas.save();
        canvas.concat(transform);

        // 缩放以变圆为椭圆。
        float hOverVScale = bounds.height() / bounds.width();
        canvas.scale(1, hOverVScale);

        if (!sweepAngle_negative) {
            canvas.clipPath(shadowPath, Region.Op.DIFFERENCE);
            canvas.drawPath(shadowPath, innerPaint);
        }

        canvas.drawArc(bounds, startAngle, sweepAngle, true, cornerPaint);
        canvas.restore();
    }

    /**
     * 绘制一条边的阴影
     */
    public void drawEdge(Canvas canvas, Matrix transform, RectF bounds, int shadowElevation) {

        // Example: top 10, bottom 10 and elevation 8 become top 2, bottom 10. The band then lies
        // entirely above the original line, transparent at its top and strongest at its bottom.
        bounds.bottom += shadowElevation;
        bounds.offset(0, -shadowElevation);

        edgeColors[0] = colorEnd;
        edgeColors[1] = colorMid;
        edgeColors[2] = colorStart;

        Shader gradient = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
                edgeColors, edgePositions, Shader.TileMode.CLAMP);

        edgePaint.setShader(gradient);

        canvas.save();
        canvas.concat(transform);

        canvas.drawRect(bounds, edgePaint);
        canvas.restore();
    }

}
