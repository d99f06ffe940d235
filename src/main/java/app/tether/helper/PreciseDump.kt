package app.tether.helper

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the per-slot call state out of `dumpsys telephony.registry`. Parsing only; nothing is
 * sent from here. When no section of the dump carries a precise call state, [capability] is
 * "none".
 */
object PreciseDump {
    const val NONE = "none"
    const val DUMPSYS = "dumpsys"

    /**
     * Matched against the whole line, so "Phone Id" inside other text does not start a section.
     */
    private val SECTION = Regex("""^\s*Phone Id\s*=\s*(\d+)\s*$""")

    // One numeric call field per line, e.g. "mCallState=2". Only these exact names are read.
    private val FIELD = Regex(
        """^\s*(mCallState|mRingingCallState|mForegroundCallState|mBackgroundCallState|mCallNetworkType)\s*=\s*(-?\d+)\s*$""")

    // The mPreciseCallState line, which carries the ringing, foreground and background states together.
    private val PRECISE = Regex(
        """mPreciseCallState\s*=\s*Ringing call state:\s*(-?\d+),\s*Foreground call state:\s*(-?\d+),\s*Background call state:\s*(-?\d+)""")

    /** One SIM's call state, as the dump reports it. -1 means the dump did not print that field. */
    data class Phone(
        val slot: Int,
        val call: Int,
        val fg: Int,
        val bg: Int,
        val ring: Int,
        val net: Int,
    ) {
        /** Whether any precise state (foreground, background or ringing) was read. */
        val precise: Boolean get() = fg >= 0 || bg >= 0 || ring >= 0

        // A -1 (not printed) goes out as 0. "net" is left out when it is zero.
        fun json(): JSONObject = JSONObject()
            .put("slot", slot).put("call", call.coerceAtLeast(0)).put("fg", fg.coerceAtLeast(0))
            .put("bg", bg.coerceAtLeast(0)).put("ring", ring.coerceAtLeast(0))
            .apply { if (net > 0) put("net", net) }
    }

    /**
     * Parses the per-`Phone Id` sections. Values are only read where they are plainly printed,
     * everything else is ignored, and a section with nothing readable is skipped.
     */
    fun parse(text: String): Map<Int, Phone> {
        // Keeps dump order, which fixes the order of the watch signature and of the "phones"
        // array.
        val out = LinkedHashMap<Int, Phone>()
        // Starts at 0 so that a dump without any header is read as slot 0.
        var slot = 0
        val fields = HashMap<String, Int>()
        var seen = false

        fun flush() {
            if (fields.isEmpty()) return
            // Only a slot in 0..7 with at least one call field becomes a Phone.
            if (slot in 0..7 && (fields.containsKey("mCallState") || fields.containsKey("mForegroundCallState")
                        || fields.containsKey("p.fg"))) {
                // A repeated Phone Id replaces the earlier entry but keeps that entry's place in
                // the order.
                out[slot] = Phone(
                    slot = slot,
                    call = fields["mCallState"] ?: 0,
                    // The plain fields are preferred where present; the precise line stands in
                    // for them.
                    fg = fields["mForegroundCallState"] ?: fields["p.fg"] ?: -1,
                    bg = fields["mBackgroundCallState"] ?: fields["p.bg"] ?: -1,
                    ring = fields["mRingingCallState"] ?: fields["p.ring"] ?: -1,
                    net = (fields["mCallNetworkType"] ?: 0).coerceIn(0, 64),
                )
            }
            fields.clear()
        }

        for (line in text.lineSequence()) {
            val h = SECTION.matchEntire(line)
            if (h != null) {
                flush()
                // A number too large for Int becomes -1, which flush drops as out of range.
                slot = h.groupValues[1].toIntOrNull() ?: -1
                seen = true
                continue
            }
            // Nothing before the first header is a phone section. A dump with no "Phone Id"
            // header at all is read for slot 0 as a last resort.
            if (!seen && text.contains("Phone Id")) continue
            FIELD.matchEntire(line)?.let { m ->
                m.groupValues[2].toIntOrNull()?.let { fields.putIfAbsent(m.groupValues[1], it) }
            }
            // Uses find rather than matchEntire, so the precise text may sit inside a longer line.
            // The groups are ringing, foreground and background, in that order.
            PRECISE.find(line)?.let { p ->
                p.groupValues[1].toIntOrNull()?.let { fields.putIfAbsent("p.ring", it) }
                p.groupValues[2].toIntOrNull()?.let { fields.putIfAbsent("p.fg", it) }
                p.groupValues[3].toIntOrNull()?.let { fields.putIfAbsent("p.bg", it) }
            }
        }
        flush()
        return out
    }

    /** DUMPSYS when some phone in the dump shows a precise state, NONE otherwise. */
    fun capability(text: String?): String =
        if (text != null && parse(text).values.any { it.precise }) DUMPSYS else NONE

    /**
     * Only 1..6 count as a call. 0 and the ending states 7 and 8 do not.
     */
    private fun live(s: Int) = s in 1..6

    /** Whether the phone shows any call at all. */
    private fun offIdle(p: Phone) = p.call > 0 || live(p.fg) || live(p.bg) || live(p.ring)

    /**
     * Whether a call on this slot may be ended, judged from the given snapshot.
     * Null when the end is allowed; a reason otherwise.
     */
    fun refuseEnd(phones: Map<Int, Phone>, slot: Int): String? {
        val p = phones[slot] ?: return "no state for that slot"
        // A call on any other slot refuses the end.
        if (phones.any { it.key != slot && offIdle(it.value) })
            return "another SIM has a call"
        if (!offIdle(p)) return "no call on that slot"
        // A background call refuses the end even when the foreground call is active.
        if (live(p.bg)) return "a second call on that slot"
        return when {
            live(p.ring) && p.fg == 1 -> null // a call rings while the foreground call is active
            live(p.ring) -> "a call rings while the test call is not active"
            live(p.fg) -> null
            // With fg at 7 or 8, live(fg) is false, so this check is only reached after the live
            // cases.
            p.fg == 7 || p.fg == 8 -> "the call is already ending"
            // Covers dumps without precise fields. For example, call=2 with fg=-1 allows the end.
            p.call == 2 -> null
            else -> "only a ringing call"
        }
    }

    /** The state of [slot] with a timestamp and source, plus every phone read from the dump. */
    fun info(slot: Int, phones: Map<Int, Phone>, at: Long, via: String = DUMPSYS): JSONObject =
        (phones[slot] ?: Phone(slot, 0, 0, 0, 0, 0)).json()
            .put("at", at).put("via", via)
            .put("phones", JSONArray(phones.values.map { it.json() }))
}
