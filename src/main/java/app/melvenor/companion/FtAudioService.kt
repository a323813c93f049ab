/*
 * Runs a foreground service that keeps live audio going, with an ongoing notification whose tap
 * reopens MainActivity. Callers use start and stop: start returns null on success or an error
 * string. Failures inside onStartCommand are not thrown; they stop the service and are reported
 * through the onDenied callback.
 */
package app.melvenor.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

// Service de premier plan de type microphone (+ lecture média) pour l'audio
// en direct.
class FtAudioService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    return try {
      val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      nm.createNotificationChannel(NotificationChannel("ftaudio", "Ampli FretFace", NotificationManager.IMPORTANCE_LOW))
      val open = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val n = Notification.Builder(this, "ftaudio")
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle("Ampli FretFace").setContentText("Audio en direct actif")
        .setContentIntent(open).setOngoing(true).build()
      if (Build.VERSION.SDK_INT >= 30)
        // The microphone service type exists from API 30; older versions start without a type.
        startForeground(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
      else startForeground(2, n)
      // The system does not recreate the service if its process is killed.
      START_NOT_STICKY
    } catch (e: Throwable) {
      try { stopSelf() } catch (_: Throwable) {}
      // onDenied may be null; exceptions it throws are swallowed.
      try { onDenied?.invoke("${e.javaClass.simpleName}: ${e.message ?: ""}") } catch (_: Throwable) {}
      START_NOT_STICKY
    }
  }

  companion object {
    @Volatile var onDenied: ((String) -> Unit)? = null
    fun start(ctx: Context): String? {
      return try {
        val i = Intent(ctx, FtAudioService::class.java)
        // This start must be followed by startForeground within the system's time limit, which
        // onStartCommand does.
        ctx.startForegroundService(i)
        null
      } catch (e: Throwable) { "${e.javaClass.simpleName}: ${e.message ?: ""}" }
    }
    fun stop(ctx: Context) {
      try { ctx.stopService(Intent(ctx, FtAudioService::class.java)) } catch (_: Throwable) {}
    }
  }
}
