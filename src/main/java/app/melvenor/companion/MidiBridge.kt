/*
 * Bridges a WebView page and android.media.midi. MidiManager callbacks fill the devices map, and
 * portsJson and pushPorts publish the port list to the page. JavaScript-interface methods route
 * bytes by port id to a device input port, to the RTP-MIDI bridge ("n:") or to FtMidiService
 * ("v:"). Incoming data takes the reverse path: connectRecv attaches a receiver that splits
 * packets into messages, intercepts clock messages when followClock is set, and calls
 * window.__ftMidiIn on the main thread. Ports open lazily and are cached per Dev, a priority-queue
 * thread sends timed messages, a clock thread emits 24-PPQN clock, start must run first and stop
 * releases everything.
 */
package app.melvenor.companion

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiOutputPort
import android.media.midi.MidiReceiver
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.Locale
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.LockSupport
import kotlin.comparisons.compareBy
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pont MIDI « raw » entre le WebView et android.media.midi, exposé à la page
 * via une interface JavaScript.
 *
 * Ports identifiés par une chaîne "devId:dir:port" (dir = in|out). Les octets
 * circulent en décimal séparés par des virgules.
 */
class MidiBridge(private val ctx: Context, private val web: WebView) {

    private val tag = "FTMidi"
    /**
     * Supplies the device callbacks, the device list and openDevice; every open callback is
     * delivered on the main handler.
     */
    private val mm = ctx.getSystemService(Context.MIDI_SERVICE) as MidiManager
    /**
     * Every open callback, delayed Bluetooth open and evaluateJavascript call runs on this
     * handler, because WebView calls must be made on its thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by MidiDeviceInfo.id and concurrent because JavaScript-interface methods run on a
     * background thread while device callbacks run on main.
     */
    private val devices = ConcurrentHashMap<Int, Dev>()
    // Réseau local : pont RTP-MIDI. null = désactivé.
    private var rtp: RtpMidi? = null

    /**
     * Per-device state: dev stays null until openDevice completes, and wantedRecv keeps the listen
     * requests so add and adopt can connect them once the device is open.
     */
    private class Dev(val info: MidiDeviceInfo) {
        /**
         * Written by the main-thread open callback and read from JavaScript threads.
         */
        @Volatile var dev: MidiDevice? = null
        val sendPorts = ConcurrentHashMap<Int, MidiInputPort>()   // JS -> MIDI (entrées)
        val recvPorts = ConcurrentHashMap<Int, MidiOutputPort>()  // MIDI -> JS (sorties)
        val wantedRecv: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet() // ports à écouter
    }

    /**
     * Every hot-plug event republishes the whole port list to the page.
     */
    private val callback = object : MidiManager.DeviceCallback() {
        override fun onDeviceAdded(info: MidiDeviceInfo) { add(info); pushPorts() }
        override fun onDeviceRemoved(info: MidiDeviceInfo) { remove(info); pushPorts() }
    }

    /**
     * Entrées propres écoutées par la page :
     *   "n:in:0" = réseau local (RTP-MIDI),
     *   "v:in:0" = autres applications MIDI Android (virtuel).
     */
    private val ownIn: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * Virtual input reaches the page only after it opened "v:in:0", because deliverIn checks
     * ownIn.
     */
    init {
        // Entrée virtuelle : vers la page si elle l'écoute.
        FtMidiService.onIncoming = { data -> deliverIn("v:in:0", data) }
    }

    /** Suivre l'horloge MIDI entrante (tics 0xF8, Start/Continue/Stop, SPP). */
    @Volatile var followClock = false

    /**
     * Loop flag of the clock thread; clockStop clears it to end the loop.
     */
    @Volatile private var clockRun = false
    private var clockThread: Thread? = null

    // Mesure du tempo de l'horloge entrante.
    private var lastTickNs = 0L; private var tickCount = 0; private var tickSpanNs = 0L
    /** Tics 0xF8 reçus, relayés à la page par lots. */
    private var tickN = 0
    /**
     * Holds six tick stamps; handleRealtime flushes the buffer when it is full, so the page gets
     * one call per six ticks, which is a quarter beat at 24 PPQN.
     */
    private val tickBuf = LongArray(6)

    /**
     * Chooses between batched and per-message delivery in connectRecv.
     */
    @JavascriptInterface
    fun setFastPath(on: Boolean) { fast = on }

    /**
     * Sent as a decimal string so the full Long reaches JavaScript, whose numbers are doubles; the
     * page uses it to target sendAt on the same clock.
     */
    @JavascriptInterface
    fun clockNs(): String = System.nanoTime().toString()

    /**
     * Created lazily by sendAt while holding schedLock.
     */
    private var schedThread: Thread? = null

