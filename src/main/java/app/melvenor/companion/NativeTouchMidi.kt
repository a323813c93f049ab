/*
 * Turns touch events into MIDI on the native side by hit-testing each pointer against a cell map
 * published as JSON. In mode B it sends note-on, note-off and pitch-bend itself; in mode A it only
 * records contacts in a 512-entry ring that script code later claims by position, phase and age. A
 * mode B contact the native path cannot follow is handed over as a transfer record. Per-pointer
 * arrays indexed by pointer id 0..31, per-note reference counts and per-lane state are shared by
 * motion, release, cancel and transfer. Latency samples for both modes go into ring buffers that
 * stats summarises.
 */
package app.melvenor.companion

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

class NativeTouchMidi(private val midi: MidiBridge) {
    /**
     * One playable area in map units, compared against touch coordinates divided by the map scale;
     * polygon holds flattened x,y pairs, and gateMs above zero makes the note a timed one.
     */
    data class Cell(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val note: Int,
        val lane: Int,
        val channel: Int,
        val attackOnly: Boolean,
        val hex: Boolean,
        val chord: IntArray?,
        val polygon: FloatArray?,
        val gateMs: Int,
    )

    /**
     * A published layout; width and height are in map units, so the view must measure width *
     * scale and height * scale pixels, within 3 px, before touches are hit-tested.
     */
    data class Map(
        val generation: Int,
        val scale: Float,
        val width: Float,
        val height: Float,
        val channel: Int,
        val velocity: Int,
        val slide: Boolean,
        val polyMode: String,
        val cells: Array<Cell>,
    )

    /**
     * Current map used for hit-testing; null stops native handling of new touches.
     */
    @Volatile private var map: Map? = null
    /**
     * Survives invalidate and setMode so transfer can still convert pixel positions to map units
     * after map is cleared.
     */
    @Volatile private var lastMap: Map? = null
    @Volatile private var mode = "off"
    private val owned = BooleanArray(32)
    private val notes = IntArray(32) { -1 }
    private val starts = IntArray(32) { -1 }
    private val channels = IntArray(32)
    private val xs = FloatArray(32)
    private val ys = FloatArray(32)
    private val eventNs = LongArray(32)
    private val enterNs = LongArray(32)
    /**
     * Reference count per channel * 128 + note, so overlapping contacts on one note produce a
     * single note-on and a single note-off.
     */
    private val refs = IntArray(16 * 128)
    private val message = ByteArray(3)
    /**
     * Index 0 holds mode A samples from sentByJs and index 1 mode B samples from record; each ring
     * keeps the last 32768 values and counts keeps the running total.
     */
    private val samples = Array(2) { LongArray(32768) }
    private val dispatch = Array(2) { LongArray(32768) }
    private val work = Array(2) { LongArray(32768) }
    private val counts = IntArray(2)
    private var failures = 0
    private var stale = 0
    private var backpressure = 0
    /**
     * Pointer id of a mode A contact waiting for script code to send its note-on, or -1.
     */
    @Volatile private var pendingA = -1
    /**
     * Next sequence number for the recent ring; a record's slot is its sequence modulo 512, and
     * the sequence doubles as the contact token.
     */
    @Volatile private var recentSeq = 0
    private var pendingEvent = 0L
    private var pendingEnter = 0L
    private var gestureDirect = false
    private val recentEvent = LongArray(512)
    private val recentEnter = LongArray(512)
    private val recentX = FloatArray(512)
    private val recentY = FloatArray(512)
    private val recentOwner = BooleanArray(512)
    private val recentTransfer = BooleanArray(512)
    private val recentClaimed = BooleanArray(512)
    private val recentId = IntArray(512)
    private val recentPhase = IntArray(512)
    private val recentToken = IntArray(512)
    private val recentGate = BooleanArray(512)
    private val ownedToken = IntArray(32) { -1 }
    /**
     * 0 plays independently, 1 shares mono lane 0, 2 shares a per-cell lane; lanes and order pick
     * which contact sounds in a shared lane.
     */
    private val modes = IntArray(32)
    private val lanes = IntArray(32)
    private val order = LongArray(32)
    private var orderSeq = 0L
    /**
     * laneStart is the note actually sounding and laneNote the note currently targeted, which
     * differ while a pitch bend covers the gap.
     */
    private val laneNote = IntArray(32) { -1 }
    private val laneStart = IntArray(32) { -1 }
    private val laneChannel = IntArray(32)
    private val laneSlide = BooleanArray(32)
    private val activeCell = arrayOfNulls<Cell>(32)
    private val wasSlide = BooleanArray(32)
    private val attackOnly = BooleanArray(32)
    private val chords = arrayOfNulls<IntArray>(32)
    private val gateHandler = Handler(Looper.getMainLooper())
    /**
     * 128 slots for timed notes, -1 meaning free; each slot's note-off is sent directly and
     * bypasses refs.
     */
    private val gateNotes = IntArray(128) { -1 }
    private val gateChannels = IntArray(128)
    /**
     * Prebuilt runnables, one per gate slot, posted to the main looper so scheduling a gate
     * allocates nothing.
     */
    private val gateTasks = Array(128) { index ->
        Runnable {
            if (gateNotes[index] >= 0) {
                send(0x80 or gateChannels[index], gateNotes[index], 0)
                gateNotes[index] = -1
            }
        }
    }

