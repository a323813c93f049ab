package app.melvenor.companion

import android.Manifest
import app.melvenor.companion.stubs.RecordingWebView
import app.melvenor.companion.stubs.Services
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FtAudioEngineTest : AppTest() {
    /** The page's audio events so far, decoded. */
    private fun events(type: String) = RecordingWebView.scripts.filter { it.startsWith("window.__ftNativeAudioEvent") }
        .map { JSONObject(JSONObject("{\"e\":" + it.substringAfter("(").removeSuffix(")") + "}").getString("e")) }
        .filter { it.getString("type") == type }
    private fun event(type: String, cond: (JSONObject) -> Boolean = { true }): JSONObject {
        waitFor { events(type).any(cond) }; return events(type).first(cond)
    }
    private fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @Test fun startAsksForTheMicThenRunsTheEngineAndItsService() {
        val first = JSONObject(audio.start("{}"))
        assertTrue(first.getBoolean("needPermission"))
        idle(); assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(act).lastRequestedPermission.requestedPermissions[0])
        grantMic(); act.onRequestPermissionsResult(7, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        assertTrue(event("permission").getBoolean("mic"))
        val r = JSONObject(audio.start("""{"ampface":false,"sr":48000,"bufBursts":2}"""))
        assertTrue(r.getBoolean("ok")); assertEquals(48000, r.getInt("sr")); assertEquals(192, r.getInt("buffer"))
        assertEquals(12.0, r.getDouble("latMs"), 0.01)
        waitFor { Services.get(FtAudioService::class.java) != null }
        assertFalse(event("meters").getBoolean("clip"))
        audio.set("""{"master":1.0}""")
        event("meters") { it.getBoolean("clip") }
        audio.stop()
        assertFalse(event("state") { !it.getBoolean("running") }.getBoolean("running"))
        waitFor { Services.get(FtAudioService::class.java) == null }
    }

    @Test fun optionsAndRefusals() {
        grantMic()
        val bad = JSONObject(audio.start("""{"bufBursts":0}"""))
        assertEquals("web", bad.getString("fallback")); assertEquals("bufBursts below 1", bad.getString("err"))
        waitFor { Services.get(FtAudioService::class.java) == null }
        val ok = JSONObject(audio.start("""{"g2m":{}}"""))
        assertEquals("ampface", ok.getString("engine")); assertTrue(ok.getBoolean("g2m"))
        assertEquals("déjà en cours", JSONObject(audio.start("{}")).getString("err"))
        assertEquals("false", JSONObject(audio.afCmd("""{"op":"license"}""")).optString("ok"))
        assertTrue(event("amp").getJSONArray("ev").length() > 0)
        FtAudioService.onDenied!!("SecurityException: refus")      // the system refuses the microphone service
        assertTrue(event("error").getString("err").endsWith("SecurityException: refus"))
        assertFalse(JSONObject(audio.state()).getBoolean("running"))
        assertTrue(JSONObject(audio.start("{}")).getBoolean("ok")); audio.stop()      // it starts again after a denial
        act.web.webViewClient.onPageStarted(act.web, "https://elsewhere.example/", null)
        assertEquals("origin", JSONObject(audio.start("{}")).getString("reason"))
        controller.pause()
        act.web.webViewClient.onPageStarted(act.web, site.url, null)
        assertEquals("not_foreground", JSONObject(audio.start("{}")).getString("reason"))
        controller.resume()
    }

    @Test fun guitarToMidiGivesNoteOnThenNoteOffOnRelease() {
        grantMic()
        val r = JSONObject(audio.g2mStart("""{"transpose":2,"gateDb":-60}"""))
        assertTrue(r.getBoolean("g2mStarted"))
        val on = event("g2m") { it.getString("k") == "on" }
        assertEquals(45, on.getInt("inMidi")); assertEquals(47, on.getInt("midi"))
        event("g2m") { it.getString("k") == "tick" && it.getDouble("hz") == 110.0 }
        audio.g2mSet("""{"release":true}""")
        assertEquals(45, event("g2m") { it.getString("k") == "off" }.getInt("inMidi"))
        audio.g2mStop()
        event("state") { !it.getBoolean("running") }
        assertEquals("détecteur arrêté", JSONObject(audio.g2mSet("{}")).getString("err"))
    }

    @Test fun aDeadStreamIsRebuiltWithItsDetector() {
        grantMic()
        // What the meters loop calls on code -899; the stand-in's stream never dies.
        val streamDied = FtAudioEngine::class.java.getDeclaredMethod("tryRestart").apply { isAccessible = true }
        assertTrue(JSONObject(audio.start("""{"ampface":false}""")).getBoolean("ok"))
        assertTrue(JSONObject(audio.g2mStart("{}")).getBoolean("sharedWithAmp"))
        assertTrue(streamDied.invoke(audio) as Boolean)
        assertTrue(event("restarted").getJSONObject("info").getBoolean("g2m"))
    }

    @Test fun measureReportsTheRoundTripOrAWeakSignal() {
        grantMic()
        assertTrue(JSONObject(audio.measure("""{"gain":0.5}""")).getBoolean("started"))
        val ok = event("measure")
        assertTrue(ok.getBoolean("ok")); assertEquals(17.5, ok.getDouble("rttMs"), 0.01)
        assertTrue(audio.caps().contains("\"rttMs\":17.5"))
        audio.measure("""{"gain":0.05,"preset":"voice"}""")
        val weak = event("measure") { !it.getBoolean("ok") }
        assertEquals("weak", weak.getString("reason"))
        assertTrue(weak.getString("err").startsWith("Signal trop faible : vérifier le câble"))
        assertNull(weak.opt("rttMs")); assertNotNull(weak.getJSONArray("tried"))
    }
}