    /** Messages courts (1 à 3 octets) passés en entier empaqueté : tampons
     *  pré-alloués, pas de parsing CSV. Même route que {@link send}. */
    private val shortMessages = Array(3) { ByteArray(it + 1) }
    /**
     * Counts completed short sends; shortFailures counts sends that threw.
     */
    private var shortCount = 0L
    private var shortFailures = 0L
    @JavascriptInterface fun shortStats(): String = JSONObject()
        .put("sent", shortCount).put("failures", shortFailures).toString()

    /**
     * packed holds the status in bits 0–7, data1 in 8–15 and data2 in 16–23. For example 0x90 | 60
     * shl 8 | 100 shl 16 = 0x643C90 with length 3 sends note-on key 60, velocity 100.
     */
    @JavascriptInterface
    fun sendShort(id: String, packed: Int, length: Int): Boolean {
        // Only lengths 1 to 3 are accepted.
        if (length !in 1..3) return false
        val status = packed and 255
        // Expected size per status: voice messages take 3 bytes, except program change and channel
        // pressure, which take 2. F2 takes 3, F1 and F3 take 2, and F6 and real-time bytes take 1.
        // Any other value, including data bytes below 0x80 and F0, gives 0, which never matches
        // length.
        val expected = when {
            status in 0x80..0xbf || status in 0xe0..0xef || status == 0xf2 -> 3
            status in 0xc0..0xdf || status == 0xf1 || status == 0xf3 -> 2
            status == 0xf6 || status in 0xf8..0xff -> 1
            else -> 0
        }
        if (expected != length) return false
        // Picks the buffer of size length, so a 2-byte message uses shortMessages[1]; the contents
        // are overwritten on every call.
        val b = shortMessages[length - 1]
        b[0] = status.toByte()
        if (length > 1) {
            val data1 = (packed ushr 8) and 255
            // A data byte must have its high bit clear, so values 128–255 are rejected.
            if (data1 > 127) return false
            b[1] = data1.toByte()
        }
        if (length > 2) {
            val data2 = (packed ushr 16) and 255
            if (data2 > 127) return false
            b[2] = data2.toByte()
        }
        // Taken before sending and passed to touch.sentByJs.
        val t0 = touch.clockNow()
        // Network and virtual ids need no port lookup; true is returned whether or not the send
        // threw, and only the counters differ.
        if (id.startsWith("n:") || id.startsWith("v:")) return try {
            if (id.startsWith("n:")) rtp?.send(b) else FtMidiService.send(b)
            shortCount++; true
        } catch (_: Exception) { shortFailures++; true }

        // One-entry cache: the port is reused while the id matches. Otherwise only an already
        // opened send port is looked up, because this method never opens one; it returns false
        // until send, touchSelectPort or clockStart has opened it.
        var p = if (id == shortPortId) shortPort else null
        if (p == null) {
            val parts = parse(id) ?: return false
            val d = devices[parts.first] ?: return false
            p = d.sendPorts[parts.second] ?: return false
            shortPortId = id; shortPort = p
        }
        return try {
            p.send(b, 0, length); shortCount++; touch.sentByJs(b, t0); true
        } catch (_: Exception) {
            // Clearing the cache forces a fresh lookup on the next call.
            shortPort = null; shortFailures++; true
        }
    }

    // ── Pont touche (dispatch natif) ──
    val touch = NativeTouchMidi(this)

    /**
     * Written on the main thread by touchSelectPort and read by sendTouch on the caller's thread.
     */
    @Volatile private var touchPort: MidiInputPort? = null
    @Volatile private var touchPortId: String = ""
    @Volatile private var shortPort: MidiInputPort? = null
    @Volatile private var shortPortId: String = ""

    fun touchReady(): Boolean = touchPort != null
    /**
     * A failed send clears touchPort, so touchReady returns false until a port is selected again.
     */
    fun sendTouch(bytes: ByteArray): Boolean {
        val p = touchPort ?: return false
        return try { p.send(bytes, 0, bytes.size); true } catch (_: Exception) { touchPort = null; false }
    }

