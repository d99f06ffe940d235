package app.tether.helper

import java.util.ArrayDeque
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Echoes each decoded down note back after [delayMs], and plays a beacon (a fixed note cycle) on the
 * up side: first once the line is live or [FIRST_WAIT_MS] has passed, then again while the line is
 * dead (every [deafEveryMs]) or after [beaconEveryMs] without activity.
 *
 * The beacon is [beaconOk] while this responder vouches for the call, [beaconUnproven] otherwise.
 * Seeing [ack] as the latest debounced down notes sets [acked].
 */
class EchoResponder(
  val rate: Int,
  val d: DoubleArray,           // tone id → Hz
  val noteMs: Int,              // length of one beacon note
  val delayMs: Long,            // echo delay after a decoded down note
  val beaconOk: IntArray,       // the beacon played while vouching
  val beaconUnproven: IntArray, // the beacon played while not vouching
  val ack: IntArray,            // the down sequence that sets acked
  val beaconEveryMs: Long,      // repeat cadence when nothing else is happening
  // Only a proven responder can vouch, and so play beaconOk.
  val proven: Boolean,
  val dbfs: Double = -14.0,     // up-beacon level
  val deafEveryMs: Long = DEAF_EVERY_MS, // repeat cadence while the down line is dead
) {
  // State shared between onDownFrame / next and the state() reads; every access is under the monitor.
  private val decider = AirFeatures.NoteDecider(0)
  private val queue = ArrayDeque<LongArray>()      // {playAtMs, note}
  private val beaconLeft = ArrayDeque<Int>()       // tones of the current beacon not yet played
  var frames = 0L
    private set
  var zeros = 0L
    private set
  var heardMs = 0L
    private set
  var echoedMs = 0L
    private set
  var beacons = 0
    private set
  private val recent = ArrayList<Int>()            // debounced down notes, newest last
  var acked = false
    private set
  private var runNote = -1
  private var runLen = 0
  private var phase = 0.0
  private var prev = -1                            // last note synthesized without a closing ramp
  private val amp = 32767 * 10.0.pow(dbfs / 20)
  private var startMs = -1L                        // the session's START time (set on first next)
  private var lastUMs = -1L                        // last decoded down note
  private var lastBeaconEndMs = -1L                // when the last beacon finished playing
  private var lastLiveMs = -1L
  private var lastDeadMs = -1L                     // last moment the line was seen dead
  private var firstBeacon = false
  private var deafSaid = false
  var okBeacons = 0                                // beacons flashed while vouching
    private set

  @Synchronized fun onDownFrame(f: AirFeatures.Frame) {
    frames++
    if (f.zero) zeros++ else lastLiveMs = f.t
    val b = decider.decide(f)
    if (b >= 0) {
      // Each decoded frame counts as one 20 ms bin. The same bin size sets MAX_BACKLOG and the
      // note length in startBeacon.
      heardMs += AirFeatures.FRAME_MS
      // A cut-off beacon does not set lastBeaconEndMs, so the idle cadence runs from this note
      // instead.
      lastUMs = f.t; beaconLeft.clear()              // PARTNER has the floor: our beacon waits
      queue.addLast(longArrayOf(f.t + delayMs, b.toLong()))
      while (queue.size > MAX_BACKLOG) queue.removeFirst()      // bounded: a stuck path can't pile up
    }
    // A run is committed only when the note changes. Its final run waits for the next differing
    // frame.
    if (b == runNote) { runLen++ } else {
      if (runNote >= 0 && runLen >= MIN_RUN &&
        (recent.lastOrNull() != runNote)) {            // collapse repeats: one run = one entry
        recent.add(runNote)
        while (recent.size > 32) recent.removeAt(0)  // bounded scan
        if (!acked && recent.size >= ack.size &&
          recent.subList(recent.size - ack.size, recent.size) == ack.toList()) acked = true
      }
      runNote = b; runLen = if (b >= 0) 1 else 0
    }
  }

  @Synchronized fun downLive(nowMs: Long): Boolean = lastLiveMs >= 0 && nowMs - lastLiveMs <= LIVE_MS

  // Vouch only when proven, the down line is live, and it has not been seen dead since the last
  // decoded note (or the start).
  @Synchronized fun vouches(nowMs: Long): Boolean =
    proven && downLive(nowMs) && lastDeadMs < maxOf(lastUMs, startMs)

  private fun startBeacon(nowMs: Long) {
    beaconLeft.clear()
    val vouching = vouches(nowMs)
    val cycle = if (vouching) beaconOk else beaconUnproven
    // This is the number of 20 ms chunks per tone. For example, noteMs 120 gives 6, so 12 tones
    // take 72 chunks, about 1.44 s.
    val len = maxOf(1, noteMs / 20)
    for (fr in cycle) repeat(len) { beaconLeft.addLast(fr) }
    beacons++
    if (vouching) okBeacons++
  }

  @Synchronized fun next(n: Int, nowMs: Long): ShortArray {
    if (startMs < 0) startMs = nowMs
    val live = downLive(nowMs)
    // Dead means not live, and either a live frame was seen before or LIVE_MS has passed since
    // start with none. In the first second without frames the line is neither live nor dead.
    val dead = !live && (lastLiveMs >= 0 || nowMs - startMs > LIVE_MS)
    if (dead) lastDeadMs = nowMs
    if (live) deafSaid = false
    var note = -1
    val p = queue.peekFirst()
    // A due echo always takes this chunk ahead of any beacon tone. An echo within SLACK_MS of now
    // counts as due.
    if (p != null && p[0] <= nowMs + SLACK_MS) { queue.removeFirst(); note = p[1].toInt(); echoedMs += 20 }
    else if (beaconLeft.isNotEmpty()) {
      note = beaconLeft.removeFirst()
      if (beaconLeft.isEmpty()) lastBeaconEndMs = nowMs
    } else if (!firstBeacon) {
      // The first beacon waits for a live line or FIRST_WAIT_MS, whichever comes first.
      if (live || nowMs - startMs >= FIRST_WAIT_MS) {
        firstBeacon = true
        // Marks the deaf beacon as already played, so the dead branch waits deafEveryMs before
        // repeating it.
        if (!live) deafSaid = true
        startBeacon(nowMs)
        note = beaconLeft.removeFirst()
      }
    } else if (dead && (!deafSaid || nowMs - maxOf(lastBeaconEndMs, startMs) >= deafEveryMs)) {
      deafSaid = true          // the beacon repeats WHILE deaf, at most every deafEveryMs
      startBeacon(nowMs)
      note = beaconLeft.removeFirst()
    } else if (nowMs - maxOf(lastUMs, maxOf(lastBeaconEndMs, startMs)) >= beaconEveryMs) {
      startBeacon(nowMs)
      note = beaconLeft.removeFirst()
    }
    // The note after this chunk decides whether its tail ramps out.
    val upcoming = queue.peekFirst()?.takeIf { it[0] <= nowMs + 20 + SLACK_MS }
    val nextNote = upcoming?.get(1)?.toInt() ?: beaconLeft.peekFirst() ?: -1
    return synth(n, note, nextNote)
  }

  // Phase-coherent across note switches (no clicks), fast edge ramps at run boundaries.
  private fun synth(
    n: Int,
    note: Int,
    nextNote: Int,
  ): ShortArray {
    val out = ShortArray(n)
    // An id of -1 or out of range gives silence, and the next note ramps in.
    val f = d.getOrNull(note) ?: run { prev = -1; return out }
    // For example, 8000 Hz × 5 ms gives 40 samples.
    val ramp = maxOf(1, (rate * RAMP_MS) / 1000)
    // A note held across chunks gets no ramp, so its phase and level run on unbroken.
    val rampIn = prev != note; val rampOut = nextNote != note
    for (i in 0 until n) {
      val e = when {
        rampIn && i < ramp -> 0.5 - 0.5 * cos(PI * i / ramp)
        rampOut && i >= n - ramp -> 0.5 - 0.5 * cos(PI * (n - 1 - i) / ramp)
        else -> 1.0
      }
      // The default of -14 dBFS gives amp ≈ 32767 × 0.1995 ≈ 6537.
      out[i] = (amp * e * sin(phase)).toInt().coerceIn(-32768, 32767).toShort()
      phase += 2.0 * PI * f / rate; if (phase > 2.0 * PI) phase -= 2.0 * PI
    }
    // After a ramp-out the next chunk must ramp in, even on the same note.
    prev = if (rampOut) -1 else note
    return out
  }

  @Synchronized
  fun state(nowMs: Long): JSONObject = JSONObject()
    .put("downLive", downLive(nowMs)).put("zeros", zeros)
    .put("heardMs", heardMs).put("echoedMs", echoedMs)
    .put("beacons", beacons).put("okBeacons", okBeacons)
    .put("ack", acked)

  companion object {
    // The oldest entry is dropped first.
    const val MAX_BACKLOG = 25             // 500 ms of 20 ms bins — newest echo wins past this (it's fresher)
    const val SLACK_MS = 10L               // play an echo whose time lands within this window
    const val MIN_RUN = 2                  // debounce: ignore one-frame blips
    const val RAMP_MS = 5
    const val LIVE_MS = 1_000L             // a stream this old is dead
    const val FIRST_WAIT_MS = 1_500L       // longest wait for a live line before the first beacon
    const val DEAF_EVERY_MS = 3_000L       // default deaf-window repeat cadence
    const val MAX_CAP_MS = 240_000L        // the largest capMs parse accepts

    /** The session start from [o], or null when anything is missing or out of range. */
    fun parse(o: JSONObject): Start? = runCatching {
      val id = o.getInt("id")
      val alphabets = o.getJSONObject("alphabets")
      fun alpha(key: String): DoubleArray {
        val a = alphabets.getJSONArray(key)
        return DoubleArray(a.length()) { a.getDouble(it) }
      }
      fun ints(a: JSONArray): IntArray = IntArray(a.length()) { a.getInt(it) }
      val u = alpha("u")
      val d = alpha("d")
      if (u.size != 4 || d.size != 4) return null
      // Every tone must lie in the 300–3400 Hz telephone voice band.
      if ((u + d).any { it !in 300.0..3400.0 }) return null
      val pre = o.getJSONObject("pre")
      val beaconOk = ints(pre.getJSONArray("beaconOk"))
      val beaconUnproven = ints(pre.getJSONArray("beaconUnproven"))
      val ackPre = ints(pre.getJSONArray("ack"))
      val nonce = ints(o.getJSONArray("nonce"))
      if (listOf(beaconOk, beaconUnproven, ackPre).any { it.size != 4 }) return null
      if (nonce.size != 8) return null
      // Note ids must index the four-entry alphabets.
      if ((beaconOk + beaconUnproven + ackPre + nonce).any { it !in 0..3 }) return null
      // Adjacent nonce notes must differ.
      if ((1 until nonce.size).any { nonce[it] == nonce[it - 1] }) return null
      val noteMs = o.optInt("noteMs", 120)
      val delayMs = o.optLong("delayMs", 200L)
      val beaconEveryMs = o.optLong("beaconEveryMs", 12_000L)
      val capMs = o.optLong("capMs", 200_000L)
      if (id > 0 && noteMs in 80..250 && delayMs in 40L..1_000L &&
        beaconEveryMs in 3_000L..60_000L && capMs in 1_000L..MAX_CAP_MS) {
        Start(id, u, d, noteMs, delayMs, beaconOk, beaconUnproven, ackPre, nonce, beaconEveryMs, capMs,
          o.optBoolean("proven", false))
      } else null
    }.getOrNull()

    /** The abort reason, or null when a write may proceed — pure so the field-specific checks are testable. */
    fun why(running: Boolean, calibField: Boolean, listener: Boolean, active: Boolean, inject: String?): String? {
      // Checks run in this order and the first failure is the reason returned.
      if (!running) return "no call"
      if (!calibField) return "not a Call Sound test call"
      if (!listener) return "not the Partner Test's listener"
      if (!active) return "the call is not active"
      if (inject == null) return "no injection track"
      return null
    }
  }

  class Start(
    val id: Int,
    val u: DoubleArray,
    val d: DoubleArray,
    val noteMs: Int,
    val delayMs: Long,
    val beaconOk: IntArray,
    val beaconUnproven: IntArray,
    val ackPre: IntArray,
    val nonce: IntArray,
    val beaconEveryMs: Long,
    val capMs: Long,
    val proven: Boolean,
  ) {
    /**
     * Each read builds a new array with the nonce appended.
     */
    val beacon: IntArray get() = (if (proven) beaconOk else beaconUnproven) + nonce
    val okBeacon: IntArray get() = beaconOk + nonce
    val unprovenBeacon: IntArray get() = beaconUnproven + nonce
    val ack: IntArray get() = ackPre + nonce
  }
}
