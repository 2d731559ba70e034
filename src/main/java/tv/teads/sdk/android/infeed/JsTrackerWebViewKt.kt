@file:JvmName("JsTrackerWebViewKt")

package tv.teads.sdk.android.infeed

/**
 * Remove HTML tags.
 */
private fun String.removeTags() = Regex("<[^>]*>").replace(this, "")

/**
 * Remove HTML tags from the string.
 */
internal fun String.stripHtml(): String = this.removeTags()
