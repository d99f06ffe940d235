package com.ralvotec.relio

import app.tether.helper.LocalMutes
import app.tether.helper.MicPath
import org.json.JSONObject

/**
 * Persisted call-audio verdicts: redirect modes, local mutes, inject "never played" memories
 * and the per-firmware "no call audio" block, all kept behind the [Store] seam.
 *
 * The redirect ladder applied by [rememberRedirect] (first matching rule wins):
 *
 *  1. a verdict EQUAL to stored is a no-op;
 *  2. "not exercised" (UNVERIFIED) never overwrites any stored verdict;
 *  3. a non-usable verdict over stored OK is never written, unless it comes from the
 *     self-test, which then wins and clears any held suspicion;
 *  4. a non-usable in-call verdict is first held as a suspicion and only stored when the
 *     SAME verdict comes back from a later call; a heuristic one yields [Change.WEAK];
 *  5. anything else is stored and clears any held suspicion.
 *
 * Redirect reads fall back to the model-only key only for an OK verdict.
 */
class CallAudioVerdicts(
    private val store: Store,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /** ONE persisted verdict row. */
    data class Row(
        val key: String,
        val kind: String,
        val verdict: String,
        val source: String,
        val rat: String,
        val updatedAt: Long,
    )

    /** Raw key/kind access to the persisted rows. */
    interface Store {
        fun get(key: String, kind: String): Row?
        fun put(row: Row)
        fun delete(key: String, kind: String)
        /** Delete every row whose kind starts with [prefix] (across all keys). */
        fun deleteKind(prefix: String)
        /** A snapshot of every row. */
        fun all(): List<Row>
    }

    enum class Change { STORED, SAME, KEPT_SEEN, KEPT_OK, SUSPECT, WEAK }

    // ---- redirect memory --------------------------------------------------

    /**
     * The stored redirect verdicts per mode -- precedence: the full [key] row, else the
     * model-only row when it holds OK.
     */
    fun redirectMemory(key: VerdictKey): Map<MicPath.Redirect, MicPath.Verdict> {
        val legacy = VerdictKey.legacy(key.model, key.fingerprint)
        return MicPath.Redirect.entries.mapNotNull { mode ->
            val own = store.get(key.wire, "redirect:${mode.wire}")
                ?.let { MicPath.Verdict.of(it.verdict) }
                ?: if (key != legacy) {
                    store.get(legacy.wire, "redirect:${mode.wire}")
                        ?.let { MicPath.Verdict.of(it.verdict) }
                        ?.takeIf { it == MicPath.Verdict.OK }
                } else {
                    null
                }
            own?.let { mode to it }
        }.toMap()
    }

    /**
     * Remember ONE redirect verdict under the full [key], applying the ladder documented at
     * the top of this class (first matching rule wins).
     *
     * @param evidence "heuristic" means passive-only evidence: a non-usable in-call verdict
     *                 backed only by it stores nothing and returns [Change.WEAK].
     * @param callStartedAt epoch ms the probed call began (0 = unknown): a held suspicion is
     *                 only confirmed when it was stored before this call began.
     */
    fun rememberRedirect(
        key: VerdictKey,
        mode: MicPath.Redirect,
        v: MicPath.Verdict,
        by: String,
        rat: String,
        evidence: String? = null,
        callStartedAt: Long = 0,
    ): Change {
        val prev = store.get(key.wire, "redirect:${mode.wire}")
            ?.let { MicPath.Verdict.of(it.verdict) }
        if (prev == v) return Change.SAME
        // "Not exercised" never replaces anything already known.
        if (v == MicPath.Verdict.UNVERIFIED && prev != null) return Change.KEPT_SEEN
        // A stored OK only gives way to the self-test.
        if (prev == MicPath.Verdict.OK && !v.usable && by != SELF_TEST) return Change.KEPT_OK
        // This gives "suspect:redirect:<mode>". It does not start with "redirect:", so
        // forgetRedirects needs its own prefix delete for these rows.
        val suspectKind = "$SUSPECT$REDIRECT${mode.wire}"
        if (by == IN_CALL && !v.usable) {
            // Returns before the suspicion row is read, so a heuristic verdict neither creates nor
            // disturbs a held suspicion.
            if (evidence == EVIDENCE_HEURISTIC) {
                return Change.WEAK
            }
            val stored = store.get(key.wire, suspectKind)
            when {
                // An unverified run does not replace a different held suspicion.
                stored != null && v == MicPath.Verdict.UNVERIFIED &&
                    stored.verdict != v.wire -> return Change.KEPT_SEEN
                stored == null -> {
                    // This timestamp is what a later call's callStartedAt is compared against, so
                    // it marks when the suspicion was first held.
                    store.put(Row(key.wire, suspectKind, v.wire, by, rat, clock()))
                    return Change.SUSPECT
                }
                // A different non-usable verdict replaces the suspicion with a fresh timestamp,
                // which restarts the wait for a later call.
                stored.verdict != v.wire -> {
                    store.put(Row(key.wire, suspectKind, v.wire, by, rat, clock()))
                    return Change.SUSPECT
                }
                // The SAME verdict again confirms only when the suspicion predates this call.
                callStartedAt > 0 && stored.updatedAt < callStartedAt -> {
                    // Reached only when the same verdict repeats the held suspicion. With
                    // callStartedAt 0 this never fires, so the suspicion stays pending and SAME is
                    // returned. Example: suspicion stored at 1000 and a later call began at 5000,
                    // so 1000 < 5000 confirms; a repeat in the same call with start 500 does not.
                    // Since this branch requires by == IN_CALL, the stamp is always IN_CALL_TWICE.
                    store.put(Row(key.wire, "redirect:${mode.wire}", v.wire,
                        if (by == IN_CALL) IN_CALL_TWICE else "$by, 2 calls",
                        rat, clock()))
                    store.delete(key.wire, suspectKind)
                    return Change.STORED
                }
                else -> return Change.SAME
            }
        } else {
            // Covers usable verdicts and non-usable ones from sources other than the in-call
            // check, such as the self-test. Both are stored at once and drop any held suspicion.
            store.put(Row(key.wire, "redirect:${mode.wire}", v.wire, by, rat, clock()))
            store.delete(key.wire, suspectKind)
            return Change.STORED
        }
    }

    /** The pending (unconfirmed) suspicion for ONE mode. */
    fun suspect(key: VerdictKey, mode: MicPath.Redirect): MicPath.Verdict? =
        store.get(key.wire, "$SUSPECT$REDIRECT${mode.wire}")?.let { MicPath.Verdict.of(it.verdict) }

    /**
     * The source of an OK redirect memory for [key] -- the model-only fallback included, for
     * modes the full key has no row for -- or null when none is held.
     */
    fun redirectOkSource(key: VerdictKey): String? {
        val keys = listOf(key, VerdictKey.legacy(key.model, key.fingerprint)).distinct()
        for (k in keys) for (mode in MicPath.Redirect.entries) {
            val row = store.get(k.wire, "redirect:${mode.wire}")
            // A model-only OK counts only when the full key has no row at all for that mode.
            // Full-key rows are scanned first, so their OK wins, and modes are taken in
            // Redirect.entries order.
            if (row != null && (k == key || store.get(key.wire, "redirect:${mode.wire}") == null) &&
                row.verdict == MicPath.Verdict.OK.wire) return row.source
        }
        return null
    }

    // ---- mute memory ------------------------------------------------------

    fun muteMemory(key: VerdictKey): LocalMutes.Memory? =
        store.get(key.wire, "mute")?.let { LocalMutes.Memory.of(it.verdict) }

    /** True when it DID write. */
    fun rememberMute(key: VerdictKey, m: LocalMutes.Memory, by: String, rat: String): Boolean {
        // A stored value that Memory.of cannot parse reads as null, so it is overwritten.
        if (muteMemory(key) == m) return false
        store.put(Row(key.wire, "mute", m.wire, by, rat, clock()))
        return true
    }

    fun forgetMutes() = store.deleteKind("mute")

    // ---- maintenance ------------------------------------------------------

    fun forgetRedirects() {
        store.deleteKind("redirect:")
        store.deleteKind("$SUSPECT$REDIRECT")
        // Clearing redirects also drops every inject "never played" memory.
        store.deleteKind("inject:")
    }

    // ---- inject "never played" memory ---------------------------------------

    enum class InjectChange { NEW, SECOND_CALL, SAME }

    fun rememberInjectNeverPlayed(key: VerdictKey, method: String, rat: String,
                                  callStartedAt: Long = 0): InjectChange {
        // Without this, an empty method would write the bare kind "inject:".
        if (method.isEmpty()) return InjectChange.SAME
        val kind = "inject:$method"
        val prev = store.get(key.wire, kind)
        if (prev == null) {
            store.put(Row(key.wire, kind, "never-played", "in-call check", rat, clock()))
            return InjectChange.NEW
        }
        // Only an observation from a later call promotes the memory.
        if (prev.source != IN_CALL_TWICE && callStartedAt > 0 && prev.updatedAt < callStartedAt) {
            store.put(Row(key.wire, kind, "never-played", IN_CALL_TWICE, rat, clock()))
            return InjectChange.SECOND_CALL
        }
        return InjectChange.SAME
    }

    /** Drops the "never played" memory for [method]; true when one was held. */
    fun forgetInjectNeverPlayed(key: VerdictKey, method: String): Boolean {
        if (method.isEmpty() || store.get(key.wire, "inject:$method") == null) return false
        store.delete(key.wire, "inject:$method")
        return true
    }

    /**
     * This is a full scan of every row, filtered to this device's inject rows.
     */
    private fun injectRows(key: VerdictKey) = store.all().filter {
        it.key == key.wire && it.kind.startsWith("inject:") && it.verdict == "never-played"
    }

    /** The methods this device holds a "never played" memory for (any evidence tier). */
    fun injectLater(key: VerdictKey): List<String> =
        injectRows(key).map { it.kind.removePrefix("inject:") }

    /** Only the methods whose memory was confirmed by a second call. */
    fun injectLaterConfirmed(key: VerdictKey): List<String> =
        injectRows(key).filter { it.source == IN_CALL_TWICE }.map { it.kind.removePrefix("inject:") }

    // ---- "never produces call audio" blocklist ----------------------------

    /** True when [firmwareKey] carries the never-produces-call-audio verdict. */
    fun blocked(firmwareKey: String): Boolean =
        store.get(firmwareKey, "no-call-audio") != null

    /**
     * The reason is cut to 300 characters and kept in the source field. A repeat call replaces the
     * row.
     */
    fun rememberBlocked(firmwareKey: String, why: String) =
        store.put(Row(firmwareKey, "no-call-audio", "blocked", why.take(300), "", clock()))

    fun forgetBlocked(): Boolean {
        val existed = store.all().any { it.kind == "no-call-audio" }
        if (existed) store.deleteKind("no-call-audio")
        return existed
    }

    // ---- visibility -------------------------------------------------------

    /** A snapshot of every row. */
    fun all(): List<Row> = store.all()

    // ---- the one-time migration ---------------------------------------------

    /**
     * Copies the legacy redirect JSON and mute wire value into the store, without
     * overwriting rows that already exist. Returns the number of rows written.
     */
    fun migrateLegacy(key: VerdictKey, redirectJson: String?, muteWire: String?): Int {
        var n = 0
        // A malformed JSON string is passed on as null, the same as a missing one.
        for ((mode, v) in MicPath.memoryOf(redirectJson?.let {
                runCatching { JSONObject(it) }.getOrNull() })) {
            // Existing rows always win, so running the migration again writes 0 rows.
            if (store.get(key.wire, "redirect:${mode.wire}") == null) {
                store.put(Row(key.wire, "redirect:${mode.wire}", v.wire, MIGRATED, "", clock()))
                n++
            }
        }
        LocalMutes.Memory.of(muteWire)?.let { m ->
            if (store.get(key.wire, "mute") == null) {
                store.put(Row(key.wire, "mute", m.wire, MIGRATED, "", clock()))
                n++
            }
        }
        return n
    }

    companion object {
        const val SUSPECT = "suspect:"
        // The `source` stamp of a verdict confirmed by a second in-call observation.
        const val IN_CALL_TWICE = "in-call check, 2 calls"
        const val IN_CALL = "in-call check"
        const val SELF_TEST = "self-test"
        const val MIGRATED = "migrated"
        const val NO_CALL_AUDIO = "no-call-audio"
        const val NEVER_PLAYED = "never-played"
        const val INJECT = "inject:"
        const val REDIRECT = "redirect:"
        const val MUTE = "mute"
        const val CHECK = "check"
        const val OWNER = "owner"

        /**
         * Example: "fp|42|7" from fingerprint fp, versionCode 42, lastUpdateTime 7. Any change in
         * version or update time yields a new key, which carries no block.
         */
        fun firmwareKey(fingerprint: String, versionCode: Long, lastUpdateTime: Long) =
            "$fingerprint|$versionCode|$lastUpdateTime"

        // The passive-only evidence tier.
        const val EVIDENCE_HEURISTIC = "heuristic"
    }
}