    /**
     * invalidate runs at once on the calling thread, and cancel and setMode follow later on the
     * main thread, in that order.
     */
    @JavascriptInterface fun touchMode(mode: String) { touch.invalidate(); main.post { touch.cancel(); touch.setMode(mode) } }
    @JavascriptInterface fun touchInvalidate() { touch.invalidate() }
    /**
     * A map that publish rejects leaves touch invalidated and returns false.
     */
    @JavascriptInterface fun touchMap(json: String): Boolean = try { touch.publish(json); true } catch (_: Exception) { touch.invalidate(); false }
    @JavascriptInterface fun touchClaim(x: Double, y: Double, ageMs: Double, phase: Int): Int =
        touch.claim(x.toFloat(), y.toFloat(), ageMs, phase)
    @JavascriptInterface fun touchStats(): String = touch.stats()
    @JavascriptInterface fun touchResetStats() { main.post { touch.resetStats() } }
    @JavascriptInterface fun touchCancel() { touch.invalidate(); main.post { touch.cancel() } }
    @JavascriptInterface fun touchRelease(token: Int) { main.post { touch.releaseContact(token) } }
    @JavascriptInterface fun touchOwnsGate(token: Int): Boolean = touch.ownsGate(token)

    /**
     * Returns true only when this port is already selected. Otherwise it queues the selection on
     * the main thread and returns false, so a later call with the same id returns true once the
     * port is set.
     */
    @JavascriptInterface
    fun touchSelectPort(id: String): Boolean {
        if (id == touchPortId && touchPort != null) return true
        val parts = parse(id) ?: return false
        touch.invalidate()
        main.post {
            // Checked again on main because an earlier queued selection may already have set the
            // same port.
            if (id == touchPortId && touchPort != null) return@post
            // The old selection is cleared first, so if the device is unknown or not yet open,
            // touchPort stays null.
            touch.cancel(); touchPort = null; touchPortId = ""
            val d = devices[parts.first]
            val p = d?.sendPorts?.get(parts.second) ?: run {
                // Yields null while dev is still null, which means the device is not yet open.
                val port = d?.dev?.openInputPort(parts.second)
                if (d != null && port != null) d.sendPorts[parts.second] = port
                port
            }
            if (p != null) { touchPort = p; touchPortId = id }
        }
        return false
    }

    /**
     * The callback is registered before the existing devices are listed; add ignores ids already
     * present, so a device seen by both paths is added once.
     */
    fun start() {
        mm.registerDeviceCallback(callback, main)
        mm.devices.forEach { add(it) }
    }

    /**
     * Touch dispatch stops before its port closes, and the callback is unregistered before closing
     * so no device is added again.
     */
    fun stop() {
        touch.invalidate(); touch.cancel()
        rtp?.stop(); rtp = null
        mm.unregisterDeviceCallback(callback)
        devices.values.forEach { closeDev(it) }; devices.clear()
    }

    /** Adopte un appareil déjà ouvert. */
    fun adopt(opened: MidiDevice) {
        // Reuses the entry that add may already have made, sets dev, connects the pending listen
        // requests and republishes ports. A device already open there keeps its handle, and the
        // new one is closed.
        val info = opened.info
        val d = devices.getOrPut(info.id) { Dev(info) }
        if (d.dev != null) { try { opened.close() } catch (_: Exception) {}; return }
        d.dev = opened
        d.wantedRecv.forEach { connectRecv(d, it) }
        pushPorts()
    }

    /* Bluetooth MIDI (appairé dans les réglages Android) : ouvert puis adopté
       comme les autres appareils. */
    fun openBluetooth(device: BluetoothDevice, done: (ok: Boolean, detail: String) -> Unit) {
        // The callback runs on the main handler; a null device reports failure with an empty
        // detail.
        mm.openBluetoothDevice(device, { opened ->
            if (opened == null) { done(false, ""); return@openBluetoothDevice }
            adopt(opened)
            // A device output port feeds the app, so it is counted as an input, and the remaining
            // ports are counted as outputs.
            val ins = opened.info.ports.count { it.type == MidiDeviceInfo.PortInfo.TYPE_OUTPUT }
            val outs = opened.info.ports.size - ins
            Log.i(tag, "Bluetooth MIDI ouvert : ${name(opened.info)} — $ins entrée(s), $outs sortie(s)")
            done(true, "$ins entrée(s), $outs sortie(s)")
        }, main)
    }

