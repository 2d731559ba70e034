package tv.teads.sdk.renderer

import android.widget.ImageView

fun AdScale?.toScaleType() : ImageView.ScaleType {
    return when (this) {
        // A missing scale falls back to CENTER_CROP, same as explicit.
        null -> ImageView.ScaleType.CENTER_CROP
        AdScale.CENTER_INSIDE -> ImageView.ScaleType.CENTER_INSIDE
        AdScale.CENTER_CROP -> ImageView.ScaleType.CENTER_CROP
    }
}
