package app.melvenor.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class MdnsResolverTest : AppTest() {
    /** A responder on the loopback address that the "mdnsGroup" setting names, answering one A record. */
    private fun responder(name: String, ip: ByteArray): DatagramSocket {
        val s = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.2", 5353)) }
        thread(isDaemon = true) {
            try { while (true) {
                val p = DatagramPacket(ByteArray(512), 512); s.receive(p)
                val q = ByteBuffer.wrap(p.data, 0, p.length)
                assertEquals(1, q.getShort(4).toInt())
                val qname = p.data.copyOfRange(12, p.length - 4)
                val typeClass = p.data.copyOfRange(p.length - 4, p.length)
                if (!qname.contentEquals(labels(name)) || !typeClass.contentEquals(byteArrayOf(0, 1, 0, 1))) continue
                val a = ByteBuffer.allocate(512).putShort(0).putShort(0x8400.toShort()).putShort(0).putShort(1).putInt(0)
                    .put(labels(name)).putShort(1).putShort(1).putInt(120).putShort(4).put(ip)
                s.send(DatagramPacket(a.array(), a.position(), p.socketAddress))
            } } catch (_: Exception) {}
        }
        return s
    }
    private fun labels(name: String) = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }.toByteArray() + 0

    @Test fun aLocalNameResolvesThenComesFromTheCache() {
        val r = responder("studio.local", byteArrayOf(10, 1, 2, 3))
        assertEquals("10.1.2.3", native.mdnsResolve("Studio.local"))
        r.close()
        assertEquals("10.1.2.3", native.mdnsResolve("studio.local"))
    }

    @Test fun otherNamesAndSilenceGiveNothing() {
        val t0 = System.currentTimeMillis()
        assertEquals("", native.mdnsResolve("studio.example.com"))
        assertTrue(System.currentTimeMillis() - t0 < 100)
        val r = responder("other.local", byteArrayOf(10, 0, 0, 9))
        assertEquals("", native.mdnsResolve("nobody.local"))
        assertTrue(System.currentTimeMillis() - t0 >= 1800)
        r.close()
    }
}
