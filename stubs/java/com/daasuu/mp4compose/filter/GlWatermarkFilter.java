// Stand-in for Mp4Composer-android's GlWatermarkFilter (not served here): it holds the logo and its corner;
// the stand-in composer does not draw it (no GL pipeline here).
package com.daasuu.mp4compose.filter;

import android.graphics.Bitmap;

public class GlWatermarkFilter {
    public enum Position { LEFT_TOP }

    final Bitmap bitmap;
    final Position position;

    public GlWatermarkFilter(Bitmap bitmap, Position position) {
        this.bitmap = bitmap;
        this.position = position;
    }
}
