package app.tether.helper

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** Default page size in characters for [pages]. */
const val PAGE_CHARS = 196_608

/**
 * Summarizers for diagnostic dump sections (audio, registry, telecom,
 * thermal, process ids, logcat). Each is a `DiagFilter` extension that
 * parses raw dump text into a compact structure; values it cannot find are
 * reported as -1, null or left out.
 */

// ---- audio ----

private val FLINGER_DEVICES = listOf(
    Regex("AUDIO_DEVICE_OUT_TELEPHONY_TX") to "telephony_tx",
    Regex("AUDIO_DEVICE_IN_TELEPHONY_RX") to "telephony_rx",
    Regex("AUDIO_DEVICE_IN_VOICE_CALL") to "voice_call",
    Regex("AUDIO_DEVICE_OUT_EARPIECE") to "earpiece",
)

private val THREAD_START = Regex("^\\s*(Output|Input) thread\\b", RegexOption.IGNORE_CASE)
private val SAMPLE_RATE = Regex("Sample rate:\\s*(\\d+)")
private val HAL_FRAMES = Regex("HAL frame count:\\s*(\\d+)")
private val DELAYED = Regex("Delayed writes:\\s*(\\d+)")
private val BLOCKED = Regex("Blocked in write:\\s*(yes|no)", RegexOption.IGNORE_CASE)
private val UNDERRUN_COUNTERS = Regex(
    "underrun counters:\\s*partial=(\\d+)\\s+empty=(\\d+)", RegexOption.IGNORE_CASE,
)
private val UNDERRUNS = Regex("(?<![a-z])underruns?:\\s*(\\d+)", RegexOption.IGNORE_CASE)
private val OVERRUNS = Regex("overruns?:\\s*(\\d+)", RegexOption.IGNORE_CASE)
private val LATENCY = Regex("(?:Latency|latency)(?: \\(ms\\))?:\\s*([0-9]+(?:\\.[0-9]+)?)")
private val PRIMARY = Regex("AUDIO_OUTPUT_FLAG_PRIMARY|\\(PRIMARY\\)|primary", RegexOption.IGNORE_CASE)
// Standalone uid 2000 only: "2000" must not match inside "12000".
private val SHELL_TRACK = Regex("(?<![0-9])2000(?![0-9])")

/**
 * `dumpsys media.audio_flinger` → up to [max] thread summaries. Thread
 * blocks start at `Output thread…` / `Input thread…`; each summary carries
 * direction, device, sample rate, HAL frame count, underruns, overruns,
 * delayed and blocked writes and latency, with -1 for values not found.
 * Threads whose device is not recognized are skipped.
 */
fun DiagFilter.flinger(text: String, max: Int = 8): JSONArray {
    val out = JSONArray()
    val lines = text.lines()
    var i = 0
    // The limit is checked only between threads, so at most [max] summaries are produced.
    while (i < lines.size && out.length() < max) {
        val head = THREAD_START.find(lines[i])
        if (head == null) {
            i++
            continue
        }
        val direction = if (head.groupValues[1].equals("Input", ignoreCase = true)) "in" else "out"
        val block = mutableListOf(lines[i])
        i++
        while (i < lines.size && THREAD_START.find(lines[i]) == null) {
            block += lines[i]
            i++
        }
        val joined = block.joinToString("\n")
        // When a block names several devices, the first in FLINGER_DEVICES wins.
        val device = FLINGER_DEVICES.firstOrNull { (rx, _) -> rx.containsMatchIn(joined) }?.second
            // Without a known device: an output flagged primary, else a Tracks
            // section with a row for the shell uid 2000 marks our own thread.
            ?: when {
                direction == "out" && PRIMARY.containsMatchIn(joined) -> "primary"
                // A block that mentions Tracks but has no digit-led row with uid 2000 gets null
                // here and is skipped by the `continue`.
                block.any { it.contains("Tracks", ignoreCase = true) } ->
                    block.firstOrNull { SHELL_TRACK.containsMatchIn(it) && it.trimStart().firstOrNull()?.isDigit() == true }
                        ?.let { "self" }
                else -> null
            }
            ?: continue
        // Partial and empty underrun counters are summed when present;
        // otherwise the plain underrun count is used.
        val counters = UNDERRUN_COUNTERS.find(joined)
        // Example: partial=3 empty=4 reports 7 underruns.
        val underruns = counters?.let { it.groupValues[1].toLong() + it.groupValues[2].toLong() }
            ?: flingerNum(joined, UNDERRUNS)
        out.put(JSONObject()
            .put("dir", direction)
            .put("device", device)
            .put("rate", flingerNum(joined, SAMPLE_RATE) ?: -1L)
            .put("frames", flingerNum(joined, HAL_FRAMES) ?: -1L)
            .put("underruns", underruns ?: -1L)
            .put("overruns", flingerNum(joined, OVERRUNS) ?: -1L)
            .put("delayedWrites", flingerNum(joined, DELAYED) ?: -1L)
            .put("blockedWrites", BLOCKED.find(joined)?.let {
                // Reported as 1 for yes, 0 for no and -1 when the line is absent.
                if (it.groupValues[1].equals("yes", ignoreCase = true)) 1 else 0
            } ?: -1)
            .put("latencyMs", LATENCY.find(joined)?.groupValues?.get(1)?.toDoubleOrNull() ?: -1.0))
    }
    return out
}

