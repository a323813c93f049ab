/*
 * Robolectric tests of the native touch-to-MIDI path. map() gives the bridge a mode B layout of
 * 100-pixel cells on one row, touch() sends finger MotionEvents to the activity, and sent() reads
 * the resulting messages from the first loopback device as decimal byte lists. The cases cover
 * taps and taps replayed from an intent, mono and corde lanes, slides that bend or restrike,
 * chords, gated cells, attack-only cells that hand their contact to the page, and the claim and
 * release tokens. Every touch is at y = 50, inside the single row, so x alone picks the cell.
 */
package app.melvenor.companion

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

class NativeTouchMidiTest : AppTest() {
    /** Mode B on the loopback device with cells 100 px wide on one row; each cell is [note, lane, channel, attackOnly, hex, chord, polygon, gateMs]. */
    private fun map(vararg cells: JSONArray, slide: Boolean = false, poly: String = "poly") {
        // Sending 254 opens the output port, and the poll drains that packet so sent() later reads
        // only touch messages.
        midi.touchMode("B"); midi.send("0:out:0", "254"); midiHost.devices()[0].received.poll(3, TimeUnit.SECONDS)
        // The port is selected, the looper is run, and a second selection must then report true.
        midi.touchSelectPort("0:out:0"); idle(); assertTrue(midi.touchSelectPort("0:out:0"))
        // Each cell row starts with its rectangle left, top, right, bottom, so cell i spans x from
        // i*100 to i*100+100 and y from 0 to 100; the cell's own fields follow.
        val m = JSONObject().put("enabled", true).put("generation", 1).put("scale", 1).put("width", act.web.width)
            .put("height", act.web.height).put("channel", 0).put("velocity", 100).put("slide", slide).put("polyMode", poly)
            .put("cells", JSONArray(cells.mapIndexed { i, c -> JSONArray().put(i * 100).put(0).put(i * 100 + 100).put(100).apply { for (k in 0 until c.length()) put(c.get(k)) } }))
        assertTrue(midi.touchMap(m.toString()))
    }
    /**
     * Later fields keep their place because null becomes JSONObject.NULL; cell(62, 0, 0, false,
     * false, null, null, 30) thus sets only gateMs to 30.
     */
    private fun cell(note: Int, lane: Int = 0, vararg rest: Any?) = JSONArray().put(note).put(lane).apply { rest.forEach { put(it ?: JSONObject.NULL) } }
    /**
     * Down time of the current gesture, carried by every later event of it.
     */
    private var down = 0L
    /**
     * Pointer ids follow the order of xs, and index is shifted into the action's pointer-index
     * bits for POINTER_DOWN and POINTER_UP.
     */
    private fun touch(action: Int, vararg xs: Float, index: Int = 0) {
        if (action == MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis()
        val pp = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val pc = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 50f } }
        act.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action or (index shl 8), xs.size, pp, pc, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }
    /**
     * Bytes are read as unsigned decimals, and the !! makes a message that is missing for three
     * seconds fail the test.
     */
    private fun sent(n: Int) = (1..n).map { midiHost.devices()[0].received.poll(3, TimeUnit.SECONDS)!!.joinToString(",") { (it.toInt() and 255).toString() } }
    /**
     * True when nothing arrives within 100 ms.
     */
    private val none get() = midiHost.devices()[0].received.poll(100, TimeUnit.MILLISECONDS) == null

    @Test fun tapOnACellPlaysItsNoteAndReplayTapsIt() {
        map(cell(60), cell(62))
        touch(MotionEvent.ACTION_DOWN, 150f); touch(MotionEvent.ACTION_UP, 150f)
        // Only the cell under x = 150 (note 62) plays, at the mapped velocity 100, then a note-off
        // at velocity 0.
        assertEquals(listOf("144,62,100", "128,62,0"), sent(2))
        assertEquals(1, JSONObject(midi.touchStats()).getJSONObject("B").getJSONObject("eventToSend").getInt("n"))
        // Two replayed taps at (50, 50), the first cell, 20 ms apart; advancing the looper 100 ms
        // runs both.
        controller.newIntent(Intent().putExtra("replayCount", 2).putExtra("replayX", 50.0).putExtra("replayY", 50.0).putExtra("replayGapMs", 20L))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("144,60,100", "128,60,0", "144,60,100", "128,60,0"), sent(4))
    }

    @Test fun monoLaneRestartsAndFallsBackToTheOlderContact() {
        map(cell(60), cell(62), poly = "mono")
        touch(MotionEvent.ACTION_DOWN, 50f); touch(MotionEvent.ACTION_POINTER_DOWN, 50f, 150f, index = 1)
        touch(MotionEvent.ACTION_POINTER_UP, 50f, 150f, index = 1)
        // The second finger in the mono lane ends note 60 before playing 62, and when it lifts,
        // the still-held older contact strikes 60 again.
        assertEquals(listOf("144,60,100", "128,60,0", "144,62,100", "128,62,0", "144,60,100"), sent(5))
    }

    @Test fun cordeLaneBendsWithinTwoSemitonesWhenSliding() {
        map(cell(60), cell(62), slide = true, poly = "corde")
        touch(MotionEvent.ACTION_DOWN, 50f); touch(MotionEvent.ACTION_POINTER_DOWN, 50f, 150f, index = 1)
        touch(MotionEvent.ACTION_POINTER_UP, 50f, 150f, index = 1); touch(MotionEvent.ACTION_UP, 50f)
        // +2 semitones is 16384, clamped to 16383; back to the first note is the centre.
        assertEquals(listOf("144,60,100", "224,127,127", "224,0,64", "128,60,0", "224,0,64"), sent(5))
    }

    @Test fun slidingAcrossCellsBendsThenRestrikesBeyondTwoSemitones() {
        // Cells 60, 61 and 65: the slide to 61 is one semitone, and the slide to 65 is five
        // semitones from the struck note, beyond the two-semitone bend.
        map(cell(60), cell(61), cell(65), slide = true)
        touch(MotionEvent.ACTION_DOWN, 50f); touch(MotionEvent.ACTION_MOVE, 150f); touch(MotionEvent.ACTION_MOVE, 250f)
        // One semitone of two is 8192 + 4096 = 12288, sent LSB 0, MSB 96; before the restrike the
        // bend returns to centre 8192 (0, 64) and note 60 ends.
        assertEquals(listOf("144,60,100", "224,0,96", "224,0,64", "128,60,0", "144,65,100"), sent(5))
    }

    @Test fun chordsAndGatesAndTheirTokens() {
        // The first cell plays the chord 60, 64, 67 in place of its note, and the second has a 30
        // ms gate.
        map(cell(60, 0, 0, false, false, JSONArray(listOf(60, 64, 67))), cell(62, 0, 0, false, false, null, null, 30))
        touch(MotionEvent.ACTION_DOWN, 50f); touch(MotionEvent.ACTION_UP, 50f)
        assertEquals(listOf("144,60,100", "144,64,100", "144,67,100", "128,60,0", "128,64,0", "128,67,0"), sent(6))
        touch(MotionEvent.ACTION_DOWN, 150f)
        val token = midi.touchClaim(150.0, 50.0, 0.0, 0)
        assertTrue(token > 0 && midi.touchOwnsGate(token))
        touch(MotionEvent.ACTION_UP, 150f)
        // Lifting the finger leaves the gated note sounding, with no note-off yet.
        assertEquals(listOf("144,62,100"), sent(1)); assertTrue(none)
        // 40 ms of looper time passes the 30 ms gate, so the note-off goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        assertEquals(listOf("128,62,0"), sent(1))
        assertEquals(0, midi.touchClaim(150.0, 50.0, 0.0, 0))   // a contact is claimed once
    }

    @Test fun chordCellsAndBendsAreReleasedWhateverTheWay() {
        val chord = cell(60, 0, 0, false, false, JSONArray(listOf(60, 64, 67)))
        map(chord, cell(62), poly = "mono")   // a chord cell stays out of the mono lane
        touch(MotionEvent.ACTION_DOWN, 50f); touch(MotionEvent.ACTION_UP, 50f)
        assertEquals(listOf("144,60,100", "144,64,100", "144,67,100", "128,60,0", "128,64,0", "128,67,0"), sent(6))
        map(chord, cell(62))   // sliding off a chord cell releases the whole chord
        // sent(3) drains the chord's note-ons; the move then strikes 62 before the chord is
        // released.
        touch(MotionEvent.ACTION_DOWN, 50f); sent(3); touch(MotionEvent.ACTION_MOVE, 150f); touch(MotionEvent.ACTION_UP, 150f)
        assertEquals(listOf("144,62,100", "128,60,0", "128,64,0", "128,67,0", "128,62,0"), sent(5))
        map(cell(60), cell(61), slide = true)   // a cancel while bent recentres the channel
        touch(MotionEvent.ACTION_DOWN, 50f); touch(MotionEvent.ACTION_MOVE, 150f); touch(MotionEvent.ACTION_CANCEL, 150f)
        assertEquals(listOf("144,60,100", "224,0,96", "224,0,64", "128,60,0"), sent(4))
    }

    @Test fun attackOnlyCellsHandOffToThePageAndTokensRelease() {
        map(cell(60), cell(62, 0, 0, true))
        touch(MotionEvent.ACTION_DOWN, 50f)
        // A claim on the held normal note gives a token, and releasing that token sends the
        // note-off.
        val token = midi.touchClaim(50.0, 50.0, 0.0, 0)
        midi.touchRelease(token); idle()
        assertEquals(listOf("144,60,100", "128,60,0"), sent(2))
        touch(MotionEvent.ACTION_DOWN, 50f); sent(1)
        touch(MotionEvent.ACTION_POINTER_DOWN, 50f, 150f, index = 1)   // attack-only beside a held note
        assertTrue(none)
        // No note went out, and this claim gives Int.MIN_VALUE, unlike the positive token of a
        // held note or the 0 of an already-claimed contact.
        assertEquals(Int.MIN_VALUE, midi.touchClaim(150.0, 50.0, 0.0, 0))
    }
}
