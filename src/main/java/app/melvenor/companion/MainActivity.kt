/*
 * Hosts a full-screen WebView on the configured site and wires native helpers into it: a MIDI
 * bridge, an audio engine and a native bridge exposed to JavaScript, plus a transport and an
 * updater. Page requests first go to local audio assets, then to the shell, and fall back to a
 * saved copy of the page when a main-frame load fails. Files opened or shared into the app wait in
 * pendingFile until deliverPendingFile marks the page ready and pushes them to the page as base64.
 * Touches are mirrored to the MIDI touch handler, and intents can schedule tap replays through
 * ReplayTask on the main handler.
 */
package app.melvenor.companion

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

private val NL: String = System.lineSeparator()

/**
 * Activité unique : WebView plein écran sur le site, interfaces JavaScript FTNative, FTMidi et
 * FTAudio, service de maintien en arrière-plan, fichiers reçus et rejeu de taps.
 */
class MainActivity : Activity() {

    companion object {
        /** Adresse par défaut du site, à remplacer par le réglage "site" (préférences "ft"). */
        const val DEFAULT_SITE = "https://companion.invalid/"
    }

    private val prefs by lazy { getSharedPreferences("ft", MODE_PRIVATE) }
    private val main = Handler(Looper.getMainLooper())
    lateinit var site: String
    lateinit var web: KeepAliveWebView
    lateinit var midi: MidiBridge
    lateinit var audio: FtAudioEngine
    lateinit var updater: AppUpdater
    private lateinit var assets: AppAssets
    private lateinit var shell: AppShell
    // Fichier reçu (VIEW/SEND) en attente de la page.
    private var pendingFile: Uri? = null
    private var pageReady = false
    private var speaker = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored site without a trailing slash gets one, so the later prefix checks
        // (onPageStarted, audioPathOf) always compare against a slash-terminated base.
        site = (prefs.getString("site", null) ?: DEFAULT_SITE).let { if (it.endsWith("/")) it else "$it/" }
        web = KeepAliveWebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        setContentView(web)
        assets = AppAssets(this); shell = AppShell(this)
        midi = MidiBridge(this, web).also { it.start() }
        // Unlike the Transport callback below, this callback calls evaluateJavascript directly,
        // with no hop to the UI thread.
        audio = FtAudioEngine(this) { js -> web.evaluateJavascript(js, null) }
        web.addJavascriptInterface(NativeBridge(this, midi), "FTNative")
        web.addJavascriptInterface(midi, "FTMidi")
        web.addJavascriptInterface(audio, "FTAudio")
        web.webViewClient = Client()
        updater = AppUpdater(this, site)
        // The script is posted with runOnUiThread because WebView methods must run on the UI
        // thread.
        Transport.attach(applicationContext, midi) { js -> runOnUiThread { web.evaluateJavascript(js, null) } }
        startForegroundService(Intent(this, KeepAliveService::class.java))
        // A 60 fps cap is the default; setSurfaceBoost lifts or restores it.
        web.setFrameCap(60)
        // The intent is handled before loadUrl while pageReady is still false, so a launch file
        // only waits in pendingFile.
        handleIntent(intent)
        web.loadUrl(site)
    }

    private inner class Client : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // Local audio wins; a null from shell.intercept lets the WebView fetch from the
            // network.
            assets.audioPathOf(request.url, site)?.let { return assets.serveSite(it, site) }
            return shell.intercept(request, site)
        }
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // L'audio natif n'est permis qu'aux pages du site.
            audio.pageOk = url.startsWith(site); pageReady = false
            // pageReady goes back to false here, so a file that arrives during a reload waits
            // until deliverPendingFile runs again.
            midi.touch.newDocument()
        }
        override fun onPageFinished(view: WebView, url: String) { shell.warm(site) }
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Hors ligne : la copie enregistrée de la page, à la même adresse.
            if (!request.isForMainFrame) return
            // Subresource failures are ignored; if no saved copy exists, the normal error page
            // stays.
            val html = shell.savedPage(request.url, site) ?: return
            view.loadDataWithBaseURL(request.url.toString(), html, "text/html", "utf-8", null)
        }
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Links on the site's host stay in the WebView. Any other host, or a URL with no host
            // at all, goes to openExternal and is not loaded here.
            if (request.url.host == Uri.parse(site).host) return false
            openExternal(request.url); return true
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Touch coordinates are shifted by the WebView's negative window offset so the handler
        // sees them relative to the view. The event is then dispatched normally in every mode.
        if (midi.touch.getMode() != "off") {
            val at = IntArray(2); web.getLocationInWindow(at)
            midi.touch.motion(ev, web.width, web.height, -at[0].toFloat(), -at[1].toFloat())
        }
        return super.dispatchTouchEvent(ev)
    }

    // setIntent keeps getIntent pointing at the newest intent.
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handleIntent(intent) }

    @Suppress("DEPRECATION")
    private fun handleIntent(i: Intent?) {
        if (i == null) return
        val uri = when (i.action) {
            Intent.ACTION_VIEW -> i.data
            // Only content and file schemes are accepted below, and a newer file replaces one
            // still pending.
            Intent.ACTION_SEND -> i.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri
            else -> null
        }
        if (uri != null && (uri.scheme == "content" || uri.scheme == "file")) {
            pendingFile = uri
            if (pageReady) deliverPendingFile()
        }
        val n = i.getIntExtra("replayCount", 0)
        // Each intent gets a fresh counter, so replays from separate intents run independently.
        // The defaults are a 100 ms gap at (0, 0).
        if (n > 0) main.post(ReplayTask(Ref.IntRef(), n, this, main, i.getLongExtra("replayGapMs", 100L),
            i.getDoubleExtra("replayX", 0.0), i.getDoubleExtra("replayY", 0.0)))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else @Suppress("DEPRECATION") super.onBackPressed() }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first result is read. Code 7 is the microphone request and code 8 comes from
        // startBluetoothPicker, which is retried once access is granted.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (requestCode == 7) audio.onMicPermission(granted)
        if (requestCode == 8 && granted) startBluetoothPicker()
    }

    override fun onDestroy() {
        midi.stop()
        audio.shutdown()
        super.onDestroy()
    }

    // ── Membres appelés par NativeBridge ──
    fun audioAssets(): AppAssets = assets
    // Reports whether onCreate has already assigned the updater.
    fun isUpdaterReady(): Boolean = ::updater.isInitialized
    fun setNetworkEnabled(on: Boolean) = runOnUiThread { midi.setNetwork(on) }
    fun setClockMode(m: String) { prefs.edit().putString("clockMode", m).apply() }
    fun clockMode(): String = prefs.getString("clockMode", "") ?: ""
    fun speakerForced(): Boolean = speaker

    fun appMenuItems(): String {
        val info = JSONObject(assets.localAudioInfo())
        // Bytes are converted to mebibytes with one decimal and a forced dot; 3145728 bytes gives
        // "3.0".
        val mb = String.format(java.util.Locale.US, "%.1f", info.getLong("bytes") / 1048576.0)
        return JSONArray()
            .put(JSONObject().put("label", "Forcer le haut-parleur").put("checked", speaker))
            .put(JSONObject().put("label", "Supprimer les sons enregistrés (${info.getInt("n")} fichiers, $mb Mo)"))
            .toString()
    }

    /** Index hors liste : rien. */
    fun appMenuAction(i: Int) {
        // The indices follow the order of appMenuItems: 0 toggles the speaker entry and 1 clears
        // the saved sounds.
        when (i) {
            0 -> {
                speaker = !speaker
                // Haut-parleur forcé = mode communication (d'où STREAM_VOICE_CALL pour le volume).
                val am = getSystemService(AUDIO_SERVICE) as AudioManager
                am.mode = if (speaker) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
                @Suppress("DEPRECATION") am.isSpeakerphoneOn = speaker
            }
            1 -> assets.clearAudio()
        }
    }

    @Suppress("DEPRECATION")
    fun setSurfaceBoost(on: Boolean) {
        // Picks the display mode with the highest refresh rate; null when no modes are reported.
        val best = windowManager.defaultDisplay.supportedModes.maxByOrNull { it.refreshRate }
        // A preferredDisplayModeId of 0 means no preference, so turning the boost off hands mode
        // choice back to the system.
        window.attributes = window.attributes.apply { preferredDisplayModeId = if (on) best?.modeId ?: 0 else 0 }
        window.decorView.systemUiVisibility = if (on) View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else 0
        // With the boost on, the cap is 0 and the best refresh rate is passed along. With it off,
        // the 60 fps default comes back.
        if (on) web.setFrameCap(0, best?.refreshRate ?: 0f) else web.setFrameCap(60)
    }

    @Suppress("DEPRECATION")
    fun surfaceMaxHz(): Boolean {
        val d = windowManager.defaultDisplay
        // True when the current rate is within 0.5 Hz of the fastest mode; 119.9 against 120
        // passes. With no modes the bound is -0.5, so it is true.
        return d.refreshRate >= (d.supportedModes.maxOfOrNull { it.refreshRate } ?: 0f) - 0.5f
    }

    fun offerShare(uri: Uri, name: String, mime: String) {
        // The read grant lets the chosen app open the content URI.
        val grant = Intent.FLAG_GRANT_READ_URI_PERMISSION
        AlertDialog.Builder(this).setTitle(name)
            .setPositiveButton("Partager") { _, _ -> launch(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(grant), name)) }
            .setNeutralButton("Ouvrir") { _, _ -> launch(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(grant)) }
            .setNegativeButton("Fermer", null)
            .show()
    }

    fun deliverPendingFile() {
        // The page counts as ready even when no file is waiting. The field is cleared before
        // reading so a failing file is not retried.
        pageReady = true
        val u = pendingFile ?: return
        pendingFile = null
        try {
            // The last path segment, or "fichier", is used unless the provider reports a display
            // name.
            var name = u.lastPathSegment ?: "fichier"
            contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) name = c.getString(0)
            }
            // The provider's type is tried first, then a lookup by lowercase extension, then a
            // generic binary type.
            val mime = contentResolver.getType(u) ?: android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: "application/octet-stream"
            // The whole file is read into memory. Base64 without line breaks contains no quotes,
            // so it fits inside the single-quoted JavaScript literal.
            val b64 = contentResolver.openInputStream(u)!!.use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
            // Name and type are JSON-quoted. The call is skipped when the page has not defined
            // window.__ftOpenFile.
            web.evaluateJavascript("window.__ftOpenFile&&window.__ftOpenFile(${JSONObject.quote(name)},${JSONObject.quote(mime)},'$b64')", null)
        } catch (e: Exception) { toast("Ouverture impossible : ${e.message}") }
    }

    // NEW_TASK opens the target in its own task, not on top of this activity.
    fun openExternal(uri: Uri) { launch(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }

    private fun launch(i: Intent) {
        try { startActivity(i) } catch (e: ActivityNotFoundException) { toast("Aucune application pour ouvrir ceci") }
    }

    fun startBluetoothPicker() {
        // From API 31 the runtime BLUETOOTH_CONNECT permission is needed. Request code 8 brings
        // control back through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 31 &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 8); return
        }
        val bt = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return toast("Bluetooth indisponible")
        // A null set of bonded devices is treated as empty.
        val paired = bt.bondedDevices.orEmpty().toList()
        if (paired.isEmpty()) return toast("Aucun appareil Bluetooth appairé")
        // Unnamed devices are listed by address, and the tapped index w maps straight into paired.
        AlertDialog.Builder(this).setTitle("MIDI Bluetooth")
            .setItems(paired.map { it.name ?: it.address }.toTypedArray()) { _, w ->
                midi.openBluetooth(paired[w]) { ok, detail ->
                    toast(if (ok) "Appareil ouvert : $detail" else "Ouverture impossible $detail")
                }
            }.show()
    }

    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
}