    fun getMode(): String = mode

    /**
     * Uses the uptime clock that MotionEvent timestamps use, so differences with event times are
     * meaningful; before API 35 the resolution is whole milliseconds.
     */
    private fun now() = if (Build.VERSION.SDK_INT >= 35) SystemClock.uptimeNanos()
    else SystemClock.uptimeMillis() * 1_000_000L

    @Throws(JSONException::class)
    fun publish(json: String) {
        // Each cell is an array: left, top, right, bottom, note, lane, channel, attackOnly, hex,
        // chord, polygon, gateMs. Missing optional entries fall back to lane 0, the map channel,
        // false, no chord, no polygon and no gate. Lane is clamped to 0..29, so lane + 1 never
        // exceeds the 32 lane slots.
        val value = JSONObject(json)
        if (!value.optBoolean("enabled")) {
            map = null
            return
        }
        val array = value.getJSONArray("cells")
        // At most 4096 cells, 16 chord notes and 512 polygon floats are kept; longer arrays are
        // truncated.
        val cells = Array(array.length().coerceAtMost(4096)) { index ->
            val item = array.getJSONArray(index)
            Cell(
                item.getDouble(0).toFloat(),
                item.getDouble(1).toFloat(),
                item.getDouble(2).toFloat(),
                item.getDouble(3).toFloat(),
                item.getInt(4).coerceIn(0, 127),
                item.optInt(5).coerceIn(0, 29),
                item.optInt(6, value.getInt("channel")).coerceIn(0, 15),
                item.optBoolean(7, false),
                item.optBoolean(8, false),
                item.optJSONArray(9)?.let { chord -> IntArray(chord.length().coerceAtMost(16)) { chord.getInt(it).coerceIn(0, 127) } },
                item.optJSONArray(10)?.let { polygon -> FloatArray(polygon.length().coerceAtMost(512)) { polygon.getDouble(it).toFloat() } },
                item.optInt(11).coerceIn(0, 1000),
            )
        }
        val next = Map(
            value.getInt("generation"),
            value.getDouble("scale").toFloat(),
            value.getDouble("width").toFloat(),
            value.getDouble("height").toFloat(),
            value.getInt("channel").coerceIn(0, 15),
            value.getInt("velocity").coerceIn(1, 127),
            value.optBoolean("slide"),
            value.optString("polyMode", "poly"),
            cells,
        )
        lastMap = next
        map = next
    }

    fun invalidate() { map = null }
    /**
     * Any value other than "A" or "B" selects "off"; the map is dropped in every case, so a fresh
     * publish is needed before touches are hit-tested again.
     */
    fun setMode(value: String) { mode = when (value) { "A", "B" -> value; else -> "off" }; map = null }

    /**
     * Refuses to overwrite a record that is still unclaimed, so when the ring is full the contact
     * is dropped and recentSeq does not advance. The stored token is the sequence number before
     * the increment, and callers set recentOwner afterwards.
     */
    private fun contact(id: Int, value: Map, phase: Int, transfer: Boolean) {
        val slot = recentSeq % 512
        if (recentEvent[slot] != 0L && !recentClaimed[slot]) return
        recentEvent[slot] = eventNs[id]; recentEnter[slot] = enterNs[id]; recentOwner[slot] = false
        recentClaimed[slot] = false; recentId[slot] = id; recentX[slot] = xs[id] / value.scale
        recentY[slot] = ys[id] / value.scale; recentPhase[slot] = phase; recentTransfer[slot] = transfer
        recentToken[slot] = recentSeq; recentSeq++; recentGate[slot] = false
    }

