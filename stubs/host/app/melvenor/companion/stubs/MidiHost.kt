/*
 * Stand-in for Android's MIDI system service (the MidiService behind Context.MIDI_SERVICE), which
 * Robolectric does not publish. With it the real MidiManager, MidiDevice, MidiInputPort,
 * MidiOutputPort and MidiDeviceServer run. It holds loopback devices (what is sent to a device's
 * input port comes back on its output port), plugging and unplugging them, paired Bluetooth
 * devices, the app's own virtual device declared by its MidiDeviceService, and another app that
 * opens that virtual device.
 */
package app.melvenor.companion.stubs

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceService
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiInputPort
import android.media.midi.MidiManager
import android.media.midi.MidiReceiver
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.IBinder
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowServiceManager
import org.xmlpull.v1.XmlPullParser

class MidiHost private constructor(private val ctx: Context) {

    /** A loopback device: one input port and one output port; [received] keeps what reached its input. */
    inner class Device(val info: MidiDeviceInfo) {
        val received = LinkedBlockingQueue<ByteArray>()
        private val outs = CopyOnWriteArrayList<FileOutputStream>()
        private val ports = HashMap<IBinder, FileDescriptor>()
        val server: IMidiDeviceServer = proxy(IMidiDeviceServer::class.java) { name, args ->
            when (name) {
                "openInputPort" -> open(args[0] as IBinder) { mine -> reader(mine) }
                "openOutputPort" -> open(args[0] as IBinder) { mine -> outs.add(FileOutputStream(mine)) }
                "closePort" -> synchronized(ports) { ports.remove(args[0] as IBinder) }?.let { HostLinux.release(it) }
                "getDeviceInfo" -> info
                else -> null
            }
        }

        private fun open(token: IBinder, use: (FileDescriptor) -> Unit): FileDescriptor {
            val (mine, theirs) = HostLinux.pair()
            synchronized(ports) { ports[token] = mine }
            use(mine); return theirs
        }

        /** Each packet is [1][MIDI bytes][timestamp, 8 bytes]; data packets come back on the output port. */
        private fun reader(fd: FileDescriptor) = Thread({
            val input = FileInputStream(fd); val buf = ByteArray(1024)
            try {
                while (true) {
                    val n = input.read(buf); if (n <= 0) break
                    if (buf[0].toInt() != 1 || n < 10) continue
                    received.add(buf.copyOfRange(1, n - 8))
                    outs.forEach { out -> try { out.write(buf, 0, n) } catch (_: Exception) { outs.remove(out) } }
                }
            } catch (_: Exception) {}
        }, "midi-host-device").apply { isDaemon = true; start() }
    }

    private val devices = CopyOnWriteArrayList<Device>()
    private val listeners = CopyOnWriteArrayList<IMidiDeviceListener>()
    private var nextId = 0
    private var virtual: MidiDeviceInfo? = null
    private var virtualServer: IMidiDeviceServer? = null

