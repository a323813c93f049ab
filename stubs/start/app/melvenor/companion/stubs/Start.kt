/*
 * The app's start here. Robolectric is the app's Android host and the product's web app is not
 * in this project, so this does the host's part and stands in for the page and the user: it
 * serves stubs/site on loopback, installs the host stand-ins, points the settings at this machine
 * (site, mdnsGroup), builds and resumes MainActivity, loads the main page through its
 * WebViewClient, then reads standard input, one line each (see the README), and prints what came
 * back and every script the app evaluated in the page. End of input ends the run.
 */
package app.melvenor.companion.stubs

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import app.melvenor.companion.MainActivity
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Commands run through command(), and each is followed by settle(), which advances the main looper
 * and the started services and then prints what changed. The "ft" preferences are written before
 * MainActivity is built, so its first start sees the loopback site and group. The finally block
 * closes the other app, takes the activity down to destroyed, stops services and stops the server,
 * also when input fails.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var act: MainActivity
    private lateinit var host: MidiHost
    private var other: MidiHost.OtherApp? = null
    private var toasts = 0
    private var dialog: AlertDialog? = null
    private var site = ""
    private lateinit var server: SiteServer

    @Test fun run() {
        server = SiteServer(File(System.getProperty("site.dir", "stubs/site"))); site = server.url
        host = MidiHost.install(app); HostNetwork.online(app)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        app.getSharedPreferences("ft", 0).edit().putString("site", server.url).putString("mdnsGroup", "127.0.0.2").commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        act = controller.get()
        Services.run(app)
        PageLoader.load(act.web, server.url)
        println("app started, site ${server.url}")
        settle()
        try {
            while (true) {
                val line = readLine() ?: break
                if (line.isBlank()) continue
                println("> $line")
                try { println(command(line.trim())) } catch (e: Throwable) { println("error: $e") }
                settle()
            }
        } finally {
            other?.close()
            controller.pause().stop().destroy(); Services.stopAll(); server.stop()
            println("app stopped")
        }
    }

    /** Runs the main looper and the started services for a moment, then prints what the app pushed to the page. */
    private fun settle(ms: Long = 200) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Services.run(app); Thread.sleep(10)
        }
        RecordingWebView.take().forEach { println("page <- $it") }
        ShadowToast.shownToastCount().let { n -> if (n > toasts) { toasts = n; println("toast: ${ShadowToast.getTextOfLatestToast()}") } }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("started: $it ${it.data ?: ""}") }
        (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.takeIf { it !== dialog && it.isShowing }?.let { d ->
            dialog = d; println("dialog: ${shadowOf(d).title} ${items(d)?.toList() ?: ""}")
        }
        other?.received?.let { q -> generateSequence { q.poll() }.forEach { b -> println("other app <- ${b.joinToString(",") { (it.toInt() and 255).toString() }}") } }
    }

    private fun command(line: String): String {
        Regex("""^(FTNative|FTMidi|FTAudio)\.(\w+)\((.*)\)$""").find(line)?.let { m ->
            val (name, method, args) = m.destructured
            return call(shadowOf(act.web).getJavascriptInterface(name), method, JSONArray("[$args]"))
        }
        val words = line.split(Regex("\\s+")); val arg = line.substringAfter(' ', "")
        val url = if (arg.contains("://")) arg else site + arg
        return when (words[0]) {
            "fetch" -> PageLoader.fetch(act.web, url)?.let { "${it.statusCode} ${it.data?.readBytes()?.size ?: 0} bytes" } ?: "failed"
            "load" -> PageLoader.load(act.web, url)?.let { "loaded ${it.statusCode}" } ?: "load failed"
            "tap" -> { tap(words[1].toFloat(), words[2].toFloat()); "tapped" }
            "open" -> { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(arg).absoluteFile))); "sent VIEW ${File(arg).name}" }
            "replay" -> {
                controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("replayCount", words[1].toInt())
                    .putExtra("replayX", words[2].toDouble()).putExtra("replayY", words[3].toDouble()).putExtra("replayGapMs", words[4].toLong()))
                "sent launch intent, replay $arg"
            }
            "battery" -> {
                val status = mapOf("charging" to BatteryManager.BATTERY_STATUS_CHARGING, "discharging" to BatteryManager.BATTERY_STATUS_DISCHARGING,
                    "full" to BatteryManager.BATTERY_STATUS_FULL)[words[3]] ?: return "status: charging, discharging or full"
                @Suppress("DEPRECATION") app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, words[1].toInt())
                    .putExtra(BatteryManager.EXTRA_SCALE, words[2].toInt()).putExtra(BatteryManager.EXTRA_STATUS, status))
                "battery $arg"
            }
            "offline" -> { server.stop(); HostNetwork.online(app, false); "site stopped, no internet" }
            "notify" -> {
                val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1) ?: return "no notification"
                n.actions.first().actionIntent.send(); "pressed ${n.actions.first().title}"
            }
            "permission" -> {
                val req = shadowOf(act).lastRequestedPermission ?: return "no request"
                val grant = words.getOrNull(1) != "deny"
                if (grant) shadowOf(app).grantPermissions(*req.requestedPermissions)
                // On a device the system calls this after the user answers. Here it is called
                // directly, with 0 (granted) or -1 (denied) for each requested permission. A grant
                // is first recorded in the shadow application so that later permission checks
                // agree with the result.
                act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { if (grant) 0 else -1 })
                "${if (grant) "granted" else "denied"} ${req.requestedPermissions.joinToString()}"
            }
            "choose" -> {
                val d = ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog ?: return "no dialog"
                val items = items(d)
                if (items != null && arg.toIntOrNull() != null) { shadowOf(d).clickOnItem(arg.toInt()); "chose ${items[arg.toInt()]}" }
                else listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE).map { d.getButton(it) }
                    .firstOrNull { it?.text?.toString() == arg }?.let { it.performClick(); "pressed $arg" } ?: "no such choice"
            }
            "pair" -> {
                // On a device the user grants this at runtime. Here it is granted silently, and
                // the adapter's bonded set is replaced by one made-up device with a fixed address.
                shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
                val a = app.getSystemService(BluetoothManager::class.java)!!.adapter
                val d = a.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName(arg) }
                shadowOf(a).setBondedDevices(setOf(d)); "paired $arg"
            }
            "plug" -> "plugged ${host.plug(arg).info.id}"
            "unplug" -> host.devices().firstOrNull { it.info.properties.getString("name") == arg }?.let { host.unplug(it); "unplugged" } ?: "no such device"
            "virtual" -> {
                val o = other ?: host.OtherApp().also { other = it; settle() }
                o.send(arg.split(",").map { it.trim().toInt().toByte() }.toByteArray()); "other app sent $arg"
            }
            "wait" -> { settle(arg.toLong()); "waited" }
            else -> "unknown: $line"
        }
    }

    private fun items(d: AlertDialog) = runCatching { shadowOf(d).items }.getOrNull()

    private fun tap(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        val pp = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER })
        val pc = arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y })
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { a ->
            act.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), a, 1, pp, pc, 0, 0, 1f, 1f, 0, 0, 4098, 0))
        }
    }

    /** Calls the page-visible method [name] of a JavaScript interface, arguments given as JSON values. */
    private fun call(target: Any, name: String, args: JSONArray): String {
        val m = target.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == args.length() &&
            it.isAnnotationPresent(JavascriptInterface::class.java) } ?: return "no such method"
        val values: List<Any?> = m.parameterTypes.mapIndexed { i, t ->
            when (t) {
                Int::class.javaPrimitiveType -> args.getInt(i); Long::class.javaPrimitiveType -> args.getLong(i)
                Double::class.javaPrimitiveType -> args.getDouble(i); Float::class.javaPrimitiveType -> args.getDouble(i).toFloat()
                Boolean::class.javaPrimitiveType -> args.getBoolean(i); else -> if (args.isNull(i)) null else args.get(i).toString()
            }
        }
        return m.invoke(target, *values.toTypedArray<Any?>())?.takeIf { it != Unit }?.toString() ?: "ok"
    }
}