    /**
     * Does nothing unless some pointer is owned natively. It writes a transfer record for the
     * given phase, then drops native ownership of every pointer and clears refs and lane state; it
     * sends no MIDI itself.
     */
    private fun transfer(e: MotionEvent, id: Int, phase: Int, dx: Float, dy: Float) {
        if (!owned.any { it }) return
        val value = lastMap ?: return
        val index = e.findPointerIndex(id)
        if (index < 0) return
        xs[id] = e.getX(index) + dx; ys[id] = e.getY(index) + dy; eventNs[id] = if (Build.VERSION.SDK_INT >= 34) e.eventTimeNanos else e.eventTime * 1_000_000L
        enterNs[id] = now(); contact(id, value, phase, true)
        owned.fill(false); refs.fill(0); laneStart.fill(-1); laneNote.fill(-1)
    }

    /**
     * Cells are tested in array order and the first match wins, so earlier cells take priority
     * where they overlap; bounding boxes include left and top edges but exclude right and bottom.
     */
    private fun hit(value: Map, x: Float, y: Float): Cell? = value.cells.firstOrNull { cell ->
        x >= cell.left && x < cell.right && y >= cell.top && y < cell.bottom &&
        // Hexagonal cells exclude the corners of their bounding box.
        (!cell.hex || run {
            val u = (x - cell.left) / (cell.right - cell.left); val v = (y - cell.top) / (cell.bottom - cell.top)
            // Cuts four triangles so the left and right points sit at v = .5; e.g. u = .1, v = .9
            // gives |.4| > .5 - .3 = .2, so that point is outside.
            !((u < .25f && abs(v - .5f) > .5f + (u - .25f) * 2f) || (u > .75f && abs(v - .5f) > .5f - (u - .75f) * 2f))
        }) &&
        // Even-odd ray casting test against the optional polygon outline.
        (cell.polygon == null || run {
            // j starts at the last x,y pair so the first edge closes the outline.
            var inside = false; var j = cell.polygon.size - 2
            var i = 0
            while (i + 1 < cell.polygon.size) {
                if ((cell.polygon[i + 1] > y) != (cell.polygon[j + 1] > y) && x < (cell.polygon[j] - cell.polygon[i]) * (y - cell.polygon[i + 1]) / (cell.polygon[j + 1] - cell.polygon[i + 1]) + cell.polygon[i]) inside = !inside
                j = i; i += 2
            }
            inside
        })
    }

    /**
     * Reuses one 3-byte buffer for every message and counts each send the bridge reports as
     * failed.
     */
    private fun send(status: Int, d1: Int, d2: Int): Boolean {
        message[0] = status.toByte(); message[1] = d1.toByte(); message[2] = d2.toByte()
        return midi.sendTouch(message).also { if (!it) failures++ }
    }

    private fun on(note: Int, channel: Int, velocity: Int) { val key = channel * 128 + note; if (refs[key]++ == 0) send(0x90 or channel, note, velocity) }
    /**
     * A negative note is ignored, which is why gated contacts can store starts = -1 and release
     * sends nothing for them.
     */
    private fun off(note: Int, channel: Int) { if (note < 0) return; val key = channel * 128 + note; if (refs[key] > 0 && --refs[key] == 0) send(0x80 or channel, note, 0) }

