/*
 * Stand-in for the WebView's script engine and its measure: Robolectric's WebView keeps only the
 * last script evaluated; this keeps every one, in order, so that all that the app pushed to the
 * page is seen. Robolectric's WebView also stays 0×0; this one takes the size that its parent
 * lays out, as a device's WebView does.
 */
package app.melvenor.companion.stubs

import android.view.View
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

    /** The WebView's own access to its View superclass, as its provider uses it. */
    private val access by lazy { (realView as WebView).PrivateAccess() }

    @Implementation
    protected fun onMeasure(widthSpec: Int, heightSpec: Int) =
        access.setMeasuredDimension(View.getDefaultSize(0, widthSpec), View.getDefaultSize(0, heightSpec))

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) = access.super_setFrame(left, top, right, bottom)

    companion object {
        /** Every script evaluated, in order; take() hands them over and forgets them. */
        val scripts = CopyOnWriteArrayList<String>()
        fun take(): List<String> = ArrayList(scripts).also { scripts.removeAll(it.toSet()) }
    }
}
