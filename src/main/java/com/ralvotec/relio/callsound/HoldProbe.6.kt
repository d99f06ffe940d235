package com.ralvotec.relio.callsound

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HoldProbe {

    class Judged(
        val verdict: FieldTest.Verdict,
        val why: String,
        val score: Score,
        val holds: List<Hold>,
        val flags: WrongPath,
        val counts: Boolean,
        val controlFailed: Boolean,
        val away: Boolean,
        val outcome: MethodEvidence.Outcome?,
    )

    enum class Kind(val wire: String, val code: Int) {
        BURST("burst", 0),
        CONTROL("control", 1),
        KEYED("keyed", 2);

        companion object {
            /**
             * Unknown or null wire strings give null rather than throwing.
             */
            fun of(s: String?): Kind? = entries.firstOrNull { it.wire == s }
        }
    }

    data class Lead(val route: String, val over: String, val choppy: Int = 0)

    data class Ping(val sentMs: Long, val peerMs: Long, val gotMs: Long) {
        /**
         * Uses only the two local stamps, so the peer's clock offset has no effect; peerMs plays
         * no part.
         */
        val rttMs: Long get() = gotMs - sentMs
    }

    data class Press(val down: Boolean, val atMs: Long)

    data class Resume(val at: Long, val fingerprint: String, val remaining: List<String>) {
        @Throws(JSONException::class)
        fun json(): String = JSONObject()
            .put("at", at)
            .put("fingerprint", fingerprint)
            .put("remaining", JSONArray(remaining))
            .toString()
    }

    data class Schedule(val events: List<Event>) {
        val bursts: List<Event> get() = events.filter { it.kind == Kind.BURST }
        val control: Event? get() = events.firstOrNull { it.kind == Kind.CONTROL }
        val keyed: Event? get() = events.firstOrNull { it.kind == Kind.KEYED }

        /** End of the latest event plus a fixed 2200 ms tail. */
        val endMs: Long get() = (events.maxOfOrNull { it.endMs } ?: 0L) + 2200L

        fun plan(id: Int, own: Boolean = false): JSONObject = JSONObject()
            .put("id", id)
            .put("end", endMs)
            .put("events", JSONArray(events.map {
                JSONObject().put("at", it.atMs).put("len", it.lenMs).put("kind", it.kind.wire)
            }))
            .apply { if (own) put("sink", "earpiece") }

        /**
         * Only start times move, so endMs shifts by the same amount. For example, an event at 500
         * ms shifted by 300 starts at 800.
         */
        fun shifted(byMs: Long): Schedule = Schedule(events.map { it.copy(atMs = it.atMs + byMs) })
    }

    data class Score(
        val verdict: Verdict,
        val lagMs: Long,
        val coverage: List<Double>,
        val covered: Int,
        val falseHold: Double,
        val control: Double?,
        val keyed: Double?,
        val p: Double,
        val heldMs: Long,
        val why: String,
    ) {
        /**
         * A missing control counts as 0.0, so a score without one never fails here; control
         * coverage of 0.1 or more does.
         */
        val controlFailed: Boolean get() = (control ?: 0.0) >= 0.1
    }

    data class Screen(val atMs: Long, val visible: Boolean)
}
