package com.ralvotec.relio

import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

// Validation, canonical serialization and merge rules for synced records. Everything
// here is a pure function of its inputs.
object RecordsRules {
    const val PINS = "pins"
    const val FAVORITES = "favorites"
    const val HIDDEN_THREADS = "hidden_threads"
    const val HIDDEN_CALLS = "hidden_calls"
    const val SEEN_THROUGH = "seen_through"
    const val REPLY_RECOVERY = "reply_recovery"
    const val LIST_KEY = "all"
    const val SEEN_KEY = "calls"
    const val MAX_PINS = 9
    const val MAX_FAVORITES = 64
    const val MAX_KEY = 128
    const val MAX_BODY_BYTES = 8192
    private val NUMBER = Regex("^\\+?[0-9]{1,15}$")
    private val UUID_RE =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    private val CALL_ID = Regex("^[1-9][0-9]{0,17}$")

    fun deletable(tbl: String): Boolean = tbl == HIDDEN_THREADS || tbl == HIDDEN_CALLS

    fun validKey(tbl: String, key: String): Boolean = when (tbl) {
        PINS, FAVORITES -> key == LIST_KEY
        HIDDEN_THREADS -> key.isNotEmpty() &&
            key.length <= MAX_KEY && key.none { it.isISOControl() }
        // This pattern allows only positive ids with no leading zero and at most 18 digits, so
        // every accepted id fits in a Long.
        HIDDEN_CALLS -> CALL_ID.matches(key)
        SEEN_THROUGH -> key == SEEN_KEY
        REPLY_RECOVERY -> UUID_RE.matches(key)
        else -> false
    }

    // UTF-8 size of the body's JSON-escaped form, without the two surrounding quotes
    // that JSONObject.quote adds.
    fun escapedBytes(body: String): Int =
        JSONObject.quote(body).toByteArray(Charsets.UTF_8).size - 2

    // The value as a Long when it is a whole number that fits; null otherwise.
    fun long(v: Any?): Long? = when (v) {
        is Int, is Long, is Short -> (v as Number).toLong()
        is BigInteger -> if (v.bitLength() < 63) v.toLong() else null
        is BigDecimal -> runCatching { v.longValueExact() }.getOrNull()
        is Double -> if (v == kotlin.math.round(v) && kotlin.math.abs(v) < 9.0e15)
            // 9.0e15 sits just below 2^53, the largest range in which a Double holds every whole
            // number exactly, so the conversion here never loses digits.
            v.toLong() else null
        is Float -> if (v.toDouble() == kotlin.math.round(v.toDouble()))
            v.toLong() else null
        else -> null
    }

    // The digits of a number without a leading "0098", or "98" on a longer number, and
    // without leading zeros; used as the dedupe key for favorites.
    fun numberCore(s: String): String {
        var d = s.filter { it in '0'..'9' }
        if (d.startsWith("0098")) d = d.substring(4)
        else if (d.startsWith("98") && d.length > 10) d = d.substring(2)
        return d.trimStart('0')
    }

    // Canonical serialization: arrays and objects as JSON, whole numbers as digits,
    // anything else as a quoted string.
    fun encode(v: Any): String = when (v) {
        is JSONArray, is JSONObject -> v.toString()
        else -> long(v)?.toString() ?: JSONObject.quote(v.toString())
    }

    // Parse a stored value and normalize it — a malformed row yields null rather than
    // a value.
    fun decode(tbl: String, text: String?): Any? {
        if (text == null) return null
        // A parse failure or any exception thrown while normalizing also yields null.
        return runCatching { normalize(tbl, JSONTokener(text).nextValue()) }.getOrNull()
    }

    // Null and JSONObject.NULL are the same; other values compare by their canonical
    // encoding.
    fun same(a: Any?, b: Any?): Boolean {
        if (a == null || a == JSONObject.NULL) return b == null || b == JSONObject.NULL
        if (b == null || b == JSONObject.NULL) return false
        return encode(a) == encode(b)
    }

