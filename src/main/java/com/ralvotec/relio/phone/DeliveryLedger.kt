package com.ralvotec.relio.phone

import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's delivery ledger: per-message send receipts with a change sequence
 * that clients page through with `stat`.
 *
 * ## Rank-monotone merge
 *
 * Status only ever moves forward: `sent(1) < delivered/undelivered/failed(2)`.
 * A receipt for an id we have never seen still *creates* the row, and a
 * non-advancing receipt is ignored.
 *
 * ## Transactions
 *
 * Each [record] runs its read-merge-store inside one [DeliveryTables.tx].
 * Everything the ledger needs from disk goes through [DeliveryTables];
 * [DeliveryLedger] owns only pure decisions (validation, the rank rule, paging).
 *
 * ## Pull protocol (paged)
 *
 * `stat` asks for `{since:number, db:string?}` and the reply carries at most
 * [PAGE_ITEMS] entries, with a compact UTF-8 payload budget of [PAGE_BYTES]
 * (the first entry is always included):
 * - `db` — the store id. A request naming a different id is answered from the
 *   start of the store, with `reset:true`.
 * - `next:number` — always present. It is the cursor to send back on the next
 *   call. When `more` is true it is the `rev` of the last item returned; when
 *   `more` is false it is at least the store [rev] at the time of the call.
 * - `more:boolean` — true iff the page was cut by either limit.
 * - `items:Receipt[]` — oldest-first page.
 */
class DeliveryLedger(private val tables: DeliveryTables) {

    /** Fired after a receipt advances a row. Not fired for duplicate
     * (non-advancing) receipts. */
    @Volatile var onChanged: (() -> Unit)? = null

    /** Current change sequence. */
    @Synchronized
    fun rev(): Long = tables.rev()

    /** The ledger id carried by `stat`. */
    @Synchronized
    fun dbId(): String = tables.dbId()

    /** Stored receipt for one id, if any. */
    @Synchronized
    fun find(smsId: Long): DeliveryEntry? = tables.find(smsId)

    /** Latest known local status for the given ids. */
    @Synchronized
    fun states(ids: Collection<Long>): Map<Long, String> =
        if (ids.isEmpty()) emptyMap() else tables.states(ids)

    /**
     * Merge one receipt. Returns true iff the row advanced. A brand-new id
     * creates a row at any valid rank; a known id advances only when [rank]
     * strictly increases.
     */
    fun record(smsId: Long, ref: String?, st: String, at: Long, code: Int?): Boolean {
        // Bad ids and unknown statuses are rejected before the lock and transaction are taken.
        if (smsId <= 0L || rank(st) == 0) return false
        val advanced = synchronized(this) {
            // Read, merge and store in one transaction.
            tables.tx {
                val existing = tables.find(smsId)
                val incoming = DeliveryEntry(
                    smsId = smsId, ref = validRef(ref), st = st, at = at, code = code
                )
                // A rejected merge returns before nextRev, so duplicates use no rev and store
                // nothing.
                val merged = merge(existing, incoming) ?: return@tx false  // duplicate/floor lock
                // Each stored change takes a fresh rev, which moves the row to the end of the
                // change order.
                tables.store(merged.copy(rev = tables.nextRev()))
                true
            }
        }
        // Fired after the monitor is released, so the listener never runs while holding the
        // ledger's lock.
        if (advanced) onChanged?.invoke()
        return advanced
    }

