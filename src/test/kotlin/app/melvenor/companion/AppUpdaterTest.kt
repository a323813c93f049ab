package app.melvenor.companion

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class AppUpdaterTest : AppTest() {
    private fun state(cmd: String, until: (JSONObject) -> Boolean): JSONObject {
        native.appUpdate(cmd)
        var s = JSONObject(); waitFor { s = JSONObject(native.appUpdateState()); until(s) }; return s
    }
    private fun settled(s: JSONObject) = s.getString("state") !in setOf("idle", "checking", "downloading")

    @Test fun aNewerVersionIsDownloadedAndHandedToTheInstaller() {
        val found = state("check", ::settled)
        assertEquals("available", found.getString("state")); assertEquals(42, found.getInt("current")); assertEquals(43, found.getInt("latest"))
        assertEquals("ready", state("install", ::settled).getString("state"))
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content://app.melvenor.companion.files/updates/companion-43.apk", i.data.toString())
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(File(siteDir, "installers/companion-43.apk").readText(), app.contentResolver.openInputStream(i.data!!)!!.reader().readText())
        assertEquals(1.0, JSONObject(native.appUpdateState()).getDouble("progress"), 0.0)
    }

    @Test fun anEqualVersionIsUpToDateAndFailuresEndInError() {
        val v = File(siteDir, "installers/version.json")
        v.writeText("""{"versionCode": 42, "apk": "companion-42.apk"}""")
        assertEquals("uptodate", state("check", ::settled).getString("state"))
        native.appUpdate("install"); native.appUpdate("other")
        assertEquals("uptodate", JSONObject(native.appUpdateState()).getString("state"))
        v.writeText("{\"versionCode\": ")
        assertEquals("error", state("check", ::settled).getString("state"))
        v.delete()
        assertTrue(state("check", ::settled).getString("error").startsWith("HTTP 404"))
        v.writeText("""{"versionCode": 44, "apk": "missing.apk"}""")
        state("check", ::settled)
        val s = state("install", ::settled)
        assertEquals("error", s.getString("state")); assertTrue(s.getString("error").contains("404"))
        assertTrue(File(app.cacheDir, "updates").listFiles()!!.isEmpty())
    }
}