    /**
     * The winner is the owned lane contact with the highest order, i.e. the most recently placed.
     * With no winner the sounding note stops and a sliding lane's bend returns to centre (LSB 0,
     * MSB 64 = 8192). An idle lane takes its channel and slide setting from the winner.
     */
    private fun applyLane(lane: Int, velocity: Int = 100) {
        var winner = -1
        for (id in 0 until 32) if (owned[id] && modes[id] > 0 && lanes[id] == lane && (winner < 0 || order[id] > order[winner])) winner = id
        val channel = laneChannel[lane]
        if (winner < 0) {
            off(laneStart[lane], channel); if (laneSlide[lane]) send(0xe0 or channel, 0, 64); laneStart[lane] = -1; laneNote[lane] = -1; return
        }
        val note = notes[winner]
        if (laneStart[lane] < 0) { laneChannel[lane] = channels[winner]; laneSlide[lane] = wasSlide[winner]; laneStart[lane] = note; on(note, channels[winner], velocity) }
        else if (laneNote[lane] != note) {
            // Mono mode retriggers: note-off of the old note, then note-on of the new one.
            if (modes[winner] == 1) { off(laneStart[lane], channel); on(note, channel, velocity); laneStart[lane] = note }
            else if (laneSlide[lane]) {
                val semitones = note - laneStart[lane]
                // Bends 4096 per semitone around 8192; +1 gives 12288 (LSB 0, MSB 96), and +2
                // gives 16384, clamped to 16383.
                if (abs(semitones) <= 2) { val bend = (8192 + semitones * 4096).coerceIn(0, 16383); send(0xe0 or channel, bend and 127, bend shr 7) }
                else { send(0xe0 or channel, 0, 64); off(laneStart[lane], channel); on(note, channel, velocity); laneStart[lane] = note }
            } else { val old = laneStart[lane]; on(note, channel, velocity); off(old, channel); laneStart[lane] = note }
        }
        laneNote[lane] = note
    }

    /**
     * A lane contact gives up its lane first so applyLane can fall back to an earlier held contact
     * in that lane. Other contacts stop their chord or start note and re-centre a bend they slid.
     * Gated notes are left to their timers.
     */
    private fun release(id: Int) { if (owned[id] && modes[id] > 0) { owned[id] = false; applyLane(lanes[id]) } else if (owned[id]) { val chord = chords[id]; if (chord != null) chord.forEach { off(it, channels[id]) } else off(starts[id], channels[id]); if (wasSlide[id]) send(0xe0 or channels[id], 0, 64) }; owned[id] = false; notes[id] = -1; starts[id] = -1; chords[id] = null }

    fun releaseContact(token: Int) {
        // Decodes token = record * 32 + id + 1; e.g. 163 gives id 162 % 32 = 2 and record 162 / 32
        // = 5. It only releases if the pointer is still held by that same record, so a stale token
        // cannot stop a newer contact.
        if (token <= 0) return; val id = (token - 1) % 32; val token32 = (token - 1) / 32
        if (owned[id] && ownedToken[id] == token32) release(id)
    }

    fun ownsGate(token: Int): Boolean {
        // True only while the record is still in its ring slot, is owned natively and started a
        // timed note.
        if (token <= 0) return false; val token32 = (token - 1) / 32; val slot = token32 % 512
        return recentToken[slot] == token32 && recentOwner[slot] && recentGate[slot]
    }

    fun cancel(clearMeasurement: Boolean = true, clearGates: Boolean = true) {
        // Re-centres bends first, while owned still marks which contacts slid. Every counted note
        // gets one note-off, however high its count.
        for (id in owned.indices) if (owned[id] && modes[id] == 0 && wasSlide[id]) send(0xe0 or channels[id], 0, 64)
        owned.fill(false); for (i in refs.indices) if (refs[i] > 0) { send(0x80 or (i / 128), i % 128, 0); refs[i] = 0 }
        for (lane in laneStart.indices) if (laneStart[lane] >= 0 && laneSlide[lane]) send(0xe0 or laneChannel[lane], 0, 64)
        notes.fill(-1); starts.fill(-1); laneStart.fill(-1); laneNote.fill(-1)
        // Pending gate timers are removed before their note-offs are sent now, so a timer cannot
        // send a second note-off later.
        if (clearGates) gateNotes.indices.forEach { index -> if (gateNotes[index] >= 0) { gateHandler.removeCallbacks(gateTasks[index]); finishGate(index) } }
        if (clearMeasurement) pendingA = -1
    }

    private fun finishGate(index: Int) {
        if (gateNotes[index] >= 0) { send(0x80 or gateChannels[index], gateNotes[index], 0); gateNotes[index] = -1 }
    }

