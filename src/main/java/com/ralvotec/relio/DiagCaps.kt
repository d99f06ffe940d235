package com.ralvotec.relio

object DiagCaps {
    const val PER_TRIGGER_MS = 6L * 60 * 60 * 1000
    const val ALL_PER_DAY = 8
    const val AUTO_PER_DAY = 5
    // Field triggers are budgeted separately and get a higher daily cap.
    const val FIELD_PER_DAY = 24
    const val FEEDBACK_PER_DAY = 12
    const val PENDING_MAX_AGE_MS = 48L * 60 * 60 * 1000
    const val MAX_BUILD_TRIES = 4

    // A pending case that can never send anymore: terminal (stage 4 or later),
    // or older than PENDING_MAX_AGE_MS once it has started or awaits a reply.
    fun gone(stage: Int, created: Long, awaits: Boolean, now: Long): Boolean =
        stage >= 4 || (now - created > PENDING_MAX_AGE_MS && (stage > 0 || awaits))

    enum class Verdict { OK, DAY, TRIGGER, SAME_CASE }

    fun withPending(history: List<Pair<Long, String>>, pending: List<Pair<Long, String>>) =
        history + pending

    val EXEMPT = setOf("manual", "peer-request")

    // DAY caps come first and are absolute, including peer-initiated cases.
    // Exempt triggers then skip the same-trigger cooldown, which applies to
    // the remaining non-field triggers only.
    fun check(trigger: String, history: List<Pair<Long, String>>, now: Long, caseQueued: Boolean): Verdict {
        // Case dedupe across trigger names.
        if (caseQueued) return Verdict.SAME_CASE
        if (trigger == "call-feedback") {
            // Feedback counts only its own entries from the last 24 hours; entries stamped after
            // now fall outside the window.
            val n = history.count { now - it.first in 0 until DiagQueue.DAY_MS && it.second == trigger }
            return if (n >= FEEDBACK_PER_DAY) Verdict.DAY else Verdict.OK
        }
        // Field triggers are budgeted apart from every other class.
        val field = trigger in DiagnosticBundle.FIELD_TRIGGERS
        // Manual and feedback entries never use up a class budget, and field and non-field entries
        // are counted apart.
        val day = history.filter {
            now - it.first in 0 until DiagQueue.DAY_MS &&
                it.second != "call-feedback" &&
                it.second != "manual" &&
                (it.second in DiagnosticBundle.FIELD_TRIGGERS) == field
        }
        if (field) return if (day.size >= FIELD_PER_DAY) Verdict.DAY else Verdict.OK
        // Manual is never capped; only a queued case can stop it.
        if (trigger == "manual") return Verdict.OK
        if (day.size >= ALL_PER_DAY) return Verdict.DAY
        if (trigger in EXEMPT) return Verdict.OK
        // Peer requests still fill ALL_PER_DAY but not the automatic budget.
        val auto = day.count { it.second !in EXEMPT }
        if (auto >= AUTO_PER_DAY) return Verdict.DAY
        // The same trigger 5 hours ago gives TRIGGER; 7 hours ago it passes.
        val sameTrigger = day.any {
            it.second == trigger && now - it.first < PER_TRIGGER_MS
        }
        return if (sameTrigger) Verdict.TRIGGER else Verdict.OK
    }
}
