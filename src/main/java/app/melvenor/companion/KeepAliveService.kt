package app.melvenor.companion

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

/**
 * Service de premier plan qui garde FretFace actif en arrière-plan :
 * notification de premier plan (mediaPlayback) et WakeLock partiel tant que
 * `Transport.busy()` est vrai. Après [IDLE_MS] d'inactivité (sondée toutes les
 * [CHECK_MS]), le WakeLock est libéré. À la fermeture de la tâche, le process
 * est arrêté.
 */
class KeepAliveService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var lock: PowerManager.WakeLock? = null
    /** Début de l'inactivité du transport ([elapsedRealtime]), 0 si occupé. */
    private var idleSince = 0L

    @SuppressLint("WakelockTimeout")
    private fun acquireLock() {
        // At most one lock is held, so one release always balances the single acquire.
        if (lock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FretFace:keepalive")
                .also { it.acquire() }
        }
    }
    private fun releaseLock() {
        // Errors from release are ignored, and the field is cleared either way so the next
        // acquireLock creates a fresh lock.
        try { lock?.release() } catch (_: Exception) {}
        lock = null
    }

    private val check: Runnable = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            if (Transport.busy()) {
                idleSince = 0L
                acquireLock()
            } else {
                // The first idle check starts the countdown. With checks every 15 s and a 60 s
                // limit, the lock is dropped 60 to 75 s after activity stops.
                if (idleSince == 0L) idleSince = now
                // Après IDLE_MS d'inactivité, libère le WakeLock.
                if (now - idleSince >= IDLE_MS) releaseLock()
            }
            // Reschedules only while running. onDestroy clears the flag and removes pending posts,
            // which ends the chain.
            if (running) handler.postDelayed(this, CHECK_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel("keepalive", "FretFace en cours", NotificationManager.IMPORTANCE_LOW)
        )
        // An action "ft.x" is forwarded as Transport.cmd("x"). Other actions only refresh the
        // foreground state.
        intent?.action?.takeIf { it.startsWith("ft.") }
            ?.let { Transport.cmd(it.removePrefix("ft.")) }
        val n = Transport.notification(this)
        // The typed startForeground overload exists from API 29.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(1, n)
        running = true
        instance = this
        acquireLock()
        idleSince = 0L   // le compte à rebours repart
        // Removing first leaves a single pending check however often the service is started.
        handler.removeCallbacks(check)
        handler.postDelayed(check, CHECK_MS)  // 1re vérification après CHECK_MS
        // The system does not recreate the service after the process dies.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        try {
            @Suppress("DEPRECATION")
            stopForeground(true)
        } catch (_: Exception) {}
        stopSelf()
        // Ends the whole app process once the task is removed, not just this service.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    override fun onDestroy() {
        running = false
        instance = null
        handler.removeCallbacks(check)
        releaseLock()
        super.onDestroy()
    }

    companion object {
        /** Vrai tant que le service tourne. */
        @Volatile private var running = false
        /** Instance courante, pour relancer la vérification depuis refresh(). */
        @Volatile private var instance: KeepAliveService? = null

        /** Période de la vérification. */
        private const val CHECK_MS = 15_000L
        /** Le CPU ne reste éveillé qu'au plus ce délai après la dernière activité réelle. */
        private const val IDLE_MS = 60_000L

        /** Relance la vérification et met à jour la notification. */
        fun refresh(ctx: Context) {
            // Does nothing before the first start or after onDestroy.
            if (!running) return
            // Posting to the handler keeps check, idleSince and the lock on the main thread.
            instance?.apply { handler.post(check) }
            try {
                (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(1, Transport.notification(ctx))
            } catch (_: Exception) {}
        }
    }
}
