package com.ralvotec.relio.callsound

import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject

/**
 * Service lines per operator: an IVR menu or a voicemail. They come from three sources, the built-in seeds, the
 * feed and the owner's own table, and all of them go through the same parser.
 */
object ServiceLines {

    /** Operator key as `AAA-BB` or `AAA-BBB`, or `*` for any operator. */
    val MCCMNC = Regex("^(\\*|[0-9]{3}-[0-9]{2,3})$")

    /** The number an IVR line may carry: two to fifteen digits. */
    private val NUMBER = Regex("^[0-9]{2,15}$")

    /** Emergency numbers that are never dialled, whatever a line says. */
    val NEVER = setOf("110", "112", "115", "125", "911", "999", "000", "08", "119")

    /** The digits a line may press: up to four of `0-9`, `*` and `#`. */
    private val DIGITS = Regex("^[0-9*#]{0,4}$")

    /** The kind of service line. */
    enum class Kind(val wire: String) {
        IVR("ivr"),
        VOICEMAIL("voicemail");

        companion object {
            fun of(s: String?): Kind? = entries.firstOrNull { it.wire == s }
        }
    }

    /** How the line's menu takes digits pressed during its prompt. */
    enum class Reaction(val wire: String) {
        BARGE("barge"),
        NEW_PROMPT("new-prompt"),
        EITHER("either");

        companion object {
            fun of(s: String?): Reaction? = entries.firstOrNull { it.wire == s }
        }
    }

    /** One service line. */
    data class Line(
        val mccmnc: String,
        val kind: Kind,
        val name: String,
        val number: String,
        val digits: String,
        val reaction: Reaction,
        val free: Boolean,
        val confirmed: Boolean,
        val source: String,
        val cite: String,
        /** When the line was issued by the feed or stored by the owner. */
        val updatedAt: Long = 0L,
        /** Sequence number of the feed document the line came from. */
        val feedSeq: Long = 0L,
    ) {
        /** Unique per source, operator and kind. */
        val id: String get() = "$source:$mccmnc:${kind.wire}"

        /** No digits to press on this line. */
        val downlinkOnly: Boolean get() = digits.isEmpty()

        /**
         * cost is written back as "free" or "unknown", the only values parse accepts, so a stored
         * line reads back. source, updatedAt and feedSeq are not written; owner() sets them when
         * reading.
         */
        fun json(): JSONObject = JSONObject()
            .put("mccmnc", mccmnc).put("kind", kind.wire).put("name", name)
            .put("number", number).put("digits", digits)
            .put("reaction", reaction.wire).put("cost", if (free) "free" else "unknown")
            .put("confirmed", confirmed).put("cite", cite)
    }

    /**
     * Whether [number] may be dialled: a plain phone number, not in [NEVER], and not reported by [emergency] as an
     * emergency number. A throw from [emergency] counts as an emergency.
     */
    fun dialable(number: String, emergency: (String) -> Boolean = { false }): Boolean =
        Regex("^\\+?[0-9]{2,15}$").matches(number) &&
            number.trimStart('+') !in NEVER &&
            runCatching { emergency(number) }.getOrDefault(true).not()

    /** The SIM operator's numeric code as `AAA-BB` or `AAA-BBB`; empty unless it has five or six digits. */
    fun mccmncOf(simOperator: String?): String {
        // Non-digits are dropped, so "310-260" and "310260" both give "310-260", and "23415" gives
        // "234-15". Null gives "".
        val s = simOperator?.filter(Char::isDigit).orEmpty()
        return if (s.length == 5 || s.length == 6) "${s.substring(0, 3)}-${s.substring(3)}" else ""
    }

    fun parse(o: JSONObject, source: String, seq: Long = 0L, now: Long = 0L): Line? {
        val mccmnc = o.optString("mccmnc")
        // optString returns "" for a missing key, and no Kind matches "", so the line is rejected.
        val kind = Kind.of(o.optString("kind")) ?: return null
        val number = o.optString("number")
        val digits = o.optString("digits")
        // A missing reaction defaults to either. An unrecognised value rejects the line.
        val reaction = Reaction.of(o.optString("reaction", "either")) ?: return null
        if (!MCCMNC.matches(mccmnc)) return null
        if (!DIGITS.matches(digits)) return null
        // An IVR line needs a concrete operator and a non-emergency number; a voicemail line carries no number.
        if (kind == Kind.IVR &&
            (!NUMBER.matches(number) || mccmnc == "*" || number in NEVER)
        ) return null
        if (kind == Kind.VOICEMAIL && number.isNotEmpty()) return null

        // Only "free" and "unknown" costs are accepted.
        val cost = o.optString("cost", "unknown")
        // Any other cost rejects the whole line instead of being treated as unknown.
        if (cost != "free" && cost != "unknown") return null

        return Line(
            mccmnc = mccmnc, kind = kind,
            name = o.optString("name").take(40), number = number, digits = digits,
            reaction = reaction,
            free = cost == "free",
            confirmed = o.optBoolean("confirmed", false),
            source = source,
            cite = o.optString("cite").take(300),
            updatedAt = now, feedSeq = seq,
        )
    }

    /**
     * Later sources win: seeds, then feed, then owner. Keyed by (`mccmnc`, `kind`), so an `ivr` and a `voicemail`
     * line coexist on the same network.
     */
    fun merge(seeds: List<Line>, feed: List<Line>, owner: List<Line>): List<Line> {
        val out = LinkedHashMap<Pair<String, Kind>, Line>()
        // A LinkedHashMap keeps a key at the spot where it was first inserted. A feed or owner
        // line that replaces a seed takes the seed's position, so the output order follows first
        // appearance, not source.
        for (l in seeds + feed + owner) out[l.mccmnc to l.kind] = l
        return out.values.toList()
    }

