/*
 * Robolectric tests of the app's MIDI bridge, driven through midi and native against the MidiHost
 * service. Bytes sent to an output port come back in the first loopback device's received queue,
 * and what arrives on an opened input is checked in the scripts the page gets. The tests cover
 * plain and packed short sends, packet splitting, deadline scheduling, clock out and clock
 * following. They also cover the app's virtual device as another app sees it, and opening a paired
 * Bluetooth device through the permission prompt and the picker.
 */
package app.melvenor.companion

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import app.melvenor.companion.stubs.RecordingWebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class MidiBridgeTest : AppTest() {
    /**
     * A getter, so each use reads the host's current device list.
     */
    private val loop get() = midiHost.devices().first()
    /**
     * After three seconds with nothing, this gives an empty array, so a missing packet fails the
     * comparison instead of throwing on null.
     */
    private fun received(): ByteArray = loop.received.poll(3, TimeUnit.SECONDS) ?: ByteArray(0)

    @Test fun sendComesBackThroughTheLoopbackDeviceAndPlugPushesPorts() {
        midi.openInput("0:in:0")
        // Messages go as comma-separated decimal bytes: 144 is 0x90, a note-on on channel 1, here
        // note 60 at velocity 100.
        midi.send("0:out:0", "144,60,100")
        assertArrayEquals(byteArrayOf(0x90.toByte(), 60, 100), received())
        script("__ftMidiIn('0:in:0','144,60,100'")
        // sendShort takes the bytes packed low byte first with a length: 0x643C90 gives 0x90, 0x3C
        // (60), 0x64 (100), the same note-on as above.
        assertTrue(midi.sendShort("0:out:0", 0x643C90, 3))
        assertArrayEquals(byteArrayOf(0x90.toByte(), 60, 100), received())
        assertTrue(midi.shortStats().contains("\"sent\":1"))
        midiHost.plug("Keys")
        assertTrue(script("__ftMidiPorts").contains("Keys"))
        midiHost.unplug(midiHost.devices().last())
        // Plugging pushed the port list once, and unplugging must push it a second time before the
        // list is checked.
        waitFor { RecordingWebView.scripts.count { it.contains("__ftMidiPorts") } == 2 }
        assertFalse(midi.listPorts().contains("Keys"))
    }

    @Test fun sendShortRefusesMalformedMessagesAndUnopenedPorts() {
        assertFalse(midi.sendShort("0:out:0", 0x643C90, 3))          // port not opened yet
        // 254 (active sensing) opens the output through send(), and its packet is drained so later
        // reads see only what follows.
        midi.send("0:out:0", "254"); received()
        assertFalse(midi.sendShort("0:out:0", 0x643C90, 2))          // note-on takes 3 bytes
        assertFalse(midi.sendShort("0:out:0", 0x803C90, 3))          // data byte above 127
        assertFalse(midi.sendShort("0:out:0", 0x3C, 1))              // no status byte
        assertFalse(midi.sendShort("0:out:0", 0xF0, 1))              // SysEx is not short
        // 0x05C0 in two bytes is a program change (0xC0) to program 5, which takes a single data
        // byte.
        assertTrue(midi.sendShort("0:out:0", 0x05C0, 2))
        assertArrayEquals(byteArrayOf(0xC0.toByte(), 5), received())
    }

    @Test fun incomingPacketsAreSplitWithRunningStatusAndSysEx() {
        midi.openInput("0:in:0")
        // One packet holds a note-on, a second note in running status (62,90 with no status), a
        // SysEx, and two program-change data bytes under one 0xC0.
        midi.send("0:out:0", "144,60,100,62,90,240,1,2,247,192,7,8")
        script("'144,62,90'"); script("'240,1,2,247'")
        // The running-status messages reach the page with their status byte restored, each as its
        // own message.
        assertEquals(listOf("144,60,100", "144,62,90", "240,1,2,247", "192,7", "192,8"), pageMidi("0:in:0"))
    }

    @Test fun sendAtSendsInDeadlineOrder() {
        midi.send("0:out:0", "254"); received()
        val t = System.nanoTime()
        // Deadlines are System.nanoTime values sent as strings: 60 ms ahead here, and 20 ms ahead
        // for the next message.
        midi.sendAt("0:out:0", "144,1,1", (t + 60_000_000).toString())
        midi.sendAt("0:out:0", "144,2,1", (t + 20_000_000).toString())
        // Byte 1 is the note number, so note 2, queued second but due first, must arrive first.
        assertEquals(2, received()[1].toInt()); assertEquals(1, received()[1].toInt())
        assertTrue(midi.schedStats().startsWith("2,"))
    }

    @Test fun clockOutSendsStartTicksAndStop() {
        midi.send("0:out:0", "254"); received()
        // At 24 ticks per quarter note, 120 bpm means one 0xF8 about every 20.8 ms.
        midi.clockStart("0:out:0", 120.0)
        assertTrue(Transport.busy())
        assertEquals(0xFA, received()[0].toInt() and 0xFF)
        assertEquals(0xF8, received()[0].toInt() and 0xFF)
        midi.clockStop()
        assertFalse(Transport.busy())
        // Ticks already in flight are skipped until Stop (0xFC) arrives or a three-second wait
        // comes back empty.
        var last: ByteArray; do { last = received() } while (last.isNotEmpty() && last[0] != 0xFC.toByte())
        assertEquals(0xFC, last[0].toInt() and 0xFF)
    }

    @Test fun followClockMeasuresTempoAndForwardsTransport() {
        native.setFollowClock(true); native.setClockMode("ext")
        midi.openInput("0:in:0")
        midi.send("0:out:0", "250")
        // 25 ticks 20 ms apart come to 60000 / (24 × 20) = 125 bpm; the wide range below allows
        // for sleep jitter.
        repeat(25) { midi.send("0:out:0", "248"); Thread.sleep(20) }
        // Song Position Pointer with LSB 1 and MSB 1 gives 1 + 1 × 128 = 129, the value expected
        // in ftClockSpp.
        midi.send("0:out:0", "242,1,1")
        script("ftClockTransport('start',0)")
        // Holds only when the ticks reach the page as six comma-separated entries.
        assertEquals(6 * 4, script("ftClockTicks").substringAfter("('").substringBefore("')").split(",").size * 4)
        val bpm = script("ftClockIn(").substringAfter("ftClockIn(").substringBefore(")").toDouble()
        assertTrue("bpm $bpm", bpm in 60.0..140.0)
        script("ftClockSpp(129)")
        assertFalse(RecordingWebView.scripts.any { it.contains("__ftMidiIn") })
        assertEquals("ext", native.clockMode())
    }

    @Test fun anotherAppReachesTheVirtualPortBothWays() {
        val other = midiHost.OtherApp()
        waitFor { FtMidiService.connectedOut }
        midi.openInput("v:in:0")
        other.send(byteArrayOf(0x90.toByte(), 64, 90))
        script("__ftMidiIn('v:in:0','144,64,90')")
        midi.send("v:out:0", "128,64,0")
        assertArrayEquals(byteArrayOf(0x80.toByte(), 64, 0), other.received.poll(3, TimeUnit.SECONDS))
        assertFalse(midi.listPorts().contains("Companion"))   // the app does not list its own device
        other.close()
    }

    @Test fun bluetoothPickerOpensAPairedDevice() {
        native.scanBluetooth(); idle()
        // The scan asks only for BLUETOOTH_CONNECT; the test then grants it and hands the result
        // back with request code 8 and 0, PERMISSION_GRANTED.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), shadowOf(act).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val dev = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("BT Keys") }
        shadowOf(adapter).setBondedDevices(setOf(dev))
        act.onRequestPermissionsResult(8, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(0)); idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Appareil ouvert") == true }
        // One input and one output are the ports MidiHost gives the loopback device it makes for a
        // Bluetooth device.
        assertEquals("Appareil ouvert : 1 entrée(s), 1 sortie(s)", ShadowToast.getTextOfLatestToast())
        assertTrue(script("__ftMidiPorts").contains("BT Keys"))
    }
}
