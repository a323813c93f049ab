/*
 * Stand-in for the WebView's own loading, which Robolectric does not do: a main-frame load goes
 * through the app's WebViewClient as a WebView would (onPageStarted, shouldInterceptRequest, the
 * network when the client answers null, onReceivedError when that fails, onPageFinished).
 */
package app.melvenor.companion.stubs

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

object PageLoader {
    class Request(private val u: String, private val main: Boolean) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(u)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** The error a WebView reports when the server can't be reached. */
    val refused = object : WebResourceError() {
        override fun getErrorCode() = -6
        override fun getDescription(): CharSequence = "net::ERR_CONNECTION_REFUSED"
    }

    /** A request as the WebView makes it: the client's response, else the network; null when it fails. */
    fun fetch(web: WebView, url: String, main: Boolean = false): WebResourceResponse? {
        shadowOf(web).webViewClient.shouldInterceptRequest(web, Request(url, main))?.let { return it }
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 3000
            WebResourceResponse(c.contentType, null, c.responseCode, c.responseMessage ?: "", emptyMap(),
                if (c.responseCode < 400) c.inputStream else c.errorStream ?: java.io.ByteArrayInputStream(ByteArray(0)))
        } catch (e: Exception) { null }
    }

    /** Loads a page in the main frame; returns its response, or null when the page could not load. */
    fun load(web: WebView, url: String): WebResourceResponse? {
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, url, null)
        val r = fetch(web, url, true)
        if (r == null) client.onReceivedError(web, Request(url, true), refused)
        client.onPageFinished(web, url)
        return r
    }
}