private fun flingerNum(block: String, key: Regex): Long? =
    key.find(block)?.groupValues?.get(1)?.toLongOrNull()

// ---- telecom ----

// Lines about call audio routing, audio mode, mute and connection lifecycle.
private val TELECOM_KEEP = Regex(
    "CallAudioRouteStateMachine|CallAudioModeStateMachine|BluetoothRouteManager" +
        "|Current state|\\b(SET_ACTIVE|AUDIO_ROUTE|MUTE|START_CONNECTION)\\b",
)

// Everything after a name-like key is redacted up to the end of the line.
private val TELECOM_NAMES = Regex(
    "\\b(name|label|callerDisplayName|displayName|device|accountHandle|PhoneAccountHandle|account|user)" +
        "\\s*[=:]\\s*.*$",
    RegexOption.IGNORE_CASE,
)
// Identifier values: a bracketed, braced or quoted group when present, else
// the first whitespace-delimited token. The key is kept (`address=` → `address=-`).
private val TELECOM_FIELDS = Regex(
    "\\b(handle|address|number|subId|iccId)\\s*[=:]\\s*(\\[[^\\]]*]|\\{[^}]*}|\"[^\"]*\"|\\S+)",
    RegexOption.IGNORE_CASE,
)
private val TELECOM_MAC = Regex("(?:[0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}")
private val TELECOM_URIS = Regex("\\b(tel|sip|sms|mailto):\\S+", RegexOption.IGNORE_CASE)
private val CLOCK = Regex("\\b\\d{1,2}:\\d{2}:\\d{2}(?:\\.\\d{1,3})?\\b")
private val DATE = Regex("\\b\\d{4}-\\d{2}-\\d{2}\\b|\\b\\d{2}-\\d{2}(?=\\s+<time>)")

/**
 * Call-audio state lines from the telecom dump, with URIs, identifiers,
 * names and MAC addresses redacted and remaining clocks and dates masked,
 * each cut to 300 chars; the last [max] are kept. With a positive [zeroMs]
 * timestamps are first rewritten relative to it.
 */
fun DiagFilter.telecom(text: String, max: Int = 200, zeroMs: Long = 0L): List<String> =
    text.lineSequence()
        .filter { TELECOM_KEEP.containsMatchIn(it) }
        .map {
            // The relative rewrite runs after MAC masking but before the other masking, because its
            // `[±s.mmm]` output has no colon and so escapes CLOCK.
            val t = if (zeroMs > 0) relativeClock(TELECOM_MAC.replace(it, "<mac>"), zeroMs) else it
            val u = TELECOM_URIS.replace(t) { m -> "${m.groupValues[1]}:-" }
            val f = TELECOM_FIELDS.replace(u) { m -> "${m.groupValues[1]}=-" }
            // Names run last because their replacement swallows the rest of the line, which would
            // hide any identifier or URI after them.
            val n = TELECOM_NAMES.replace(f) { m -> "${m.groupValues[1]}=-" }
            // MAC addresses are masked before clocks because a colon-separated MAC contains an
            // `HH:MM:SS`-shaped run. Dates are masked after clocks because the short `MM-DD` form
            // only matches when followed by `<time>`.
            DATE.replace(CLOCK.replace(TELECOM_MAC.replace(n, "<mac>"), "<time>"), "<date>")
                .trim().take(300)
        }
        .filter { it.isNotEmpty() }
        .toList().takeLast(max)

// Optional `[YYYY-]MM-DD` date (space or `T` separated) before `H:MM:SS[.mmm]`.
private val STAMP = Regex(
    "\\b(?:(?:(\\d{4})-)?(\\d{2})-(\\d{2})[ T])?(\\d{1,2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,3}))?\\b",
)

/**
 * Replaces each time stamp in [line] (with optional date) by `[±s.mmm]`
 * relative to [zeroMs], reading the stamp in [tz] and filling missing date
 * parts from [zeroMs].
 */