    /**
     * Build the `stat` reply for a valid `{since:number, db:string?}` request.
     */
    fun get(body: JSONObject): JSONObject = synchronized(this) {
        val sinceValue = body.opt("since")
        // A missing or JSON-null since starts from the beginning.
        val since = if (sinceValue == null || sinceValue == JSONObject.NULL) {
            0L
        } else if (sinceValue is Number) {
            val doubleLong = sinceValue.toDouble()
            // 9e15 stays below 2^53, so every accepted double is an exact integer and converts to
            // Long exactly. NaN fails the floor test, and infinity fails the bound.
            if (doubleLong != kotlin.math.floor(doubleLong) || doubleLong < 0.0 || doubleLong >= 9e15) {
                return refusal("bad-request")
            }
            doubleLong.toLong()
        } else {
            return refusal("bad-request")
        }

        val requestDb = body.opt("db") as? String
        // A request without db never resets; only a differing id does.
        val shouldReset = requestDb != null && requestDb != tables.dbId()
        val scanStartRev = if (shouldReset) 0L else since
        // One row beyond PAGE_ITEMS is fetched only to learn whether more rows remain.
        val candidate = tables.changes(scanStartRev, PAGE_ITEMS + 1)

        val items = JSONArray()
        var lastRev = scanStartRev
        var bytes = 0
        var more = false
        for ((idx, entry) in candidate.withIndex()) {
            if (idx == PAGE_ITEMS) { more = true; break }
            val json = entry.json()
            // The +1 per item counts the separating comma. Example: items of 200 bytes cost 201
            // each, so 69 fit in 13,869 bytes and the 70th (14,070) ends the page with more=true.
            val size = json.toString().toByteArray(Charsets.UTF_8).size + 1
            // The first item is always taken, even if it alone exceeds PAGE_BYTES, so the cursor
            // always moves forward.
            if (bytes + size > PAGE_BYTES && items.length() > 0) {
                more = true
                break
            }
            items.put(json)
            lastRev = entry.rev
            bytes += size
        }

        // A cut page resumes right after its last item. A complete page jumps to the current rev,
        // so an empty reply still moves the cursor up to date.
        val next = if (more) lastRev else maxOf(lastRev, tables.rev())
        return JSONObject()
            .put("ok", true)
            .put("db", tables.dbId())
            .put("rev", tables.rev())
            .put("next", next)
            .put("more", more)
            .put("items", items)
            .apply { if (shouldReset) put("reset", true) }
    }

    /**
     * Trim rows older than [KEEP_MS] before [now]. Returns the number pruned.
     */
    fun prune(now: Long): Int = synchronized(this) {
        // KEEP_MS is 2,592,000,000 ms. Rows older than now minus that are removed inside one
        // transaction.
        tables.tx { tables.prune(now - KEEP_MS) }
    }

    companion object {
        const val SENT = "sent"
        const val DELIVERED = "delivered"
        const val UNDELIVERED = "undelivered"
        const val FAILED = "failed"

        /** Stored rank: sent < any terminal response. */
        fun rank(st: String?): Int = when (st) {
            // A rank of 0 for any other string is how callers reject unknown statuses.
            SENT -> 1
            DELIVERED, UNDELIVERED, FAILED -> 2
            else -> 0
        }

        /** How long receipt rows are kept (30 days). */
        const val KEEP_MS: Long = 30L * 24L * 60L * 60L * 1000L

        /** Server-side page clamp, independent of anything the client asks.
         * The byte budget uses compact UTF-8 JSON. */
        const val PAGE_ITEMS: Int = 120
        const val PAGE_BYTES: Int = 14_000

        /** A lowercase UUID; anything else is dropped, never stored. */
        private val UUID_RE = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
        )

        fun validRef(ref: String?): String? {
            // Input is lowercased first, so an uppercase UUID is accepted and stored in lowercase.
            val r = ref?.lowercase() ?: return null
            return if (r.length == 36 && UUID_RE.matches(r)) r else null
        }

        /** `{ok:false, err:<code>}`. */
        fun refusal(code: String): JSONObject = JSONObject().put("ok", false).put("err", code)

        /**
         * Compute the row to store for a new receipt, or null if it must be
         * ignored. Pure: the one place the monotone rule lives, so a replayed
         * `sent` after `delivered` can never re-open the row.
         */
        fun merge(existing: DeliveryEntry?, incoming: DeliveryEntry): DeliveryEntry? {
            if (rank(incoming.st) == 0) return null
            if (existing == null) return incoming
            // Once a ref is set, a later receipt never replaces it.
            val ref = existing.ref ?: incoming.ref
            return when {
                rank(incoming.st) > rank(existing.st) -> incoming.copy(ref = ref)
                // A receipt of the same or lower rank still stores when it brings the first valid
                // ref; record then reports it as advanced and fires onChanged.
                existing.ref == null && incoming.ref != null -> existing.copy(ref = incoming.ref)
                else -> null
            }
        }
    }
}
