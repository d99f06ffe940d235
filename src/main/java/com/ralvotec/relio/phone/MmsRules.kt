package com.ralvotec.relio.phone

import com.ralvotec.relio.RelioMms
import java.security.MessageDigest

/**
 * The pure rules of Relio's MMS, kept apart from the Android machinery so they can be pinned down
 * on their own.
 */
object MmsRules {

    /** Memory cap for a downloaded MMS while it is being stored (twenty megabytes). */
    const val MAX_MESSAGE = 20 * 1024 * 1024

    /** Memory cap for the small notification PDU. */
    const val MAX_NOTIFICATION = 128 * 1024

    /** Retries before a download is declared failed for good. */
    const val MAX_ATTEMPTS = 6

    /** After this long a download that reported no result is treated as failed. */
    const val DOWNLOAD_TIMEOUT_MS = 5L * 60_000

    /** How many times in a row a finished download may fail to reach the store before the fetch is given up. */
    const val MAX_STORE_FAILURES = 3

    /**
     * The jobId is a fixed-length SHA-256 digest of what the job is about (the notification location plus
     * the subscription): two pushes naming the same location on the same subscription are the same MMS.
     * A zero byte separates the two parts so they cannot run into each other.
     */
    fun jobId(location: String, sub: Int): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(location.toByteArray(Charsets.UTF_8))
        // Without it, location ".../a1" with sub 23 and ".../a12" with sub 3 would hash the same
        // bytes.
        digest.update(0)
        digest.update(sub.toString().toByteArray(Charsets.UTF_8))
        // The 32-byte digest becomes 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Whether a carrier location is one the service may be asked to open: bounded, plain HTTP(S), nothing else. */
    fun validLocation(location: String): Boolean = location.matches(Regex("^https?://[^\\s]{4,2000}$", RegexOption.IGNORE_CASE))

    /**
     * The thread an MMS belongs to, as the cleaned addresses of its other participants in order of
     * appearance (sender first). Own numbers are removed and duplicates by key are dropped.
     */
    fun thread(
        from: String?,
        to: List<String>,
        cc: List<String>,
        self: Set<String>,
    ): List<String> {
        val sender = RelioMms.clean(from)
        // This fallback applies only when no own numbers are known and the sender cleans;
        // otherwise the full list below is built.
        if (self.isEmpty() && sender != null) {
            // No own numbers known: when the other addresses key to at most one party besides the
            // sender, the message belongs to the sender's one-to-one thread; a real group (two or
            // more distinct co-parties) stays intact.
            val co = (to + cc).mapNotNull { RelioMms.clean(it) }
                .map { RelioMms.key(it) }
                .filter { it != RelioMms.key(sender) }
                .distinct()
            // E.g. from A to [A, B] gives [A]; from A to [B, C] falls through and gives [A, B, C].
            if (co.size <= 1) return listOf(sender)
        }
        val out = ArrayList<String>()
        // from is tried first, so the sender heads the result when it cleans and is not an own
        // number.
        for (raw in listOfNotNull(from) + to + cc) {
            val clean = RelioMms.clean(raw) ?: continue
            val k = RelioMms.key(clean)
            if (k in self) continue
            // Keeps the first spelling seen for each key, so the order follows appearance.
            if (out.none { RelioMms.key(it) == k }) out.add(clean)
        }
        return out
    }

    /** Backoff ladder for retries: 30 s doubling each attempt, capped at 30 min. */
    fun retryDelay(attempts: Int): Long = (30_000L shl (attempts - 1).coerceIn(0, 6)).coerceAtMost(30 * 60_000L)

    /** Lossless ByteArray -> String when persisting a PDU (Latin-1 keeps each byte as its own char). */
    fun stored(bytes: ByteArray?): String? = bytes?.let { String(it, Charsets.ISO_8859_1) }
}
