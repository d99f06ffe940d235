package com.ralvotec.relio

// Holds call reports until they are delivered: how long they are kept, how
// many are made per day and sent per pass, and how fast a failed one is retried.
class CallReportQueue(
    private val rows: Rows,
    private val allowed: () -> Boolean = { true },
    private val clock: () -> Long = System::currentTimeMillis,
) {

    companion object {
        const val MAX_PER_DAY = 10
        const val DAY_MS = 24L * 60 * 60 * 1000

        // How long a new report waits before its first delivery.
        const val HOLD_MS = 10 * 60 * 1000L

        // The most unsent rows kept; the oldest beyond this are deleted.
        const val MAX_UNSENT = 20
        // Rows older than this, or dated more than a day ahead, are dropped.
        const val MAX_AGE_MS = 14 * DAY_MS
        // How old a row may be and still take an answer.
        const val ANSWER_WINDOW_MS = 2 * 60 * 60 * 1000L
        const val MAX_ATTEMPTS = 16
        private const val FIRST_BACKOFF_MS = 5 * 60 * 1000L
        private const val MAX_BACKOFF_MS = 12 * 60 * 60 * 1000L
        // The most rows one pass tries to deliver.
        const val PASS_LIMIT = 10

        // Doubles from the first backoff per attempt; the shift is bounded so
        // it cannot overflow, and the result is capped.
        fun backoffMs(attempts: Int): Long {
            if (attempts <= 0) return 0L
            // Int.SIZE_BITS - 12 caps the shift at 20. Example: attempt 1 gives 5 minutes and 8
            // gives 640 minutes. Attempt 9 would give 1,280 minutes, so it is capped at 12 hours.
            val shift = (attempts - 1).coerceAtMost(Int.SIZE_BITS - 12)
            return (FIRST_BACKOFF_MS shl shift).coerceAtMost(MAX_BACKOFF_MS)
        }

        // Client errors are final, success codes are sent, everything else is
        // retried later.
        fun outcome(code: Int): Outcome = when (code) {
            in 200..202 -> Outcome.SENT
            400, 409, 413, 422 -> Outcome.REFUSED
            else -> Outcome.LATER
        }
    }

    enum class Outcome {
        SENT,
        REFUSED,
        LATER,
    }

    data class Item(
        val id: String,
        val body: String,
        val created: Long,
        val attempts: Int,
        val nextTry: Long,
        // When it was sent; zero while unsent.
        val sent: Long = 0L,
    )

    interface Rows {
        fun deleteSentBefore(before: Long)

        fun madeSince(since: Long): Int

        fun insert(item: Item): Boolean
        fun unsent(): List<Item>

        fun body(id: String, body: String)

        fun clear()

        fun retry(id: String, attempts: Int, nextTry: Long)

        fun sent(id: String, at: Long)

        fun delete(id: String)

        // The rows whose time has come, at most `limit` of them.
        fun due(now: Long, limit: Int): List<Item>
    }

    enum class Added {
        QUEUED,
        RATE_LIMITED,
        TOO_LARGE,
        DUPLICATE,
        NOT_ACCEPTED,
    }

    fun add(id: String, body: String): Added {
        if (!allowed()) return Added.NOT_ACCEPTED
        // The limit counts UTF-8 bytes, not characters.
        if (body.toByteArray(Charsets.UTF_8).size > 4096) return Added.TOO_LARGE
        val now = clock()
        // Sent rows are kept for one day, the same span the daily count looks back over.
        rows.deleteSentBefore(now - DAY_MS)
        if (rows.madeSince(now - DAY_MS) >= MAX_PER_DAY) return Added.RATE_LIMITED
        // A false insert is reported as a duplicate id.
        if (!rows.insert(Item(id, body, now, attempts = 0, nextTry = now + HOLD_MS))) {
            return Added.DUPLICATE
        }
        // Keep only the newest unsent rows.
        val unsent = rows.unsent()
        if (unsent.size > MAX_UNSENT) {
            // Example: with 22 unsent rows, the first 2 that unsent() returns are deleted.
            for (row in unsent.take(unsent.size - MAX_UNSENT)) rows.delete(row.id)
        }
        return Added.QUEUED
    }

    // Attaches the answer to the newest unsent row made within the answer window.
    fun answer(twoWay: Boolean): Boolean {
        val now = clock()
        // The range leaves out rows dated after now.
        val target = rows.unsent()
            .filter { (now - it.created) in 0..ANSWER_WINDOW_MS }
            .maxByOrNull { it.created }
            ?: return false
        val body = CallSoundReport.withOwner(target.body, twoWay) ?: return false
        rows.body(target.id, body)
        return true
    }

    data class Pass(
        val sent: Int,
        val dropped: Int,
        val busy: Boolean,
        val nextAt: Long?,
    )

    // `post` returns the endpoint's status code; a failure counts as -1.
    // When `busy` turns true the pass stops and leaves the remaining rows.
    fun drain(post: (Item) -> Int, busy: () -> Boolean): Pass {
        /**
         * When not allowed, nothing is deleted or sent.
         */
        if (!allowed()) return Pass(0, 0, false, null)
        val now = clock()
        rows.deleteSentBefore(now - DAY_MS)
        var dropped = 0
        // Drop rows that are too old or dated too far ahead.
        for (it in rows.unsent()) {
            // A row is kept when it is at most 14 days old and dated at most one day ahead.
            if (now - it.created <= MAX_AGE_MS && it.created - now <= DAY_MS) continue
            rows.delete(it.id)
            dropped++
        }
        var sent = 0
        for (it in rows.due(now, PASS_LIMIT)) {
            // Busy is checked before each post, so no row is posted once it turns true.
            if (busy()) return Pass(sent, dropped, busy = true, nextAt = nextAt())
            // A post that throws counts as -1 and is retried later.
            when (outcome(runCatching { post(it) }.getOrDefault(-1))) {
                Outcome.SENT -> {
                    // The time is taken after the post, not at the start of the pass.
                    rows.sent(it.id, clock())
                    sent++
                }
                Outcome.REFUSED -> {
                    rows.delete(it.id)
                    dropped++
                }
                Outcome.LATER -> {
                    val tried = it.attempts + 1
                    // Example: a row with 15 attempts that fails again reaches 16 and is deleted.
                    if (tried >= MAX_ATTEMPTS) {
                        rows.delete(it.id)
                        dropped++
                    } else {
                        rows.retry(it.id, tried, clock() + backoffMs(tried))
                    }
                    // The first failure ends the pass.
                    return Pass(sent, dropped, false, nextAt())
                }
            }
        }
        return Pass(sent, dropped, false, nextAt())
    }

    // The earliest next try among all unsent rows.
    fun nextAt(): Long? = rows.unsent().minOfOrNull { it.nextTry }

    fun waiting(): Int = rows.unsent().size

    fun clear() {
        rows.clear()
    }
}
