/*
 * Runs an RTP-MIDI peer over UDP, answering Apple-MIDI session commands and passing incoming MIDI
 * messages to onMidi. start binds the control port and the data port just above it, launches one
 * receive thread per socket, then announces the service over DNS-SD under a multicast lock. Both
 * threads share the loop method; packets starting with 0xFFFF go to control, and other data-port
 * packets go to rtpIn. An accepted invitation on the data port records peerData, which send needs
 * before it transmits anything; stop says goodbye, releases resources and clears the peer.
 */
package app.melvenor.companion

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.security.SecureRandom

// RTP-MIDI : sessions Apple-MIDI sur deux ports UDP contigus (contrôle, données)
// + flux MIDI en paquets RTP (type 97)
class RtpMidi(private val ctx: Context, private val onMidi: (ByteArray) -> Unit,
              private val onState: () -> Unit) {
    private val tag = "FTRtp"
    /**
     * Random per instance; placed in every OK, CK, BY and outgoing RTP packet.
     */
    private val ssrc: Int = SecureRandom().nextInt()
    private var ctrl: DatagramSocket? = null
    private var data: DatagramSocket? = null
    @Volatile private var peerData: InetSocketAddress? = null
    @Volatile private var running = false
    /**
     * Random start below 0xFFFF; send advances it and masks it to 16 bits.
     */
    private var seq = SecureRandom().nextInt(0xFFFF)
    private var mcast: WifiManager.MulticastLock? = null
    private var nsd: NsdManager? = null
    private var nsdListener: NsdManager.RegistrationListener? = null
    private val t0 = System.nanoTime()
    val port = 5004
    val name = "FretFace"

    /**
     * Returns the first non-loopback IPv4 address found on any interface, or null if there is none
     * or enumeration throws.
     */
    fun localAddress(): String? = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress
    } catch (e: Exception) { null }

    val connected: Boolean get() = peerData != null
    @Volatile var peerName: String? = null

    fun start() {
        if (running) return
        running = true
        try {
            // If binding the data port fails, the catch closes this socket too, so a start that
            // fails holds neither port.
            ctrl = DatagramSocket(port).apply { reuseAddress = true }
            data = DatagramSocket(port + 1).apply { reuseAddress = true }
        } catch (e: Exception) {
            Log.w(tag, "ports : ${e.message}"); ctrl?.close(); ctrl = null; running = false; return
        }
        // The threads exit once running is false and close() has unblocked their receive.
        Thread({ loop(ctrl!!, false) }, "rtp-ctrl").start()
        Thread({ loop(data!!, true) }, "rtp-data").start()
        try {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Not reference counted, so the single release in stop drops it no matter how many
            // times it was acquired.
            mcast = wm.createMulticastLock("ft-rtp").apply { setReferenceCounted(false); acquire() }
            nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
            val info = NsdServiceInfo().apply { serviceName = name; serviceType = "_apple-midi._udp"; port = this@RtpMidi.port }
            nsdListener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(i: NsdServiceInfo) { Log.i(tag, "annoncé : ${i.serviceName}") }
                override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) { Log.w(tag, "annonce impossible ($e)") }
                override fun onServiceUnregistered(i: NsdServiceInfo) {}
                override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
            }
            nsd!!.registerService(info, NsdManager.PROTOCOL_DNS_SD, nsdListener)
        } catch (e: Exception) { Log.w(tag, "mDNS : ${e.message}") }
        Log.i(tag, "RTP-MIDI en écoute sur $port/${port + 1}")
    }

    fun stop() {
        if (!running) return
        running = false
        // Goes first because byeAll sends through ctrl, which is closed below.
        try { byeAll() } catch (e: Exception) {}
        try { nsd?.unregisterService(nsdListener) } catch (e: Exception) {}
        try { mcast?.release() } catch (e: Exception) {}
        try { ctrl?.close() } catch (e: Exception) {}
        try { data?.close() } catch (e: Exception) {}
        peerData = null; peerName = null; onState()
    }

    /**
     * Ticks of 100 µs since construction; one second after creation gives 10000.
     */
    private fun now100us(): Long = (System.nanoTime() - t0) / 100_000L

    private fun loop(sock: DatagramSocket, isData: Boolean) {
        val buf = ByteArray(2048)
        while (running) {
            try {
                val pk = DatagramPacket(buf, buf.size)
                sock.receive(pk)
                val b = buf.copyOf(pk.length)
                val from = InetSocketAddress(pk.address, pk.port)
                // A 0xFFFF prefix marks an Apple-MIDI command on either socket; a packet without
                // it needs more than the 12-byte RTP header to be read as MIDI.
                if (b.size >= 4 && (b[0].toInt() and 0xFF) == 0xFF && (b[1].toInt() and 0xFF) == 0xFF)
                    control(sock, b, from, isData)
                else if (isData && b.size > 12) rtpIn(b)
            } catch (e: Exception) { if (running) Log.w(tag, "réception : ${e.message}") }
        }
    }

    private fun control(sock: DatagramSocket, b: ByteArray, from: InetSocketAddress, isData: Boolean) {
        // Bytes 2–3 hold the two-letter command; unknown commands are ignored.
        val cmd = String(b, 2, 2, Charsets.US_ASCII)
        val bb = ByteBuffer.wrap(b)
        when (cmd) {
            "IN" -> {
                if (b.size < 17) return
                val token = bb.getInt(8)
                // The peer name starts at offset 16 and ends at a zero byte or at the end of the
                // packet.
                var end = 16; while (end < b.size && b[end].toInt() != 0) end++
                val peer = String(b, 16, end - 16, Charsets.UTF_8)
                val nm = name.toByteArray(Charsets.UTF_8)
                val out = ByteBuffer.allocate(16 + nm.size + 1)
                out.put(0xFF.toByte()).put(0xFF.toByte()).put('O'.code.toByte()).put('K'.code.toByte())
                // Reply OK: protocol version 2, the invitation token echoed from offset 8, our
                // ssrc, then our name ending in a zero byte.
                out.putInt(2).putInt(token).putInt(ssrc).put(nm).put(0)
                sock.send(DatagramPacket(out.array(), out.capacity(), from.address, from.port))
                // Only a data-port invitation sets the session; the control-port one is answered
                // but not stored.
                if (isData) { peerData = from; peerName = peer; Log.i(tag, "session avec $peer ($from)"); onState() }
            }
            "CK" -> {
                // Only answers count 0, the first clock exchange message; byte 8 holds the count.
                if (b.size < 36 || b[8].toInt() != 0) return
                val out = ByteBuffer.allocate(36)
                out.put(0xFF.toByte()).put(0xFF.toByte()).put('C'.code.toByte()).put('K'.code.toByte())
                out.putInt(ssrc).put(1).put(0).put(0).put(0)
                // Echoes the peer's first timestamp from offset 12, adds ours as the second and
                // leaves the third at zero, with count 1.
                out.putLong(bb.getLong(12)).putLong(now100us()).putLong(0)
                sock.send(DatagramPacket(out.array(), 36, from.address, from.port))
            }
            "BY" -> {
                // A BY on the data port always ends the session; on the control port it must come
                // from the peer's address.
                if (isData || peerData?.address == from.address) { peerData = null; peerName = null; onState() }
            }
        }
    }

    // extraction MIDI de la liste RTP (delta-time ignorés, running status pour les messages de canal)
    private fun rtpIn(b: ByteArray) {
        var i = 12
        // The first byte after the RTP header holds the MIDI list flags: bit 0x80 means a 12-bit
        // length, 0x20 means the first message has a delta-time, and the low nibble holds the
        // length.
        val flags = b[i].toInt() and 0xFF
        val big = flags and 0x80 != 0
        val hasDelta0 = flags and 0x20 != 0
        var len = flags and 0x0F
        // Example: flags 0x83 and next byte 0x10 give len 0x310 = 784, and the list starts at
        // offset 14.
        if (big) { len = (len shl 8) or (b[i + 1].toInt() and 0xFF); i += 2 } else i += 1
        val end = minOf(b.size, i + len)
        var first = true
        // Local running status, which shadows the field; any channel status below 0xF0 is kept and
        // reused when a data byte comes first.
        var running = 0
        while (i < end) {
            if (!first || hasDelta0) { // delta-time : octets >= 0x80, puis un octet < 0x80
                while (i < end && (b[i].toInt() and 0x80) != 0) i++
                i++
            }
            first = false
            if (i >= end) break
            var st = b[i].toInt() and 0xFF
            if (st >= 0x80) { i++; if (st < 0xF0) running = st } else st = running
            // A data byte with no earlier status leaves st at 0, and the rest of the list is
            // dropped.
            if (st == 0) break
            val msg = ByteArrayOutputStream()
            msg.write(st)
            val need = when {
                // Example: 0x90 needs 2 data bytes, 0xC3 needs 1, and 0xF8 needs 0 since it is a
                // one-byte message.
                st in 0x80..0xEF -> if ((st and 0xF0) == 0xC0 || (st and 0xF0) == 0xD0) 1 else 2
                st == 0xF1 || st == 0xF3 -> 1
                st == 0xF2 -> 2
                st == 0xF0 -> -1
                else -> 0
            }
            if (need == -1) { // SysEx jusqu'à F7
                while (i < end) { val c = b[i].toInt() and 0xFF; msg.write(c); i++; if (c == 0xF7) break }
            } else repeat(need) { if (i < end) { msg.write(b[i].toInt() and 0xFF); i++ } }
            onMidi(msg.toByteArray())
        }
    }

    fun send(midi: ByteArray) {
        val peer = peerData ?: return
        val s = data ?: return
        // Lengths up to 4000 fit the 12-bit length field, whose top value is 4095.
        if (midi.isEmpty() || midi.size > 4000) return
        val hdr = if (midi.size <= 15) 1 else 2
        val bb = ByteBuffer.allocate(12 + hdr + midi.size)
        // Example: a 3-byte note-on makes a 16-byte packet with length byte 0x03; a 20-byte SysEx
        // uses two bytes, 0x80 and 0x14.
        bb.put(0x80.toByte()).put(0x61.toByte()) // V=2, PT=97
        bb.putShort((seq++ and 0xFFFF).toShort())
        // Truncated to 32 bits, so the timestamp wraps after about 119 hours.
        bb.putInt(now100us().toInt())
        bb.putInt(ssrc)
        if (midi.size <= 15) bb.put(midi.size.toByte())
        else { bb.put(((midi.size shr 8) or 0x80).toByte()); bb.put((midi.size and 0xFF).toByte()) }
        bb.put(midi)
        try { s.send(DatagramPacket(bb.array(), bb.capacity(), peer.address, peer.port)) }
        catch (e: Exception) { Log.w(tag, "envoi : ${e.message}") }
    }

    private fun byeAll() {
        val peer = peerData ?: return
        val out = ByteBuffer.allocate(16)
        out.put(0xFF.toByte()).put(0xFF.toByte()).put('B'.code.toByte()).put('Y'.code.toByte())
        out.putInt(2).putInt(0).putInt(ssrc)
        // Sent to the port just below the peer's data port, which is its control port under the
        // contiguous-port pair.
        ctrl?.send(DatagramPacket(out.array(), 16, peer.address, peer.port - 1))
    }
}