fun DiagFilter.relativeClock(line: String, zeroMs: Long,
                             tz: TimeZone = TimeZone.getDefault()): String =
    STAMP.replace(line) { m ->
        val g = m.groupValues
        // The calendar starts at zeroMs, so any date part the stamp lacks is taken from zeroMs.
        val c = Calendar.getInstance(tz)
        c.timeInMillis = zeroMs
        if (g[2].isNotEmpty()) {
            if (g[1].isNotEmpty()) c.set(Calendar.YEAR, g[1].toInt())
            // Calendar months are zero-based.
            c.set(Calendar.MONTH, g[2].toInt() - 1)
            c.set(Calendar.DATE, g[3].toInt())
        }
        c.set(Calendar.HOUR_OF_DAY, g[4].toInt())
        c.set(Calendar.MINUTE, g[5].toInt())
        c.set(Calendar.SECOND, g[6].toInt())
        // A short fraction is padded on the right, so ".5" is 500 ms and ".05" is 50 ms.
        c.set(Calendar.MILLISECOND, if (g[7].isEmpty()) 0 else g[7].padEnd(3, '0').toInt())
        var t = c.timeInMillis
        if (g[2].isEmpty()) {
            // Date-less stamps resolve to the day nearest zeroMs.
            if (t - zeroMs > 43_200_000L) t -= 86_400_000L else if (zeroMs - t > 43_200_000L) t += 86_400_000L
        } else if (g[1].isEmpty() && t - zeroMs > 180L * 86_400_000L) {
            // A year-less date far ahead belongs to the previous year.
            c.add(Calendar.YEAR, -1)
            t = c.timeInMillis
        }
        "[${relative(t - zeroMs)}]"
    }

// ---- registry ----

// CallQuality field → reply key, in reply order.
val QUALITY_KEYS: Map<String, String> = linkedMapOf(
    "codecType" to "codec",
    "downlinkCallQualityLevel" to "dlLevel",
    "numRtpPacketsTransmitted" to "rtpSent",
    "numRtpPacketsReceived" to "rtpRecv",
    "numRtpPacketsTransmittedLost" to "rtpLost",
    "numRtpPacketsNotReceived" to "rtpNotRecv",
    "averageRelativeJitter" to "jitterAvg",
    "maxRelativeJitter" to "jitterMax",
    "averageRoundTripTime" to "rttMs",
    "numVoiceFrames" to "voiceFrames",
    "numNoDataFrames" to "noDataFrames",
    "minPlayoutDelayMillis" to "playoutMin",
    "maxPlayoutDelayMillis" to "playoutMax",
)

// Silence flags, copied as booleans when present.
private val QUALITY_BOOLS = mapOf(
    "rxSilenceDetected" to "rxSilence",
    "txSilenceDetected" to "txSilence",
)

/**
 * The body stops at the first `}`, so a nested brace ends the snapshot early.
 */
private val CALL_QUALITY = Regex("mCallQuality\\s*=\\s*CallQuality:?\\s*\\{([^}]*)}")
private val KV = Regex("([A-Za-z]+)=(-?\\d+|true|false)\\b")

/**
 * CallQuality snapshots from the registry dump. The snapshot with the
 * largest sum of RTP packets received, transmitted and call duration wins
 * (the first on ties). Only [QUALITY_KEYS] (clamped to -1..100000000, -1 when
 * absent) and [QUALITY_BOOLS] are reported; `reported` is true when a
 * snapshot was found and one of its values is positive.
 */
fun DiagFilter.registry(text: String): JSONObject {
    val maps = CALL_QUALITY.findAll(text).map { m ->
        LinkedHashMap<String, String>().also { put ->
            KV.findAll(m.groupValues[1]).forEach { put[it.groupValues[1]] = it.groupValues[2] }
        }
    }.toList()
    fun callTotal(p: Map<String, String>) =
        (p["numRtpPacketsReceived"]?.toLongOrNull() ?: 0L) +
            (p["numRtpPacketsTransmitted"]?.toLongOrNull() ?: 0L) +
            (p["callDuration"]?.toLongOrNull() ?: 0L)
    // maxByOrNull keeps the first of equal totals. With no snapshot, pick is null, every key is -1
    // and reported is false.
    val pick = maps.maxByOrNull(::callTotal)
    val out = JSONObject()
    var any = false
    for ((wire, short) in QUALITY_KEYS) {
        // Example: -5 becomes -1 and 250000000 becomes 100000000. A `true`/`false` value under a
        // numeric key is not a number and gives -1.
        val v = pick?.get(wire)?.toLongOrNull()?.coerceIn(-1L, 100_000_000L) ?: -1L
        if (v > 0) any = true
        out.put(short, v)
    }
    for ((wire, short) in QUALITY_BOOLS) pick?.get(wire)?.let { out.put(short, it == "true") }
    out.put("reported", pick != null && any)
    return out
}

