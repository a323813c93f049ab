package app.melvenor.companion

import android.webkit.WebResourceResponse
import app.melvenor.companion.stubs.PageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class AppShellTest : AppTest() {
    private val client get() = shadowOf(act.web).webViewClient
    private fun intercept(url: String, main: Boolean = false): WebResourceResponse? =
        client.shouldInterceptRequest(act.web, PageLoader.Request(url, main))
    private fun text(r: WebResourceResponse?) = r!!.data.reader().readText()

    @Test fun theShellIsWarmedFromSwJsAndShownWhenTheSiteIsDown() {
        waitFor { File(app.filesDir, "app-shell").walk().any { it.name == ".version" } }
        listOf("/sw.js", "/index.html", "/app.js", "/app.css").forEach { assertEquals(it, 1, site.hits[it] ?: 0) }
        site.stop()
        assertEquals(File(siteDir, "app.css").readText(), text(intercept("${site.url}app.css")))
        client.onReceivedError(act.web, PageLoader.Request(site.url, true), PageLoader.refused)
        val shown = shadowOf(act.web).lastLoadDataWithBaseURL
        assertEquals(site.url, shown.baseUrl); assertEquals(File(siteDir, "index.html").readText(), shown.data)
    }

    @Test fun networkFirstThenTheSavedCopy() {
        assertEquals("body { }", File(siteDir, "app.css").apply { writeText("body { }") }.let { text(intercept("${site.url}app.css")) })
        File(siteDir, "app.css").delete()               // a 404 keeps the saved copy
        assertEquals("body { }", text(intercept("${site.url}app.css")))
    }

    @Test fun requestsOutsideTheShellAreNotCached() {
        File(siteDir, "data.bin").writeText("x")
        listOf("${site.url}a/../index.html", "${site.url}./index.html", "http://localhost:1/index.html", "${site.url}installers/version.json",
            "${site.url}data.bin", "${site.url}app.js?v=2").forEach { assertNull(it, intercept(it)) }
        assertEquals(File(siteDir, "app.js").readText(), text(intercept("${site.url}app.js?v=2", main = true)))
    }
}
