/*
 * Sends a burst of synthetic finger taps at one point through the activity's own
 * dispatchTouchEvent, so the MIDI touch mirror sees them too. A single instance reposts itself on
 * the handler every gap milliseconds and shares its progress through the counter. Each run sends a
 * down event, then an up event 4 ms later.
 */
package app.melvenor.companion

import android.os.Handler
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import kotlin.jvm.internal.Ref

/** Rejoue jusqu'à [count] taps en ([x], [y]) : un tap tous les [gap] ms, via Handler. */
class ReplayTask(
    private val counter: Ref.IntRef, private val count: Int,
    private val activity: MainActivity, private val handler: Handler,
    private val gap: Long, private val x: Double, private val y: Double
) : Runnable {
    override fun run() {
        // The counter moves on before the check. With count 3, runs 0 to 2 tap, and run 3 returns
        // without reposting, which ends the chain.
        val i = counter.element
        counter.element = i + 1
        // Whatever is requested, the burst is clamped to 1 to 10000 taps.
        if (i >= count.coerceIn(1, 10000)) return
        val t = SystemClock.uptimeMillis()
        val pp = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }
        val pc = MotionEvent.PointerCoords().apply {
            this.x = this@ReplayTask.x.toFloat(); this.y = this@ReplayTask.y.toFloat()
            pressure = 0.5f; size = 0.1f
        }
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1,
            arrayOf(pp), arrayOf(pc), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        down.source = InputDevice.SOURCE_TOUCHSCREEN; activity.dispatchTouchEvent(down); down.recycle()
        handler.postDelayed({
            // The up event reuses down time t so it pairs with its down event.
            val up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1,
                arrayOf(pp), arrayOf(pc), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            up.source = InputDevice.SOURCE_TOUCHSCREEN; activity.dispatchTouchEvent(up); up.recycle()
        }, 4)
        // The next tap is timed from the start of this run, not from the up event.
        handler.postDelayed(this, gap)
    }
}
