/*
 * Bridges a WebView page to a native audio engine over JNI: the JavascriptInterface methods take
 * JSON strings, call the native functions and return JSON results carrying an ok flag. A
 * successful start opens a foreground service, then the native stream with the given options,
 * applies optional parameters and schedules polling loops on one background HandlerThread for
 * meters, the pitch-to-MIDI detector (g2m) and ampface events. Those loops push events to the page
 * through the push callback on the UI thread. The meter loop also detects a dead stream and tries
 * a bounded rebuild from the last saved options. Shared volatile flags (running, afMode,
 * g2mActive, measuring, visible) gate the entry points and let the loops stop themselves.
 */
package app.melvenor.companion

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import kotlin.math.log10

/**
 * Moteur audio natif : pont entre la WebView (JavascriptInterface) et le moteur C++ via JNI
 * (libftaudio.so).
 */
class FtAudioEngine(private val act: Activity, private val push: (String) -> Unit) {

  // Présent seulement si construit avec -PnativeAudio=true (NDK). Sinon UnsatisfiedLinkError → flag faux.
  companion object {
    /**
     * SharedPreferences file holding the persisted device id and the last successful round-trip
     * measurement (rttMs, rttAt).
     */
    private const val PREFS = "ft_native_audio"
    @Volatile var libLoaded = false
    /**
     * Runs once per process when the companion is first touched; any Throwable from loading leaves
     * libLoaded false, and the entry points check it before calling a native method.
     */
    init { try { System.loadLibrary("ftaudio"); libLoaded = true } catch (t: Throwable) { libLoaded = false } }
  }
  // Index de cabinet : none,c112,c212,c412,b115,b410,b810
  private val CABS = listOf("none","c112","c212","c412","b115","b410","b810")

  /**
   * True between a successful native start and a stop or a detected stream death; the meter, g2m
   * and ampface loops end as soon as they see it false.
   */
  @Volatile private var running = false
  /**
   * tryRestart gives up at 3, and only stop() resets the count, so a successful rebuild does not
   * refill the budget.
   */
  @Volatile private var restarts = 0             // reconstructions auto du flux
  /**
   * Options of the last start() call, replayed by tryRestart; an empty object means nothing was
   * started and disables rebuilds.
   */
  private var lastOpts: JSONObject = JSONObject()
  /**
   * Gates the g2m polling loop and g2mSet.
   */
  @Volatile private var g2mActive = false
  /**
   * Set when g2mStart had to open the engine itself, so that g2mStop knows to close it again.
   */
  @Volatile private var g2mOwnsEngine = false
  /**
   * While true, start, measure and g2mStart are refused; cleared by the measurement thread's
   * finally block.
   */
  @Volatile private var measuring = false
  /**
   * Raw JSON string returned by nativeStart, reported back by state().
   */
  private var lastInfo = "{}"
  @Volatile private var metersWanted = true      // vumètres non demandés → 4 Hz
  @Volatile private var afMode = false           // moteur binaire ampface prêt
  @Volatile private var visible = false             // activité au premier plan (onResume/onPause)
  /**
   * Written by the meter loop from nativeMeters index 10 and copied into each g2m note-on event;
   * negative means unknown.
   */
  @Volatile private var inLatMs = -1.0           // latence entrée du moteur (pour bilan A/B/C)
  /**
   * Checked by notVisible before foreground visibility.
   */
  @Volatile var pageOk = true                    // page autorisée à utiliser l'audio natif
  private val am = act.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val prefs = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  /**
   * Single worker thread: meter, g2m and ampface loops plus delayed rebuilds all run here one
   * after another, never at the same time as each other.
   */
  private val worker = HandlerThread("ft-audio-ctl").apply { start() }
  private val bg = Handler(worker.looper)        // boucles de fond
  /**
   * Events to the page are posted here.
   */
  private val ui = Handler(act.mainLooper)       // thread UI

  // ---- API JS exposée (JavascriptInterface) ------------------------------------------------------
  @JavascriptInterface fun caps(): String = try { capsJson().toString() } catch (t: Throwable) { err(t.toString()).toString() }

  /**
   * Lists inputs and outputs separately, each with id, name, a type label, sample rates and
   * channel counts; the numeric id is what the page can send back as inDev or outDev.
   */
  @JavascriptInterface fun devices(): String = try {
    JSONObject().put("ok", true).put("inputs", devList(AudioManager.GET_DEVICES_INPUTS))
      .put("outputs", devList(AudioManager.GET_DEVICES_OUTPUTS)).toString()
  } catch (t: Throwable) { err(t.toString()).toString() }

