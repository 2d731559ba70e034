/*
 * A WebView that runs a script string after stripping HTML tags from it with stripHtml. It turns
 * JavaScript on in its settings just before each evaluation, and the result reaches the caller's
 * ValueCallback.
 */
package tv.teads.sdk.android.infeed

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.ValueCallback
import tv.teads.sdk.android.engine.ui.view.viewUtils.CleanWebview

class JsTrackerWebView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CleanWebview(context, attrs, defStyleAttr) {

    @SuppressLint("SetJavaScriptEnabled")
    fun evaluateScript(js: String, resultCallback: ValueCallback<String>) {
        settings.javaScriptEnabled = true
        evaluateJavascript(js.stripHtml(), resultCallback)
    }
}
