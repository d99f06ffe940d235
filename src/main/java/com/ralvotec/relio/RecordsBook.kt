package com.ralvotec.relio

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sync engine over [RecordsTables]: serves the `get` and `put` wire shapes and merges every
 * remote write through [RecordsRules.merge] inside one transaction together with its rev.
 */
class RecordsBook(private val tables: RecordsTables, private val clock: () -> Long = { System.currentTimeMillis() }) {

    /** Called after the book stores a change. */
    @Volatile
    var onChanged: (() -> Unit)? = null

    @Synchronized
    fun rev(): Long = tables.rev()

    @Synchronized
    fun dbId(): String = tables.dbId()

    @Synchronized
    fun current(tbl: String, central: String, key: String): RecordItem? = tables.find(tbl, scope(tbl, central), key)

    // Only reply_recovery rows are kept per central; other tables are global.
    private fun scope(tbl: String, central: String): String =
        if (tbl == "reply_recovery") central else ""

    /**
     * Read under the same lock a merge takes, so the returned rows and cursor belong together.
     */
    fun get(central: String, body: JSONObject): JSONObject {
        // The early returns inside this block leave the lock as well.
        return synchronized(this) {
        val since = RecordsRules.long(body.opt("since")) ?: 0L
        if (since < 0) return refusal("bad-request")
        val peerDb = body.opt("db") as? String
        // A peer that sends no db id keeps its since. A cursor taken from another db restarts at 0
        // and the reply carries reset.
        val cursorOk = peerDb == null || peerDb == tables.dbId()
        val from = if (cursorOk) since else 0L
        var more = false
        var bytes = 0
        var next = from
        val items = JSONArray()
        // One row past the page is fetched, so its presence sets more without a second query.
        for (row in tables.changes(from, central, PAGE_ROWS + 1)) {
            if (items.length() == PAGE_ROWS) { more = true; break }
            val encoded = row.json().toString()
            // Each row costs its UTF-8 size plus one separator byte. The first row is always
            // taken, so an oversize row cannot wedge the cursor on itself.
            val cost = encoded.toByteArray().size + 1
            // For example, with bytes at 11900 and a row costing 150, the total is 12050, which is
            // over 12000, so the row waits for the next page.
            if (bytes + cost > PAGE_BYTES && items.length() > 0) { more = true; break }
            bytes += cost
            items.put(row.json())
            next = row.rev
        }
        // With nothing left to page, the cursor catches up to the head.
        if (!more) next = kotlin.math.max(next, tables.rev())
        JSONObject().put("ok", true).put("db", tables.dbId()).put("rev", tables.rev())
            .put("next", next).put("more", more).put("items", items).apply {
                if (!cursorOk) put("reset", true)
            }
        }
    }

    fun put(central: String, body: JSONObject, delete: Boolean): JSONObject {
        val received = body.opt("items") as? JSONArray ?: return refusal("bad-request")
        // Only batches of 1 to MAX_ITEMS items are accepted.
        if (received.length() == 0 || received.length() > MAX_ITEMS) return refusal("bad-request")
        // One receive instant for the whole batch: each `at` clamps against exactly this.
        val recv = clock()
        var changed = false
        val items = JSONArray()
        synchronized(this) {
        tables.tx {
        // Every branch below adds exactly one reply entry, so replies line up with the received
        // items in order.
        for (i in 0 until received.length()) {
            val o = received.opt(i) as? JSONObject
            val tbl = o?.opt("tbl") as? String
            val key = o?.opt("key") as? String
            val claimed = RecordsRules.long(o?.opt("at"))
            if (o == null || tbl == null || key == null ||
                tbl !in RecordsRules.TABLES || !RecordsRules.validKey(tbl, key) ||
                claimed == null || claimed <= 0
            ) {
                items.put(JSONObject().put("tbl", tbl ?: "").put("key", key ?: "").put("err", "invalid"))
                continue
            }
            val value = if (delete) null else RecordsRules.normalize(tbl, o.opt("v"))
            // This reads as a delete on a table that allows none, or a put whose value failed to
            // normalize.
            if (delete && !RecordsRules.deletable(tbl) || !delete && value == null) {
                items.put(JSONObject().put("tbl", tbl).put("key", key).put("err", "invalid"))
                continue
            }
            val place = scope(tbl, central)
            val stored = tables.find(tbl, place, key)
            // A claimed time is capped at one minute past receipt. For example, with recv at
            // 1_000_000 a claim of 2_000_000 becomes 1_060_000.
            val incoming = RecordItem(tbl, key, value, minOf(claimed, recv + RecordsRules.MAX_SKEW_MS))
            when (val outcome = RecordsRules.merge(stored, incoming)) {
                // A conflict drops the item and reports the row as it stands.
                is RecordsRules.Outcome.Conflict ->
                    items.put((stored?.json() ?: JSONObject().put("tbl", tbl).put("key", key)).put("err", "conflict"))
                // This relies on merge returning Keep only when a stored row exists.
                RecordsRules.Outcome.Keep -> items.put(stored!!.json())
                is RecordsRules.Outcome.Store -> {
                    // The rev is taken inside the same transaction as the store, so it is unique
                    // within this lock.
                    val saved = outcome.item.withRev(tables.nextRev())
                    tables.store(place, saved)
                    changed = true
                    items.put(saved.json())
                }
            }
        }
        }
        }
        // The listener runs after the lock is released and the transaction has ended.
        if (changed) onChanged?.invoke()
        // rev() takes the lock again, so it may already include writes that landed after this
        // batch.
        return JSONObject().put("ok", true).put("rev", rev()).put("items", items)
    }

