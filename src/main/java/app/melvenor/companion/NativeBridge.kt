package app.melvenor.companion

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import org.json.JSONArray
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

// JavaScript ↔ Kotlin script interface (@JavascriptInterface methods)
class NativeBridge(private val act: MainActivity, private val midi: MidiBridge) {

    // Whether the surface runs at the display's maximum refresh rate.
    @JavascriptInterface fun surfaceMaxHz(): Boolean = act.surfaceMaxHz()

    // App menu items (JSON) and running one of them by index.
    @JavascriptInterface fun appMenuItems(): String = act.appMenuItems()
    /**
     * Bridge calls arrive on a WebView background thread, so UI work is posted to the UI thread.
     */
    @JavascriptInterface fun appMenuRun(i: Int) = act.runOnUiThread { act.appMenuAction(i) }

    // Network MIDI: endpoint info and enable/disable.
    @JavascriptInterface fun networkInfo(): String = midi.networkInfo()
    @JavascriptInterface fun networkEnabled(): Boolean = midi.networkEnabled()
    @JavascriptInterface fun networkSet(on: Boolean) = act.setNetworkEnabled(on)

    // Runs audio diagnostics; returns the result JSON synchronously.
    @JavascriptInterface fun audioProbe(): String = AudioProbe.run(act)

    // Forwards the page's now-playing state (JSON) to the native Transport.
    @JavascriptInterface fun nowPlaying(json: String) { act.runOnUiThread { Transport.update(json) } }

    // Hardware volume of the stream in use (voice call when the speaker is
    // forced, music otherwise), as a fraction 0..1.
    private fun volStream(): Int =
        if (act.speakerForced()) AudioManager.STREAM_VOICE_CALL
        else AudioManager.STREAM_MUSIC
    @JavascriptInterface fun getVolume(): Double {
        val am = act.getSystemService(Context.AUDIO_SERVICE)
            as? AudioManager ?: return -1.0
        val max = am.getStreamMaxVolume(volStream())
        // Returns -1.0 when the audio service is missing or the maximum is zero. For example, 7 of
        // 15 gives about 0.47.
        return if (max > 0) am.getStreamVolume(volStream()).toDouble() / max else -1.0
    }
    @JavascriptInterface fun setVolume(v: Double) {
        val am = act.getSystemService(Context.AUDIO_SERVICE)
            as? AudioManager ?: return
        val max = am.getStreamMaxVolume(volStream())
        // With a maximum of 15, 0.5 maps to 7.5, which rounds to 8. Flags 0 show no volume UI.
        am.setStreamVolume(volStream(),
            Math.round(v.coerceIn(0.0, 1.0) * max).toInt(), 0)
    }

    // App update: commands run on the UI thread, state reported as JSON.
    @JavascriptInterface fun appUpdate(cmd: String) = act.runOnUiThread { act.updater.command(cmd) }
    /**
     * Returns an empty string until the updater is ready.
     */
    @JavascriptInterface fun appUpdateState(): String = if (act.isUpdaterReady()) act.updater.stateJson() else ""

    // MIDI clock: follow and mode.
    @JavascriptInterface fun setFollowClock(on: Boolean) { midi.followClock = on }
    @JavascriptInterface fun setClockMode(m: String) = act.setClockMode(m)
    @JavascriptInterface fun clockMode(): String = act.clockMode()

    // Exports written in chunks: saveBegin(name, mime) → id, then
    // saveChunk(id, base64) as often as needed, then saveEnd(id).
    // API 29+ writes to Downloads through MediaStore; older versions write
    // to the app's external Downloads directory.
    private class Out(val os: OutputStream, val name: String,
                      val uri: Uri?, val file: File?,
                      val mime: String = "application/octet-stream")
    private val outs = ConcurrentHashMap<String, Out>()
    private var counter = 0

    // ── SAVE/EXPORT TO FILE ──────────────────────────────────────────────