// ---- thermal ----

private val THERMAL = Regex("Thermal Status:\\s*(\\d+)", RegexOption.IGNORE_CASE)

/** Thermal status from `dumpsys thermalservice`; -1 when not found. */
fun DiagFilter.thermal(text: String): Int =
    THERMAL.find(text)?.groupValues?.get(1)?.toIntOrNull() ?: -1

// ---- health ----

private val PS_LINE = Regex("^\\s*(\\d+)\\s+(\\S+)\\s*$")
private val AUDIO_PROC = Regex("^(audioserver|android\\.hardware\\.audio\\.service.*|vendor\\.audio-hal.*|.*audio.*hal.*|.*audiohal.*)$")

/**
 * Audio-related process ids and the `system_server` pid from `ps` output
 * with PID and NAME columns.
 */
fun DiagFilter.pids(ps: String, self: Set<Int>): LogPids {
    val audio = HashSet<Int>()
    var sys: Int? = null
    ps.lineSequence().forEach { line ->
        val m = PS_LINE.matchEntire(line) ?: return@forEach
        val pid = m.groupValues[1].toInt()
        val name = m.groupValues[2]
        if (AUDIO_PROC.matches(name)) audio.add(pid)
        // If several lines are named system_server, the last one wins.
        if (name == "system_server") sys = pid
    }
    return LogPids(audio, sys, self)
}

/** Whether one of the first 200 lines of [text] is a logcat `-v epoch` line. */
fun DiagFilter.hasEpochLines(text: String): Boolean =
    text.lineSequence().take(200).any { EPOCH_LINE.matches(it) }

/**
 * Groups: seconds (9 to 11 digits), milliseconds, pid, tid, level, tag (up to the first ": ") and
 * message.
 */
private val EPOCH_LINE = Regex("^\\s*(\\d{9,11})\\.(\\d{3})\\d*\\s+(\\d+)\\s+(\\d+)\\s+([VDIWEFA])\\s+(.*?)\\s*: (.*)$")
private val TAGS_ANY = Regex("^(AudioFlinger|APM.*|AudioPolicy.*|audio_hw.*|PAL.*|AGM.*|ACDB.*|AudioALSA.*|AudioMTK.*|bt_l2cap|l2c_.*|BtGatt.*|Tether|Relio.*)$", RegexOption.IGNORE_CASE)
private val TAGS_OWN_ONLY = Regex("^(AudioTrack|AudioRecord|voice.*|Speech.*|bluetooth)$", RegexOption.IGNORE_CASE)
private val TAGS_SYSTEM = Regex("^(AudioService|AS\\..*|AudioDeviceBroker|Telecom|CallAudio.*|BluetoothRouteManager)$")
private val TAGS_NEVER = Regex("^(RILJ|RIL.*|Ims.*|SIP.*|RelioPhone|relio-message|SendReq|PduParser|EncodedStringValue|RelioRecords)$", RegexOption.IGNORE_CASE)
private val TAGS_CRASH = Regex("^(AndroidRuntime|DEBUG|libc|crash_dump.*|tombstoned)$")

/**
 * Keeps logcat `-v epoch` lines that fall inside one of [windows], whose tag
 * is not excluded and fits the rules for the owning process (audio, system
 * server, self or other). Duplicates are dropped. Each window keeps at most
 * [maxLines] / windows rows: the first third in file order plus the most
 * recent rest. Rows carry a time relative to [zeroMs] and are sorted by time.
 */
