/*
 * Resolves a ".local" host name to an IPv4 string by multicasting a DNS question and reading
 * answers until one matches. resolve opens a multicast socket on the preferred LAN interface and
 * holds a Wi-Fi multicast lock while it works. It resends the query periodically until the
 * deadline passes. Each reply goes through parseA, which uses readName to walk compressed names.
 * Successful answers are cached per lowercase name and shared across threads; a failure returns an
 * empty string and is not cached.
 */
package app.melvenor.companion

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap

/** Résolveur mDNS (synchrone, à appeler hors thread UI). */
class MdnsResolver(private val ctx: Context) {
    /**
     * Only successful lookups are stored, keyed by lowercase name, so a name that failed is
     * queried again on the next call.
     */
    private val cache = ConcurrentHashMap<String, String>()

    /**
     * Keeps interfaces that are up, not loopback or point-to-point, support multicast and carry an
     * IPv4 address. A "wlan" name is preferred, otherwise the first eligible one. Any exception
     * while inspecting an interface just excludes it.
     */
    private fun lanInterface(): NetworkInterface? {
        val all = try { NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList() } catch (_: Exception) { emptyList() }
        val ok = all.filter {
            try { it.isUp && !it.isLoopback && !it.isPointToPoint && it.supportsMulticast() &&
                it.inetAddresses.toList().any { a -> a is Inet4Address } } catch (_: Exception) { false }
        }
        return ok.firstOrNull { it.name.startsWith("wlan") } ?: ok.firstOrNull { it.name.startsWith("") } ?: ok.firstOrNull()
    }

    fun resolve(name: String, timeoutMs: Int = 1800): String {
        val key = name.lowercase()
        cache[key]?.let { return it }
        // Names outside ".local", or longer than 120 characters, are rejected without touching the
        // network.
        if (!key.endsWith(".local") || key.length > 120) return ""
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // The lock is non-reference-counted so the single release in finally frees it. A failure
        // to create it leaves lock null and the lookup goes ahead.
        val lock = try { wifi?.createMulticastLock("")?.apply { setReferenceCounted(false); acquire() } } catch (_: Exception) { null }
        var sock: MulticastSocket? = null
        try {
            val nif = lanInterface()
            // The standard mDNS group is used unless the "mdnsGroup" preference overrides it.
            val group = InetAddress.getByName(ctx.getSharedPreferences("ft", Context.MODE_PRIVATE).getString("mdnsGroup", null) ?: "224.0.0.251")
            // Binding port 5353 with reuseAddress lets the socket share the port with other mDNS
            // listeners. The 300 ms timeout keeps receive from blocking past the resend schedule.
            sock = MulticastSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(5353)); if (nif != null) networkInterface = nif; soTimeout = 300
                try { joinGroup(InetSocketAddress(group, 5353), nif) } catch (e: Exception) { Log.w("", "joinGroup : ${e.message}") } }
            // construction de la question DNS
            val q = ByteArrayOutputStream()
            q.write(byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            // Each dot-separated label is written with a one-byte length prefix, as in DNS name
            // encoding.
            for (lbl in key.split('.')) { val lb = lbl.toByteArray(); q.write(lb.size); q.write(lb) }
            q.write(byteArrayOf(0, 0, 1, 0, 1))
            val data = q.toByteArray()
            val end = System.currentTimeMillis() + timeoutMs; var next = 0L; val buf = ByteArray(1500)
            while (System.currentTimeMillis() < end) {
                // The query is resent every 600 ms. With the default 1800 ms deadline that means
                // up to three sends at about 0, 600 and 1200 ms.
                if (System.currentTimeMillis() >= next) { sock!!.send(DatagramPacket(data, data.size, group, 5353)); next = System.currentTimeMillis() + 600 }
                // A reply for another name or with no usable record is ignored, and the loop keeps
                // listening until the deadline.
                try { val p = DatagramPacket(buf, buf.size); sock!!.receive(p); parseA(buf, p.length, key)?.let { cache[key] = it; return it } } catch (_: SocketTimeoutException) {}
            }
            return ""
        } catch (e: Exception) { Log.w("", "résolution de $key : ${e.message}"); return "" }
        finally { try { sock?.close() } catch (_: Exception) {}; try { lock?.release() } catch (_: Exception) {} }
    }

    /**
     * Returns the lowercase dotted name and the offset just after it in the message. A compression
     * pointer (top two bits set) jumps elsewhere, but the returned offset stays two bytes past the
     * first pointer. At most 20 jumps are followed, which stops pointer loops. A name that runs
     * off the buffer returns the buffer size as its end.
     */
    private fun readName(b: ByteArray, start: Int): Pair<String, Int> {
        val sb = StringBuilder(); var i = start; var jumped = -1; var safety = 0
        while (i < b.size && safety < 20) {
            val l = b[i].toInt() and 0xff
            if (l == 0) { if (jumped < 0) jumped = i + 1; break }
            if (l and 0xc0 == 0xc0) { if (i + 1 >= b.size) break; if (jumped < 0) jumped = i + 2; i = ((l and 0x3f) shl 8) or (b[i + 1].toInt() and 0xff); safety++; continue }
            if (i + 1 + l > b.size) break
            if (sb.isNotEmpty()) sb.append('.'); sb.append(String(b, i + 1, l)); i += 1 + l
        }
        return Pair(sb.toString().lowercase(), if (jumped < 0) b.size else jumped)
    }

    private fun parseA(b: ByteArray, len: Int, want: String): String? {
        if (len < 12) return null
        val qd = ((b[4].toInt() and 0xff) shl 8) or (b[5].toInt() and 0xff)
        val an = ((b[6].toInt() and 0xff) shl 8) or (b[7].toInt() and 0xff)
        var i = 12
        // Each question is skipped: its name plus four bytes of type and class.
        repeat(qd) { i = readName(b, i).second + 4 }
        repeat(an) {
            val (nm, next) = readName(b, i); var j = next
            // Each answer needs ten fixed bytes after its name; type is read at offset 0 and data
            // length at offset 8 of that block.
            if (j + 10 > len) return null
            val type = ((b[j].toInt() and 0xff) shl 8) or (b[j + 1].toInt() and 0xff)
            val rdlen = ((b[j + 8].toInt() and 0xff) shl 8) or (b[j + 9].toInt() and 0xff)
            j += 10
            // Only a type 1 record for the wanted name with a four-byte payload matches, and it is
            // formatted as a dotted IPv4 address.
            if (nm == want && type == 1 && rdlen == 4 && j + 4 <= len)
                return "${b[j].toInt() and 0xff}.${b[j + 1].toInt() and 0xff}.${b[j + 2].toInt() and 0xff}.${b[j + 3].toInt() and 0xff}"
            i = j + rdlen
        }
        return null
    }
}
