@file:JvmName("UtilsKt")

package tv.teads.sdk.android.infeed

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import d.g.e.z
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import sdk.reporting.core.AdRequestInfo
import tv.teads.sdk.android.infeed.core.jsEngine.bridges.ApplicationInterface
import tv.teads.sdk.android.infeed.core.jsEngine.bridges.DeviceInterface
import tv.teads.sdk.android.infeed.core.jsEngine.bridges.SDKInterface
import tv.teads.sdk.android.infeed.core.model.NativeAsset
import tv.teads.sdk.android.infeed.imageManager.ImageLoader
import tv.teads.sdk.android.infeed.template.MediaView

/**
 * Check if the current thread is the main thread of the Android system.
 *
 * @throws IllegalStateException if the current thread is not on Android main thread.
 */
internal fun checkMainThread() {
    if (!isMainThread()) {
        throw IllegalStateException("Method call should happen from the main thread.")
    }
}

/**
 * Checks if the current thread is the main thread of the Android system.
 *
 * @return true if the code is running on the main thread
 */
internal fun isMainThread(): Boolean {
    val mainLooper = Looper.getMainLooper()
    // Compares thread identity with the main looper's thread, not thread names.
    return mainLooper.thread === Thread.currentThread()
}

internal fun bindAssetView(assetView: View, asset: NativeAsset?, nativeAd: NativeAd) {
    if (asset == null) {
        return
    }

    nativeAd.registerAssetView(assetView, asset)
}

internal fun bindTextAsset(textView: TextView, asset: NativeAsset?, nativeAd: NativeAd) {
    bindAssetView(textView, asset, nativeAd)

    // A null asset sets the text to null, clearing any previous text.
    textView.text = asset?.text
}

internal fun bindMediaAsset(mediaView: MediaView, asset: NativeAsset?, nativeAd: NativeAd) {
    bindAssetView(mediaView, asset, nativeAd)

    val videoUri = Uri.parse(asset?.url ?: return)
    mediaView.setVideoUri(videoUri)
}

internal fun bindImageAsset(imageView: ImageView, asset: NativeAsset?, nativeAd: NativeAd) {
    bindAssetView(imageView, asset, nativeAd)

    if (asset == null) {
        return
    }

    val url = asset.url

    // Loads only for a non-empty URL; otherwise the view keeps its current image.
    if (url != null && url.isNotEmpty()) {
        val imageLoader = ImageLoader.Builder(imageView.context).build()
        val imageHandler = imageLoader.load(url)

        imageHandler.scaleType(ImageView.ScaleType.CENTER_INSIDE)
        imageHandler.into(imageView)
    }
}

/**
 * Check every subview of the ViewGroup for touch hit.
 *
 * @param x the x component of where the touch event occurs in the coordinate system of this ViewGroup.
 * @param y the y component of where the touch event occurs in the coordinate system of this ViewGroup.
 * @return true if the view is consumed by a subview.
 */
fun ViewGroup.hitTestChildren(x: Float, y: Float): Boolean {
    // Children are tested in index order and the first hit wins. Edges are inclusive, and view.x
    // and view.y include translation.
    for (i in 0 until this.childCount) {
        val view = this.getChildAt(i)

        val left = view.x
        val right = view.x + view.width

        if (x < left || x > right) {
            continue
        }

        val top = view.y
        val bottom = view.y + view.height
        if (y < top || y > bottom) {
            continue
        }

        // MediaView counts as one hit target even though it is a ViewGroup, so its children are
        // not searched.
        if (view is ViewGroup && view !is MediaView) {
            val subView: ViewGroup = view

            // check subViews
            if (subView.hitTestChildren(x - subView.x, y - subView.y)) {
                return true
            }
        } else {
            return true
        }
    }
    return false
}

@Throws(UnsupportedEncodingException::class)
fun String.parseQueryString(): z {
    val dataFetched = z()
    if (this.contains("=")) {
        // Splits "k1=v1&k2=v2" on "&" and then "=", decoding each key and value as UTF-8 before
        // adding them.
        this.split("&").forEach { el ->
            val couple = el.split("=")
            if (couple.size < 2) return@forEach
            val keySafe = URLDecoder.decode(couple[0], "UTF-8")
            val valueSafe = URLDecoder.decode(couple[1], "UTF-8")
            dataFetched.a(keySafe, valueSafe)
        }
    }
    return dataFetched
}

fun AdRequestInfo.fillWith(
    placementId: Int,
    applicationInterface: ApplicationInterface,
    deviceInterface: DeviceInterface,
    sdkInterface: SDKInterface
) {
    // The placement id is stored as a decimal string.
    id = placementId.toString()
    bundleId = applicationInterface.bundleId()
    appVersion = applicationInterface.version()
    sdkVersion = sdkInterface.version()
    osVersion = deviceInterface.osVersion().toInt()
}