  /**
   * Checks run in a fixed order: library, already running or measuring, page and visibility,
   * microphone permission; each failure returns before any service or stream is opened. Without
   * permission it only asks for it on the UI thread and returns needPermission, so the page must
   * call start again after the permission event.
   */
  @JavascriptInterface fun start(optsJson: String?): String = try {
    if (!libLoaded) return err("bibliothèque native absente (APK construit sans -PnativeAudio=true)").put("fallback", "web").toString()
    if (running || measuring) return err("déjà en cours").toString()
    notVisible()?.let { return it.toString() }
    if (!hasMic()) { ui.post { act.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 7) }
      return err("permission micro requise : accepter puis relancer").put("needPermission", true).toString() }
    // Malformed or null options become an empty object, so every opt* call below falls back to its
    // default.
    val o = try { JSONObject(optsJson ?: "{}") } catch (t: Throwable) { JSONObject() } // tolérant : défauts explicites ci-dessous
    lastOpts = o
    // Service au premier plan avant d'ouvrir le flux.
    FtAudioService.start(act)?.let { reason -> return err("service au premier plan refusé : $reason").put("fallback", "web").put("reason", reason).toString() }
    val caps = capsJson()
    // Example: {"g2m":{}} and {"g2m":true} request the detector, {"g2m":false} and {"g2m":null} do
    // not.
    val g2mWanted = o.has("g2m") && !o.isNull("g2m") && (o.optJSONObject("g2m") != null || o.optBoolean("g2m", false))
    // A positive sr option wins; otherwise the device output rate from caps, which is itself 48000
    // when the property is unreadable.
    val sr = if (o.optInt("sr", 0) > 0) o.optInt("sr") else caps.optInt("sampleRate", 48000)
    val raw = nativeStart(o.optInt("inDev", 0), o.optInt("outDev", 0), sr, o.optBoolean("exclusive", true), o.optInt("bufBursts", 2),
                          o.optBoolean("unprocessed", true), o.optBoolean("amp", true), g2mWanted, o.optBoolean("monitor", true),
                          o.optBoolean("ampface", true))
    val r = JSONObject(raw)
    // On native failure the service started just above is stopped again, and the result is marked
    // for a web fallback.
    if (!r.optBoolean("ok")) { FtAudioService.stop(act); return r.put("fallback", "web").toString() }
    running = true; lastInfo = raw; metersWanted = true
    // The native side reports which engine it opened; in ampface mode parameters and commands go
    // through nativeAfCmd instead of nativeSetParam.
    afMode = (r.optString("engine") == "ampface")
    // enrichit pour l'app (sr, buffer, latMs)
    val out = r.optJSONObject("out")
    if (out != null) {
      r.put("sr", out.optInt("sr")).put("buffer", out.optInt("burst"))
      // latence aller-retour approximative = in + out
      val li = r.optJSONObject("in")?.optDouble("latencyMs", Double.NaN) ?: Double.NaN
      val lo = out.optDouble("latencyMs", Double.NaN)
      // Example: in latency 4.5 ms and out 6.0 ms give latMs 10.5; if either side is missing the
      // value is JSON null.
      r.put("latMs", if (!li.isNaN() && !lo.isNaN()) li + lo else JSONObject.NULL)
    }
    r.put("err", JSONObject.NULL) // err toujours présent
    o.optJSONObject("params")?.let {
      // Initial parameters take the same route as set(): one JSON command in ampface mode,
      // individual parameter ids otherwise.
      if (afMode) nativeAfCmd(JSONObject().put("op", "set").put("p", it).toString()) else applyParams(it)
    }
    if (afMode) startAfPoll()
    // The detector counts as active only if the native start confirmed g2m; a request the engine
    // did not honour leaves g2mActive false and starts no g2m loop.
    if (g2mWanted && r.optBoolean("g2m")) { o.optJSONObject("g2m")?.let { applyG2m(it) }; g2mActive = true; startG2mPoll() }
    startMeters()
    emit(JSONObject().put("type", "state").put("running", true).put("info", r))
    r.put("caps", caps).toString()
  } catch (t: Throwable) { err(t.toString()).toString() }

  /**
   * Callable while already stopped: it always returns ok and emits a running:false state event
   * only when the engine was running. Native audio is cut first, then pending worker callbacks are
   * removed, so a queued rebuild or loop tick is discarded before the flags drop and the service
   * stops.
   */
  @JavascriptInterface fun stop(): String {
    // 1) Couper l'audio d'abord.
    try { if (libLoaded) nativeStop() } catch (t: Throwable) {}
    // Also drops a rebuild that tryRestart has scheduled.
    bg.removeCallbacksAndMessages(null)
    val was = running
    running = false
    if (afMode) { afMode = false; try { drainAf() } catch (t: Throwable) {} } // vider les évts en file ; la boucle s'auto-arrête (running=false)
    restarts = 0; g2mActive = false; g2mOwnsEngine = false                    // (les blocs meters/g2m cessent seuls)
    // 2) Puis arrêter le service au premier plan.
    try { FtAudioService.stop(act) } catch (t: Throwable) {}
    if (was) emit(JSONObject().put("type", "state").put("running", false))
    return JSONObject().put("ok", true).toString()
  }

  /**
   * In ampface mode the native command's own JSON reply is returned; otherwise parameters are
   * applied one by one and the reply is a plain ok. Invalid JSON throws and comes back as an error
   * object.
   */
  @JavascriptInterface fun set(paramsJson: String?): String = try {
    if (libLoaded && running) {
      if (afMode) nativeAfCmd(JSONObject().put("op", "set").put("p", JSONObject(paramsJson ?: "{}")).toString()) // ampface
      else { applyParams(JSONObject(paramsJson ?: "{}")); JSONObject().put("ok", true).toString() }
    } else err("moteur arrêté").toString()
  } catch (t: Throwable) { err(t.toString()).toString() }

  /**
   * Ops cache, has, gc and license reach the native side even when stopped; every other op needs a
   * running ampface engine and otherwise returns the string false rather than an error object.
   */
  @JavascriptInterface fun afCmd(json: String?): String = try {
    if (!libLoaded) return err("bibliothèque native absente").toString()
    val c = JSONObject(json ?: "{}")
    when (c.optString("op")) {
      "meters" -> { val on = c.optBoolean("on", true); val was = metersWanted; metersWanted = on
        // Turning meters back on reposts both loops at once instead of waiting out their slow 100
        // ms and 250 ms intervals; removing first keeps a single copy of each loop.
        if (running && afMode) { val r = nativeAfCmd(c.toString()); if (on && !was) { bg.removeCallbacks(afTask); bg.post(afTask); bg.removeCallbacks(meterTask); bg.post(meterTask) }; r } else "false" }
      "cache", "has", "gc", "license" -> nativeAfCmd(c.toString()) // sans précondition running
      else -> if (running && afMode) nativeAfCmd(c.toString()) else "false"
    }
  } catch (t: Throwable) { err(t.toString()).toString() }

  /**
   * Identité ANONYME de cet appareil = 16 octets aléatoires, générés une fois puis persistés.
   * JAMAIS d'IMEI/ANDROID_ID/numéro de série. Hex.
   */
  @JavascriptInterface fun deviceId(): String = try {
    val k = "device_id"
    var id = prefs.getString(k, null)
    // A stored id is reused only if it is exactly 32 lowercase hex characters; a missing or
    // malformed value is replaced by a fresh random one.
    if (id == null || id.length != 32 || !id.all { it in '0'..'9' || it in 'a'..'f' }) {
      val b = ByteArray(16); SecureRandom().nextBytes(b)
      // Each byte prints as two hex digits, negative bytes included, so 16 bytes give the 32
      // characters the check above expects.
      id = b.joinToString("") { "%02x".format(it) }
      prefs.edit().putString(k, id).apply()
    }
    id
  } catch (t: Throwable) { "" }

  // ---- boucle ampface : vide la file d'évènements natifs et émet type:"amp" {ev:JSON natif} (pas de double encodage)
  private fun drainAf() { val s = nativeAfPoll() ?: return; val q = JSONObject.quote("""{"type":"amp","ev":$s}"""); ui.post { try { push("window.__ftNativeAudioEvent&&window.__ftNativeAudioEvent($q)") } catch (t: Throwable) {} } }
  /**
   * Reschedules itself every 30 ms while meters are wanted and every 100 ms otherwise; it ends
   * once afMode or running is false, and a failing drain does not break the loop.
   */
  private val afTask = object : Runnable { override fun run() { if (!afMode || !running) return; try { drainAf() } catch (t: Throwable) {}; bg.postDelayed(this, if (metersWanted) 30L else 100L) } }
  /**
   * Removing before posting keeps one instance of the loop when start runs again, for example
   * during a rebuild.
   */
  private fun startAfPoll() { bg.removeCallbacks(afTask); bg.postDelayed(afTask, 30L) }

  /**
   * Flux mort : tente une reconstruction (3 au plus) si l'activité est encore visible.
   * Un premier échec retombe sur les périphériques par défaut. Émet "restarted"/"error".
   */
  private fun tryRestart(): Boolean {
    // No rebuild after 3 attempts, while the activity is not in the foreground, or when no options
    // were ever saved.
    if (restarts >= 3 || !visible || lastOpts.length() == 0) return false
    restarts++
    try { nativeStop() } catch (t: Throwable) {}
    // Flags drop before the delayed start so that its already-running check passes.
    running = false; afMode = false
    // Works on a copy because start() overwrites lastOpts, and the second attempt must still use
    // the options saved before the stream died.
    val o = JSONObject(lastOpts.toString())
    // Runs on the worker thread after 400 ms; a stop() in the meantime removes it together with
    // the other pending callbacks.
    bg.postDelayed({
      var r = JSONObject(start(o.toString()))
      // Only the device ids change on the second try; every other saved option is kept.
      if (!r.optBoolean("ok")) r = JSONObject(start(JSONObject(o.toString()).put("inDev", 0).put("outDev", 0).toString()))
      if (r.optBoolean("ok")) emit(JSONObject().put("type", "restarted").put("info", r))
      else { FtAudioService.stop(act); emit(JSONObject().put("type", "error").put("err", "flux interrompu, reprise impossible : " + r.optString("err")).put("fallback", "web")); emit(JSONObject().put("type", "state").put("running", false)) }
    }, 400)
    // True tells the meter loop to return without tearing down, because the scheduled start
    // reposts the meter loop itself.
    return true
  }

  /**
   * With the engine stopped, opens it through start() with amplifier and monitor off and the
   * request copied as the g2m options, and marks g2mOwnsEngine so g2mStop closes it. With the
   * engine running, it attaches the detector to the live stream instead.
   */
  @JavascriptInterface fun g2mStart(optsJson: String?): String = try {
    if (!libLoaded) return err("bibliothèque native absente").put("fallback", "web").toString()
    if (measuring) return err("mesure en cours").toString()
    val o = try { JSONObject(optsJson ?: "{}") } catch (t: Throwable) { JSONObject() }
    if (!running) {
      // Pas de moteur : on l'ouvre côté natif, g2m seul (pas d'ampli/monitor demandés).
      val so = JSONObject(o.toString()).put("amp", false).put("monitor", false).put("g2m", JSONObject(o.toString()))
      val r = JSONObject(start(so.toString()))
      if (!r.optBoolean("ok")) return r.toString()
      g2mOwnsEngine = true
      // g2mStarted mirrors whether the native start actually enabled the detector.
      return r.put("g2mStarted", r.optBoolean("g2m")).toString()
    }
    // Moteur déjà actif (mode Ampli) : le détecteur se greffe sur l'entrée existante.
    if (!nativeG2mAvailable()) return err("détecteur absent de libft_amp.so (reconstruire amp-android)").toString()
    applyG2m(o)
    // Options are applied before the enable command, so the first detections already use them.
    nativeG2mCmd(4352 /*enable*/, 1f)
    g2mActive = true; if (lastOpts.length() > 0) lastOpts.put("g2m", o)   // une reconstruction du flux rattache le détecteur
    startG2mPoll()
    JSONObject().put("ok", true).put("g2mStarted", true).put("sharedWithAmp", true).toString()
  } catch (t: Throwable) { err(t.toString()).toString() }

  @JavascriptInterface fun g2mStop(): String = try {
    // Only when the detector is live: 4353, the release command also sent by applyG2m, frees held
    // notes, then 4352 with 0 disables the detector.
    if (g2mActive && libLoaded && running) { nativeG2mCmd(4353, 0f); nativeG2mCmd(4352, 0f) }
    // Removing g2m from the saved options keeps a later rebuild from reattaching the detector.
    g2mActive = false; lastOpts.remove("g2m")
    val own = g2mOwnsEngine; g2mOwnsEngine = false
    // Closes only an engine that g2mStart opened; an amplifier session started through start()
    // keeps running.
    if (own) stop() // referme le moteur ouvert par g2mStart
    JSONObject().put("ok", true).toString()
  } catch (t: Throwable) { err(t.toString()).toString() }

  @JavascriptInterface fun g2mSet(optsJson: String?): String = try {
    // Accepted only while the detector is active on a running engine; keys absent from the options
    // leave their settings unchanged.
    if (libLoaded && running && g2mActive) { applyG2m(JSONObject(optsJson ?: "{}")); JSONObject().put("ok", true).toString() }
    else err("détecteur arrêté").toString()
  } catch (t: Throwable) { err(t.toString()).toString() }

  /**
   * A lastInfo that fails to parse is reported as an empty info object.
   */
  @JavascriptInterface fun state(): String =
    JSONObject().put("running", running).put("g2mActive", g2mActive).put("measuring", measuring).put("info", try { JSONObject(lastInfo) } catch (t: Throwable) { JSONObject() }).toString()

  /**
   * Returns at once with the expected duration; the measurement runs on a new thread and reports
   * through a single measure event. It needs the engine stopped and blocks start and g2mStart
   * until it ends.
   */
  @JavascriptInterface fun measure(optsJson: String?): String = try {
    if (!libLoaded) return err("bibliothèque native absente").toString()
    if (running || measuring) return err("moteur en cours : l'arrêter d'abord").toString()
    notVisible()?.let { return it.toString() }
    if (!hasMic()) { ui.post { act.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 7) }
      return err("permission micro requise").put("needPermission", true).toString() }
    val o = try { JSONObject(optsJson ?: "{}") } catch (t: Throwable) { JSONObject() }
    // Set before the thread starts so that a second measure or a start call is refused straight
    // away.
    measuring = true
    val sr = o.optInt("sr", prop(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: 48000)
    val air = o.optString("path", "cable") == "air"
    // A bare unprocessed flag without preset picks unprocessed when true and voice when false;
    // otherwise preset defaults to auto.
    val presetName = if (o.has("unprocessed") && !o.has("preset")) (if (o.optBoolean("unprocessed")) "unprocessed" else "voice")
                     else o.optString("preset", "auto")
    // Matrice 0 unprocessed · 1 voice · 2 camcorder.
    val order = when (presetName) {
      "unprocessed" -> listOf(0); "voice" -> listOf(1); "camcorder" -> listOf(2)
      else -> if (air) listOf(2, 1, 0) else listOf(0, 2)   // câble : UNPROCESSED d'abord, puis CAMCORDER
    }
    // Out-of-range gains are clamped: 1.2 becomes 0.9 and 0.01 becomes 0.05.
    val gain = o.optDouble("gain", if (air) 0.8 else 0.5).toFloat().coerceIn(0.05f, 0.9f) // câble : 0.5 ; air : 0.8
    // Positions 0, 1, 2 match the preset numbers passed to nativeMeasure, so auto over air tries
    // camcorder, voice, then unprocessed, and over cable unprocessed then camcorder.
    val presetLabels = listOf("unprocessed", "voice", "camcorder")
    Thread {
      var last = JSONObject().put("ok", false).put("err", "mesure non lancée")
      val tried = JSONArray()
      try {
        for (pr in order) {
          // Each attempt runs synchronously on this thread with the same devices, rate and gain;
          // only the preset changes.
          val r = JSONObject(nativeMeasure(o.optInt("inDev", 0), o.optInt("outDev", 0), sr, o.optBoolean("exclusive", true), pr, gain))
          tried.put(presetLabels[pr]); last = r
          // A reason key marks a signal-quality failure worth another preset; a failure without
          // reason ends the loop, as does success.
          if (r.optBoolean("ok") || !r.has("reason")) break // succès, ou échec structurel (route…)
        }
        last.put("tried", tried)
        if (last.optBoolean("ok")) {
          // Only a successful result is persisted; capsJson then derives the latency level from
          // rttMs instead of estimating it.
          prefs.edit().putFloat("rttMs", last.optDouble("rttMs").toFloat()).putLong("rttAt", System.currentTimeMillis()).apply()
        } else last.put("err", measureMessage(last, air))
        // The event carries the last attempt's fields plus the list of presets tried.
        emit(last.put("type", "measure"))
      } catch (t: Throwable) { emit(JSONObject().put("type", "measure").put("ok", false).put("err", t.toString())) }
      finally { measuring = false }
    }.start()
    // Example: air with preset auto tries three presets, giving 36000 ms; an explicit preset gives
    // 12000 ms.
    JSONObject().put("ok", true).put("started", true).put("durationMs", order.size * 12000).toString()
  } catch (t: Throwable) { err(t.toString()).toString() }

  /**
   * Turns the native failure reason into a message adapted to the air or cable path and appends
   * detected count, peak, noise and presets tried; an unknown reason keeps the native err text or
   * a generic one.
   */
  private fun measureMessage(r: JSONObject, air: Boolean): String {
    val det = r.optInt("detected"); val of = r.optInt("of", 8)
    val peak = "%.4f".format(r.optDouble("peakAmp")); val noise = "%.5f".format(r.optDouble("noiseRms"))
    // tried was put into r before this call, so the context lists the presets actually attempted.
    val ctx = "(détecté $det/$of, crête $peak, bruit $noise, essais ${r.optJSONArray("tried")})"
    return when (r.optString("reason")) {
      "weak" -> if (air) "Signal trop faible : monter le volume du haut-parleur (attention au larsen), rapprocher le micro, ou choisir preset 'camcorder' $ctx"
                else "Signal trop faible : vérifier le câble sortie vers entrée, le gain d'entrée et le volume de sortie $ctx"
      "blurry" -> if (air) "Pic de corrélation pas net (bruit ambiant ou écho de pièce) : faire silence, rapprocher micro et haut-parleur $ctx"
                  else "Pic de corrélation pas net : le signal ne revient pas proprement (mauvais câble ou entrée/sortie non appariées ?) $ctx"
      "saturated" -> "Signal saturé : baisser le volume de sortie ou le gain d'entrée $ctx"
      else -> r.optString("err", "mesure impossible")
    }
  }

  // ---- helpers ------------------------------------------------------------------------------------
  private fun prop(k: String): String? = try { am.getProperty(k) } catch (t: Throwable) { null }

  /**
   * Collects feature flags, output rate and burst size, library availability and a latency level
   * A, B or C; reading the native availability functions happens only when libLoaded is true.
   */
  private fun capsJson(): JSONObject {
    val pm = act.packageManager
    val pro = pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO)
    val ll = pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)
    val sr = prop(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: 48000
    val burst = prop(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)?.toIntOrNull() ?: 0
    val unproc = prop(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
    // Example: 192 frames at 48000 Hz give 4.0 ms; an unknown burst size gives -1, which never
    // counts as low latency.
    val burstMs = if (burst > 0) burst * 1000.0 / sr else -1.0
    // Niveau : mesuré quand un test a été fait, sinon estimé.
    val measuredMs = if (prefs.contains("rttMs")) prefs.getFloat("rttMs", -1f).toDouble() else -1.0
    val estimated = if (pro) "A" else if (ll && burstMs in 0.0..6.0) "B" else "C"
    // A stored measurement decides the level: 18 ms gives A, 25 ms B, 45 ms C with warnLatency40
    // set. Without one the estimate applies: pro audio gives A, low latency with bursts up to 6 ms
    // gives B, anything else C.
    val level = if (measuredMs >= 0) when { measuredMs < 20 -> "A"; measuredMs < 40 -> "B"; else -> "C" } else estimated
    return JSONObject()
      .put("native", libLoaded)
      .put("amp", libLoaded && nativeAmpAvailable())
      .put("g2m", libLoaded && nativeG2mAvailable())
      .put("ampface", libLoaded && nativeAfAvailable())
      .put("sdk", Build.VERSION.SDK_INT)
      .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
      .put("featurePro", pro).put("featureLowLatency", ll)
      .put("unprocessedSupported", unproc)
      .put("sampleRate", sr).put("framesPerBurst", burst).put("burstMs", burstMs)
      .put("micPermission", hasMic())
      .put("level", level).put("levelEstimated", estimated)
      .put("rttMs", if (measuredMs >= 0) measuredMs else JSONObject.NULL)
      .put("warnLatency40", measuredMs >= 40)
      .put("running", running).put("g2mActive", g2mActive)
      .put("notes", JSONArray().put("Casque ou ampli en sortie ; micro et haut-parleur intégrés = larsen.")
                                       .put("Bluetooth déconseillé (latence 100 ms et plus)."))
  }

  // ---- liste des périphériques audio ---------------------------------------------------------------
  private fun typeName(t: Int) = when (t) {
    // Both Bluetooth profiles share one label; unlisted types come out as type- followed by the
    // numeric constant.
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "builtin-speaker"; AudioDeviceInfo.TYPE_BUILTIN_MIC -> "builtin-mic"
    AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired-headset"; AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired-headphones"
    AudioDeviceInfo.TYPE_LINE_ANALOG -> "line-analog"; AudioDeviceInfo.TYPE_LINE_DIGITAL -> "line-digital"
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
    AudioDeviceInfo.TYPE_USB_DEVICE -> "usb-device"; AudioDeviceInfo.TYPE_USB_HEADSET -> "usb-headset"
    AudioDeviceInfo.TYPE_USB_ACCESSORY -> "usb-accessory"; else -> "type-$t"
  }
  private fun devList(flag: Int): JSONArray {
    val a = JSONArray()
    for (d in am.getDevices(flag)) {
      // The usb and bluetooth flags use the same type constants as the label, so a USB accessory
      // counts as neither.
      a.put(JSONObject().put("id", d.id).put("name", d.productName.toString()).put("type", typeName(d.type))
        .put("usb", d.type == AudioDeviceInfo.TYPE_USB_DEVICE || d.type == AudioDeviceInfo.TYPE_USB_HEADSET)
        .put("bluetooth", d.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        .put("sampleRates", JSONArray(d.sampleRates.toList()))
        .put("channels", JSONArray(d.channelCounts.toList())))
    }
    return a
  }

  /**
   * List positions are the values sent for parameter 1: jazz is sent as 2.
   */
  private val MODELS = listOf("us", "chime", "jazz", "bass", "bassdi")
  /**
   * Position is the value of detector setting 0: bass5 is sent as 3.
   */
  private val G2M_PRESETS = listOf("guitar", "acoustic", "bass", "bass5", "voice")
  /**
   * Absent or null keys give null and are then skipped; a present non-numeric value becomes NaN
   * through optDouble.
   */
  private fun optFloat(o: JSONObject, k: String): Float? = if (o.has(k) && !o.isNull(k)) o.optDouble(k).toFloat() else null
  /**
   * Maps a boolean to 1 or 0, null when the key is absent or null.
   */
  private fun optBoolAsFloat(o: JSONObject, k: String): Float? = if (o.has(k) && !o.isNull(k)) (if (o.optBoolean(k)) 1f else 0f) else null
  private fun applyParam(id: Int, v: Float?) { if (v != null) nativeSetParam(id, v) }
  /**
   * Sends each present key under a fixed parameter id from 0 (on) to 16 (os); absent keys are not
   * sent, so a partial object changes only what it names. Unknown model or cab names are ignored,
   * and reset is applied after all other values.
   */
  private fun applyParams(p: JSONObject) {
    applyParam(0, optBoolAsFloat(p, "on"))
    val mi = MODELS.indexOf(p.optString("model", "")); if (mi >= 0) applyParam(1, mi.toFloat())
    applyParam(2, optFloat(p, "inGain"))
    p.optJSONObject("gate")?.let { applyParam(3, optBoolAsFloat(it, "on")); applyParam(4, optFloat(it, "thr")); applyParam(5, optFloat(it, "rel")) }
    applyParam(6, optFloat(p, "gain")); applyParam(7, optBoolAsFloat(p, "bright"))
    applyParam(8, optFloat(p, "bass")); applyParam(9, optFloat(p, "mid")); applyParam(10, optFloat(p, "treble"))
    applyParam(11, optFloat(p, "presence")); applyParam(12, optFloat(p, "master"))
    // Example: cab c412 is index 3; none is index 0 and is sent like any other cabinet.
    val ci = CABS.indexOf(p.optString("cab", "")); if (ci >= 0) applyParam(13, ci.toFloat())
    applyParam(14, optFloat(p, "mic")); applyParam(15, optFloat(p, "out"))
    applyParam(16, optFloat(p, "os"))
    if (p.optBoolean("reset", false)) nativeReset()
  }

  private fun applyG2m(o: JSONObject) {
    // Detector settings use command ids 4096 plus the setting number, sent only for present
    // values.
    fun g(id: Int, v: Float?) { if (v != null) nativeG2mCmd(4096 + id, v) }
    val pi = G2M_PRESETS.indexOf(o.optString("preset", "")); if (pi >= 0) g(0, pi.toFloat())
    // Any mode other than notes or bend is ignored; bend sends 1, notes 0.
    val mode = o.optString("mode", ""); if (mode == "notes" || mode == "bend") g(1, if (mode == "bend") 1f else 0f)
    g(2, optFloat(o, "gateDb")); g(3, optFloat(o, "ref")); g(4, optFloat(o, "bendRange"))
    g(5, optFloat(o, "transpose")); g(6, optFloat(o, "octShift")); g(7, optFloat(o, "midiCh"))
    // 0x101 is 257, so 4096 + 257 gives 4353.
    if (o.optBoolean("release", false)) g(0x101, 0f) // commande 4353 : relâche les notes tenues
  }

  private fun hasMic(): Boolean =
    act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

  /** Erreur à renvoyer si la page n'est pas autorisée ou si l'activité n'est pas au premier plan, sinon null. */
  private fun notVisible(): JSONObject? =
    if (!pageOk) err("page non autorisée à utiliser l'audio natif", JSONObject().put("fallback", "web").put("reason", "origin"))
    else if (visible) null
    else err("l'application doit être au premier plan et l'écran allumé pour démarrer l'audio natif (Android refuse le micro en arrière-plan)",
      JSONObject().put("fallback", "web").put("reason", "not_foreground"))

  /**
   * Keys from extra are put after ok and err, so an extra key with the same name overwrites them.
   */
  private fun err(msg: String, extra: JSONObject? = null): JSONObject {
    val o = JSONObject().put("ok", false).put("err", msg)
    extra?.let { e -> e.keys()?.forEach { k -> o.put(k, e.get(k)) } }
    return o
  }

  // ---- polling de fond : détecteur G2m (8 ms) + vumètres I/O (20 Hz, 4 Hz quand les vumètres
  //      ne sont pas demandés) ; events poussés à la WebView ----
  private fun drainG2m() {
    // The g2m loop checks running and g2mActive but not libLoaded, so the check is made here
    // before the native call.
    if (!libLoaded) return
    val a = nativeG2mPoll()
    // Tuples de 8 floats : [type, p1…p7]
    var i = 0
    // Only complete 8-float tuples are read: with 17 floats, tuples start at 0 and 8 and the last
    // float is dropped.
    while (i + 7 < a.size) {
      val j = JSONObject().put("type", "g2m")
      // Type 1 is note on, 2 note off, 3 a level tick, 4 a MIDI status with two data bytes; any
      // other type is skipped without an event.
      when (a[i].toInt()) {
        // legato is true when the sixth float is above 0.5.
        1 -> j.put("k", "on").put("inMidi", a[i+1].toInt()).put("midi", a[i+2].toInt()).put("vel", a[i+3].toInt())
              .put("hz", a[i+4].toDouble()).put("legato", a[i+5] > 0.5f).put("latMs", a[i+6].toDouble())
              .put("ch", a[i+7].toInt())
              .put("inLatMs", if (inLatMs >= 0) inLatMs else JSONObject.NULL) // latence entrée du moteur
        2 -> j.put("k", "off").put("inMidi", a[i+1].toInt())
        3 -> j.put("k", "tick").put("lvlDb", a[i+1].toDouble()).put("noiseDb", a[i+2].toDouble())
              .put("hz", a[i+3].toDouble()).put("cents", a[i+4].toDouble())
        4 -> j.put("k", "midi").put("status", a[i+1].toInt()).put("d1", a[i+2].toInt()).put("d2", a[i+3].toInt())
        else -> { i += 8; continue }
      }
      // One push per event, each posted separately to the UI thread.
      emit(j)
      i += 8
    }
  }
  /**
   * Polls every 8 ms and ends when the detector is turned off or the engine stops; startG2mPoll
   * restarts it.
   */
  private val g2mTask = object : Runnable {
    override fun run() {
      if (!g2mActive || !running) return
      try { drainG2m() } catch (t: Throwable) {}
      bg.postDelayed(this, 8L)
    }
  }
  /**
   * Removing first keeps repeated starts from leaving two copies of the loop on the worker.
   */
  private fun startG2mPoll() { bg.removeCallbacks(g2mTask); bg.postDelayed(g2mTask, 8L) }

  /**
   * Amplitudes at or below 1e-6 read as -120 dB; 1.0 gives 0 dB and 0.5 about -6.02 dB.
   */
  private fun db(x: Float): Double = if (x <= 1e-6f) -120.0 else 20.0 * log10(x.toDouble())
  private val meterTask = object : Runnable {
    override fun run() {
      // Ends the loop without reposting; start() posts it again.
      if (!running) return
      try {
        val m = nativeMeters()   // [inRms, outRms, gateOpen, clip, xruns, shortReads, running, restoreErr, latencyMs, xrunsIn, inLatencyMs, cbMaxMs, g2mMaxMs, g2mDropped]
        // Stored on every tick, meters wanted or not, because g2m note events read it.
        inLatMs = m[10].toDouble()
        // A running value under 0.5 means the native stream is no longer running.
        if (m[6] < 0.5f) {
          // flux mort : code -899 → tentative de reconstruction auto si on est visible.
          if (m[7].toInt() == -899 && tryRestart()) return
          // Without a rebuild everything is torn down: flags, native stream and foreground
          // service, then an error and a stopped state are pushed.
          running = false; g2mActive = false; g2mOwnsEngine = false; afMode = false
          try { nativeStop() } catch (t: Throwable) {}; FtAudioService.stop(act)
          emit(JSONObject().put("type", "error").put("err", "flux interrompu (code ${m[7].toInt()})").put("fallback", "web"))
          emit(JSONObject().put("type", "state").put("running", false))
          return
        }
        if (metersWanted) emit(JSONObject().put("type", "meters")
          .put("inDb", db(m[0])).put("outDb", db(m[1]))
          .put("gateOpen", m[2] > 0.5f).put("clip", m[3] > 0.5f)
          .put("xruns", m[4].toInt()).put("shortReads", m[5].toInt())
          // latence mesurée du flux (-1 = inconnue) et xruns entrée
          .put("latencyMs", if (m[8] >= 0f) m[8].toDouble() else JSONObject.NULL)
          .put("xrunsIn", m[9].toInt())
          // latence entrée, pires durées de callback et de g2m (ms), évènements g2m perdus
          .put("inLatencyMs", if (m[10] >= 0f) m[10].toDouble() else JSONObject.NULL)
          .put("cbMaxMs", m[11].toDouble()).put("g2mMaxMs", m[12].toDouble())
          .put("g2mDropped", m[13].toInt()))
      } catch (t: Throwable) {}
      // Ticks every 50 ms with meters on and 250 ms with them off; an exception inside a tick does
      // not stop the loop.
      bg.postDelayed(this, if (metersWanted) 50L else 250L)
    }
  }
  private fun startMeters() { bg.removeCallbacks(meterTask); bg.postDelayed(meterTask, 50L) }

  /** Pousse un évènement dans la page (ex. {"type":"permission"}), posté sur le thread UI. */
  private fun emit(j: JSONObject) {
    // The JSON text is quoted into a JavaScript string literal, so the page receives a string to
    // parse; the guarded call does nothing if the page defines no handler.
    val q = JSONObject.quote(j.toString())
    ui.post { try { push("window.__ftNativeAudioEvent&&window.__ftNativeAudioEvent($q)") } catch (t: Throwable) {} }
  }

  /** Résultat du dialogue de permission micro. */
  fun onMicPermission(granted: Boolean) {
    // Only reports the answer; nothing is restarted here, so the page must call start or measure
    // again.
    emit(JSONObject().put("type", "permission").put("mic", granted))
  }

  /**
   * Coupe tout : moteur, service, callbacks de cycle de vie et thread de fond.
   */
  fun shutdown() {
    // stop() runs while the worker is still alive, so its callbacks are cleared before the looper
    // quits; after quitSafely, posts to bg are no longer run.
    stop()
    // détache le callback du service, puis libère le worker
    FtAudioService.onDenied = null
    try { act.application.unregisterActivityLifecycleCallbacks(lifecycle) } catch (t: Throwable) {}
    worker.quitSafely()
  }

  /**
   * Visibilité de l'activité : onResume/onPause globaux via l'application.
   */
  private val lifecycle = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(a: Activity, s: Bundle?) {}
    // Only this activity counts; other activities of the same application leave visible unchanged.
    override fun onActivityResumed(a: Activity) { if (a === act) visible = true }
    override fun onActivityPaused(a: Activity) { if (a === act) visible = false }
    override fun onActivityStarted(a: Activity) {}
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, s: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}
  }
  /**
   * Runs after the lifecycle property above is initialised, since Kotlin runs property
   * initialisers and init blocks in declaration order; placed before it, the registration would
   * receive null.
   */
  init {
    try { act.application.registerActivityLifecycleCallbacks(lifecycle) } catch (t: Throwable) {}
    // Refus du service micro par le système → remonte à la page (fallback web + message), sur le thread UI.
    FtAudioService.onDenied = { reason -> ui.post { onServiceDenied(reason) } }
  }

  /** Le système a refusé le service micro : coupe le moteur et remonte l'erreur à la page. */
  private fun onServiceDenied(reason: String) {
    // stop() tears the engine down first, so when it was running the page gets the running:false
    // state before this error.
    stop()
    emit(JSONObject().put("type", "error").put("err", "service micro refusé par Android : $reason").put("fallback", "web").put("reason", reason))
  }

  // ---- JNI ----------------------------------------------------------------------------------------
  private external fun nativeStart(inDev: Int, outDev: Int, sr: Int, exclusive: Boolean, bufBursts: Int, unprocessed: Boolean, useAmp: Boolean, useG2m: Boolean, monitor: Boolean, useAf: Boolean): String
  private external fun nativeAmpAvailable(): Boolean
  private external fun nativeG2mAvailable(): Boolean
  private external fun nativeAfAvailable(): Boolean
  private external fun nativeAfCmd(json: String): String
  private external fun nativeAfPoll(): String?
  private external fun nativeG2mCmd(id: Int, v: Float)
  /**
   * Flat array that drainG2m reads in 8-float tuples.
   */
  private external fun nativeG2mPoll(): FloatArray
  private external fun nativeStop()
  private external fun nativeSetParam(id: Int, v: Float)
  private external fun nativeReset()
  /**
   * Index layout is listed in the meter loop; index 6 is the running flag and index 7 the code
   * checked against -899.
   */
  private external fun nativeMeters(): FloatArray
  private external fun nativeMeasure(inDev: Int, outDev: Int, sr: Int, exclusive: Boolean, preset: Int, gain: Float): String
}
