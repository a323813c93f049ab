/*
 * Measures the output latency of a streaming stereo float AudioTrack and reports it as a
 * hand-built JSON string. run reads the device's native sample rate and burst size. For each of
 * two performance modes it builds a track, writes silence for about 1.5 s and derives latency
 * samples from AudioTimestamp. It appends the median under that mode's tag, or the exception
 * message if the mode fails, and stops and releases each track before trying the next mode.
 */
package app.melvenor.companion

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTimestamp
import android.media.AudioTrack
import java.util.Locale

object AudioProbe {
  // Latence d'une piste AudioTrack stéréo FLOAT. Returns latencyMs +
  // infos par mode (lowLatency / none).
  @Suppress("DEPRECATION")
  fun run(ctx: Context): String {
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val sr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: 48000
    val burst = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)?.toIntOrNull() ?: 192
    // With the fallback values, 192 * 1000 / 48000 gives "4.0".
    val burstMs = String.format(Locale.US, "%.1f", burst * 1000.0 / sr)
    val res = StringBuilder("{\"sr\":$sr,\"burst\":$burst,\"burstMs\":$burstMs")
    for ((tag, perf) in listOf("lowLatency" to AudioTrack.PERFORMANCE_MODE_LOW_LATENCY, "none" to AudioTrack.PERFORMANCE_MODE_NONE)) {
      try {
        val fmt = AudioFormat.Builder().setSampleRate(sr)
          .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
          .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
        val attr = AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_GAME)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val t = AudioTrack.Builder().setAudioAttributes(attr).setAudioFormat(fmt)
          .setPerformanceMode(perf)
          .setBufferSizeInBytes(burst * 2 * 4 * 2)
          .setTransferMode(AudioTrack.MODE_STREAM).build()
        t.setBufferSizeInFrames(burst * 2)
        t.play()
        // Écrit du silence et mesure la latence via timestamps pendant ~1.5 s
        val chunk = FloatArray(burst * 2)
        var written = 0L
        val lats = mutableListOf<Double>()
        val ts = AudioTimestamp()
        val end = System.nanoTime() + 1_500_000_000L
        while (System.nanoTime() < end) {
          val n = t.write(chunk, 0, chunk.size, AudioTrack.WRITE_BLOCKING)
          // write counts floats, so halving turns it into stereo frames.
          if (n > 0) written += n / 2
          // Samples are taken only once more than half a second of frames has been written.
          if (t.getTimestamp(ts) && written > sr / 2) {
            val playedAt = ts.framePosition
            val ageNs = System.nanoTime() - ts.nanoTime
            // Frames queued but not yet played, in ms, less the timestamp's age; e.g. 480 frames
            // at 48000 Hz is 10.0 ms, less 2 ms age gives 8.0.
            lats.add((written - playedAt) * 1000.0 / sr - ageNs / 1e6)
          }
        }
        lats.sort()
        // The upper-middle element serves as the median; -1 means no timestamp was usable.
        val med = if (lats.isEmpty()) -1.0 else lats[lats.size / 2]
        res.append(",\"$tag\":{\"latencyMs\":${String.format(Locale.US, "%.1f", med)},")
          .append("\"buffer\":${t.bufferSizeInFrames},\"perf\":${t.performanceMode}}")
        t.stop(); t.release()
      } catch (e: Exception) { res.append(",\"$tag\":\"${e.message}\"") }
    }
    res.append("}")
    return res.toString()
  }
}
