/*
 * Stand-in for the host's socketpair(2) and close(2) (libcore.io.Linux behind android.system.Os),
 * which Robolectric leaves as no-ops. MIDI ports are SOCK_SEQPACKET socket pairs, so the real
 * MidiInputPort, MidiOutputPort and MidiDeviceServer need them; the calls go to hostfd.c.
 */
package app.melvenor.companion.stubs

import android.system.ErrnoException
import android.system.OsConstants
import java.io.FileDescriptor
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class HostLinux : ShadowLinux() {

    @Implementation
    fun socketpair(domain: Int, type: Int, protocol: Int, fd1: FileDescriptor, fd2: FileDescriptor) {
        if (!socketPair(fd1, fd2)) throw ErrnoException("socketpair", OsConstants.EMFILE)
        sockets.add(fd1); sockets.add(fd2)
    }

    /** Only the sockets made here are closed; other descriptors keep Robolectric's behaviour. */
    @Implementation
    fun close(fd: FileDescriptor) { if (sockets.remove(fd)) closeFd(fd) }

    companion object {
        private val sockets: MutableSet<FileDescriptor> = Collections.synchronizedSet(Collections.newSetFromMap(IdentityHashMap()))
        init { System.loadLibrary("fthost") }
        external fun socketPair(a: FileDescriptor, b: FileDescriptor): Boolean
        external fun closeFd(fd: FileDescriptor)
        /** A SOCK_SEQPACKET pair for the stand-ins' own ends of the ports. */
        fun pair(): Pair<FileDescriptor, FileDescriptor> {
            val a = FileDescriptor(); val b = FileDescriptor()
            if (!socketPair(a, b)) throw java.io.IOException("socketpair")
            sockets.add(a); sockets.add(b); return a to b
        }
        fun release(fd: FileDescriptor) { if (sockets.remove(fd)) closeFd(fd) }
    }
}
