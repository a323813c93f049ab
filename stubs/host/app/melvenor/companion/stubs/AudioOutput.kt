/*
 * Stand-in for the audio output device behind AudioTrack, whose Robolectric shadow plays nothing
 * and never reports a timestamp: frames play at the track's sample rate from play() on, a
 * blocking write waits while the track's buffer is full, and the timestamp gives the frames
 * played and when.
 */
package app.melvenor.companion.stubs

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class AudioOutput : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var startNs = 0L
    private var written = 0L

    private fun played(): Long =
        if (startNs == 0L) 0L else minOf(written, (System.nanoTime() - startNs) * track.sampleRate / 1_000_000_000L)

    @Implementation
    override fun play() { super.play(); if (startNs == 0L) startNs = System.nanoTime() }

    @Implementation
    fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val frames = size / track.channelCount
        val room = maxOf(track.bufferSizeInFrames, frames)
        while (blocking && startNs != 0L && written + frames - played() > room) Thread.sleep(1)
        written += frames
        return size
    }

    @Implementation
    fun native_get_timestamp(out: LongArray): Int {
        if (startNs == 0L) return AudioTrack.ERROR
        out[0] = played(); out[1] = System.nanoTime(); return AudioTrack.SUCCESS
    }
}
