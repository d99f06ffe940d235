package com.ralvotec.relio

/**
 * Persistent queue of diagnostic bundles waiting for delivery.
 *
 * Rows are kept through [Rows]; sending is done by the caller's post function during [drain].
 * Nothing is accepted or sent unless [allowed] says so.
 */
class DiagQueue(
    private val rows: Rows,
    private val ticks: () -> Ticks? = { null },
    private val allowed: () -> Boolean = { true },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Stored rows.
    interface Rows {
        fun insert(item: Item): Boolean
        fun replace(case: String, body: ByteArray): Boolean
        fun delete(case: String)
        fun one(case: String): Item?
        fun has(case: String): Boolean
        fun unsent(): List<Item>
        fun manual(): List<Item>
        fun due(now: Long, limit: Int): List<Item>
        fun retry(case: String, attempts: Int, nextTry: Long, lastTry: Long, lastCode: Int)
        fun sent(case: String, at: Long)
        fun bring(case: String, attempts: Int, nextTry: Long)
        fun rebase(case: String, created: Long, nextTry: Long, lastTry: Long)
        fun end(case: String, code: Int, at: Long, keepBody: Boolean): Boolean
        fun reopen(case: String, now: Long): Boolean
        fun syncClock(boot: Int, offset: Long, now: Long)
        fun ended(): List<Item>
        fun dropBody(case: String)
        fun deleteSentBefore(before: Long)
        fun deleteEndedBefore(before: Long)
        fun clear()
        fun history(since: Long): List<Pair<Long, String>>
    }

    class Item(
        val case: String,
        val trigger: String,
        val created: Long,
        val attempts: Int,
        val nextTry: Long,
        val sent: Long,
        val body: ByteArray,
        val lastTry: Long = 0,
        val lastCode: Int = 0,
        val ended: Int = 0,
        val bytes: Int = body.size,
    ) {
        val waiting get() = sent == 0L && ended == 0

        fun copy(
            attempts: Int = this.attempts,
            nextTry: Long = this.nextTry,
            sent: Long = this.sent,
            body: ByteArray = this.body,
            created: Long = this.created,
            lastTry: Long = this.lastTry,
            lastCode: Int = this.lastCode,
            ended: Int = this.ended,
            bytes: Int = body.size,
        ) = Item(case, trigger, created, attempts, nextTry, sent, body, lastTry, lastCode, ended, bytes)
    }

    /** Result of one [drain] pass. */
    data class Pass(
        val sent: Int,
        val dropped: Int,
        val busy: Boolean,
        val nextAt: Long?,
        val events: List<Event> = emptyList(),
    )

    /** One send result within a pass. */
    data class Event(
        val case: String,
        val trigger: String,
        val outcome: CallReportQueue.Outcome,
        val code: Int,
        val attempts: Int,
        val waitMs: Long,
    )

    enum class Delivery { WAITING, SENT, GONE }

    data class Ticks(val boot: Int, val elapsed: Long)

    data class Answer(val code: Int, val waitMs: Long = 0)

    enum class Added { QUEUED, DUPLICATE, TOO_LARGE, NO_ROOM, NOT_ACCEPTED }

    fun syncClock() {
        // A negative boot value is ignored. The stored offset is wall time minus elapsed ticks, so
        // boot-relative times can be mapped to wall time.
        val t = ticks()?.takeIf { it.boot >= 0 } ?: return
        val now = clock()
        rows.syncClock(t.boot, now - t.elapsed, now)
    }

    fun add(case: String, trigger: String, body: ByteArray, notBefore: Long = 0): Added {
        if (!allowed()) return Added.NOT_ACCEPTED
        // A body over 384 KiB is refused before the clock sync, the purge or any row access.
        if (body.size > 384 * 1024) return Added.TOO_LARGE
        syncClock()
        val now = clock()
        purge(now)
        // The room check applies only to a new manual case. A case already stored skips it and
        // reaches insert, whose false result is reported as DUPLICATE.
        if (trigger == MANUAL && rows.one(case) == null) {
            val waiting = rows.unsent().filter { it.trigger == MANUAL }
            if (waiting.size >= MAX_UNSENT) return Added.NO_ROOM
            if (waiting.sumOf { it.bytes.toLong() } + body.size > MAX_BYTES) return Added.NO_ROOM
        }
        // An ended, unsent, bodiless row under the same case makes way for an automatic bundle.
        rows.one(case)?.takeIf {
            it.ended != 0 && it.sent == 0L && it.bytes == 0 && trigger != MANUAL
        }?.let { rows.delete(case) }
        // A notBefore in the past is ignored, so the new row is due no earlier than now.
        val fresh = Item(case, trigger, now, 0, maxOf(now, notBefore), 0, body)
        if (!rows.insert(fresh)) return Added.DUPLICATE
        // When the queue is over its limits, rows outside the owner triggers end first,
        // then any non-manual row; manual rows are never pushed out.
        var unsent = rows.unsent()
        // The list includes the row just inserted. The loop stops once both limits hold, or when
        // only manual rows remain.
        while (unsent.size > MAX_UNSENT || unsent.sumOf { it.bytes.toLong() } > MAX_BYTES) {
            val victim = unsent.firstOrNull { it.trigger !in OWNER }
                ?: unsent.firstOrNull { it.trigger != MANUAL }
                ?: break
            end(victim, ENDED_ROOM, now)
            // If the new row itself is picked, it has already been ended here, and the caller gets
            // NO_ROOM.
            if (victim.case == case) return Added.NO_ROOM
            unsent = unsent.filterNot { it.case == victim.case }
        }
        return Added.QUEUED
    }

    /** Ends a row and trims the ended rows. */
    private fun end(item: Item, code: Int, now: Long): Boolean {
        // Only manual rows keep their body, and not when ended for room or for switching off.
        val ended = rows.end(item.case, code, now, keepBody = item.trigger == MANUAL && code != ENDED_ROOM && code != ENDED_OFF)
        tidyEnded()
        return ended
    }

    private fun tidyEnded() {
        // Only the first KEEP_BODIES ended rows keep their bodies.
        rows.ended().filter { it.bytes > 0 }.drop(KEEP_BODIES).forEach { rows.dropBody(it.case) }
        // Beyond MAX_ENDED rows, automatic ones are deleted before manual ones.
        val ended = rows.ended()
        val excess = ended.size - MAX_ENDED
        if (excess <= 0) return
        // Rows later in the ended list go first. For example, with 43 ended rows the last 3
        // automatic ones are deleted, and manual ones only if fewer than 3 automatic rows exist.
        val victims = (ended.filter { it.trigger != MANUAL }.reversed() +
            ended.filter { it.trigger == MANUAL }.reversed()).take(excess)
        victims.forEach { rows.delete(it.case) }
    }

    /** Records a bundle that could not be built as an empty row ended with [ENDED_BUILD]. */
    fun neverBuilt(case: String, trigger: String, created: Long): Boolean {
        if (!allowed()) return false
        val now = clock()
        val ended = Item(case, trigger, minOf(created, now), 0, now, 0, ByteArray(0),
            lastTry = now, ended = ENDED_BUILD)
        val kept = rows.insert(ended)
        tidyEnded()
        return kept
    }

    private fun purge(now: Long) {
        // Sent rows are kept one day and ended rows 14 days, both measured against now.
        rows.deleteSentBefore(now - KEEP_SENT_MS)
        rows.deleteEndedBefore(now - KEEP_ENDED_MS)
    }

    /**
     * Sends what is due. A failing [post] counts as a network error.
     * [older] shortens the body when the receiver refuses it.
     */
    fun drain(
        post: (Item) -> Answer,
        busy: () -> Boolean,
        older: (ByteArray, Int) -> ByteArray? = DiagnosticBundle::older,
    ): Pass {
        if (!allowed()) return Pass(0, 0, busy = false, nextAt = null)
        var sent = 0
        var dropped = 0
        val events = mutableListOf<Event>()
        syncClock()
        val now = clock()
        purge(now)
        rows.unsent().forEach { item ->
            when {
                // Times too far in the future (clock moved back): rebase them to now.
                item.created > now + SKEW_MS || item.lastTry > now + SKEW_MS ||
                    item.nextTry > now + MAX_WAIT_MS + SKEW_MS ->
                    rows.rebase(item.case, minOf(item.created, now), now, minOf(item.lastTry, now))
                // Rows past their maximum age.
                now - item.created > KEEP_ENDED_MS -> {
                    // A row over age is ended only after an attempt made past its age limit got a
                    // positive code. Otherwise it gets one more due attempt.
                    if (item.lastTry >= item.created + KEEP_ENDED_MS &&
                        item.lastCode > 0
                    ) {
                        if (end(item, ENDED_AGE, now)) dropped++
                    } else if (item.lastTry < item.created + KEEP_ENDED_MS &&
                        item.nextTry > now) {
                        // Not yet tried after reaching the age: make it due now.
                        rows.bring(item.case, item.attempts, now)
                    }
                }
            }
        }
        // At most PASS_LIMIT rows are handled per pass. busy() is checked before every send,
        // including the retry with a shortened body.
        for (item in rows.due(now, PASS_LIMIT)) {
            if (busy()) return Pass(sent, dropped, busy = true, nextAt(), events)
            val live = rows.one(item.case)
            // The row is read again because it may have been sent or ended since due() listed it.
            if (live == null || !live.waiting) continue
            var sending = item
            var answer = send(post, item)
            // On refusal, try once more with a shortened body.
            if (CallReportQueue.outcome(answer.code) == CallReportQueue.Outcome.REFUSED) {
                val shorter = runCatching { older(item.body, answer.code) }
                    .getOrNull()
                // If the shortened body cannot be stored, the first refusal stands and the row
                // ends below.
                if (shorter != null && rows.replace(item.case, shorter)) {
                    events.add(Event(item.case, item.trigger, CallReportQueue.Outcome.REFUSED,
                        answer.code, item.attempts + 1, 0))
                    // attempts is not raised here, so the shortened retry is counted as the same
                    // attempt plus one below.
                    sending = item.copy(body = shorter, bytes = shorter.size)
                    if (busy()) return Pass(sent, dropped, busy = true, nextAt(), events)
                    answer = send(post, sending)
                }
            }
            val outcome = CallReportQueue.outcome(answer.code)
            val attempts = if (outcome == CallReportQueue.Outcome.LATER)
                // Only LATER answers restart the count when the cause switches. Every other
                // outcome simply adds one.
                tries(sending.attempts, sending.lastCode, answer.code) else sending.attempts + 1
            when (outcome) {
                CallReportQueue.Outcome.SENT -> {
                    rows.sent(sending.case, clock())
                    sent++
                    events.add(Event(sending.case, sending.trigger, outcome, answer.code, attempts, 0))
                }
                CallReportQueue.Outcome.REFUSED -> {
                    if (end(sending, answer.code, clock())) dropped++
                    events.add(Event(sending.case, sending.trigger, outcome, answer.code, attempts, 0))
                }
                CallReportQueue.Outcome.LATER -> {
                    // A network error while busy stops the pass without rescheduling.
                    if (answer.code == -1 && busy())
                        return Pass(sent, dropped, busy = true, nextAt(), events)
                    val wait = waitMs(sending.case, sending.trigger, answer.code, attempts, answer.waitMs)
                    // The clock is read again because sending takes time.
                    rows.retry(sending.case, attempts, clock() + wait, clock(), answer.code)
                    events.add(Event(sending.case, sending.trigger, outcome, answer.code, attempts, wait))
                    // Without a wait requested by the receiver, the first LATER ends the pass, and
                    // the remaining due rows wait for the next one.
                    if (answer.waitMs <= 0) return Pass(sent, dropped, busy = false, nextAt(), events)
                }
            }
        }
        return Pass(sent, dropped, busy = false, nextAt(), events)
    }

    // An exception from the sender is treated as a network error (-1).
    private fun send(post: (Item) -> Answer, item: Item): Answer =
        runCatching { post(item) }.getOrElse { Answer(-1) }

    /**
     * Brings waiting rows forward, e.g. after a network change, and returns how many are due now.
     * Rows whose wait was asked for by the receiver (429) are left alone.
     */
    fun wake(network: Boolean = false): Int {
        syncClock()
        val now = clock()
        var due = 0
        rows.unsent().forEach { item ->
            if (item.nextTry <= now) { due++; return@forEach }
            if (asked(item)) return@forEach
            // Owner triggers always restart at zero attempts. Other rows restart only on a network
            // wake after a network error.
            val after = if (item.trigger !in OWNER && (!network || item.lastCode != -1))
                item.attempts else 0
            // lastTry = 0 means no attempt yet.
            val earliest = item.lastTry.takeIf { it in 1..now }
                ?.plus(wakeGapMs(item.case, item.trigger, item.lastCode))
            // For example, an owner row last tried 20 s ago gets lastTry plus 15 s, which is in
            // the past, so it becomes due now.
            val next = (earliest ?: now).coerceAtLeast(now)
            if (next < item.nextTry || after != item.attempts)
                // nextTry is only ever moved earlier.
                rows.bring(item.case, after, minOf(next, item.nextTry))
            if (next <= now) due++
        }
        return due
    }

    /** Puts an unsent row back in line for a send now; false if it is gone or already sent. */
    fun reopen(case: String): Boolean {
        val row = rows.one(case) ?: return false
        if (row.sent > 0) return false
        val now = clock()
        if (row.ended != 0) return rows.reopen(case, now)
        // The rebase clears lastTry, and the retry resets attempts and lastCode to 0, so the row
        // is due at once as if new.
        rows.rebase(case, minOf(row.created, now), now, 0)
        rows.retry(case, 0, now, 0, 0)
        return true
    }

    fun delivery(case: String): Delivery {
        val row = rows.one(case) ?: return Delivery.GONE
        return when {
            row.sent > 0 -> Delivery.SENT
            row.ended != 0 -> Delivery.GONE
            else -> Delivery.WAITING
        }
    }

    fun row(case: String): Item? = rows.one(case)

    fun manual(): List<Item> = rows.manual()

    /** Switching off: automatic rows are deleted, ended manual rows lose their body,
     *  waiting manual rows end with [ENDED_OFF]. */
    fun off() {
        val now = clock()
        (rows.unsent() + rows.ended()).forEach {
            when {
                // Automatic rows are deleted whatever their state.
                it.trigger != MANUAL -> rows.delete(it.case)
                it.ended != 0 -> rows.dropBody(it.case)
                else -> rows.end(it.case, ENDED_OFF, now, keepBody = false)
            }
        }
    }

    /** Summary of the queue state. */
    data class Counts(val refused: Int, val code: Int, val dropped: Int, val waiting: Int,
                      val tries: Int, val last: Int) {
        /** Nothing refused, nothing dropped, no retries. */
        val quiet get() = refused == 0 && dropped == 0 && tries == 0
    }

    fun counts(): Counts {
        val ended = rows.ended()
        val unsent = rows.unsent()
        // Positive ended codes are receiver refusals. Negative ones are local reasons such as
        // room, age or build.
        val refused = ended.filter { it.ended > 0 }
        // Attempts and lastCode come from the unsent row with the most attempts, or 0 when none
        // has been tried.
        val worked = unsent.maxByOrNull { it.attempts }?.takeIf { it.attempts > 0 }
        return Counts(refused.size, refused.firstOrNull()?.ended ?: 0,
            ended.count { it.ended < 0 && it.ended != ENDED_OFF },
            unsent.size, worked?.attempts ?: 0, worked?.lastCode ?: 0)
    }

    fun nextAt(): Long? = rows.unsent().minOfOrNull { it.nextTry }

    fun waiting(): Int = rows.unsent().size

    fun history(): List<Pair<Long, String>> = rows.history(clock() - DAY_MS)

    companion object {
        const val MAX_UNSENT = 10
        const val MAX_BYTES = 4 * 1024 * 1024
        const val MAX_ENDED = 40
        const val KEEP_BODIES = 10
        const val KEEP_SENT_MS = 24 * 60 * 60 * 1000L
        const val KEEP_ENDED_MS = 14 * 24 * 60 * 60 * 1000L
        const val MAX_AGE_MS = KEEP_ENDED_MS
        const val PASS_LIMIT = 4
        const val SKEW_MS = 60_000L
        const val MANUAL = "manual"
        const val ENDED_ROOM = -3
        const val ENDED_OFF = -4
        /** An empty row for a bundle that was never built. */
        const val ENDED_BUILD = -5
        /** Upper bound for rate-limit waits of owner triggers. */
        private const val OWNER_MAX_MS = 30 * 60 * 1000L
        private const val MAX_WAIT_MS = 12 * 60 * 60 * 1000L
        const val DAY_MS = 24 * 60 * 60 * 1000L

        /** Ended for exceeding the maximum age. */
        const val ENDED_AGE = -2

        /** Range of the per-case offset added to rate-limit waits. */
        private const val SPREAD_MS = 15_000L

        val OWNER = setOf(MANUAL, "method-test", "install-probe")

        // floorMod keeps the offset in 0..14_999 even for a negative hashCode.
        private fun spread(case: String) = Math.floorMod(case.hashCode(), SPREAD_MS.toInt()).toLong()

        // Attempts of 0 or less use the first step, and counts past the end use the last. For
        // example, attempt 12 on OWNER_WAITS gives 30 minutes.
        private fun step(waits: LongArray, attempts: Int) =
            waits[(attempts - 1).coerceIn(0, waits.size - 1)]

        private val OWNER_WAITS = longArrayOf(
            15_000L, 30_000L, 60_000L, 2 * 60_000L, 5 * 60_000L, 5 * 60_000L,
            10 * 60_000L, 20 * 60_000L, OWNER_MAX_MS,
        )

        private val LIMIT_WAITS = longArrayOf(
            60_000L, 60_000L, 2 * 60_000L, 5 * 60_000L, 10 * 60_000L, 20 * 60_000L, 60 * 60_000L,
        )

        /**
         * Wait before the next attempt.
         *
         * @param askedMs wait requested by the receiver (0 if none); kept between one minute
         *   and [MAX_WAIT_MS] and offset by a per-case spread.
         */
        fun waitMs(case: String, trigger: String, code: Int, attempts: Int, askedMs: Long = 0): Long {
            // For example, a requested 10 s becomes 60 s plus spread, and a requested day becomes
            // 12 h plus spread.
            if (askedMs > 0) return askedMs.coerceIn(60_000, MAX_WAIT_MS) +
                spread(case)
            return when {
                code == 429 ->
                    (if (trigger in OWNER) step(LIMIT_WAITS, attempts).coerceAtMost(OWNER_MAX_MS)
                     else step(LIMIT_WAITS, attempts)) + spread(case)
                trigger in OWNER -> step(OWNER_WAITS, attempts)
                else -> CallReportQueue.backoffMs(attempts)
            }
        }

        /** Gap after the last attempt before a woken row may be sent again. */
        fun wakeGapMs(case: String, trigger: String, code: Int): Long = when {
            code == 429 -> spread(case) + 60_000L
            trigger in OWNER -> 15_000L
            code != -1 && code != 0 -> 300_000L
            else -> 60_000L
        }

        /** True when the planned wait is longer than a plain rate-limit step, i.e. the receiver asked for it. */
        private fun asked(i: Item) = i.lastCode == 429 &&
            i.nextTry - i.lastTry > waitMs(i.case, i.trigger, 429, i.attempts.coerceAtLeast(1)) + SPREAD_MS / 3

        /** Restarts the count when the cause switches between a rate limit (429) and other errors. */
        fun tries(before: Int, lastCode: Int, code: Int): Int {
            // For example, 3 prior attempts that ended in network errors followed by a 429 give 1.
            // With no prior attempts the result is always 1.
            val freshCause = before > 0 && (lastCode == 429) !=
                (code == 429)
            return if (freshCause) 1 else before + 1
        }
    }
}
