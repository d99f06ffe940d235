/*
 * Reads the legacy tables into a snapshot and turns that snapshot into records to import. snapshot
 * reads a table only when it and the needed columns exist, turns cells into typed values and drops
 * rows without a string key. plan walks the snapshot, checks keys and values with RecordsRules,
 * emits RecordItems and counts each outcome per feature, including "skipped". The mute list, the
 * calls-seen mark and the recording count go beside the records rather than into them.
 */
package com.ralvotec.relio

import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Plans the import of legacy records. */
object RecordsMigration {
    /** A read-only view of the legacy tables. */
    interface LegacyTables {
        fun has(table: String): Boolean
        fun columns(table: String): Set<String>
        /**
         * Cells of each row come in the order of columns, since snapshot reads them by position.
         */
        fun rows(table: String, columns: List<String>): List<List<Any?>>
    }

    /** The legacy rows read for the migration. */
    class LegacySnapshot(
        val threadStates: List<ThreadState> = emptyList(),
        val hiddenCalls: List<Long> = emptyList(),
        val replyRecovery: List<JSONObject> = emptyList(),
        val config: Map<String, String> = emptyMap(),
        val recordings: Int = 0,
    ) {
        /**
         * True only when every list and map is empty and no recording was counted.
         */
        val empty: Boolean
            get() = threadStates.isEmpty() && hiddenCalls.isEmpty() && replyRecovery.isEmpty() &&
                config.isEmpty() && recordings == 0
    }

    /**
     * A deleted value above zero marks the thread as hidden, and plan stores that value in its
     * record.
     */
    class ThreadState(val number: String, val deleted: Long, val muted: Boolean)

    /**
     * counts holds the feature names of the records plus "skipped", "muted" and
     * "legacy_recordings".
     */
    class Plan(
        val records: List<RecordItem>,
        val mute: List<String>,
        val callsSeenThroughDate: Long?,
        val counts: Map<String, Int>,
    )

    /**
     * Only these gateway_config names survive snapshot, and plan reads each one by name.
     */
    val CONFIG_KEYS = setOf("message_pins", "phone_preferences_v1", "relio_calls_seen_through")

    /** A missing table or column, or a failed read, yields no rows. */
    fun snapshot(t: LegacyTables): LegacySnapshot {
        /**
         * The table must exist and hold every requested column; any exception from the read also
         * gives an empty list.
         */
        fun rows(table: String, columns: List<String>) = if (t.has(table) &&
            t.columns(table).containsAll(columns)
        ) runCatching { t.rows(table, columns) }.getOrElse { emptyList() } else emptyList()
        return LegacySnapshot(
            threadStates = rows("thread_state", listOf("number", "deleted", "muted")).mapNotNull {
                // A non-string number drops the row, a missing deleted becomes 0, and any non-zero
                // muted value counts as muted.
                ThreadState((it[0] as? String) ?: return@mapNotNull null, RecordsRules.long(it[1]) ?: 0, (RecordsRules.long(it[2]) ?: 0) != 0L)
            },
            hiddenCalls = rows("hidden_calls", listOf("id")).mapNotNull { RecordsRules.long(it[0]) },
            replyRecovery = rows(
                "reply_recovery", listOf("id", "number", "body", "updated_at", "cleared"),
            ).mapNotNull {
                // A row without a string id is dropped, and other missing fields fall back to an
                // empty string, 0 or false.
                JSONObject()
                    .put("id", (it[0] as? String) ?: return@mapNotNull null)
                    .put("number", it[1] as? String ?: "")
                    .put("body", it[2] as? String ?: "")
                    .put("updatedAt", RecordsRules.long(it[3]) ?: 0L)
                    .put("cleared", (RecordsRules.long(it[4]) ?: 0) != 0L)
            },
            config = rows("gateway_config", listOf("name", "value"))
                .mapNotNull { row ->
                    val key = row[0] as? String ?: return@mapNotNull null
                    // If a name repeats, toMap keeps the last value.
                    if (key !in CONFIG_KEYS) null else key to (row[1] as? String ?: "")
                }
                .toMap(),
            // only the count of recordings is kept
            recordings = rows("call_recordings", listOf("id")).size,
        )
    }

