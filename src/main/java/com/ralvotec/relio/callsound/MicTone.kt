package com.ralvotec.relio.callsound

import org.json.JSONArray
import org.json.JSONObject

/**
 * The melody leg of the keyed probe — pure codec. Turns a
 * {KeyedTune.Keyed} plan into the cue payload and a played report back into
 * the subset to decode.
 */
object MicTone {
    /** The cue spec: id, plan, the key alphabet, note length, level, end time,
     *  and each event's time+length+kind+key. CONTROL events carry no seq. */
    fun plan(id: String, plan: Int, events: List<KeyedTune.Keyed>, endMs: Long): JSONObject =
        JSONObject()
            .put("id", id)
            .put("plan", plan)
            .put("alphabet", JSONArray(KeyedTune.D.toList()))
            .put("noteMs", KeyedTune.NOTE_MS)
            .put("dbfs", -6.0)
            .put("end", endMs)
            .put("events", JSONArray(events.map { k ->
                JSONObject().put("at", k.event.atMs).put("len", k.event.lenMs)
                    .put("kind", k.event.kind.wire).apply {
                        if (k.event.kind != HoldProbe.Kind.CONTROL)
                            put("seq", JSONArray(k.seq.toList()))
                    }
            }))

    /**
     * What was heard, as a subset of the plan. Validated before it means
     * anything: only known keys, matching id and plan, and state "done" or
     * "stopped" — any other state is a refusal. Times are re-stamped to this
     * device's clock. An event is dropped if its length is not positive or
     * exceeds the planned length, and a cut event is dropped if it lasted
     * under 240ms. First = the decoder's input; null = plan refused, with
     * the reason second. A plan with no BURST event left is refused too.
     */
    fun played(
        o: JSONObject, id: String, plan: Int,
        events: List<KeyedTune.Keyed>, m: RemoteClock.Map,
    ): Pair<List<KeyedTune.Keyed>?, String?> {
        // Any key outside this set refuses the whole report; unknown keys are not ignored.
        if (!o.keys().asSequence().toSet().all {
                it in setOf("id", "plan", "state", "why", "t0", "est", "events")
            })
            return null to "not this melody's report"
        // The id must equal the given String, so a numeric id never matches. The plan is compared
        // as an Int, so 2.0 matches plan 2.
        if (o.opt("id") != id || (o.opt("plan") as? Number)?.toInt() != plan)
            return null to "not this melody's report"
        val state = o.optString("state")
        if (state != "done" && state != "stopped")
            return null to "an unknown state"
        val evs = o.optJSONArray("events") ?: return null to "the report has no events"
        val out = mutableListOf<KeyedTune.Keyed>()
        for (i in 0 until evs.length()) {
            val r = evs.optJSONObject(i) ?: return null to "a malformed event"
            val idx = (r.opt("i") as? Number)?.toInt() ?: return null to "a malformed event"
            // The report's i indexes the planned events. An index outside them refuses the whole
            // report.
            val orig = events.getOrNull(idx) ?: return null to "an unknown event"
            val at = (r.opt("at") as? Number)?.toLong() ?: return null to "an event with no time"
            val len = (r.opt("len") as? Number)?.toLong() ?: return null to "an event with no length"
            // A bad length skips only this event, while a missing field above refuses the whole
            // report.
            if (len <= 0L || len > orig.event.lenMs) continue
            val cut = r.optBoolean("cut")
            if (cut && len < 240L) continue     // too short a cut event to use
            // Kind and seq always come from the plan. Only the time and length come from the
            // report, and the time is mapped through m.
            out.add(KeyedTune.Keyed(
                HoldProbe.Event(m.toAndroid(at), len, orig.event.kind), orig.seq, cut))
        }
        // For example, a report with only CONTROL events left is refused. The reason carries why,
        // or the state when why is empty.
        if (out.none { it.event.kind === HoldProbe.Kind.BURST })
            return null to "nothing of the melody played (" + o.optString("why").ifEmpty { state } + ")"
        return out to null
    }
}
