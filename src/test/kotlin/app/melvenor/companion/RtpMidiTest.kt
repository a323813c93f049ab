/*
 * Robolectric tests of the app's RTP-MIDI (AppleMIDI) session, with two loopback UDP sockets
 * acting as the peer. join() turns networking on, invites the app on control port 5004 and then
 * data port 5005, and waits until networkInfo names the peer. The tests carry MIDI both ways in
 * RTP packets, answer clock sync, end the session with BY, and split a long-header list with
 * running status and SysEx.
 */
package app.melvenor.companion

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

class RtpMidiTest : AppTest() {
    private val lo = InetAddress.getLoopbackAddress()
    // The peer's control port lies just below its data port, as BY is sent there.
    private val ctrl = DatagramSocket(0, lo).apply { soTimeout = 3000 }
    private val data = DatagramSocket(ctrl.localPort + 1, lo).apply { soTimeout = 3000 }

    private fun send(s: DatagramSocket, port: Int, b: ByteArray) = s.send(DatagramPacket(b, b.size, lo, port))
    private fun recv(s: DatagramSocket): ByteArray { val p = DatagramPacket(ByteArray(512), 512); s.receive(p); return p.data.copyOf(p.length) }
    /**
     * Two 0xFF bytes, the two-letter command, each int big-endian, then the name followed by a
     * zero byte left by allocate when a name is given.
     */
    private fun cmd(c: String, vararg ints: Int, name: String = "") = ByteBuffer.allocate(4 + 4 * ints.size + name.length + (if (name.isEmpty()) 0 else 1))
        .put(byteArrayOf(-1, -1)).put(c.toByteArray()).apply { ints.forEach { putInt(it) }; put(name.toByteArray()) }.array()
    /**
     * A 12-byte RTP header with version 2 (0x80) and payload type 0x61, the rest zero, then the
     * MIDI command section.
     */
    private fun rtp(vararg list: Int) = ByteArray(12).also { it[0] = 0x80.toByte(); it[1] = 0x61 } + list.map { it.toByte() }.toByteArray()

    private fun join() {
        native.networkSet(true); waitFor { native.networkEnabled() }
        // IN with protocol version 2, initiator token 77 and SSRC 5.
        send(ctrl, 5004, cmd("IN", 2, 77, 5, name = "peer"))
        assertEquals("OK", String(recv(ctrl), 2, 2))
        send(data, 5005, cmd("IN", 2, 77, 5, name = "peer"))
        // The data-port reply echoes initiator token 77 at offset 8.
        assertEquals(77, ByteBuffer.wrap(recv(data)).getInt(8))
        waitFor { native.networkInfo().contains("relié à peer") }
    }

    @Test fun peerSessionCarriesMidiBothWays() {
        join()
        assertTrue(midi.listPorts().contains("n:in:0"))
        midi.openInput("n:in:0")
        // Short header 0x03 gives a section length of 3, the three bytes of the note-on.
        send(data, 5005, rtp(0x03, 0x90, 60, 100))
        script("__ftMidiIn('n:in:0','144,60,100')")
        midi.send("n:out:0", "128,60,0")
        val p = recv(data)
        assertEquals(0x61, p[1].toInt()); assertArrayEquals(byteArrayOf(3, 0x80.toByte(), 60, 0), p.copyOfRange(12, 16))
        native.networkSet(false); waitFor { !native.networkEnabled() }
        assertEquals("BY", String(recv(ctrl), 2, 2))
    }

    @Test fun clockSyncIsAnsweredOnceAndByeEndsTheSession() {
        join()
        // CK with SSRC 5, count 0 and three padding bytes, then the first timestamp 1234 at offset
        // 12; the reply must have count 1, echo 1234 and leave the third timestamp at 0.
        send(data, 5005, ByteBuffer.allocate(36).put(cmd("CK", 5)).put(0).put(ByteArray(3)).putLong(1234L).array())
        val ck = ByteBuffer.wrap(recv(data))
        assertEquals(1, ck.get(8).toInt()); assertEquals(1234L, ck.getLong(12)); assertEquals(0L, ck.getLong(28))
        send(data, 5005, ByteBuffer.allocate(36).put(cmd("CK", 5)).put(2).array())   // count 2: no reply
        send(ctrl, 5004, cmd("BY", 2, 0, 5))
        waitFor { native.networkInfo().endsWith("en attente") }
        native.networkSet(false)
    }

    @Test fun rtpListWithLongHeaderRunningStatusAndSysEx() {
        join(); midi.openInput("n:in:0")
        // 0x80 sets the long-header bit, so the length is 11; a zero delta byte precedes each
        // later event, and 62,90 reuses the 0x90 status.
        send(data, 5005, rtp(0x80, 11, 0x90, 60, 100, 0, 62, 90, 0, 0xF0, 1, 2, 0xF7))
        script("'240,1,2,247'")
        assertEquals(listOf("144,60,100", "144,62,90", "240,1,2,247"), pageMidi("n:in:0"))
        native.networkSet(false)
    }
}