    /** Builds the records to import and counts them per feature. */
    fun plan(s: LegacySnapshot, now: Long): Plan {
        val records = mutableListOf<RecordItem>()
        val counts = mutableMapOf<String, Int>()

        /** Adds one to the counter of [feature]. */
        fun count(feature: String) { counts[feature] = (counts[feature] ?: 0) + 1 }

        for (state in s.threadStates) {
            // A zero or negative deleted value skips the thread without counting it.
            val seconds = state.deleted.takeIf { it > 0 } ?: continue
            val key = iphoneAddressKey(state.number)
            // A number with neither letters nor digits gives an empty key and is counted as
            // skipped.
            if (key.isEmpty() || !RecordsRules.validKey("hidden_threads", key)) { count("skipped"); continue }
            records += RecordItem("hidden_threads", key, seconds, RecordsRules.IMPORTED_AT)
            count("hidden_threads")
        }
        // distinct turns repeated ids into a single record; ids of zero or below are skipped
        // without counting.
        for (id in s.hiddenCalls.distinct()) {
            if (id <= 0) continue
            records += RecordItem("hidden_calls", id.toString(), now, RecordsRules.IMPORTED_AT)
            count("hidden_calls")
        }
        for (row in s.replyRecovery) {
            // A non-string id is skipped without counting.
            val key = (row.opt("id") as? String)?.lowercase() ?: continue
            val value = RecordsRules.normalize("reply_recovery", JSONObject()
                .put("number", row.optString("number")).put("body", row.optString("body"))
                .put("updatedAt", row.optLong("updatedAt")).put("cleared", row.optBoolean("cleared"))
            )
            if (value == null || !RecordsRules.validKey("reply_recovery", key)) { count("skipped"); continue }
            // The timestamp is clamped to the range from 1 to now, so an updatedAt of 0 gives 1
            // and a future time gives now.
            records += RecordItem("reply_recovery", key, value, maxOf(1L, minOf(row.optLong("updatedAt"), now)))
            count("reply_recovery")
        }
        s.config["message_pins"]?.let { raw ->
            val array = runCatching { JSONTokener(raw).nextValue() as? JSONArray }.getOrNull()
            val value = array?.let { RecordsRules.normalize("pins", it) }
            // All pins become one record under the key "all"; a non-empty array that normalizes to
            // nothing counts one skip.
            if (value != null && (value as JSONArray).length() > 0) { records += RecordItem("pins", "all", value, RecordsRules.IMPORTED_AT); count("pins") }
            else if (array?.length() ?: 0 > 0) count("skipped")
        }
        s.config["phone_preferences_v1"]?.let { raw ->
            val array = runCatching { JSONObject(raw).optJSONArray("favorites") }.getOrNull()
            val value = array?.let { RecordsRules.normalize("favorites", it) }
            if (value != null && (value as JSONArray).length() > 0) { records += RecordItem("favorites", "all", value, RecordsRules.IMPORTED_AT); count("favorites") }
            else if (array?.length() ?: 0 > 0) count("skipped")
        }
        // Muted numbers are kept as written, not turned into keys.
        val mute = s.threadStates.filter { it.muted }.map { it.number }
        if (mute.isNotEmpty()) counts["muted"] = mute.size
        // For example "  42 " gives 42, while zero, negative or non-numeric text gives null.
        val callsSeen = s.config["relio_calls_seen_through"]?.trim()?.toLongOrNull()?.takeIf { it > 0 }
        if (s.recordings > 0) counts["legacy_recordings"] = s.recordings
        return Plan(records, mute, callsSeen, counts)
    }

    /** `name:` plus the folded name when the address has letters, otherwise its last nine digits. */
    fun iphoneAddressKey(old: String): String {
        // digitToIntOrNull accepts digits from any script and digitToChar returns ASCII, so all
        // digits come out as 0 to 9.
        val digits = old.mapNotNull { it.digitToIntOrNull()?.digitToChar() }.joinToString("")
        if (old.any(Char::isLetter)) {
            // NFKD splits accented letters and the mark removal drops the accents, so "José"
            // becomes "jose".
            var name = Normalizer.normalize(old, Normalizer.Form.NFKD)
                .replace(Regex("""\p{Mn}+"""), "").lowercase()
            // Folds the listed character variants into one form and removes the characters mapped
            // to an empty string.
            listOf(
                "\u064a" to "\u06cc", "\u0649" to "\u06cc", "\u0643" to "\u06a9", "\u0629" to "\u0647",
                "\u0623" to "\u0627", "\u0625" to "\u0627", "\u0622" to "\u0627", "\u200c" to "", "\u200f" to "",
            ).forEach { (from, to) -> name = name.replace(from, to) }
            name = name.filterNot(Char::isWhitespace)
            // If nothing is left after folding, the key falls back to digits.
            if (name.isEmpty()) return digits.takeLast(9)
            return "name:$name"
        }
        // For example "+1 (555) 123-4567" gives digits 15551234567 and the key "551234567".
        return digits.takeLast(9)
    }

    /** The last nine digits of the number. */
    fun matchKey(number: String): String =
        number.mapNotNull { it.digitToIntOrNull()?.digitToChar() }.joinToString("").takeLast(9)

    /** Mutes are restored only when tether is neither paired nor using its own mutes. */
    fun restoresMutes(tetherPaired: Boolean, tetherMutesUsed: Boolean): Boolean =
        !tetherPaired && !tetherMutesUsed
}