    /**
     * The line for an operator, or null: its IVR line, else its voicemail line, else the wildcard voicemail line.
     * Unconfirmed lines count only when [lab] is set.
     */
    fun pick(lines: List<Line>, mccmnc: String, lab: Boolean): Line? {
        // Filtering comes before the lookups. When lab is off, an unconfirmed IVR line is skipped
        // and the confirmed voicemail line for that operator is picked instead.
        val usable = lines.filter { lab || it.confirmed }
        return usable.firstOrNull { it.mccmnc == mccmnc && it.kind == Kind.IVR }
            ?: usable.firstOrNull { it.mccmnc == mccmnc && it.kind == Kind.VOICEMAIL }
            ?: usable.firstOrNull { it.mccmnc == "*" && it.kind == Kind.VOICEMAIL }
    }

    /** Parse a feed document's `body.lines`. Malformed entries are dropped rather than failing the whole document. */
    fun fromFeed(doc: AudioProfilesFeed.Doc?): List<Line> =
        doc?.body?.lines?.mapNotNull { parse(it, "feed", doc.seq, doc.issued) }.orEmpty()

    /** The owner's lines and per-line marks, keyed by (`mccmnc`, `kind`). */
    class Database(private val db: SQLiteDatabase) {
        init {
            // The composite primary key is what the ON CONFLICT clauses below rely on.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE (" +
                    "mccmnc TEXT NOT NULL, kind TEXT NOT NULL, " +
                    "body TEXT NOT NULL, inband TEXT NOT NULL DEFAULT '', " +
                    "no_control TEXT NOT NULL DEFAULT '', " +
                    "updated_at INTEGER NOT NULL, PRIMARY KEY(mccmnc, kind))",
            )
        }

        /** Every stored owner line. Rows with an empty body hold only marks; rows that fail to parse are skipped. */
        fun owner(): List<Line> =
            db.rawQuery("SELECT body, updated_at FROM $TABLE WHERE body != ''", null).use { c ->
                buildList {
                    while (c.moveToNext()) {
                        // runCatching covers malformed JSON in body as well as a throwing parse. A
                        // null from parse is dropped as well. Owner lines keep feedSeq 0.
                        runCatching { parse(JSONObject(c.getString(0)), "owner", now = c.getLong(1)) }
                            .getOrNull()?.let(::add)
                    }
                }
            }

        fun putOwner(l: Line, now: Long) {
            // An upsert sets only body and updated_at, so any inband and no_control marks already
            // on the row survive.
            db.execSQL(
                "INSERT INTO $TABLE(mccmnc, kind, body, updated_at) VALUES(?,?,?,?) " +
                    "ON CONFLICT(mccmnc, kind) DO UPDATE SET body=excluded.body, " +
                    "updated_at=excluded.updated_at",
                arrayOf<Any>(l.mccmnc, l.kind.wire, l.json().toString(), now),
            )
        }

        /** Clears the line's body but keeps the row and its marks. */
        fun removeOwner(mccmnc: String, kind: Kind) {
            // This only updates an existing row. If the row is missing, nothing is written.
            db.execSQL(
                "UPDATE $TABLE SET body='' WHERE mccmnc=? AND kind=?",
                arrayOf<Any>(mccmnc, kind.wire),
            )
        }

        // A missing row or an empty column gives an empty set. Splitting "" yields one empty
        // entry, which the filter removes.
        private fun marks(l: Line, col: String): Set<String> =
            db.rawQuery("SELECT $col FROM $TABLE WHERE mccmnc=? AND kind=?", arrayOf(l.mccmnc, l.kind.wire)).use { c ->
                if (c.moveToFirst()) c.getString(0).split(',').filter { it.isNotEmpty() }.toSet() else emptySet()
            }

        private fun mark(l: Line, col: String, value: String, now: Long) {
            // Going through a set and sorting keeps the column free of duplicates and in a stable
            // order. For example, "b,c" plus "a" gives "a,b,c", and marking "b" again leaves "b,c"
            // unchanged.
            val next = (marks(l, col) + value).sorted().joinToString(",")
            // With no row yet, this inserts one with an empty body. owner() skips that row, so a
            // mark alone never makes a line. On conflict only the mark column changes, and the
            // body and updated_at stay as they were.
            db.execSQL(
                "INSERT INTO $TABLE(mccmnc, kind, body, $col, updated_at) VALUES(?,?,'',?,?) " +
                    "ON CONFLICT(mccmnc, kind) DO UPDATE SET $col=excluded.$col",
                arrayOf<Any>(l.mccmnc, l.kind.wire, next, now),
            )
        }

        /** Audio domains marked as in-band for this line. */
        fun inband(l: Line): Set<String> = marks(l, "inband")
        fun markInband(l: Line, domain: String, now: Long) = mark(l, "inband", domain, now)

        /** Contexts marked as giving no control for this line. */
        fun noControl(l: Line): Set<String> = marks(l, "no_control")
        fun markNoControl(l: Line, context: String, now: Long) = mark(l, "no_control", context, now)

        companion object {
            const val TABLE = "call_audio_lines"
        }
    }

    /** The lines that ship with the app. */
    val SEEDS: List<Line> = listOf(
        // Fallback for any operator: the SIM's own voicemail.
        Line(
            "*", Kind.VOICEMAIL, "", "", "", Reaction.EITHER, false, false, "seed",
            "https://developer.android.com/reference/android/telephony/TelephonyManager#getVoiceMailNumber()",
        ),
    )
}
