package app.melvenor.companion

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Samples audio `audio-samples/…` : cache disque dans filesDir/audio-samples,
 * servi local d'abord ; en ligne, téléchargement depuis le site puis service
 * depuis le disque ; hors ligne, le local s'il existe, sinon 404.
 */
class AppAssets(private val ctx: Context) {
    private val tag = "FTAssets"
    private val audioDir = File(ctx.filesDir, "audio-samples").apply { mkdirs() }
    // Lock PAR chemin (clé = File.path) : seules les requêtes concurrentes
    // pour LE MÊME fichier s'attendent.
    private val locks = java.util.concurrent.ConcurrentHashMap<String, Any>()

    init {
        // Ménage des .part laissés par des téléchargements interrompus.
        audioDir.walkTopDown().filter { it.isFile && it.name.endsWith(".part") }
            .forEach { it.delete() }
    }

    private fun mime(path: String): String {
        val ext = path.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "js", "mjs" -> "application/javascript"
            "json" -> "application/json"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
        }
    }

    private fun resp(path: String, stream: InputStream) = WebResourceResponse(
        mime(path),
        if (path.endsWith(".js") || path.endsWith(".json")) "utf-8" else null,
        200, "OK",
        mapOf(
            "Access-Control-Allow-Origin" to "*",
            "Cache-Control" to "no-cache",
            "X-FT-Native" to "1",
        ),
        stream,
    )

    // Corps vide plutôt qu'un stream null.
    private fun notFound() = WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(),
        java.io.ByteArrayInputStream(ByteArray(0)))

    private fun online(): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.activeNetwork != null
    } catch (_: Exception) { true }

    /** Chemin relatif "audio-samples/…" si l'URL cible l'hôte de siteBase
     *  sous `<chemin de base>audio-samples/` et ne contient pas "..", sinon null. */
    fun audioPathOf(u: Uri, siteBase: String): String? {
        val base = Uri.parse(siteBase)
        if (u.host != base.host) return null
        val bp = base.path ?: "/"   // "/" sous un origin servi à la racine
        val p = u.path?.takeIf { it.startsWith("${bp}audio-samples/") } ?: return null
        val rel = p.removePrefix(bp)
        if (rel.contains("..")) return null
        return rel
    }

    /** Servi local d'abord s'il existe (sauf offline-list.json) ; en ligne →
     *  téléchargement depuis siteBase + rel avec copie atomique sur le disque ;
     *  sinon le local s'il existe, sinon 404. */
    fun serveSite(rel: String, siteBase: String): WebResourceResponse {
        val local = File(audioDir, rel.removePrefix("audio-samples/"))
        // offline-list.json is never served from cache first. When online it is always refetched,
        // and the disk copy is only the fallback.
        val isList = rel.endsWith("offline-list.json")
        if (!isList && local.isFile && local.length() > 0) return resp(rel, local.inputStream())
        // Entries are keyed by local.path, so requests for different files never wait on each
        // other.
        if (online()) synchronized(locks.getOrPut(local.path) { Any() }) {
            // Re-vérifié SOUS le lock : une requête concurrente a pu
            // remplir le cache pendant qu'on attendait = pas de second DL.
            if (!isList && local.isFile && local.length() > 0) return resp(rel, local.inputStream())
            var part: File? = null
            try {
                val conn = URL(siteBase + rel).openConnection() as HttpURLConnection
                conn.connectTimeout = 6000; conn.readTimeout = 30000
                if (conn.responseCode == 200) {
                    local.parentFile?.mkdirs()
                    // Intégrité : fichier temporaire .{nanoTime}.part propre à
                    // cette requête, contrôle de taille vs Content-Length, et
                    // si le rename échoue, suppression de la cible puis retry.
                    val expected = conn.contentLengthLong
                    // The nanoTime suffix gives each request its own temp file, so aborted writes
                    // never touch the cached file. Leftovers end in ".part", which init deletes
                    // and the listings skip.
                    part = File("${local.path}.${System.nanoTime()}.part")
                    conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                    // contentLengthLong is -1 without a Content-Length header, so only the
                    // empty-file check applies then. For example, 5000 expected but 4096 written
                    // throws, and the catch deletes the partial file.
                    if (part.length() == 0L || (expected > 0 && part.length() != expected))
                        throw java.io.IOException("taille ${part.length()} ≠ $expected")
                    // renameTo only returns false. The retry after deleting the target replaces an
                    // existing file, such as a refreshed offline-list.json.
                    if (!part.renameTo(local)) {
                        local.delete()
                        if (!part.renameTo(local))
                            throw java.io.IOException("renommage impossible")
                    }
                    return resp(rel, local.inputStream())
                }
                conn.disconnect()
            } catch (e: Exception) {
                part?.delete()
                Log.w(tag, "$rel : ${e.message}")
            }
        }
        // This is reached offline, on a non-200 response or after an error. It serves any existing
        // file without a size check.
        return if (local.isFile) resp(rel, local.inputStream()) else notFound()
    }

    // Nombre et taille totale des fichiers audio locaux, en JSON.
    fun localAudioInfo(): String {
        var n = 0; var bytes = 0L
        audioDir.walkTopDown().filter { it.isFile && !it.name.endsWith(".part") }
            .forEach { n++; bytes += it.length() }
        return """{"n":$n,"bytes":$bytes}"""
    }

    /** Manifeste JSON "[{u,s},…]" des fichiers ACTUELLEMENT sur le disque. */
    fun localAudioList(): String = buildString {
        append('[')
        var first = true
        audioDir.walkTopDown()
            .filter { it.isFile && !it.name.endsWith(".part") && it.name != "offline-list.json" }
            .forEach { f ->
                val u = "audio-samples/" + f.relativeTo(audioDir).path.replace(File.separatorChar, '/').replace("\"", "")
                if (!first) append(',') ; first = false
                append("""{"u":"$u","s":${f.length()}}""")
            }
        append(']')
    }

    /** Supprime les fichiers locaux donnés par leurs chemins "audio-samples/…"
     *  (chemins contenant ".." ignorés). */
    fun deleteAudio(paths: List<String>) {
        paths.forEach { p ->
            File(audioDir, p.removePrefix("audio-samples/")).takeIf { !p.contains("..") }?.delete()
        }
    }

    /**
     * The directory is recreated so later downloads and walks still find it.
     */
    fun clearAudio() { audioDir.deleteRecursively().also { audioDir.mkdirs() } }
}
