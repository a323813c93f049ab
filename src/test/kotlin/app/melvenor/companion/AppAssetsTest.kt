package app.melvenor.companion

import app.melvenor.companion.stubs.PageLoader
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

class AppAssetsTest : AppTest() {
    private fun get(path: String) = PageLoader.fetch(act.web, site.url + path)!!

    @Test fun samplesAreServedKeptListedAndRemoved() {
        val r = get("audio-samples/click.wav")
        assertEquals("audio/wav", r.mimeType); assertEquals("1", r.responseHeaders["X-FT-Native"])
        assertEquals(844, r.data.readBytes().size)
        get("audio-samples/click.wav")
        assertEquals(1, site.hits["/audio-samples/click.wav"])          // the second one came from the disk
        assertEquals("""[{"u":"audio-samples/click.wav","s":844}]""", native.audioLocalList())
        assertTrue(JSONArray(native.appMenuItems()).getJSONObject(1).getString("label").contains("(1 fichiers, 0.0 Mo)"))
        native.audioLocalDelete("""["audio-samples/../../x","audio-samples/click.wav"]""")
        assertEquals("[]", native.audioLocalList())
        get("audio-samples/click.wav"); native.appMenuRun(1); idle()
        assertEquals("""{"n":0,"bytes":0}""", act.audioAssets().localAudioInfo())
    }

    @Test fun theOfflineListIsRefetchedAndOnlyTheSiteSamplesArePaths() {
        get("audio-samples/offline-list.json").data.readBytes()
        File(siteDir, "audio-samples/offline-list.json").writeText("[]")
        assertEquals("[]", get("audio-samples/offline-list.json").data.reader().readText())
        site.stop()
        assertEquals("[]", get("audio-samples/offline-list.json").data.reader().readText())
        assertEquals(404, get("audio-samples/none.wav").statusCode)
        val assets = act.audioAssets()
        assertNull(assets.audioPathOf(android.net.Uri.parse("http://other/audio-samples/a.wav"), site.url))
        assertNull(assets.audioPathOf(android.net.Uri.parse("${site.url}audio-samples/../a.wav"), site.url))
        assertEquals("audio-samples/a.wav", assets.audioPathOf(android.net.Uri.parse("${site.url}audio-samples/a.wav"), site.url))
    }

    @Test fun aShortDownloadIsNotKept() {
        val server = ServerSocket(0)
        thread { server.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\nRIFF".toByteArray()) } }
        val r = act.audioAssets().serveSite("audio-samples/short.wav", "http://127.0.0.1:${server.localPort}/")
        assertEquals(404, r.statusCode)
        assertEquals("[]", native.audioLocalList())
        assertTrue(File(app.filesDir, "audio-samples").listFiles()!!.isEmpty())
        server.close()
    }
}
