/*
 * Saves an offscreen canvas layer with alpha and returns the save count to pass to
 * Canvas.restoreToCount.
 */
package app.graphics;

import android.graphics.Canvas;

public class CanvasLayers {

    public interface DrawCallback {
        void draw(Canvas canvas);
    }

    public static int saveAlphaLayer(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }
}
