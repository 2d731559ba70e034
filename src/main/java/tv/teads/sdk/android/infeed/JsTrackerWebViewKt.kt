@file:JvmName("JsTrackerWebViewKt")

package tv.teads.sdk.android.infeed

/**
 * Remove HTML tags: a "<" starts a tag only when a tag name follows it and attributes, if any, come
 * after a space, so comparisons such as "a<b && c>d" in a script are kept.
 */
private fun String.removeTags() =
    Regex("""</?[a-zA-Z][a-zA-Z0-9-]*(\s+[a-zA-Z_:][-\w:.]*(\s*=\s*("[^"]*"|'[^']*'|[^\s"'=<>`]+))?)*\s*/?>""").replace(this, "")

/**
 * Remove HTML tags from the string.
 */
internal fun String.stripHtml(): String = this.removeTags()
