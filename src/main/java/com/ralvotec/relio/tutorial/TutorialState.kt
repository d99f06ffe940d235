package com.ralvotec.relio.tutorial

import android.content.Context
import android.content.SharedPreferences
import com.ralvotec.relio.RelioState
import org.json.JSONObject

/**
 * Per-install store for walkthrough progress, the chosen maker and the glance offer.
 */
object TutorialState {
    const val STORE = "tutorials"
    /**
     * K_SEEN and K_STEP are prefixes: the tutorial id is appended, as in "seen." + id.
     */
    const val K_SEEN = "seen."
    const val K_STEP = "step."
    const val K_MAKER = "maker"
    const val K_OFFERED_GLANCE = "offered_glance"

    /** What a finished walkthrough is recorded as: its version, when, and whether it was done or skipped. */
    data class Seen(val version: Int, val at: Long, val result: String) {
        fun encode(): String = JSONObject()
            .put("v", version).put("at", at).put("result", result).toString()

        companion object {
            const val DONE = "done"
            const val SKIPPED = "skipped"
            // Null for a missing value, malformed JSON, a missing field, or a result other than
            // done or skipped.
            fun decode(s: String?) = runCatching {
                val o = JSONObject(s ?: return null)
                Seen(o.getInt("v"), o.getLong("at"),
                    o.getString("result").takeIf { it == DONE || it == SKIPPED } ?: return null)
            }.getOrNull()
        }
    }

    private fun prefs(ctx: Context): SharedPreferences = RelioState.prefs(ctx, STORE)

    fun seen(ctx: Context, id: String): Seen? = Seen.decode(prefs(ctx).getString(K_SEEN + id, null))

    fun resume(ctx: Context, id: String): String? = prefs(ctx).getString(K_STEP + id, null)

    /** Records `t` as done or skipped at its current version and drops any saved step. */
    fun finished(ctx: Context, t: Tutorial, skipped: Boolean) {
        prefs(ctx).edit()
            .putString(K_SEEN + t.id, Seen(t.version, System.currentTimeMillis(),
                if (skipped) Seen.SKIPPED else Seen.DONE).encode())
            .remove(K_STEP + t.id).apply()
    }

    /** The walkthrough was set aside rather than finished: where to carry on
     *  next time it is offered. Never recorded as seen. */
    fun stopped(ctx: Context, t: Tutorial, step: String?) {
        prefs(ctx).edit().apply {
            if (step == null) remove(K_STEP + t.id) else putString(K_STEP + t.id, step)
        }.apply()
    }

    fun chosenMaker(ctx: Context): String? = prefs(ctx).getString(K_MAKER, null)
    fun chooseMaker(ctx: Context, id: String?, detected: String) {
        prefs(ctx).edit().apply {
            // Picking the detected maker, or none, clears the stored choice, so chosenMaker is
            // non-null only for a maker other than the detected one.
            if (id == null || id == detected) remove(K_MAKER) else putString(K_MAKER, id)
        }.apply()
    }

    /**
     * Any positive timestamp counts as offered. The default 0 means never.
     */
    fun glanceOffered(ctx: Context) = prefs(ctx).getLong(K_OFFERED_GLANCE, 0) > 0
    fun offerGlance(ctx: Context) {
        prefs(ctx).edit().putLong(K_OFFERED_GLANCE, System.currentTimeMillis()).apply()
    }

    /** Whether `t` should be brought back, given what is recorded. */
    fun mark(t: Tutorial, seen: Seen?, resume: String?): Mark = when {
        // A saved step outranks the seen record, but only while the tutorial still has that step.
        // A step removed in a newer version falls through to the checks below.
        resume != null && t.step(resume) != null -> Mark.Resume(resume)
        seen == null -> Mark.None
        // A newer version brings it back as New whether it was done or skipped.
        seen.version < t.version -> Mark.New
        // Skipped at the current version falls to None, the same as never seen.
        seen.result == Seen.DONE -> Mark.Done
        else -> Mark.None
    }

    sealed class Mark {
        /** Brought back to the step it was dropped at — where to pick it back up. */
        data class Resume(val step: String) : Mark()
        /** Changed since it was last seen. */
        object New : Mark()
        /** Already done at this version. */
        object Done : Mark()
        /**
         * Nothing to show.
         */
        object None : Mark()
    }
}