    /**
     * Returns at once for known ids. The device is stored before opening so a listen request can
     * be recorded while the open is still pending.
     */
    private fun add(info: MidiDeviceInfo) {
        if (devices.containsKey(info.id)) return
        // Nos propres ports (même fabricant) ne sont pas listés comme appareils.
        if (info.properties.getString("manufacturer") == "FretFace") return
        val d = Dev(info)
        devices[info.id] = d
        // Appareils Bluetooth : ouverture différée de 1,5 s.
        if (info.type == MidiDeviceInfo.TYPE_BLUETOOTH) {
            // After 1.5 s the map is read again: the open is skipped if the device was removed
            // meanwhile or already opened through adopt.
            main.postDelayed({
                val cur = devices[info.id] ?: return@postDelayed
                if (cur.dev != null) return@postDelayed
                mm.openDevice(info, { opened ->
                    if (opened == null) Log.w(tag, "openDevice Bluetooth a échoué : "+name(info))
                    else {
                        // If dev was set while this open was pending, the new MidiDevice is closed
                        // so only one stays held.
                        if (cur.dev == null) { cur.dev = opened; cur.wantedRecv.forEach { connectRecv(cur, it) }; pushPorts() }
                        else try { opened.close() } catch (_: Exception) {}
                        Log.i(tag, "Bluetooth MIDI ouvert (hors liste) : ${name(info)}")
                    }
                }, main)
            }, 1500)
            return
        }
        // Other device types open at once; pending listen requests are connected when the open
        // succeeds.
        mm.openDevice(info, { opened ->
            if (opened == null) { Log.w(tag, "openDevice a échoué : "+name(info)); return@openDevice }
            d.dev = opened
            d.wantedRecv.forEach { connectRecv(d, it) }
        }, main)
        Log.i(tag, "appareil : ${name(info)} (id ${info.id}, type ${info.type})")
    }

    /**
     * Closing happens only if the id was still mapped, so a second removal does nothing.
     */
    private fun remove(info: MidiDeviceInfo) {
        devices.remove(info.id)?.let { closeDev(it) }
        Log.i(tag, "retiré : ${name(info)}")
    }

    /**
     * The "devId:" prefix includes the colon, so closing device 1 leaves a cached "12:out:0" port
     * alone.
     */
    private fun closeDev(d: Dev) {
        if (shortPortId.startsWith("${d.info.id}:")) { shortPort = null; shortPortId = "" }
        if (touchPortId.startsWith("${d.info.id}:")) { touch.invalidate(); main.post { touch.cancel() }; touchPort = null; touchPortId = "" }
        try { d.sendPorts.values.forEach { it.close() } } catch (_: Exception) {}
        try { d.recvPorts.values.forEach { it.close() } } catch (_: Exception) {}
        try { d.dev?.close() } catch (_: Exception) {}
    }

    /**
     * Falls back from the name to the product, then to "MIDI <id>".
     */
    private fun name(info: MidiDeviceInfo): String {
        val p = info.properties
        val n = p.getString(MidiDeviceInfo.PROPERTY_NAME) ?: ""
        val prod = p.getString(MidiDeviceInfo.PROPERTY_PRODUCT) ?: ""
        return n.ifEmpty { prod }.ifEmpty { "MIDI ${info.id}" }
    }

