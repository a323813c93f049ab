package app.melvenor.companion

import android.content.Context
import android.graphics.Rect
import android.view.Choreographer
import android.view.View
import android.webkit.WebView
import kotlin.math.ceil

/**
 * WebView dont la cadence de rendu peut être plafonnée.
 *
 * Hors cadence, invalidate()/postInvalidate() ne sont pas transmis : le rendu
 * est différé jusqu'au frame du display (Choreographer) qui respecte la
 * cadence cible.
 *
 * targetFps=0 → aucune limite.
 */
class KeepAliveWebView(ctx: Context) : WebView(ctx) {
  private val choreo = Choreographer.getInstance()
  private var target = 0
  private var minNs = 0L          // = 1 si un plafond est actif, sinon 0
  private var lastAllowedNs = 0L
  private var halfPeriodNs = 0L
  private var waiting = false

  private val tick = object : Choreographer.FrameCallback {
    override fun doFrame(t: Long) {
      val need = if (target > 0) intervalNs() else 0L
      // Accepts a frame up to half a display period early so vsync jitter does not delay it a
      // whole period. Example: 60 Hz with target 30 needs 33.3 ms, so any frame after about 25 ms
      // qualifies.
      if (need != 0L && t - lastAllowedNs < need - halfPeriodNs) {
        // trop tôt pour la cadence cible : on attend le frame suivant
        choreo.postFrameCallback(this)
      } else {
        waiting = false
        lastAllowedNs = t
        superInvalidate()
      }
    }
  }

  // La fenêtre est toujours déclarée visible, pour que la WebView continue de
  // rendre quand elle est masquée.
  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(View.VISIBLE)
  }

  /**
   * Lets the frame callback reach WebView's invalidate without passing through the override, which
   * would defer again.
   */
  private fun superInvalidate() { super.invalidate() }

  /** `targetFps` = cadence max souhaitée (0 = aucune limite).
   *  `refreshHz` est ignoré : la période vient du display courant. */
  fun setFrameCap(targetFps: Int, refreshHz: Float = 0f) {
    // Negative values count as 0, meaning no cap.
    target = maxOf(0, targetFps)
    minNs = if (target > 0) 1L else 0L
  }

  // Intervalle entre deux rendus : un nombre entier de périodes du display
  // (0 si chaque frame peut être rendu).
  private fun intervalNs(): Long {
    val hz = display?.refreshRate?.takeIf { it > 1f } ?: 60f
    // Example: 120 Hz with target 30 renders every 4 periods. At 59.97 Hz with target 60, 0.9995 −
    // 0.01 rounds up to 1, so no cap applies.
    val every = maxOf(1, ceil(hz / target - 0.01).toInt())  // tolère 59,97 / 120,1
    val period = (1_000_000_000.0 / hz).toLong()
    // Refreshed on every call, so it follows a change of display rate.
    halfPeriodNs = period / 2
    return if (every <= 1) 0L else (every.toDouble() * period).toLong()
  }

  private fun allowNow(): Boolean {
    if (minNs <= 0L) return true
    // Un seul rappel de frame en attente ; c'est lui qui déclenche le rendu différé.
    if (!waiting) { waiting = true; choreo.postFrameCallback(tick) }
    // While a cap is active, every request is deferred to a later frame. Dirty rectangles are
    // dropped and a full invalidate runs instead.
    return false
  }

  override fun invalidate() { if (allowNow()) super.invalidate() }
  override fun invalidate(dirty: Rect) { if (allowNow()) super.invalidate(dirty) }
  override fun invalidate(l: Int, t: Int, r: Int, b: Int) {
    if (allowNow()) super.invalidate(l, t, r, b)
  }
  override fun postInvalidate() { if (allowNow()) super.postInvalidate() }
  override fun postInvalidateOnAnimation() {
    if (allowNow()) super.postInvalidateOnAnimation()
  }
  override fun postInvalidateOnAnimation(l: Int, t: Int, r: Int, b: Int) {
    if (allowNow()) super.postInvalidateOnAnimation(l, t, r, b)
  }
}