    /**
     * One counter increment per sample; all three rings write at the same index. Sample is event
     * to end, dispatch is event to motion entry, work is the send duration.
     */
    private fun record(kind: Int, id: Int, before: Long, end: Long) { samples[kind][counts[kind]++ % samples[kind].size] = end - eventNs[id]; dispatch[kind][(counts[kind] - 1) % dispatch[kind].size] = enterNs[id] - eventNs[id]; work[kind][(counts[kind] - 1) % work[kind].size] = end - before }

    fun motion(e: MotionEvent, width: Int, height: Int, dx: Float = 0f, dy: Float = 0f) {
        // A new gesture stops all native notes but keeps gates and any pending mode A measurement,
        // and allows direct handling again until a transfer clears gestureDirect.
        val entry = now(); if (e.actionMasked == MotionEvent.ACTION_DOWN) { cancel(false, false); gestureDirect = true }
        if (e.actionMasked == MotionEvent.ACTION_CANCEL) { cancel(); return }
        val value = map; val down = e.actionMasked == MotionEvent.ACTION_DOWN || e.actionMasked == MotionEvent.ACTION_POINTER_DOWN
        val up = e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_POINTER_UP
        if (down) {
            val index = e.actionIndex; val id = e.getPointerId(index); if (id !in 0 until 32) return; release(id)
            // dx and dy move event coordinates into the view's frame; event time is in
            // milliseconds before API 34.
            xs[id] = e.getX(index) + dx; ys[id] = e.getY(index) + dy; eventNs[id] = if (Build.VERSION.SDK_INT >= 34) e.eventTimeNanos else e.eventTime * 1_000_000L; enterNs[id] = entry
            // E.g. a 1080 px wide view fits a 360-unit map at scale 3, but not a 1084 px view.
            val valid = value != null && midi.touchReady() && abs(width - value.width * value.scale) <= 3f && abs(height - value.height * value.scale) <= 3f
            // Only finger touches are hit-tested; other tool types get no candidate, which sends
            // the touch to transfer in mode B.
            val candidate = if (valid && e.getToolType(index) == MotionEvent.TOOL_TYPE_FINGER) hit(value!!, xs[id] / value.scale, ys[id] / value.scale) else null
            val slot = recentSeq % 512; val nextSlot = (recentSeq + 1) % 512
            // Both this slot and the next must be empty or claimed; otherwise the touch counts as
            // backpressure.
            val recentFree = (recentEvent[slot] == 0L || recentClaimed[slot]) && (recentEvent[nextSlot] == 0L || recentClaimed[nextSlot])
            if (!valid && value != null) stale++
            if (mode == "B" && (
                !gestureDirect || candidate == null || !recentFree ||
                owned.indices.any { owned[it] && (attackOnly[it] || candidate.attackOnly) }
            )) {
                // Ends direct handling for the rest of the gesture. When no pointer is owned,
                // transfer records nothing, but direct handling still stops.
                if (!recentFree) backpressure++
                transfer(e, id, 0, dx, dy); gestureDirect = false; return
            }
            if (value == null || candidate == null || mode == "off") return
            if (!recentFree) { backpressure++; return }
            // In mode B a timed cell needs a free gate slot; without one the touch is dropped and
            // direct handling ends.
            val gate = if (candidate.gateMs > 0) gateNotes.indexOf(-1) else -1
            if (mode == "B" && candidate.gateMs > 0 && gate < 0) { gestureDirect = false; return }
            contact(id, value, 0, false)
            // Mode A stops here, leaving only the recorded contact for claim.
            if (mode != "B") return
            // The slot computed above is still the one contact just wrote, because recentFree
            // guaranteed it was writable.
            owned[id] = true; ownedToken[id] = recentToken[slot]; recentOwner[slot] = true; activeCell[id] = candidate; wasSlide[id] = value.slide && !candidate.attackOnly; notes[id] = candidate.note; starts[id] = candidate.note; channels[id] = candidate.channel; attackOnly[id] = candidate.attackOnly
            // Attack-only and chord cells never share a lane. Mono puts every contact in lane 0,
            // while "corde" uses cell lane + 1 (at most 30), so lane 0 stays free for mono.
            val laneMode = if (candidate.attackOnly || candidate.chord != null) 0 else when (value.polyMode) { "mono" -> 1; "corde" -> 2; else -> 0 }; modes[id] = laneMode; lanes[id] = if (modes[id] == 1) 0 else candidate.lane + 1; order[id] = ++orderSeq
            val before = now(); if (candidate.gateMs > 0) {
                // Gated notes skip refs and clear starts, so only the timer ends them; recentGate
                // lets ownsGate report the contact.
                starts[id] = -1; recentGate[slot] = true; gateNotes[gate] = candidate.note; gateChannels[gate] = candidate.channel
                send(0x90 or candidate.channel, candidate.note, value.velocity); gateHandler.postDelayed(gateTasks[gate], candidate.gateMs.toLong())
            } else if (candidate.chord != null) { chords[id] = candidate.chord; candidate.chord.forEach { on(it, candidate.channel, value.velocity) } }
            else if (modes[id] > 0) applyLane(lanes[id], value.velocity)
            else on(candidate.note, channels[id], value.velocity)
            // Measures mode B: event time to after the MIDI send.
            record(1, id, before, now())
        } else if (up) {
            val id = e.getPointerId(e.actionIndex); if (id in 0 until 32) release(id)
        } else if (e.actionMasked == MotionEvent.ACTION_MOVE) {
            for (index in 0 until e.pointerCount) {
                val id = e.getPointerId(index)
                // Any change at all in an attack-only contact's position hands the gesture over.
                if (id in 0 until 32 && owned[id] && attackOnly[id] && (xs[id] != e.getX(index) + dx || ys[id] != e.getY(index) + dy)) {
                    transfer(e, id, 2, dx, dy); gestureDirect = false; return
                }
            }
            // With no current map, any owned pointer that moves is handed over, using lastMap for
            // coordinates.
            if (value == null) {
                for (index in 0 until e.pointerCount) {
                    val id = e.getPointerId(index)
                    if (id in 0 until 32 && owned[id] && (xs[id] != e.getX(index) + dx || ys[id] != e.getY(index) + dy)) {
                        transfer(e, id, 2, dx, dy); gestureDirect = false; return
                    }
                }
                return
            }
            for (index in 0 until e.pointerCount) {
                val id = e.getPointerId(index); if (id !in 0 until 32 || !owned[id]) continue
                xs[id] = e.getX(index) + dx; ys[id] = e.getY(index) + dy; val x = xs[id] / value.scale; val y = ys[id] / value.scale
                // Stays put while inside the previous cell's bounding box; hex and polygon shapes
                // are ignored here, so box corners keep the old cell.
                val oldCell = activeCell[id]; if (oldCell != null && x >= oldCell.left && x < oldCell.right && y >= oldCell.top && y < oldCell.bottom) continue
                val candidate = hit(value, x, y)
                if (candidate == null) { transfer(e, id, 2, dx, dy); gestureDirect = false; return }
                // A native contact cannot move into an attack-only cell or onto another channel,
                // so both hand the gesture over.
                if (candidate.attackOnly || candidate.channel != channels[id]) { transfer(e, id, 2, dx, dy); gestureDirect = false; return }
                activeCell[id] = candidate
                if (candidate.note == notes[id]) continue
                if (modes[id] > 0) {
                    // Leaving a per-cell lane lets the old lane fall back to another contact or go
                    // silent, then the contact becomes the newest in its new lane.
                    if (modes[id] == 2 && lanes[id] != candidate.lane + 1) { val old = lanes[id]; owned[id] = false; applyLane(old); owned[id] = true; lanes[id] = candidate.lane + 1; order[id] = ++orderSeq }
                    notes[id] = candidate.note; applyLane(lanes[id], value.velocity)
                } else if (value.slide) {
                    // Measured from the sounding note, not the previous cell, so the bend stays
                    // relative to where the note began.
                    val semitones = candidate.note - starts[id]
                    if (abs(semitones) <= 2) { val bend = (8192 + semitones * 4096).coerceIn(0, 16383); send(0xe0 or channels[id], bend and 127, bend shr 7) }
                    else { send(0xe0 or channels[id], 0, 64); chords[id]?.forEach { off(it, channels[id]) } ?: off(starts[id], channels[id]); chords[id] = null; starts[id] = candidate.note; on(candidate.note, channels[id], value.velocity) }
                    notes[id] = candidate.note
                } else { val old = starts[id]; on(candidate.note, channels[id], value.velocity); chords[id]?.forEach { off(it, channels[id]) } ?: off(old, channels[id]); chords[id] = null; starts[id] = candidate.note; notes[id] = candidate.note }
            }
        }
    }

