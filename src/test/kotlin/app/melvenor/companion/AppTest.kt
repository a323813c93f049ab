package app.melvenor.companion

import android.os.Looper
import app.melvenor.companion.stubs.HostNetwork
import app.melvenor.companion.stubs.MidiHost
import app.melvenor.companion.stubs.PageLoader
import app.melvenor.companion.stubs.RecordingWebView
import app.melvenor.companion.stubs.Services
import app.melvenor.companion.stubs.SiteServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** Starts the app as its host does (MIDI service, settings, MainActivity resumed, page loaded) against a loopback site. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var siteDir: File
    lateinit var site: SiteServer
    lateinit var midiHost: MidiHost
    lateinit var controller: ActivityController<MainActivity>
    val act: MainActivity get() = controller.get()
    val native get() = shadowOf(act.web).getJavascriptInterface("FTNative") as NativeBridge
    val midi get() = shadowOf(act.web).getJavascriptInterface("FTMidi") as MidiBridge
    val audio get() = shadowOf(act.web).getJavascriptInterface("FTAudio") as FtAudioEngine

    @Before fun startApp() {
        siteDir = File(app.cacheDir, "site").apply { File("stubs/site").copyRecursively(this, true) }
        site = SiteServer(siteDir)
        midiHost = MidiHost.install(app); HostNetwork.online(app)
        app.getSharedPreferences("ft", 0).edit().putString("site", site.url).putString("mdnsGroup", "127.0.0.2").commit()
        RecordingWebView.scripts.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Services.run(app)
        PageLoader.load(act.web, site.url)
    }

    @After fun stopApp() {
        controller.pause().stop().destroy()
        Services.stopAll(); site.stop()
    }

    /** Lets 10 ms of the device's clock pass on the main looper, and runs the recorded service starts. */
    fun idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Services.run(app) }

    /** Runs the main looper and the started services until [cond] holds. */
    fun waitFor(ms: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { idle(); if (cond()) return; Thread.sleep(5) }
        fail("condition not met in $ms ms; scripts: ${RecordingWebView.scripts}")
    }

    /** The messages pushed to the page as `__ftMidiIn` from the port [id]. */
    fun pageMidi(id: String) = RecordingWebView.scripts.filter { it.contains("__ftMidiIn('$id'") }
        .map { it.substringAfter("'$id','").substringBefore("'") }

    /** The first script pushed to the page that contains [part], waiting for it. */
    fun script(part: String, ms: Long = 5000): String {
        var s: String? = null
        waitFor(ms) { s = RecordingWebView.scripts.firstOrNull { it.contains(part) }; s != null }
        return s!!
    }
}