    /**
     * Merges one imported item the way a `put` would, under [central]'s place. Returns whether
     * it was stored.
     */
    fun import_(central: String, item: RecordItem): Boolean {
        val value = RecordsRules.normalize(item.tbl, item.v)
        // Unlike put, the import's `at` is not capped against the clock.
        if (!RecordsRules.validKey(item.tbl, item.key) || item.at <= 0) return false
        // A value that fails to normalize is invalid, as it is for put.
        if (item.v != null && value == null) return false
        // A null value is a delete, which only deletable tables accept.
        if (value == null && !RecordsRules.deletable(item.tbl)) return false
        val applied = synchronized(this) {
            tables.tx {
                val place = scope(item.tbl, central)
                when (val outcome = RecordsRules.merge(tables.find(item.tbl, place, item.key),
                                                       RecordItem(item.tbl, item.key, value, item.at))) {
                    is RecordsRules.Outcome.Store -> {
                        tables.store(place, outcome.item.withRev(tables.nextRev()))
                        true
                    }
                    else -> false
                }
            }
        }
        if (applied) onChanged?.invoke()
        return applied
    }

    /**
     * Moves [from]'s recovery rows to [to] only where [to] has no row of its own; [from]'s rows
     * are dropped either way. Returns the rows moved.
     */
    fun adopt(from: String, to: String): Int {
        // Adopting into the same central would delete its rows without moving any.
        if (from == to) return 0
        val moved = synchronized(this) {
            tables.tx {
                var moved = 0
                for (row in tables.recoveries(from)) {
                    // An existing row under [to] wins; a moved row gets a fresh rev.
                    if (tables.find("reply_recovery", to, row.key) == null) {
                        // A fresh rev lets peers whose cursors have already passed the old rev
                        // receive the moved row.
                        tables.store(to, row.withRev(tables.nextRev()))
                        moved++
                    }
                    tables.deleteRecovery(from, row.key)
                }
                moved
            }
        }
        if (moved > 0) onChanged?.invoke()
        return moved
    }

    @Synchronized
    fun count(tbl: String): Int = tables.count(tbl)

    /**
     * Erases every recovery row filed under [central]. Returns the rows erased.
     */
    @Synchronized
    fun forgetCentral(central: String): Int =
        // The empty and legacy buckets belong to no central, so they are never erased here.
        if (central.isEmpty() || central == LEGACY) 0
        else tables.tx { tables.deleteRecoveries(central) }

    /**
     * Erases the recovery rows of every central not in [paired]; the empty and legacy buckets
     * are kept. Returns the rows erased.
     */
    @Synchronized
    fun retain(paired: Set<String>): Int =
        tables.recoveryCentrals()
            .filter { it.isNotEmpty() && it != LEGACY && it !in paired }
            .sumOf { forgetCentral(it) }

    /** Whether [central] still has recovery rows filed under it. */
    @Synchronized
    fun hasRecoveries(central: String): Boolean = tables.recoveries(central).isNotEmpty()

    companion object {
        const val LEGACY = "legacy"

        const val MAX_ITEMS = 64
        const val PAGE_ROWS = 256
        // This counts UTF-8 bytes plus one separator per row, and a single row may exceed it.
        const val PAGE_BYTES = 12000

        /** Builds `{ok:false,err}`. */
        fun refusal(code: String): JSONObject = JSONObject().put("ok", false).put("err", code)
    }
}