    // Owned contacts return token * 32 + pointer id + 1; pending mode A contacts return -(pointer id + 1).
    fun claim(x: Float, y: Float, ageMs: Double, phase: Int): Int {
        // Looks for the unclaimed record with the same phase, within 4 map units on each axis,
        // whose event time is nearest now - ageMs, and at most 80 ms from it. The chosen record is
        // marked claimed even when 0 is returned. Transfer records return Int.MIN_VALUE.
        val target = now() - (ageMs.coerceIn(0.0, 86_400_000.0) * 1_000_000).toLong(); var best = -1; var distance = 80_000_000L
        for (i in 0 until recentSeq.coerceAtMost(512)) if (!recentClaimed[i] && recentPhase[i] == phase && !(abs(recentX[i] - x) >= 4f) && !(abs(recentY[i] - y) >= 4f)) { val d = abs(recentEvent[i] - target); if (d < distance) { distance = d; best = i } }
        if (best < 0) return 0; recentClaimed[best] = true; if (recentTransfer[best]) return Int.MIN_VALUE; if (recentOwner[best]) return recentToken[best] * 32 + recentId[best] + 1; val value = map
        // In mode A the claim becomes the pending measurement only if the point still hits a cell;
        // e.g. pointer 2 returns -3.
        if (mode == "A" && value != null && hit(value, x, y) != null) { pendingA = recentId[best]; pendingEvent = recentEvent[best]; pendingEnter = recentEnter[best]; return -(pendingA + 1) }
        return 0
    }

