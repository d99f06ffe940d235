package com.ralvotec.relio

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure MMS interpretation from abstract rows — no Android types. The provider
 * is reachable only through [MmsSource], so this layer never touches a
 * resolver, a cursor, or a permission.
 */
object RelioMms {

    /** Row types that are real message kinds Relio shows; anything else hides. */
    val MESSAGE_TYPES = setOf(128, 130, 132)

    // ── Party identity ─────────────────────────────────────────────

    /** Stable party identity. Numbers → last 9 digits ; names → plain name key. */
    fun key(address: String): String {
        val digits = address.filter { it.isDigit() }
        // Any letter makes it a name, so "John Doe" keys as "name:johndoe"; a digit-free address
        // like "***" also keys by name.
        if (address.any { it.isLetter() } || digits.isEmpty()) {
            return "name:" + address.lowercase().filterNot { it.isWhitespace() }
        }
        // Example: "+1 (555) 123-4567" gives digits "15551234567", key "551234567", matching the
        // same number written without the country code.
        return if (digits.length <= 9) digits else digits.takeLast(9)
    }

    /** The editor seeds its synthetic insert-address token as a recipient; never a real number. */
    const val TOKEN = "insert-address-token"
    const val MAX_ADDRESS_BYTES = 128

    /** Normalize a raw address: drop the editor token / empties, strip RTL/control marks. */
    fun clean(address: String?): String? {
        val stripped = (address ?: return null)
            .substringBefore("/TYPE=")
            .filterNot { it.category == CharCategory.CONTROL || it.category == CharCategory.FORMAT }
            .trim()
        if (stripped.isEmpty() || stripped == TOKEN) return null
        // take() bounds the character count first, so fit's shrinking loop runs at most 128 times.
        return fit(stripped.take(MAX_ADDRESS_BYTES), MAX_ADDRESS_BYTES)
    }

    /** A string's first `n` UTF-16 units, never ending mid-surrogate-pair. */
    fun head(s: String, n: Int): String {
        if (s.length <= n) return s
        // A cut ending on a high surrogate would split a pair, so the prefix loses one unit; n = 0
        // yields "".
        val cut = if (n > 0 && Character.isHighSurrogate(s[n - 1])) n - 1 else n
        return s.substring(0, cut)
    }

    /** Greatest surrogate-pair-safe prefix of `s` whose UTF-8 size is ≤ `maxBytes`. */
    fun fit(s: String, maxBytes: Int): String {
        var n = s.length
        // A lone high surrogate encodes to one replacement byte, so this loop can stop between a
        // pair's halves; the next check drops that half.
        while (n > 0 && s.substring(0, n).toByteArray(Charsets.UTF_8).size > maxBytes) n--
        if (n in 1 until s.length && Character.isHighSurrogate(s[n - 1])) n--
        return s.substring(0, n)
    }

    // ── Codepage decoding ──────────────────────────────────────────

    fun charset(mib: Int?): Charset? = when (mib) {
        // Unknown or null values give null so each caller picks its own fallback.
        106 -> Charsets.UTF_8
        3 -> Charsets.US_ASCII
        4 -> Charsets.ISO_8859_1
        1000, 1013 -> Charsets.UTF_16BE
        1014 -> Charsets.UTF_16LE
        1015 -> Charsets.UTF_16
        else -> null
    }