    /** JSON des ports visibles, au format attendu par la page. */
    private fun portsJson(): String {
        // Built on the caller's thread from the current map, so a device whose open is still
        // pending is already listed.
        val arr = JSONArray()
        devices.values.forEach { d ->
            val mfr = d.info.properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER) ?: ""
            d.info.ports.forEach { p ->
                // Port d'entrée de l'appareil = sortie côté page.
                val type = if (p.type == MidiDeviceInfo.PortInfo.TYPE_INPUT) "output" else "input"
                val dir = if (type == "output") "out" else "in"
                // The port name is appended only when it is non-empty and differs from the device
                // name. For example, device "Keys" with port "Keys" gives "Keys", and port "DIN"
                // gives "Keys DIN".
                val name = name(d.info) + if ((p.name ?: "").isNotEmpty() && p.name != name(d.info)) " ${p.name}" else ""
                // parse reads only the first and third fields, so the dir part is never checked
                // when sending.
                arr.put(JSONObject().put("id", "${d.info.id}:$dir:${p.portNumber}").put("name", name).put("manufacturer", mfr).put("type", type))
            }
        }
        // Réseau local (si actif) et ports virtuels vers/depuis les autres applications.
        if (rtp != null) {
            // Network ports are listed only while rtp is set.
            arr.put(JSONObject().put("id", "n:out:0").put("name", "Réseau Wi-Fi (RTP-MIDI)").put("manufacturer", "FretFace").put("type", "output"))
            arr.put(JSONObject().put("id", "n:in:0").put("name", "Réseau Wi-Fi (RTP-MIDI)").put("manufacturer", "FretFace").put("type", "input"))
        }
        // The virtual pair is listed always.
        arr.put(JSONObject().put("id", "v:out:0").put("name", "FretFace (vers autres applications)").put("manufacturer", "FretFace").put("type", "output"))
        arr.put(JSONObject().put("id", "v:in:0").put("name", "FretFace (depuis autres applications)").put("manufacturer", "FretFace").put("type", "input"))
        return arr.toString()
    }

    /** Livre un paquet MIDI à la page seulement si elle écoute cette entrée. */
    private fun deliverIn(id: String, data: ByteArray) {
        // Data for an id the page has not opened, and empty packets, are dropped before
        // formatting.
        if (id !in ownIn || data.isEmpty()) return
        val csv = data.joinToString(",") { (it.toInt() and 0xFF).toString() }
        main.post {
            web.evaluateJavascript("window.__ftMidiIn&&window.__ftMidiIn('$id','$csv')", null)
        }
    }

    /** Réseau local activé ? */
    fun networkEnabled(): Boolean = rtp != null
    /** L'horloge émise tourne ? */
    fun clockRunning(): Boolean = clockRun
    /** Adresse du pont réseau + état de la connexion. */
    fun networkInfo(): String {
        // Returns an empty string when the network is off.
        val r = rtp ?: return ""
        return "${r.localAddress() ?: "?"}:${r.port} · ${ if (r.connected) "relié à ${r.peerName ?: "?"}" else "en attente" }"
    }
    /** Active/désactive le mode réseau local (pont RTP-MIDI). */
    fun setNetwork(on: Boolean) {
        // Repeated calls with the same value change nothing, but the port list is always
        // republished.
        if (on && rtp == null) {
            // Received network data goes through deliverIn, and the second callback republishes
            // the port list.
            rtp = RtpMidi(ctx, { data -> deliverIn("n:in:0", data) }, { pushPorts() }).also {
                it.start()
            }
        } else if (!on && rtp != null) {
            rtp?.stop(); rtp = null
        }
        pushPorts()
    }

    // Met à jour la liste des ports dans la page.
    private fun pushPorts() {
        // JSONObject.quote turns the list into a JavaScript string literal for the page function.
        val json = portsJson()
        main.post { web.evaluateJavascript("window.__ftMidiPorts&&window.__ftMidiPorts(${JSONObject.quote(json)})", null) }
    }

    @JavascriptInterface
    fun listPorts(): String = portsJson()

    @JavascriptInterface
    fun send(id: String, csv: String) {
        val t0send = touch.clockNow()
        // Réseau local = octets bruts.
        if (id.startsWith("n:")) {
            val bytes = try { csv.split(",").map { it.trim().toInt().toByte() }.toByteArray() } catch (_: Exception) { return }
            rtp?.send(bytes); return
        }
        // Port virtuel vers les autres applications.
        if (id.startsWith("v:")) {
            val bytes = try { csv.split(",").map { it.trim().toInt().toByte() }.toByteArray() } catch (_: Exception) { return }
            FtMidiService.send(bytes); return
        }
        // Device ids need the port open on demand; the opened port is cached in sendPorts for
        // later calls.
        val parts = parse(id) ?: return
        val (dev, port) = parts
        val d = devices[dev] ?: return
        val bytes = try { csv.split(",").map { it.trim().toInt().toByte() }.toByteArray() } catch (_: Exception) { return }
        val p = d.sendPorts[port] ?: run {
            val open = d.dev?.openInputPort(port) ?: return   // appareils en lecture seule : ignoré
            d.sendPorts[port] = open; open
        }
        // touch.sentByJs is told only about device sends, not network or virtual ones.
        try { p.send(bytes, 0, bytes.size); touch.sentByJs(bytes, t0send) } catch (e: Exception) { Log.w(tag, "send : ${e.message}") }
    }

    // ── Ordonnanceur natif ─────────────────────────────────────────────
    // La page envoie "id" + octets + temps cible (System.nanoTime) ; un thread
    // attend l'échéance puis émet.
    private class Sched(val tNs: Long, val seq: Long, val id: String, val bytes: ByteArray)
    /**
     * Sorted by deadline, then by enqueue sequence, so equal deadlines go out in call order.
     */
    private val schedQ = PriorityQueue<Sched>(compareBy({ it.tNs }, { it.seq }))
    /**
     * Guards schedQ, schedSeq, schedThread and the statistics, and is also the monitor the thread
     * waits on.
     */
    private val schedLock = Object()
    private var schedSeq = 0L
    // Statistiques de retard de l'ordonnanceur.
    private var stN = 0L; private var stSum = 0L; private var stMax = 0L

    /** nombre,moy_µs,max_µs (fenêtre précédente) — remis à zéro à chaque lecture. */
    @JavascriptInterface
    fun schedStats(): String = synchronized(schedLock) {
        // For example, stN 4 and stSum 2,000,000 ns give an average of 500 µs.
        val r = "$stN,${if (stN > 0) stSum / stN / 1000 else 0},${stMax / 1000}"
        stN = 0; stSum = 0; stMax = 0; r
    }

    /**
     * Same routing as send, for bytes that are already parsed and without touch.sentByJs.
     */
    private fun sendNow(id: String, bytes: ByteArray) {
        if (id.startsWith("n:")) { rtp?.send(bytes); return }
        if (id.startsWith("v:")) { FtMidiService.send(bytes); return }
        val (dev, port) = parse(id) ?: return
        val d = devices[dev] ?: return
        val p = d.sendPorts[port] ?: run {
            val op = d.dev?.openInputPort(port) ?: return
            d.sendPorts[port] = op; op
        }
        try { p.send(bytes, 0, bytes.size) } catch (e: Exception) { Log.w(tag, "send : ${e.message}") }
    }

    @JavascriptInterface
    fun sendAt(id: String, csv: String, tNs: String) {
        val bytes = try { csv.split(",").map { it.trim().toInt().toByte() }.toByteArray() } catch (_: Exception) { return }
        // An unreadable time becomes 0, which lies in the past, so the bytes go out at once.
        val t = tNs.toLongOrNull() ?: 0L
        val now = System.nanoTime()
        // Anything less than 0.5 ms ahead skips the queue.
        if (t - now < 500_000) { sendNow(id, bytes); return } // déjà (presque) échu → direct, pas de latence de thread
        synchronized(schedLock) {
            schedQ.add(Sched(t, schedSeq++, id, bytes))
            if (schedThread == null) {
                // The thread loops until it is interrupted; it takes a coarse timed wait far from
                // the deadline and a fine park near it.
                schedThread = Thread({
                    try { while (true) {
                        val head: Sched
                        // The head is read but not removed, so an earlier entry added meanwhile
                        // can replace it.
                        synchronized(schedLock) { while (schedQ.isEmpty()) schedLock.wait(); head = schedQ.peek() }
                        val wait = head.tNs - System.nanoTime()
                        // More than 3 ms ahead, it waits until 2 ms before: a 10 ms gap gives
                        // wait(8). The notifyAll in sendAt ends the wait early.
                        if (wait > 3_000_000L) synchronized(schedLock) { schedLock.wait((wait - 2_000_000L) / 1_000_000L) }
                        else {
                            // Parks without the lock so sendAt is not blocked.
                            if (wait > 0) LockSupport.parkNanos(wait) // attente fine jusqu'à l'échéance
                            // The entry is removed only if it is still the head; otherwise the
                            // loop starts again with the new earlier entry.
                            val due = synchronized(schedLock) { if (schedQ.peek() === head) schedQ.poll() else null }
                            if (due != null) {
                                // The lateness in ns is recorded in the stats before
                                // sending.
                                val late = System.nanoTime() - due.tNs
                                synchronized(schedLock) { stN++; stSum += late; if (late > stMax) stMax = late }
                                sendNow(due.id, due.bytes)
                            }
                        }
                    } } catch (_: InterruptedException) { }
                }, "ft-midi-sched")
                // As a daemon thread it never keeps the process alive.
                schedThread!!.priority = Thread.MAX_PRIORITY
                schedThread!!.isDaemon = true
                schedThread!!.start()
            }
            // Wakes the thread so it sees a new head that may be earlier.
            schedLock.notifyAll()
        }
    }

    // Chemin rapide : les messages d'un même lot reçu partent en un seul
    // evaluateJavascript (séparés par ";"), via un message asynchrone.
    @Volatile private var fast = false

    /**
     * "n:" and "v:" ids only join ownIn. Device ports are remembered in wantedRecv and connected
     * now if the device is open, or later by add, adopt or the Bluetooth open.
     */
    @JavascriptInterface
    fun openInput(id: String) {
        // Entrées réseau / virtuelle : pas d'appareil à ouvrir.
        if (id.startsWith("n:") || id.startsWith("v:")) { ownIn.add(id); return }
        val (dev, port) = parse(id) ?: return
        val d = devices[dev] ?: return
        d.wantedRecv.add(port)
        if (d.dev != null) connectRecv(d, port)  // sinon connecté à l'ouverture de l'appareil
    }
    /**
     * Closing the output port stops its receiver; removal from wantedRecv stops a later open from
     * connecting it again.
     */
    @JavascriptInterface
    fun closeInput(id: String) {
        if (id.startsWith("n:") || id.startsWith("v:")) { ownIn.remove(id); return }
        val (dev, port) = parse(id) ?: return
        val d = devices[dev] ?: return
        d.wantedRecv.remove(port)
        d.recvPorts.remove(port)?.also { try { it.close() } catch (_: Exception) {} }
    }

    /**
     * "12:in:0" gives (12, 0); "n:in:0" gives null because "n" is not an integer.
     */
    private fun parse(id: String): Pair<Int, Int>? {
        val s = id.split(":"); if (s.size != 3) return null
        return try { s[0].toInt() to s[2].toInt() } catch (_: Exception) { null }
    }

    /**
     * Returns early if the port is already connected, so repeated openInput calls never attach a
     * second receiver.
     */
    private fun connectRecv(d: Dev, port: Int) {
        if (d.recvPorts.containsKey(port)) return
        val out = d.dev?.openOutputPort(port) ?: return
        d.recvPorts[port] = out
        val pageId = "${d.info.id}:in:$port"
        out.connect(object : MidiReceiver() {
            private var running = 0 // statut roulant entre paquets (réinitialisé par les messages système)
            override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
                val t0 = System.nanoTime()                    // « à l'arrivée » (conversion non comptée)
                val parts = ArrayList<String>(2)
                // running carries running status across packets from this port.
                val (msgs, newRun) = splitMessages(msg, offset, count, running)
                running = newRun
                msgs.forEach { m ->
                    // Follow-clock : SPP et temps réel traités ici, le reste va à la page.
                    if (followClock && m.size == 3 && (m[0].toInt() and 0xFF) == 0xF2) {
                        val spp = (m[1].toInt() and 0x7F) or ((m[2].toInt() and 0x7F) shl 7)
                        main.post { web.evaluateJavascript("window.ftClockSpp&&ftClockSpp($spp)", null) }
                    } else if (followClock && m.size == 1 && (m[0].toInt() and 0xFF) >= 0xF8) {
                        handleRealtime(m[0].toInt() and 0xFF, timestamp)
                    } else parts.add(m.joinToString(",") { (it.toInt() and 0xFF).toString() })
                }
                // Nothing is sent to the page when every message was handled here.
                if (parts.isEmpty()) return
                // Fast mode posts one asynchronous message carrying all the parts joined by ";".
                // The other mode posts one ordinary message per part.
                if (fast) {
                    // t0 = ns à l'arrivée ; timestamp = horodatage fourni par l'appareil.
                    run("window.__ftMidiIn&&window.__ftMidiIn('$pageId','${parts.joinToString(";")}',$t0,$timestamp)", true)
                } else {
                    // Un message par appel.
                    parts.forEach { run("window.__ftMidiIn&&window.__ftMidiIn('$pageId','$it',$t0,$timestamp)", false) }
                }
            }
        })
    }

    // Évalue un script dans la page ; prio = message asynchrone sur le thread principal.
    private fun run(js: String, prio: Boolean) { if (!prio) main.post { web.evaluateJavascript(js, null) } else Message.obtain(main, { web.evaluateJavascript(js, null) }).also { it.isAsynchronous = true; main.sendMessage(it) } }
    // Découpe un paquet en messages MIDI complets, statut roulant compris.
    private fun splitMessages(b: ByteArray, off: Int, cnt: Int, runIn: Int): Pair<List<ByteArray>, Int> {
        // Returns the complete messages and the running status left after this packet.
        val out = ArrayList<ByteArray>()
        var running = runIn
        var i = off; val end = off + cnt
        while (i < end) {
            val s = b[i].toInt() and 0xFF
            if (s >= 0x80) {
                // Channel statuses set running status and F0–F7 clear it; real-time bytes F8–FF
                // leave it unchanged.
                when { s in 0x80..0xEF -> running = s; s in 0xF0..0xF7 -> running = 0 }
                // SysEx is copied through F7 inclusive; without an F7 the rest of the packet
                // becomes one partial message.
                if (s == 0xF0) { // SysEx jusqu'au 0xF7 (ou fin du paquet)
                    var j = i + 1; while (j < end && (b[j].toInt() and 0xFF) != 0xF7) j++
                    val endI = if (j < end) j else end - 1
                    out.add(b.copyOfRange(i, endI + 1)); i = endI + 1; continue
                }
                val len = when (s and 0xF0) { 0x80, 0x90, 0xA0, 0xB0, 0xE0 -> 3; 0xC0, 0xD0 -> 2
                    0xF0 -> when (s) { 0xF2 -> 3; 0xF1, 0xF3 -> 2; else -> 1 }; else -> 3 } // F6/F8.. = 1
                // A message cut by the end of the packet is emitted with fewer bytes.
                val e = minOf(i + len, end); out.add(b.copyOfRange(i, e)); i = e; continue
            }
            // octet de données sans statut : flux roulant
            if (running == 0) { i++; continue }
            val len = if ((running and 0xF0) == 0xC0 || (running and 0xF0) == 0xD0) 1 else 2
            val e = minOf(i + len, end)
            // With running 0x90, data 3C 40 gives [90 3C 40]. An incomplete tail is dropped, but i
            // still moves past it.
            if (e - i >= len) out.add(byteArrayOf(running.toByte()) + b.copyOfRange(i, e))
            i += len
        }
        return out to running
    }

    // ── Émission de l'horloge MIDI (24 PPQN) ──────────────────────────────
    // Start, puis tics horodatés envoyés avec 80 ms d'avance ; Stop à l'arrêt.
    @Volatile private var clockBpm = 120.0

    /**
     * Ends any running clock first. Only device ports work, because "n:" and "v:" ids fail parse.
     */
    @JavascriptInterface
    fun clockStart(portId: String, bpm: Double) {
        clockStop()
        val (dev, port) = parse(portId) ?: return
        val d = devices[dev] ?: return
        val p = d.sendPorts[port] ?: run {
            val op = d.dev?.openInputPort(port) ?: return
            d.sendPorts[port] = op; op
        }
        // Out-of-range tempos are clamped, so 500 becomes 400.
        clockBpm = bpm.coerceIn(20.0, 400.0)
        clockRun = true
        clockThread = Thread({
            try {
                // Start and the first tick are both stamped 20 ms ahead, and the port delivers
                // each message at its timestamp.
                var next = System.nanoTime() + 20_000_000L
                p.send(byteArrayOf(0xFA.toByte()), 0, 1, next)
                val tick = byteArrayOf(0xF8.toByte())
                while (clockRun) {
                    // Ticks are queued up to 80 ms ahead and the queue is topped up every 15 ms.
                    // At 120 bpm the step is 60e9 / 2880 ≈ 20,833,333 ns, and a clockTempo change
                    // reaches only ticks not yet queued.
                    val horizon = System.nanoTime() + 80_000_000L
                    while (next < horizon) {
                        p.send(tick, 0, 1, next)
                        next += (60e9 / (clockBpm * 24.0)).toLong()
                    }
                    Thread.sleep(15)
                }
                // Stop is stamped with the current time once the loop exits.
                p.send(byteArrayOf(0xFC.toByte()), 0, 1, System.nanoTime())
            } catch (e: Exception) { Log.w(tag, "horloge : ${e.message}") }
        }, "ft-midi-clock").also { it.priority = Thread.MAX_PRIORITY; it.start() }
    }

    @JavascriptInterface
    fun clockTempo(bpm: Double) { clockBpm = bpm.coerceIn(20.0, 400.0) }

    /**
     * Waits up to 300 ms for the thread, whose 15 ms sleep lets it notice the flag quickly.
     */
    @JavascriptInterface
    fun clockStop() {
        clockRun = false
        try { clockThread?.join(300) } catch (_: Exception) {}
        clockThread = null
    }

    // Messages temps réel entrants : tics (relayés par lots + tempo mesuré),
    // Start/Continue et Stop transmis à la page.
    private fun handleRealtime(b: Int, ts: Long = 0L) {
        // The device timestamp is used when it is positive, otherwise the arrival time.
        val stamp = if (ts > 0L) ts else System.nanoTime()
        when (b) {
            0xF8 -> {
                tickBuf[tickN++] = stamp
                if (tickN >= tickBuf.size) { val csv = tickBuf.joinToString(","); tickN = 0
                    main.post { web.evaluateJavascript("window.ftClockTicks&&ftClockTicks('$csv')", null) } }
                // The tempo comes from arrival times, not from device timestamps.
                val now = System.nanoTime()
                if (lastTickNs != 0L) { tickSpanNs += now - lastTickNs; tickCount++ }
                lastTickNs = now
                // 24 intervals make one quarter note: a 500 ms total gives 60e9 / (500e6 / 24 ×
                // 24) = 120 bpm.
                if (tickCount >= 24) {
                    val bpm = 60e9 / (tickSpanNs.toDouble() / tickCount * 24.0)
                    tickCount = 0; tickSpanNs = 0
                    // Locale.US keeps a dot decimal separator, so the value is a valid JavaScript
                    // number.
                    main.post { val bs = String.format(Locale.US, "%.2f", bpm)
                        web.evaluateJavascript("window.ftClockIn&&ftClockIn($bs)", null) } }
            }
            // Start and Continue reset the measurement and the pending tick batch; the flag sent
            // is 1 for Continue and 0 for Start.
            0xFA, 0xFB -> { lastTickNs = 0; tickCount = 0; tickSpanNs = 0; tickN = 0
                            main.post { web.evaluateJavascript("window.ftClockTransport&&ftClockTransport('start',${if (b == 0xFB) 1 else 0})", null) } }
            0xFC -> { main.post { web.evaluateJavascript("window.ftClockTransport&&ftClockTransport('stop')", null) } }
        }
    }
}
