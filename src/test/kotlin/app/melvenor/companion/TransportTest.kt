/*
 * A Robolectric test of the playback state the page reports through native.nowPlaying, which
 * drives notification 1 with its single play or pause action, Transport's busy flag, and a wake
 * lock that stays held for a while after playback stops.
 */
package app.melvenor.companion

import android.app.NotificationManager
import android.os.Looper
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

class TransportTest : AppTest() {
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
    private val lock: PowerManager.WakeLock get() = ShadowPowerManager.getLatestWakeLock()

    @Test fun nowPlayingDrivesTheNotificationItsActionAndTheWakeLock() {
        native.nowPlaying("""{"playing":true,"title":"Song","artist":"Band"}"""); idle()
        assertTrue(Transport.busy())
        val n = notification()
        assertEquals("Song", n.extras.getString("android.title")); assertEquals("Band", n.extras.getString("android.text"))
        assertEquals(R.drawable.ic_task, n.smallIcon.resId)
        assertEquals("Pause", n.actions.single().title)
        n.actions.single().actionIntent.send(); idle()
        assertEquals("window.__ftTransport&&window.__ftTransport(\"pause\")", script("__ftTransport"))
        // Text that is not JSON leaves the playing state unchanged.
        native.nowPlaying("{not json"); idle()
        assertTrue(Transport.busy())
        native.nowPlaying("""{"playing":false}"""); idle()
        assertFalse(Transport.busy())
        // Once stopped, the title falls back to Companion and the action becomes Lecture.
        assertEquals("Companion", notification().extras.getString("android.title"))
        assertEquals("Lecture", notification().actions.single().title)
        assertTrue(lock.isHeld)
        // After stopping, the lock is still held at 55 seconds and released by 75.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55)); assertTrue(lock.isHeld)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); assertFalse(lock.isHeld)
        native.nowPlaying("""{"playing":true}"""); idle()
        // Playing again takes a new wake lock, still held 15 seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        native.nowPlaying("{}"); idle()
    }
}