    /**
     * Repair a latin mojibake header (UTF-8 bytes read as ISO-8859-1 → é).
     * A real CJK subject survives untouched: the repair consumes ONLY bytes ≤ 0xFF.
     */
    fun decoded(raw: String, mib: Int?): String {
        // Any char above 0xFF cannot be re-encoded as one ISO-8859-1 byte, so no repair is
        // possible.
        if (raw.any { it.code > 0xFF }) return raw // already real chars
        // Example: "Ã©" becomes bytes C3 A9, which decode as UTF-8 to "é".
        val cs = charset(mib) ?: Charsets.UTF_8
        // Decoding Latin-1 bytes as Latin-1 is the identity.
        if (cs == Charsets.ISO_8859_1) return raw
        return try {
            // REPORT makes bad input throw instead of inserting U+FFFD, so a genuine Latin-1
            // "café" (lone 0xE9 is invalid UTF-8) comes back unchanged.
            cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw.toByteArray(Charsets.ISO_8859_1))).toString()
        } catch (_: CharacterCodingException) {
            raw // undecodable: keep as is
        }
    }

    // ── Header addresses ───────────────────────────────────────────

    class Addresses(val from: String?, val to: List<String>, val cc: List<String>)

    /** Read FROM/TO/CC, preserving provider order. */
    fun addresses(rows: MmsRows?): Addresses {
        var from: String? = null
        val to = mutableListOf<String>()
        val cc = mutableListOf<String>()
        rows?.use {
            while (it.next()) {
                val addr = clean(it.string("address")) ?: continue
                when (it.int("type")) {
                    // Only the first FROM row counts.
                    ADDR_FROM -> if (from == null) from = addr
                    // Dedupe is by key, so two spellings of one number keep only the first.
                    ADDR_TO -> if (to.none { key(it) == key(addr) }) to.add(addr)
                    ADDR_CC -> if (cc.none { key(it) == key(addr) }) cc.add(addr)
                }
            }
        }
        return Addresses(from, to, cc)
    }

    // ── Parts ──────────────────────────────────────────────────────

    class Parts(val text: String, val cut: Boolean, val attachments: JSONArray)

    /**
     * Text + inert attachment metadata. Attachment bytes never materialize here.
     * A text part whose stored value is missing falls back to a
     * codepage-aware part read — but lazily, and only when needed.
     */
    fun parts(
        rows: MmsRows?,
        textOf: (part: Long, charset: Int?) -> String? = { _, _ -> null },
    ): Parts {
        val text = StringBuilder()
        val attachments = JSONArray()
        rows?.use {
            while (it.next()) {
                val part = it.long("_id") ?: continue
                // A missing type is treated as an attachment.
                val ct = (it.string("ct") ?: "application/octet-stream").lowercase().take(100)
                when {
                    ct == "application/smil" -> continue
                    ct == "text/plain" -> {
                        // textOf runs only when the stored text is null, never for an empty
                        // string.
                        val stored = it.string("text") ?: textOf(part, it.int("chset"))
                        if (stored.isNullOrEmpty()) continue
                        if (text.isNotEmpty()) text.append('\n')
                        text.append(stored)
                    }
                    else -> {
                        // Extra attachments are dropped silently; text parts are not counted
                        // toward MAX_PARTS.
                        if (attachments.length() >= MAX_PARTS) continue
                        val name = (it.string("name") ?: it.string("fn") ?: it.string("cl"))
                            ?.trim()?.take(100)
                        attachments.put(
                            JSONObject().put("id", part).put("ct", ct).also { o ->
                                if (!name.isNullOrEmpty()) o.put("name", name)
                            }
                        )
                    }
                }
            }
        }
        val whole = text.toString()
        return if (whole.length > MAX_TEXT)
            Parts(text = head(whole, MAX_TEXT), cut = true, attachments)
        else Parts(text = whole, cut = false, attachments)
    }

    // ── Item assembly ──────────────────────────────────────────────

    /** group = true ⇒ the header names at least two parties besides the sender. */
    fun item(row: MmsRows, src: MmsSource, self: Set<String>): JSONObject? {
        val mms = row.long("_id") ?: return null
        val box = row.int("msg_box") ?: 1
        val addrs = addresses(src.addresses(mms))
        val received = box == 1

        // participants other than the sender, deduped in provider order
        val participants = (addrs.to + addrs.cc).filter { a ->
            !(received && addrs.from != null && key(a) == key(addrs.from))
        }.distinctBy { key(it) }
        // On sent messages the displayed address is the first recipient.
        val sender = if (received) addrs.from else participants.firstOrNull() ?: addrs.from
        val addr = sender ?: ""

        val parsed = parts(src.parts(mms)) { part, cs -> src.partBytes(mms, part, 8000)?.let { String(it, charset(cs) ?: Charsets.UTF_8) } }
        val o = JSONObject()
            .put("id", -mms)
            .put("thread", row.long("thread_id") ?: 0L)
            .put("date", millis(row.long("date") ?: 0))
            .put("box", box)
            .put("read", (row.int("read") ?: 0) != 0)
            .put("addr", addr)
            .put("text", parsed.text)
            .put("parts", parsed.attachments)
        // Negative and Int.MAX_VALUE subscription ids are left out.
        row.int("sub_id")?.takeIf { it >= 0 && it != Int.MAX_VALUE }?.let { o.put("sub", it) }
        if (parsed.cut) o.put("cut", true)
        row.string("sub")?.let { raw ->
            val subj = decoded(raw, row.int("sub_cs")).trim()
            if (subj.isNotEmpty()) o.put("subj", head(subj, MAX_SUBJECT))
        }
        // announce reads a missing dl as true, so only notifications carry false.
        if (row.int("m_type") == M_TYPE_NOTIFICATION) o.put("dl", false)

        // group: at least two participants
        val multi = participants.size >= 2
        if (multi) {
            // Members include the sender when received, drop every self key and stop at
            // MAX_MEMBERS.
            val members = (listOfNotNull(if (received) addrs.from else null) + participants)
                .distinctBy { key(it) }
                .filter { key(it) !in self }
                .take(MAX_MEMBERS)
            o.put("group", true).put("members", JSONArray(members))
            if (received && addrs.from != null) o.put("from", addrs.from)
        }
        return o
    }

    /** `limit` is CLAMPED to [1,60], never rejected. */
    fun page(src: MmsSource, before: Long?, limit: Int, self: Set<String>): JSONObject {
        // Example: 0 becomes 1 and 500 becomes 60.
        val pageSize = limit.coerceIn(1, PAGE_ITEMS)
        val items = JSONArray()
        var budget = 0
        var scanned = 0
        var lastScanned: Long? = null
        var cursor: Long? = null
        var more = false
        // One extra row is requested so that a full page can tell whether anything follows.
        val rows = src.messages(before, pageSize + 1)
            ?: return JSONObject().put("ok", false).put("err", "permission")
        rows.use {
            while (it.next()) {
                scanned++
                val mms = it.long("_id") ?: continue
                lastScanned = mms
                // drafts and non-message types never render
                val box = it.int("msg_box")
                val type = it.int("m_type")
                if (box == BOX_DRAFTS || (type != null && type !in MESSAGE_TYPES)) continue
                // This check comes after the draft/type filter, so a trailing hidden row never
                // sets more by itself.
                if (items.length() >= pageSize) { more = true; break }
                val obj = item(it, src, self) ?: continue
                val fitted = fitted(obj) ?: continue
                // The +1 covers the comma separating items in the array.
                val size = fitted.toString().toByteArray(Charsets.UTF_8).size + 1
                // The first item is always admitted because fitted already capped it at
                // PAGE_BYTES; later items stop the page once the running total would pass it.
                if (items.length() > 0 && budget + size > PAGE_BYTES) { more = true; break }
                budget += size
                items.put(fitted)
                cursor = mms
            }
        }
        // Ran out of rows to keep while still having scanned past pageSize (drafts or other types
        // filtered out), so the cursor moves to the last row scanned rather than the last row
        // kept.
        if (!more && scanned > pageSize) { more = true; cursor = lastScanned }
        return JSONObject().put("ok", true).put("items", items).put("more", more)
            .also { if (more && cursor != null) it.put("next", cursor) }
    }

    /** One item tapers to fit; nulls when even the floor shape can't fit. */
    fun fitted(o: JSONObject): JSONObject? {
        // Later steps change o in place, so the caller's object is tapered.
        if (o.toString().toByteArray(Charsets.UTF_8).size <= PAGE_BYTES) return o
        // drop names, cap the rest
        o.optJSONArray("parts")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.remove("name")
        }
        val text = o.optString("text")
        if (text.length > 500) o.put("text", head(text, 500)).put("cut", true)
        o.optJSONArray("members")?.let { m ->
            if (m.length() > 5) o.put("members", JSONArray((0 until 5).map { i -> m.get(i) }))
        }
        o.optString("subj").let { s ->
            if (s.length > 50) o.put("subj", head(s, 50))
        }
        if (o.toString().toByteArray(Charsets.UTF_8).size <= PAGE_BYTES) return o
        // A null here makes page skip the item.
        return null
    }

    // ── Announcements ──────────────────────────────────────────────

    const val ANNOUNCE_MAX = 5
    const val REPLACE_MS = 600_000L

    /**
     * New real-inbound summaries never before announced; provisional notifications
     * are tracked too so their download isn't announced again. `announced`
     * maps thread+"|"+key(sender) → ms of the announcement.
     */
    fun announce(
        page: JSONArray,
        through: Long,
        announced: MutableMap<String, Long>,
        now: Long,
    ): List<JSONObject> {
        // Marks older than REPLACE_MS (ten minutes) are forgotten, so a later download is
        // announced again.
        announced.entries.removeAll { now - it.value > REPLACE_MS } // expire old marks
        return (0 until page.length()).mapNotNull { page.optJSONObject(it) }
            .filter { it.optLong("id") < 0 && (-it.optLong("id")) > through && it.optInt("box") == 1 }
            .sortedBy { -it.optLong("id") }
            .takeLast(ANNOUNCE_MAX) // oldest dropped
            .mapNotNull { o ->
                val key = "${o.optLong("thread")}|" + RelioMms.key(o.optString("from").ifEmpty { o.optString("addr") })
                if (!o.optBoolean("dl", true)) { // unresolved notification
                    announced[key] = now
                    return@mapNotNull o // show and remember
                }
                // a download of an already-announced notification is not shown again (and clears the mark)
                if (announced.remove(key) == null) o else null
            }
    }

    // ── Change fingerprint ─────────────────────────────────────────

    /** Every row's id, box, read bit, date, type and thread, plus the row count; 53-bit folded. */
    fun fingerprint(rows: MmsRows?): Long? {
        // Null rather than a hash, so an unreadable source is distinguishable from an empty one.
        rows ?: return null
        var h = -0x340d631b7bdddcdbL
        var n = 0L
        rows.use {
            while (it.next()) {
                n++
                h = mix(h, it.long("_id") ?: 0)
                h = mix(h, (it.int("msg_box") ?: 0).toLong())
                h = mix(h, (it.int("read") ?: 0).toLong())
                h = mix(h, it.long("date") ?: 0)
                h = mix(h, (it.int("m_type") ?: 0).toLong())
                h = mix(h, it.long("thread_id") ?: 0)
            }
        }
        // Folding in the count separates row sets whose mixed fields alone could coincide.
        h = mix(h, n)
        // Keeps 53 bits, the largest integer a JS number holds exactly.
        return h and 0x001F_FFFF_FFFF_FFFFL // fits a JS number
    }

    private fun mix(hash: Long, value: Long): Long {
        var h = hash
        var v = value
        repeat(8) {
            // FNV-1a style step over all eight bytes, low byte first; zero values still change h.
            h = (h xor (v and 0xFF)) * 0x100000001b3L
            v = v ushr 8
        }
        return h
    }

    // ── Preview bytes ──────────────────────────────────────────────

    sealed class Preview {
        class Bytes(val ct: String, val data: ByteArray) : Preview()
        object TooLarge : Preview()
        object NotAnImage : Preview()
        object Missing : Preview()
    }

    /**
     * Takes only (mms, part), the MIME FROM PROVIDER METADATA (never a client
     * claim), and reads at most [PREVIEW_MAX] bytes.
     */
    fun preview(src: MmsSource, mms: Long, part: Long): Preview {
        // The MIME type comes only from the provider row whose _id matches part; no match means
        // Missing.
        val ct = src.parts(mms)?.use { rows ->
            var found: String? = null
            while (rows.next()) {
                if (rows.long("_id") == part) {
                    found = rows.string("ct")?.lowercase()
                    break
                }
            }
            found
        } ?: return Preview.Missing
        if (!ct.startsWith("image/")) return Preview.NotAnImage
        val data = src.partBytes(mms, part, PREVIEW_MAX) ?: return Preview.Missing
        // TooLarge is reached only if the source returns more than the limit requested.
        return if (data.size > PREVIEW_MAX) Preview.TooLarge
        else Preview.Bytes(ct.take(100), data)
    }

    /**
     * Values above 1e11 are taken as milliseconds, smaller ones as seconds; 1_700_000_000 becomes
     * 1_700_000_000_000.
     */
    fun millis(date: Long) = if (date > 100_000_000_000L) date else date * 1000

    // ── Wire constants ─────────────────────────────────────────────

    const val ADDR_FROM = 137
    const val ADDR_TO = 151
    const val ADDR_CC = 130
    private const val M_TYPE_NOTIFICATION = 130
    private const val BOX_DRAFTS = 3
    const val MAX_MEMBERS = 20
    const val MAX_TEXT = 2_000
    const val MAX_SUBJECT = 200
    const val MAX_PARTS = 12
    const val PAGE_ITEMS = 60
    const val PAGE_BYTES = 13_000
    const val PREVIEW_MAX = 32_768
    const val CHUNK = 9_216
}