    /**
     * getDevicesForTransport ignores its transport here and lists every device, as getDevices
     * does, while MidiService filters by transport. getDeviceStatus always gives a new status with
     * no port open, because setDeviceStatus only notifies the listeners; MidiService stores and
     * returns the last status set.
     */
    private val manager: IMidiManager = proxy(IMidiManager::class.java) { name, args ->
        when (name) {
            "getDevices", "getDevicesForTransport" ->
                (devices.map { it.info } + listOfNotNull(virtualInfo())).toTypedArray()
            "registerListener" -> listeners.add(args[1] as IMidiDeviceListener)
            "unregisterListener" -> listeners.remove(args[1] as IMidiDeviceListener)
            "openDevice" -> {
                val info = args[1] as MidiDeviceInfo
                // An unknown device id hands the callback a null server here, whereas MidiService
                // throws IllegalArgumentException.
                val server = if (info.id == virtual?.id) virtualServer() else devices.firstOrNull { it.info.id == info.id }?.server
                (args[2] as IMidiDeviceOpenCallback).onDeviceOpened(server, Binder())
            }
            "openBluetoothDevice" -> {
                val bt = args[1] as BluetoothDevice
                // MidiService reaches a Bluetooth device over Bluetooth LE MIDI. Here it becomes a
                // loopback device with one port each way, named after the device or else its
                // address, and add() sets its manufacturer to Loopback.
                val d = add(MidiDeviceInfo.TYPE_BLUETOOTH, bt.name ?: bt.address, Bundle().apply {
                    putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, bt) })
                (args[2] as IMidiDeviceOpenCallback).onDeviceOpened(d.server, Binder())
            }
            "getServiceDeviceInfo" -> virtualInfo()?.takeIf { (it.properties.getParcelable<ServiceInfo>(
                MidiDeviceInfo.PROPERTY_SERVICE_INFO))?.name == args[1] }
            "getDeviceStatus" -> MidiDeviceStatus(args[0] as MidiDeviceInfo)
            "setDeviceStatus" -> listeners.forEach { it.onDeviceStatusChanged(args[1] as MidiDeviceStatus) }
            else -> null
        }
    }

    private fun add(type: Int, name: String, props: Bundle = Bundle()): Device {
        props.putString(MidiDeviceInfo.PROPERTY_NAME, name)
        props.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, "Loopback")
        val d = Device(MidiDeviceInfo(type, nextId++, 1, 1, arrayOf("in"), arrayOf("out"), props, false, MidiDeviceInfo.PROTOCOL_UNKNOWN))
        devices.add(d)
        listeners.forEach { it.onDeviceAdded(d.info) }
        return d
    }

    /** Plugs a USB loopback device in; the registered listeners hear of it. */
    fun plug(name: String): Device = add(MidiDeviceInfo.TYPE_USB, name)

    fun devices(): List<Device> = devices

    fun unplug(d: Device) { devices.remove(d); listeners.forEach { it.onDeviceRemoved(d.info) } }

    /** The device that the app's MidiDeviceService declares in its meta-data, as MidiService reads it. */
    private fun virtualInfo(): MidiDeviceInfo? {
        virtual?.let { return it }
        val pm = ctx.packageManager
        val si = pm.queryIntentServices(Intent(MidiDeviceService.SERVICE_INTERFACE).setPackage(ctx.packageName),
            PackageManager.GET_META_DATA).firstOrNull()?.serviceInfo ?: return null
        val full = pm.getServiceInfo(ComponentName(si.packageName, si.name), PackageManager.GET_META_DATA)
        val res = full.metaData?.getInt(MidiDeviceService.SERVICE_INTERFACE) ?: return null
        val props = Bundle(); val ins = ArrayList<String>(); val outs = ArrayList<String>()
        ctx.resources.getXml(res).use { x ->
            while (x.next() != XmlPullParser.END_DOCUMENT) {
                if (x.eventType != XmlPullParser.START_TAG) continue
                val attrs = (0 until x.attributeCount).associate { x.getAttributeName(it) to x.getAttributeValue(it) }
                when (x.name) {
                    "device" -> attrs.forEach { (k, v) -> props.putString(k, v) }
                    "input-port" -> ins.add(attrs["name"] ?: "")
                    "output-port" -> outs.add(attrs["name"] ?: "")
                }
            }
        }
        props.putParcelable(MidiDeviceInfo.PROPERTY_SERVICE_INFO, full)
        return MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, nextId++, ins.size, outs.size, ins.toTypedArray(),
            outs.toTypedArray(), props, false, MidiDeviceInfo.PROTOCOL_UNKNOWN).also { virtual = it }
    }

    /** The system binds the app's MidiDeviceService when a client opens its device. */
    private fun virtualServer(): IMidiDeviceServer? {
        virtualServer?.let { return it }
        val si = virtualInfo()?.properties?.getParcelable<ServiceInfo>(MidiDeviceInfo.PROPERTY_SERVICE_INFO) ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(si.name) as Class<MidiDeviceService>
        val service = Robolectric.buildService(cls).create().get()
        return IMidiDeviceServer.Stub.asInterface(service.onBind(Intent(MidiDeviceService.SERVICE_INTERFACE))).also { virtualServer = it }
    }

    /** Another app that opens the app's virtual device: sends into its input port, reads its output port. */
    inner class OtherApp {
        val received = LinkedBlockingQueue<ByteArray>()
        private var input: MidiInputPort? = null
        private var device: MidiDevice? = null
        init {
            val mm = ctx.getSystemService(Context.MIDI_SERVICE) as MidiManager
            mm.openDevice(virtualInfo(), { d ->
                device = d
                input = d.openInputPort(0)
                d.openOutputPort(0)?.connect(object : MidiReceiver() {
                    override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
                        received.add(msg.copyOfRange(offset, offset + count))
                    }
                })
            }, Handler(Looper.getMainLooper()))
        }
        fun send(bytes: ByteArray) { input!!.send(bytes, 0, bytes.size) }
        fun close() { device?.close() }
    }

    companion object {
        /** Publishes a fresh MIDI service with one loopback device, before anything asks for it. */
        fun install(ctx: Context): MidiHost {
            val host = MidiHost(ctx.applicationContext)
            ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager::class.java, host.manager)
            host.add(MidiDeviceInfo.TYPE_USB, "Loopback")
            return host
        }

        private fun <T> proxy(type: Class<T>, handle: (String, Array<Any?>) -> Any?): T {
            val binder = Binder()
            return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
                when (m.name) {
                    "asBinder" -> binder
                    "hashCode" -> System.identityHashCode(self)
                    "equals" -> self === args?.get(0)
                    "toString" -> type.simpleName
                    else -> handle(m.name, args ?: emptyArray()).takeIf { m.returnType != Void.TYPE }
                }
            })
        }
    }
}
