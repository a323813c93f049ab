/*
 * Stand-in for the system's part in starting services: under Robolectric, startForegroundService
 * and stopService only record the intent. This runs each recorded start as Android would (create
 * once, then onStartCommand) and each recorded stop (onDestroy), so the app's services really run.
 */
package app.melvenor.companion.stubs

import android.app.Application
import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Services {
    private val running = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** Runs the recorded starts and stops; returns whether there was any. */
    fun run(app: Application): Boolean {
        val sa = shadowOf(app); var any = false
        while (true) {
            val i = sa.nextStartedService ?: break; any = true
            val name = i.component!!.className
            @Suppress("UNCHECKED_CAST")
            val c = running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create() }
            c.withIntent(i).startCommand(0, ++startId)
        }
        while (true) {
            val i = sa.nextStoppedService ?: break; any = true
            running.remove(i.component!!.className)?.destroy()
        }
        return any
    }

    fun <T : Service> get(cls: Class<T>): T? = cls.cast(running[cls.name]?.get())

    /** Destroys what still runs (end of a run or of a test). */
    fun stopAll() { running.values.forEach { it.destroy() }; running.clear() }
}