fun DiagFilter.logcat(
    lines: Sequence<String>,
    pids: LogPids,
    windows: List<LogWindow>,
    zeroMs: Long,
    maxLines: Int,
): List<LogLine> {
    val seen = HashSet<String>()

    // Example: maxLines 10 with 3 windows gives 3 rows each. A maxLines smaller than the window
    // count still allows one row per window.
    val perWindow = if (windows.isEmpty()) 0 else maxOf(1, maxLines / windows.size)
    val head = windows.map { mutableListOf<LogLine>() }
    val tail = windows.map { ArrayDeque<LogLine>() }
    // Example: maxLines 300 with 3 windows gives perWindow 100. The first 33 rows are kept plus up
    // to 67 of the latest. With perWindow below 3 this is 0, so only the latest rows are kept.
    val headCap = perWindow / 3   // rows kept at the head; the rest of perWindow holds the most recent rows
    lines.forEach { line ->
        val m = EPOCH_LINE.matchEntire(line) ?: return@forEach
        // Epoch seconds and the first three fraction digits make milliseconds; any further
        // fraction digits are ignored.
        val t = m.groupValues[1].toLong() * 1000 + m.groupValues[2].toLong()
        // With overlapping windows a line counts only against the first one that contains it.
        val w = windows.indexOfFirst { t in it.from..it.to }
        if (w < 0) return@forEach
        val pid = m.groupValues[3].toInt()
        val tag = m.groupValues[6].trim()
        // Excluded tags are dropped for every owner, including audio processes, which otherwise
        // keep any tag.
        if (tag.matches(TAGS_NEVER)) return@forEach
        // A pid found in several sets takes the first owner here: audio, then system server, then
        // self.
        val owner = when (pid) {
            in pids.audio -> "audio"
            pids.systemServer -> "sys"
            in pids.self -> "self"
            else -> "other"
        }
        // Crash tags are kept only from audio processes and from self, never from system_server or
        // other processes.
        val ownerMatch = if (tag.matches(TAGS_CRASH)) {
            owner == "audio" || owner == "self"
        } else when (owner) {
            "audio" -> true
            "sys" -> tag.matches(TAGS_SYSTEM) || tag.matches(TAGS_ANY) || tag.matches(TAGS_OWN_ONLY)
            "self" -> tag.matches(TAGS_ANY) || tag.matches(TAGS_OWN_ONLY)
            else -> tag.matches(TAGS_ANY)
        }
        if (!ownerMatch) return@forEach
        // Duplicates share time, pid, tid and message.
        if (!seen.add("$t/$pid/${m.groupValues[4]}/${m.groupValues[7].hashCode()}")) return@forEach
        val row = relative(t - zeroMs) +
            " ${m.groupValues[5]}/$tag [$owner]: ${m.groupValues[7]}"
        val entry = LogLine(t, w, row.take(400))
        val h = head[w]
        // Once the head is full, the tail is trimmed from its oldest end, so it always holds the
        // most recent perWindow - headCap rows.
        if (h.size < headCap) h += entry
        else tail[w].addLast(entry).also { while (tail[w].size > perWindow - headCap) tail[w].removeFirst() }
    }
    val out = ArrayList<LogLine>()
    for (w in windows.indices) {
        out += head[w]
        out += tail[w]
    }
    // The sort is stable, so rows with equal time stay in window order and head before tail.
    out.sortBy { it.epochMs }
    return out
}

fun relative(ms: Long): String {
    val sign = if (ms < 0) "-" else "+"
    // Example: -1500 gives "-1.500" and 42 gives "+0.042". Locale.ROOT keeps the digits ASCII.
    return "${sign}${"%d.%03d".format(Locale.ROOT, Math.abs(ms) / 1000, Math.abs(ms) % 1000)}"
}

fun DiagFilter.windowsJson(windows: List<LogWindow>, kept: List<LogLine>, zeroMs: Long): JSONArray =
    JSONArray().also { arr ->
        windows.forEachIndexed { i, w ->
            arr.put(JSONObject()
                .put("from", (w.from - zeroMs) / 1000.0)
                .put("to", (w.to - zeroMs) / 1000.0)
                .put("reason", w.reason)
                .put("lines", JSONArray(kept.filter { it.window == i }.map { it.text })))
        }
    }

/**
 * Reads the request's `windows` array. Each item needs a positive `from`
 * and a `to` after it (epoch ms) and takes an optional `reason` (at most 40
 * chars); spans are cut to their last 30 minutes and invalid items skipped.
 * At most three windows are kept; a missing array yields none.
 */
fun DiagFilter.windows(req: JSONObject?): List<LogWindow> {
    val arr = req?.optJSONArray("windows") ?: return emptyList()
    // Invalid items are dropped before the limit of three, so they never take a slot.
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        .mapNotNull { w ->
            val from = w.optLong("from", 0L)
            val to = w.optLong("to", 0L)
            if (from <= 0L || to <= from) return@mapNotNull null
            // Example: a 60-minute span keeps only its last 30 minutes, from to - 1800000 up to
            // to.
            LogWindow(maxOf(from, to - 1_800_000L), to, w.optString("reason", "window").take(40))
        }
        .take(3)
}

/** Splits [text] into pages of [size] chars; empty text gives one empty page. */
fun DiagFilter.pages(text: String, size: Int = PAGE_CHARS): List<String> {
    // chunked would return no pages for empty text, so one empty page is returned explicitly.
    if (text.isEmpty()) return listOf("")
    return text.chunked(size)
}