    fun normalize(tbl: String, v: Any?): Any? {
        if (v == null || v == JSONObject.NULL) return null
        return when (tbl) {
            PINS, FAVORITES -> {
                val list = v as? JSONArray ?: return null
                // An over-long list is rejected whole, not cut down to the limit.
                if (list.length() > (if (tbl == PINS) MAX_PINS else MAX_FAVORITES)) return null
                val out = JSONArray()
                val seen = HashSet<String>()
                for (i in 0 until list.length()) {
                    val s = list.opt(i) as? String ?: return null
                    if (tbl == PINS && (s.isEmpty() || s.length > MAX_KEY ||
                            s.any { it.isISOControl() })) return null
                    if (tbl == FAVORITES && !NUMBER.matches(s)) return null
                    // A repeated entry rejects the whole list rather than being dropped. For
                    // favorites, two spellings of the same number count as repeats.
                    if (!seen.add(if (tbl == FAVORITES) numberCore(s) else s)) return null
                    out.put(s)
                }
                out
            }
            HIDDEN_CALLS -> {
                val n = long(v) ?: return null
                if (n <= 0L) null else n
            }
            HIDDEN_THREADS -> {
                val n = long(v) ?: return null
                if (n <= 0L) null else n
            }
            SEEN_THROUGH -> {
                val n = long(v) ?: return null
                // Unlike the hidden tables, zero is a valid seen_through value.
                if (n < 0L) null else n
            }
            REPLY_RECOVERY -> {
                val o = v as? JSONObject ?: return null
                val number = o.opt("number") as? String ?: return null
                val body = o.opt("body") as? String ?: return null
                val at = long(o.opt("updatedAt")) ?: return null
                val cleared = o.opt("cleared") as? Boolean ?: return null
                if (!NUMBER.matches(number) || at <= 0) return null
                // A live row must carry a non-blank body within MAX_BODY_BYTES.
                if (!cleared && (body.isBlank() || escapedBytes(body) > MAX_BODY_BYTES)) return null
                // A cleared row carries no body.
                JSONObject().put("number", number)
                    .put("body", if (cleared) "" else body)
                    .put("updatedAt", at).put("cleared", cleared)
            }
            else -> null
        }
    }

    // Result of merging an incoming record with the one already held.
    sealed class Outcome {
        class Store(val item: RecordItem) : Outcome()

        /** Nothing to write: a duplicate, an older value, or a record already in force. */
        object Keep : Outcome()

        /** The record disagrees with what this device already holds. */
        object Conflict : Outcome()
    }

    // One merge table for every writer. seen_through keeps the highest value,
    // reply_recovery follows mergeRecovery, and every other table keeps the row whose
    // `at` is later.
    fun merge(existing: RecordItem?, incoming: RecordItem): Outcome = when (incoming.tbl) {
        SEEN_THROUGH -> {
            val current = existing?.v?.let { long(it) }
            // A missing or non-whole incoming value counts as -1. It is then kept out whenever a
            // whole value is already held, but it is stored when none is.
            val value = long(incoming.v) ?: -1L
            if (current == null || value > current) Outcome.Store(incoming) else Outcome.Keep
        }
        REPLY_RECOVERY -> mergeRecovery(existing, incoming)
        else -> if (existing != null && incoming.at <= existing.at) Outcome.Keep else
            Outcome.Store(incoming)
    }

    // One number per row, and a cleared row is terminal. A live row with a different
    // body is a conflict, not a duplicate.
    private fun mergeRecovery(existing: RecordItem?, incoming: RecordItem): Outcome {
        // An incoming value that is not an object can never be stored.
        val new = incoming.v as? JSONObject ?: return Outcome.Conflict
        val old = existing?.v as? JSONObject ?: return Outcome.Store(incoming)
        // Rows under one key must name the same number. A different number is a conflict, not a
        // replacement.
        if (old.optString("number") != new.optString("number")) return Outcome.Conflict
        val oldCleared = old.optBoolean("cleared")
        val newCleared = new.optBoolean("cleared")
        fun terminal(at: Long) = JSONObject().put("number", new.getString("number"))
            .put("body", "").put("updatedAt", at).put("cleared", true)
        return when {
            oldCleared -> Outcome.Keep
            // The stored terminal row takes the later of both updatedAt values and both `at`
            // values, so neither moves backward. existing is non-null here because old came from
            // it.
            newCleared -> Outcome.Store(RecordItem(incoming.tbl, incoming.key,
                terminal(maxOf(long(old.opt("updatedAt")) ?: 0L, long(new.opt("updatedAt")) ?: 0L)),
                maxOf(incoming.at, existing!!.at)))
            old.optString("body") == new.optString("body") -> Outcome.Keep
            else -> Outcome.Conflict
        }
    }

    /**
     * 60 * 1000 ms is one minute.
     */
    const val MAX_SKEW_MS: Long = 60 * 1000L
    const val IMPORTED_AT: Long = 1L

    val SHARED = listOf(PINS, FAVORITES, HIDDEN_THREADS, HIDDEN_CALLS, SEEN_THROUGH)
    val TABLES = SHARED + REPLY_RECOVERY
}