    /**
     * Completes a mode A sample on the first note-on status byte (0x9n) while a claim is pending;
     * before should come from clockNow so both ends share a clock.
     */
    fun sentByJs(bytes: ByteArray, before: Long) { if (pendingA >= 0 && bytes.size >= 3 && (bytes[0].toInt() and 0xf0) == 0x90) { pendingA = -1; val end = now(); samples[0][counts[0]++ % samples[0].size] = end - pendingEvent; dispatch[0][(counts[0] - 1) % dispatch[0].size] = pendingEnter - pendingEvent; work[0][(counts[0] - 1) % work[0].size] = end - before } }
    fun clockNow() = now()
    fun resetStats() { counts.fill(0); failures = 0; stale = 0; backpressure = 0 }
    /**
     * Also empties the recent ring and restarts tokens at 0, so claims from the old document find
     * nothing.
     */
    fun newDocument() { invalidate(); cancel(); recentEvent.fill(0); recentClaimed.fill(false); recentSeq = 0 }

    @Throws(JSONException::class)
    private fun summary(values: LongArray, count: Int) = if (count == 0) JSONObject().put("n", 0) else {
        // Sorts a copy of the retained values, at most the last 32768, and reports milliseconds.
        val buffer = values.copyOf(count.coerceAtMost(values.size)); buffer.sort()
        // Takes index floor((n - 1) * q); with 101 values p95 is index 95 and p(1.0) is the
        // maximum.
        fun p(q: Double) = buffer[((buffer.size - 1) * q).toInt()].toDouble() / 1_000_000
        JSONObject().put("n", count).put("retained", buffer.size).put("median", p(.5)).put("p95", p(.95)).put("p99", p(.99)).put("jitterP99MinusMedian", p(.99) - p(.5)).put("max", p(1.0))
    }

    @Throws(JSONException::class)
    fun stats(): String = JSONObject()
        .put("mode", mode).put("mappedCells", map?.cells?.size ?: 0).put("generation", map?.generation ?: 0)
        .put("ready", midi.touchReady()).put("failures", failures).put("backpressure", backpressure).put("stale", stale).put("owned", owned.count { it }).put(
            "pendingGates",
            gateNotes.count { it >= 0 },
        ).put("eventPrecision", if (Build.VERSION.SDK_INT >= 35) "nanoseconds" else "milliseconds")
        .also { json -> listOf("A", "B").forEachIndexed { index, name -> json.put(name, JSONObject().put("eventToSend", summary(samples[index], counts[index])).put("eventToDispatch", summary(dispatch[index], counts[index])).put("sendCall", summary(work[index], counts[index]))) } }.toString()
}
