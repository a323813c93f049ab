/*
 * Stand-in for the WebView's script engine: Robolectric's WebView keeps only the last script
 * evaluated; this keeps every one, in order, so that all that the app pushed to the page is seen.
 */
package app.melvenor.companion.stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script); super.evaluateJavascript(script, callback)
    }

    companion object {
        /** Every script evaluated, in order; take() hands them over and forgets them. */
        val scripts = CopyOnWriteArrayList<String>()
        fun take(): List<String> = ArrayList(scripts).also { scripts.removeAll(it.toSet()) }
    }
}
