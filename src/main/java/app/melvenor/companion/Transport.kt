package app.melvenor.companion

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import org.json.JSONException
import org.json.JSONObject

/**
 * État « en lecture » de la page, derrière KeepAliveService et sa notification.
 * MainActivity fournit le contexte, le pont MIDI et l'évaluation de script dans la page.
 */
object Transport {
    private var ctx: Context? = null
    private var midi: MidiBridge? = null
    private var eval: ((String) -> Unit)? = null
    @Volatile private var playing = false
    @Volatile private var title = ""
    @Volatile private var artist = ""

    fun attach(context: Context, bridge: MidiBridge, js: (String) -> Unit) { ctx = context; midi = bridge; eval = js }

    /** {"playing":true,"title":"…","artist":"…"} ; un JSON illisible ne change rien. */
    fun update(json: String) {
        val o = try { JSONObject(json) } catch (_: JSONException) { return }
        playing = o.optBoolean("playing"); title = o.optString("title"); artist = o.optString("artist")
        ctx?.let { KeepAliveService.refresh(it) }
    }

    /** Occupé tant que la page joue ou que l'horloge MIDI est émise. */
    fun busy(): Boolean = playing || midi?.clockRunning() == true

    /** Action de la notification ("play", "pause"…) transmise à la page. */
    fun cmd(action: String) { eval?.invoke("window.__ftTransport&&window.__ftTransport(${JSONObject.quote(action)})") }

    fun notification(c: Context): Notification {
        val open = PendingIntent.getActivity(c, 0,
            Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val action = if (playing) "pause" else "play"
        val pi = PendingIntent.getForegroundService(c, 1,
            Intent(c, KeepAliveService::class.java).setAction("ft.$action"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val icon = Icon.createWithResource(c, if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        return Notification.Builder(c, "keepalive")
            .setSmallIcon(R.drawable.ic_task)
            .setContentTitle(title.ifEmpty { c.getString(R.string.app_name) })
            .setContentText(artist)
            .setContentIntent(open).setOngoing(true)
            .addAction(Notification.Action.Builder(icon, if (playing) "Pause" else "Lecture", pi).build())
            .build()
    }
}
