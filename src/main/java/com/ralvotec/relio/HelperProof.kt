package com.ralvotec.relio

import app.tether.helper.HelperAuth
import java.io.IOException

/**
 * The caller-uid proof a helper connection must show after its hello, and the uid gate behind
 * the operator commands.
 */
object HelperProof {

    /** Read timeout for the authentication exchange, in ms. */
    const val AUTH_READ_MS = 8_000

    /** How long a uid proof is kept for the check that follows it. */
    const val KEEP_MS = 15_000L

    /** How long [authenticate] waits for the uid proof to arrive. */
    const val WAIT_MS = 1_000L

    /** A well-formed proof is 64 lowercase hex chars. */
    private val HEX64 = Regex("^[0-9a-f]{64}$")

    /**
     * Kept in insertion order, so the first key is always the oldest proof and the one evicted.
     * Only touched under the object's lock.
     */
    private val kept = LinkedHashMap<String, Long>()
    private const val MAX_KEPT = 16

    fun wellFormed(uidProof: String?): Boolean = uidProof != null && HEX64.matches(uidProof)

    @Synchronized
    fun received(proof: String, now: Long) {
        kept.remove(proof)
        kept[proof] = now
        // Re-inserting moves a repeated proof to the tail; this bounds what a reconnecting client
        // can leave behind to MAX_KEPT.
        while (kept.size > MAX_KEPT) kept.remove(kept.keys.first())
    }

    /**
     * True only if [proof] arrived within [KEEP_MS] of [now]. The proof is removed whether or not
     * it was fresh.
     */
    @Synchronized
    fun take(proof: String, now: Long): Boolean {
        // Removing on take makes each proof good for one check: a second take of the same proof
        // returns false.
        val at = kept.remove(proof) ?: return false
        val age = now - at
        // A negative age, from a clock reading earlier than the receipt, is rejected. Received at
        // 1000: taken at 16000 passes, at 16001 fails.
        return age in 0..KEEP_MS
    }

    /** Forget every proof. */
    @Synchronized
    fun clear() = kept.clear()

    /** The outcome of [authenticate]. */
    enum class Verdict {
        /** Authenticated, and either no uid proof was required or it arrived in time: carry on. */
        OK,
        /** Authenticated, but no uid proof arrived in time and the gate isn't enforced: carry on. */
        UNPROVEN,
        /** Authentication didn't complete. */
        NO_TOKEN,
        /** Authenticated, the gate is enforced, and no uid proof arrived in time: not the shell. Close. */
        NOT_SHELL,
    }

    /**
     * Authenticate a just-connected helper stream with [token], then, if [required], wait up to
     * [WAIT_MS] for the matching uid proof to arrive through [received].
     */
    fun authenticate(
        input: java.io.DataInputStream,
        o: java.io.DataOutputStream,
        token: String,
        ours: ByteArray,
        required: Boolean,
        enforced: Boolean = true,
        clock: () -> Long = { android.os.SystemClock.elapsedRealtime() },
        sleep: (Long) -> Unit = { Thread.sleep(it) },
        /** Handed to the hello exchange, which fires it before the uid proof is awaited. */
        beforeProof: () -> Unit = {},
    ): Verdict {
        // An IOException and a null result both end as NO_TOKEN.
        val nonce = try {
            HelperAuth.appAuthenticateNonce(input, o, token, ours, beforeProof)
        } catch (_: IOException) {
            null
        } ?: return Verdict.NO_TOKEN
        if (!required) return Verdict.OK // No uid proof required: authentication alone is enough.
        // Compared as a string against the keys handed to received.
        val proof = HelperAuth.hex(HelperAuth.uidProof(token, ours, nonce))
        val deadline = clock() + WAIT_MS
        // The proof is checked before the deadline, so one arriving on the last poll still counts.
        // Polls are 25 ms apart, about 40 within WAIT_MS.
        while (!take(proof, clock())) {
            if (clock() >= deadline) return if (enforced) Verdict.NOT_SHELL else Verdict.UNPROVEN
            sleep(25)
        }
        return Verdict.OK
    }

