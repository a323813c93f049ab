/*
 * Stand-in for the server of the product's web app: serves a folder (stubs/site, or a copy of it)
 * over HTTP on loopback, with Content-Length, as a static web server does.
 */
package app.melvenor.companion.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class SiteServer(val root: File) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Requests served, by path. */
    val hits = java.util.concurrent.ConcurrentHashMap<String, Int>()
    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { ex ->
            val path = URLDecoder.decode(ex.requestURI.rawPath, "UTF-8")
            hits.merge(path, 1, Int::plus)
            var f = File(root, path.removePrefix("/"))
            if (f.isDirectory) f = File(f, "index.html")
            val ok = f.isFile && f.canonicalPath.startsWith(root.canonicalPath)
            val body = if (ok) f.readBytes() else "not found".toByteArray()
            if (ok) ex.responseHeaders.add("Content-Type", type(f.name))
            ex.sendResponseHeaders(if (ok) 200 else 404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
    }

    private fun type(name: String) = when (name.substringAfterLast('.')) {
        "html" -> "text/html"; "js" -> "application/javascript"; "css" -> "text/css"; "json" -> "application/json"
        "wav" -> "audio/wav"; "apk" -> "application/vnd.android.package-archive"; else -> "application/octet-stream"
    }

    fun stop() = http.stop(0)
}
