package com.ralvotec.relio

import java.security.SecureRandom
import java.util.UUID

/**
 * The support help card's own little memory: a secret for a drop that
 * survived an uncertain send, and the draft that survived a closed card.
 *
 * One lock, every read and write of the state. The multi-key transitions
 * ([attempt], [sent]) read, change, and commit in a single step.
 */
class SupportState(
    private val store: RelioSupport.Store,
    private val random: SecureRandom = SecureRandom(),
) {
    private companion object {
        // Process-wide: every instance shares this lock.
        private val lock = Any()
    }

    fun credentials(): RelioSupport.Credentials = synchronized(lock) {
        // A missing or unreadable secret is replaced by 32 fresh random bytes. The commit must
        // succeed, or this throws rather than hand out a secret that would not survive the next
        // read.
        val bytes = SupportRelay.unhex(store.string("secret")) ?: ByteArray(
            SupportRelay.SECRET_BYTES,
        ).also {
            random.nextBytes(it)
            check(store.commit(mapOf("secret" to SupportRelay.hex(it)))) {
                "support secret not stored"
            }
        }
        RelioSupport.Credentials(bytes, store.bool("started"))
    }

    val started: Boolean
        get() = synchronized(lock) { store.bool("started") }

    fun markStarted() = synchronized(lock) {
        // Writes only on the first call; later calls do nothing.
        if (!store.bool("started")) store.commit(mapOf("started" to true))
    }

    fun draft(): String = synchronized(lock) { store.string("draft") ?: "" }

    fun saveDraft(body: String) = synchronized(lock) {
        // Skips the write when the stored draft already equals the body.
        if (draft() != body) store.commit(mapOf("draft" to body))
    }

    /**
     * Remembers an intent to send before anything is transmitted.
     * The same pending body reuses its id; editing it is a new message.
     */
    fun attempt(entered: String, text: String) = synchronized(lock) {
        // An empty id counts as none. The id is reused only when the stored body matches text
        // exactly, so a retry of the same text keeps its id.
        val reused = store.string("attempt_id")
            ?.takeIf { it.isNotEmpty() && store.string("attempt_body") == text }
        val id = reused ?: UUID.randomUUID().toString()
        // The id is returned only once it is on record, so nothing goes out under an unrecorded
        // id.
        check(
            store.commit(
                mapOf(
                    "draft" to entered,
                    "attempt_id" to id,
                    "attempt_body" to text,
                ),
            ),
        ) { "support attempt not stored" }
        id
    }

    /** The named attempt was delivered: clear it and, if it is still the draft shown, clear that too. */
    fun sent(entered: String, id: String) = synchronized(lock) {
        // An id that a newer attempt has replaced changes nothing.
        if (store.string("attempt_id") == id) {
            val updates = mutableMapOf<String, Any?>(
                "attempt_id" to null,
                "attempt_body" to null,
                "started" to true,
            )
            // The draft is cleared only if it was not edited after this send.
            if (draft() == entered) updates["draft"] = ""
            store.commit(updates)
        }
    }

    /** The named attempt is known to have never been delivered. */
    fun dropAttempt(id: String) = synchronized(lock) {
        if (store.string("attempt_id") == id) {
            store.commit(mapOf("attempt_id" to null, "attempt_body" to null))
        }
    }
}