    /** Whether [uid] may drive the operator commands: only the shell uid (2000) or root (0). */
    fun callerAllowed(uid: Int): Boolean =
        uid == 2000 || uid == 0

    /**
     * Whether the uid gate is enforced: either the helper answered the uid proof before, or
     * enforcement is [forced].
     */
    fun enforced(seen: Boolean, forced: Boolean): Boolean =
        seen || forced

    /** A stored hold marker with its timestamp, and the rules for arming, applying and retrying it. */
    object Hold {
        /** Reason recorded for a hold. */
        const val WHY = "proof-held"
        /** Join [marker] and [at] into one stored value, `marker~at`. */
        fun value(marker: String, at: Long): String = "$marker~$at"
        /**
         * A value with no '~' gives the whole value back as the marker.
         */
        fun marker(value: String?): String? = value?.substringBefore('~')
        /**
         * A missing, non-numeric or non-positive stamp becomes 0, which retryDue treats as due.
         */
        fun at(value: String?): Long =
            value?.substringAfter('~', "")?.toLongOrNull()?.takeIf { it > 0L } ?: 0L
        /** How long a hold lasts before a retry is due. */
        const val RETRY_MS = 10 * 60_000L

        /**
         * Whether a hold stamped at [at] is due for a retry at [now]: no stamp, a clock that went
         * backwards, or [RETRY_MS] elapsed.
         */
        fun retryDue(at: Long, now: Long): Boolean =
            at <= 0L || now - at !in 0 until RETRY_MS

        /**
         * Whether a hold applies: the helper is named, no uid proof was seen, it isn't verified,
         * and its TCP port is open.
         */
        fun applies(named: Boolean, seen: Boolean, verified: Boolean, tcpOpen: Boolean): Boolean =
            named && !seen && !verified && tcpOpen

        /**
         * Whether a failed verdict should arm the hold: only when a forced attempt was refused and
         * no uid proof was ever seen.
         */
        fun record(failed: Boolean, forcedRefused: Boolean, seen: Boolean): Boolean =
            failed && forcedRefused && !seen

        /**
         * Erase those of [keys] that [p] holds and return them. Commits only when something was
         * there to erase.
         */
        fun clear(p: android.content.SharedPreferences, keys: List<String>): List<String> {
            val held = keys.filter { p.contains(it) }
            // Nothing held means no edit is made at all.
            if (held.isEmpty()) return held
            // commit writes synchronously, so the keys are gone from storage before the list
            // returns.
            p.edit().apply { held.forEach { remove(it) } }.commit()
            return held
        }
    }

    /**
     * Counts consecutive refusals on one port, so a caller can give up on that port after
     * [LIMIT] of them.
     */
    class NotShellRun {
        companion object {
            /** Refusals in a row on one port before [givenUp] holds. */
            const val LIMIT = 2
        }

        /** The port being counted and its refusals so far. */
        private var port = 0
        private var count = 0

        /** A refusal on port [on]: counts on if it's the same port, otherwise starts at one. */
        @Synchronized
        fun refused(on: Int) {
            // Refusals on 5555 then 5555 give count 2, so givenUp(5555) holds. A refusal on 6000
            // then restarts the count at 1.
            count = if (port == on) count + 1 else 1
            port = on
        }

        /** An accepted connection resets the count. */
        @Synchronized
        fun accepted() {
            // With count 0, givenUp is false for every port, port 0 included.
            port = 0
            count = 0
        }

        /** A fresh attempt starts the count over. */
        @Synchronized
        fun newAttempt() {
            port = 0
            count = 0
        }

        /** True once [on] has been refused [LIMIT] times in a row. */
        @Synchronized
        fun givenUp(on: Int): Boolean = port == on && count >= LIMIT
    }
}
