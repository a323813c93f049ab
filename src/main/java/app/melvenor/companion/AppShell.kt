/*
 * Serves a web app's static shell from local files so a WebView can load it offline. intercept
 * handles each GET: it maps the URL to a relative path, downloads a fresh copy into a per-site
 * folder when online, and otherwise falls back to the stored copy. savedPage reads a stored HTML
 * page directly. warm runs on one background thread, reads the file list and version from the
 * site's sw.js, downloads the listed files, and records the version only when every file
 * succeeded. Writes to any one path are serialized through a per-path lock object shared by
 * intercept and warm.
 */
package app.melvenor.companion

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class AppShell(private val ctx: Context) {
    private val root = File(ctx.filesDir, "app-shell").apply { mkdirs() }
    /**
     * One lock object per target path, created on first use and never removed.
     */
    private val locks = ConcurrentHashMap<String, Any>()
    /**
     * True while a warm run is queued or running, so overlapping warm calls return at once.
     */
    private val warming = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadExecutor()
    private val extensions = setOf("html", "js", "mjs", "css", "json", "svg", "png", "jpg", "jpeg", "webp", "ico", "woff", "woff2", "ttf", "wasm")

    private fun connected(): Boolean = try {
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Exception) { true }

    /**
     * The 64-character lowercase hex SHA-256 of the site address names that site's folder under
     * root.
     */
    private fun key(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    // Maps a same-origin URL under the site base to a cacheable relative path, or null if it must not be cached.
    private fun relative(url: Uri, site: String): String? {
        // Scheme, host and port must all match the site base exactly.
        val base = Uri.parse(site); if (url.scheme != base.scheme || url.host != base.host || url.port != base.port) return null
        val prefix = base.path ?: "/"; val path = url.path ?: return null; if (!path.startsWith(prefix)) return null
        val file = path.removePrefix(prefix).ifEmpty { "index.html" }
        // Rejecting "." and ".." segments and backslashes keeps the resolved file inside the site
        // folder.
        val parts = file.split('/'); if (parts.any { it == ".." || it == "." } || file.contains('\\')) return null
        if (file.startsWith("audio-samples/") || file.startsWith("installers/")) return null
        val ext = file.substringAfterLast('.', "").lowercase()
        // Paths without a listed extension, such as "api/data" or "x.mp3", return null and go to
        // the network.
        return file.takeIf { extensions.contains(ext) }
    }

    private fun local(site: String, file: String): File = File(File(root, key(site)), file)

    private fun response(file: String, localFile: File): WebResourceResponse {
        val ext = file.substringAfterLast('.').lowercase()
        val mime = when (ext) { "js", "mjs" -> "application/javascript"; "json" -> "application/json"; "wasm" -> "application/wasm"; else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream" }
        // Only text types declare utf-8; binary types get a null encoding.
        val encoding = if (ext in setOf("html", "js", "mjs", "css", "json", "svg")) "utf-8" else null
        return WebResourceResponse(mime, encoding, 200, "OK", mapOf("Cache-Control" to "no-cache"), localFile.inputStream())
    }

    // Downloads into a temporary part file and only replaces the target when the body is complete.
    private fun download(url: String, target: File): Boolean {
        val http = URL(url).openConnection() as HttpURLConnection
        http.connectTimeout = 3000; http.readTimeout = 15000; http.setRequestProperty("Cache-Control", "no-cache")
        var temporary: File? = null
        try {
            if (http.responseCode != 200) return false
            // The nanoTime suffix gives each attempt its own part file, so concurrent or failed
            // attempts never share one.
            target.parentFile?.mkdirs(); val part = File(target.path + "." + System.nanoTime() + ".part"); temporary = part
            http.inputStream.use { input -> part.outputStream().use { output -> input.copyTo(output) } }
            val expected = http.contentLengthLong
            // An empty body is rejected; a declared Content-Length must match, but with no
            // declared length (-1) any non-empty body passes.
            if (part.length() == 0L || expected > 0 && part.length() != expected) return false
            // After a successful rename the finally block's delete finds no part file; on failure
            // the part file is removed.
            return part.renameTo(target)
        } finally { temporary?.delete(); http.disconnect() }
    }

    fun intercept(request: WebResourceRequest, site: String): WebResourceResponse? {
        if (request.method != "GET") return null
        val file = relative(request.url, site) ?: return null
        // Subresources with a query string bypass the cache; main-frame pages are served by path,
        // ignoring the query.
        if (!request.isForMainFrame && request.url.query != null) return null
        val target = local(site, file)
        val gate = locks.getOrPut(target.path) { Any() }
        synchronized(gate) {
            // Network first: a successful download both refreshes the stored copy and serves it.
            if (connected()) try {
                if (download(request.url.toString(), target)) return response(file, target)
            } catch (error: Exception) { Log.d("FTShell", "$file : ${error.message}") }
            // Returning null lets the WebView load the request itself.
            return if (target.isFile && target.length() > 0L) response(file, target) else null
        }
    }

    fun savedPage(address: Uri, site: String): String? {
        val file = relative(address, site) ?: return null
        if (!file.endsWith(".html")) return null
        val target = local(site, file)
        return try { if (target.isFile && target.length() > 0L) target.readText() else null } catch (_: Exception) { null }
    }

    // Fetches the service worker, then caches every file it lists for the current cache version.
    fun warm(site: String) {
        // compareAndSet admits only one run at a time; the finally block below resets the flag.
        if (!connected() || !warming.compareAndSet(false, true)) return
        executor.execute {
            try {
                val worker = local(site, "sw.js"); val workerLock = locks.getOrPut(worker.path) { Any() }
                // If this download fails, an older stored sw.js is still parsed.
                synchronized(workerLock) { download("${site}sw.js", worker) }
                if (!worker.isFile) return@execute
                val source = worker.readText()
                // Lazily captures everything between the brackets of the APP_SHELL_FILES array up
                // to the first "];".
                val block = Regex("const\\s+APP_SHELL_FILES\\s*=\\s*\\[([\\s\\S]*?)\\];").find(source)?.groupValues?.get(1) ?: return@execute
                // Only quoted entries starting with "./" count; './css/app.css' becomes
                // "css/app.css" and './' becomes "index.html".
                val files = Regex("['\"](\\./[^'\"]*)['\"]").findAll(block).map { it.groupValues[1].removePrefix("./").ifEmpty { "index.html" } }.distinct().toList()
                val version = Regex("const\\s+CACHE_VERSION\\s*=\\s*['\"]([^'\"]+)['\"]").find(source)?.groupValues?.get(1) ?: return@execute
                // A missing or different marker means every listed file is re-downloaded;
                // otherwise only missing or empty files are fetched.
                val marker = local(site, ".version"); var complete = true; val replace = !marker.isFile || marker.readText() != version
                for (file in files) {
                    if (!connected()) { complete = false; break }
                    // Entries that relative would not cache under the same path are skipped and
                    // leave the run incomplete.
                    val address = "$site$file"; if (relative(Uri.parse(address), site) != file) { complete = false; continue }
                    val target = local(site, file); val gate = locks.getOrPut(target.path) { Any() }
                    synchronized(gate) {
                        if (replace || !target.isFile || target.length() == 0L) {
                            try { if (!download(address, target)) complete = false } catch (error: Exception) { complete = false; Log.w("FTShell", "$file : ${error.message}") }
                        }
                    }
                }
                // The marker is written only after a complete run, so an incomplete run
                // re-downloads everything next time.
                if (complete) marker.writeText(version)
                Log.i("FTShell", "Shell $version : ${if (complete) "prêt hors ligne" else "à compléter"}")
            } catch (error: Exception) { Log.w("FTShell", "Copie du shell : ${error.message}") } finally { warming.set(false) }
        }
    }
}