    @JavascriptInterface fun saveBegin(name: String, mime: String): String {
        // Characters not allowed in file names (\ / : * ? " < > |) become underscores, so "a/b:c"
        // becomes "a_b_c". A blank name becomes "export".
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "export" }
        val id = "f" + (++counter)
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, safe)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/FretFace downloads")
                    // The entry stays pending, hidden from other apps, until saveEnd clears the
                    // flag after the stream is closed.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val uri = act.contentResolver
                    .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
                outs[id] = Out(act.contentResolver.openOutputStream(uri)!!, safe, uri, null, mime)
            } else {
                val dir = File(act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    "FretFace downloads").apply { mkdirs() }
                val f = File(dir, safe)
                outs[id] = Out(FileOutputStream(f), safe, null, f)
            }
        } catch (e: Exception) { toast("Export impossible : ${e.message}") }
        // The id is returned even when opening failed. No entry is stored then, so saveChunk and
        // saveEnd for that id return without doing anything.
        return id
    }

    // numeric Android build (versionCode) for the user
    @JavascriptInterface fun appVersion(): String {
        // Returns an empty string if the package info lookup fails. On success it gives something
        // like "v42".
        return try {
            val pi = act.packageManager.getPackageInfo(act.packageName, 0)
            "v" + if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode
                  else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (e: Exception) { "" }
    }

    @JavascriptInterface fun saveChunk(id: String, base64: String) {
        val o = outs[id] ?: return
        // Each chunk is decoded on its own, so the page must cut chunks at multiples of four
        // base64 characters. A failed write drops the export: the stream is closed, and later
        // chunks and saveEnd for that id do nothing.
        try { o.os.write(Base64.decode(base64, Base64.DEFAULT)) }
        catch (e: Exception) { outs.remove(id); try { o.os.close() } catch (x: Exception) {}; toast("Écriture impossible : ${e.message}") }
    }

    @JavascriptInterface fun saveEnd(id: String) {
        // Removing the entry first means a repeated saveEnd with the same id returns at once.
        val o = outs.remove(id) ?: return
        try {
            // The stream is closed before the pending flag is cleared, so the file is complete
            // when it becomes visible.
            o.os.close()
            if (o.uri != null) {
                act.contentResolver.update(o.uri,
                    ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
                act.runOnUiThread { act.offerShare(o.uri, o.name, o.mime) }  // Share/Open
            } else {
                toast("Enregistré : ${o.file?.absolutePath}")
            }
        } catch (e: Exception) { toast("Export impossible : ${e.message}") }
    }

    // ── BATTERY STATE (%) — sticky broadcast, no permission ──
    @JavascriptInterface fun battery(): String {
        // With a null receiver this only returns the last sticky battery intent and registers
        // nothing.
        val i = act.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val st = i?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = st == BatteryManager.BATTERY_STATUS_CHARGING ||
                       st == BatteryManager.BATTERY_STATUS_FULL
        // For example, level 45 with scale 50 gives 90. Integer division truncates, and -1 means
        // the level is unknown.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
        return """{"l":$pct,"c":$charging}"""
    }

    // Web page confirms it is ready; deliver any pending incoming file.
    @JavascriptInterface fun pageReady() { act.runOnUiThread { act.deliverPendingFile() } }

    // ── AUDIO LIBRARY ────────────────────────────────────────────────────
    @JavascriptInterface fun audioLocalList(): String = act.audioAssets().localAudioList()
    @JavascriptInterface fun audioLocalDelete(json: String) {
        val a = JSONArray(json)
        // Malformed JSON throws out of this method.
        act.audioAssets().deleteAudio((0 until a.length()).map { a.getString(it) })
    }

    // Resolves a .local host via mDNS so the web page can reach it by IP.
    private val mdns: MdnsResolver by lazy { MdnsResolver(act) }
    @JavascriptInterface fun mdnsResolve(name: String): String = mdns.resolve(name)

    // Fullscreen surface mode (surface boost on/off).
    @JavascriptInterface fun surfaceFullscreen(on: Boolean) {
        act.runOnUiThread { act.setSurfaceBoost(on) }
    }

    // Opens a link outside the app.
    @JavascriptInterface fun openExternal(url: String) {
        val u = try { Uri.parse(url) } catch (e: Exception) { return }
        act.runOnUiThread { act.openExternal(u) }
    }

    // Opens the Bluetooth device picker.
    @JavascriptInterface
    fun scanBluetooth() {
        act.runOnUiThread { act.startBluetoothPicker() }
    }

    private fun toast(msg: String) {
        act.runOnUiThread { Toast.makeText(act, msg, Toast.LENGTH_LONG).show() }
    }
}
