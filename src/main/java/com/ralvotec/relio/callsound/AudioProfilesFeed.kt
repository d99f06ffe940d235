package com.ralvotec.relio.callsound

import app.tether.helper.InjectMethods
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads and verifies the signed `audio-profiles-v1` document and picks the seeding prior that
 * matches a device.
 */
object AudioProfilesFeed {

    /** First line of the signed frame built by [frame]. */
    const val MAGIC = "RELIO-AUDIO-PROFILES-V1"

    /** Largest accepted document, in UTF-8 bytes. */
    const val MAX_BYTES = 256 * 1024

    const val URL = "https://storage.example/public/android/audio-profiles-v1.json"

    const val ASSET = "audio-profiles-v1.json"

    /** The only body fields accepted; any other field rejects the whole body. */
    private val BODY_KEYS = setOf("seedingEnabled", "logicEpoch", "minApp", "order", "lines")
    private val ROW_KEYS = setOf("match", "inject", "capture", "level", "basis")

    /**
     * Only keys [matches] understands, so an unknown key means the signed feed expects semantics we
     * cannot honour and the row is rejected.
     */
    private val MATCH_KEYS = setOf(
        "manufacturer", "model", "device", "fingerprint", "family", "sdkMin", "sdkMax",
        "telephonyOut", "interceptable", "afeProxyMissing", "samsungTagApi",
    )
    /**
     * Capture names this build knows. Any others go to the row's missing list.
     */
    private val CAPTURES = setOf("intercept", "voice_downlink", "telephony_rx", "voice_call")

    class Invalid(message: String) : Exception(message)

    /** The running phone's identity and probed capabilities that rows are matched against. */
    data class Device(
        val manufacturer: String,
        val model: String,
        val device: String,
        val fingerprint: String,
        val family: String,
        val sdk: Int,
        val caps: JSONObject? = null,
    )

    /**
     * A row's qualifiers; a null field matches any device.
     *
     * [specificity] ranks matching rows: fingerprint beats device beats model beats manufacturer
     * beats family.
     */
    data class Match(
        val manufacturer: String? = null,
        val model: String? = null,
        val device: String? = null,
        val fingerprint: String? = null,
        val family: String? = null,
        val sdkMin: Int? = null,
        val sdkMax: Int? = null,
        val telephonyOut: Boolean? = null,
        val interceptable: Boolean? = null,
        val afeProxyMissing: Boolean? = null,
        val samsungTagApi: Boolean? = null,
    ) {
        // Only the single most specific qualifier counts. sdk bounds and capability flags add
        // nothing, so model plus sdkMin ranks the same as model alone.
        val specificity
            get() = when {
                fingerprint != null -> 5
                device != null -> 4
                model != null -> 3
                manufacturer != null -> 2
                family != null -> 1
                else -> 0
            }
    }

    /** Confidence published per row; [wire] is its value in the feed. */
    enum class Level(val wire: String) {
        /**
         * Wire values are compared exactly and case-sensitively against the row's level.
         */
        CANDIDATE("candidate"),
        TRUSTED("trusted"),
    }

    /**
     * @param inject ordered injection methods this build knows
     * @param capture ordered capture methods this build knows
     * @param level this row's published confidence (see [Level])
     * @param basis where the row's data came from
     */
    data class OrderRow(
        val match: Match,
        val inject: List<String>,
        val capture: List<String>,
        val level: Level,
        val basis: String,
        /** Methods from the published row that this build does not recognise (see [row]). */
        val missing: List<String> = emptyList(),
        /** Position in the published `order` array; `-1` for rows built outside a feed. */
        val index: Int = -1,
    )

    /**
     * The prior chosen for one device. [seq] is the seq of the doc it came from, [row] the
     * published row, and [rowLevel] that row's level before expiry or epoch degradation.
     */
    data class Prior(
        /** Injection methods to attempt, in order. */
        val inject: List<String>,
        val capture: List<String>,
        val level: Level,
        val basis: String,
        val seq: Long = 0,
        val row: Int = -1,
        val rowLevel: Level = level,
        val missing: List<String> = emptyList(),
        val match: Match? = null,
    ) {
        val line: String
            get() {
                val who = match?.let { " (${describe(it)})" }.orEmpty()
                // level differs from rowLevel only when priorFor downgraded a TRUSTED row.
                val degraded = if (level != rowLevel) {
                    " (published ${rowLevel.wire}, expired or another logic epoch)"
                } else {
                    ""
                }
                val needs = if (missing.isEmpty()) {
                    ""
                } else {
                    "; needs a newer RELIO for ${missing.joinToString("/")}"
                }
                val offer = inject.joinToString(" › ").ifEmpty { "nothing this version has" }
                return "profiles seq $seq row $row$who ${level.wire}$degraded: $offer$needs"
            }
    }

    /** The verified body. [rejected] counts order rows that failed to parse plus lines that are
     *  not objects or carry an unknown field. */
    data class Body(
        /** The KILL SWITCH: false NEVER seeds, whatever the rows offer. */
        val seedingEnabled: Boolean,
        val logicEpoch: Int,
        val minApp: Long,
        val order: List<OrderRow>,
        /** Line objects whose fields are all known. */
        val lines: List<JSONObject>,
        val rejected: Int,
    ) {
        /** Every method any published row offered that this build does not know, sorted. */
        val missing: Set<String> get() = order.flatMap { it.missing }.toSortedSet()
    }

    /** A verified document together with its original text. */
    data class Doc(
        val seq: Long,
        val issued: Long,
        val expires: Long,
        val digest: String,
        val body: Body,
        val text: String,
    )

    /** Builds the exact byte frame the publisher signed. */
    fun frame(
        seq: Long,
        issued: Long,
        expires: Long,
        digest: String,
        cert: String = "0e689200917d7d2bb09b9def7117435429ab474c9b58881de0b6f29bbd02604a",
    ): ByteArray = listOf(MAGIC, "$seq", "$issued", "$expires", digest, cert)
        .joinToString("\n").toByteArray(Charsets.UTF_8)

    /**
     * Checks size, header, seq order, digest, signature and the minimum app version. Throws
     * [Invalid] on any flaw.
     */
    fun verify(
        text: String,
        signer: PublicKey,
        storedSeq: Long,
        versionCode: Long,
        allowSame: Boolean = false,
        cert: String = "0e689200917d7d2bb09b9def7117435429ab474c9b58881de0b6f29bbd02604a",
    ): Doc {
        /**
         * Measured in UTF-8 bytes before any parsing. MAX_BYTES is 262144.
         */
        if (text.toByteArray(Charsets.UTF_8).size > MAX_BYTES) throw Invalid("Audio profiles too large")
        val doc = try {
            JSONObject(text)
        } catch (_: Exception) {
            throw Invalid("Audio profiles unreadable")
        }
        /**
         * A missing or non-numeric v reads as -1 and is rejected.
         */
        require(doc.optInt("v", -1) == 1) { "Unknown audio profiles version" }
        val seq = longField(doc, "seq")
        val issued = longField(doc, "issued")
        val expires = longField(doc, "expires")
        require(seq > 0 && expires > issued) { "Invalid audio profiles header" }
        /**
         * With allowSame false the seq must strictly exceed storedSeq, so neither an older nor the
         * same document replaces the stored one.
         */
        require(if (allowSame) seq >= storedSeq else seq > storedSeq) { "Audio profiles not newer than the stored ones" }
        val digest = doc.optString("digest")
        val signature = doc.optString("signature")
        val payload = doc.optString("body")
        /**
         * Lowercase-only hex, matching sha256's output, so plain string equality can compare them.
         */
        require(Regex("[0-9a-f]{64}").matches(digest)) { "Invalid audio profiles digest" }
        val body = decode(payload)
        val signed = decode(signature)
        /**
         * The signature covers only the frame, which carries the digest and not the body. The body
         * is bound to the signature solely through this digest comparison.
         */
        require(sha256(body) == digest) { "Audio profiles digest mismatch" }
        val signedOk = try {
            Signature.getInstance("SHA256withRSA").run {
                initVerify(signer)
                // The verified bytes are rebuilt from the parsed header values, so whitespace or
                // key order in the outer JSON does not affect the signature. A different cert
                // value makes the check fail.
                update(frame(seq, issued, expires, digest, cert))
                verify(signed)
            }
        } catch (_: GeneralSecurityException) {
            // A malformed key or signature is reported the same way as a signature that does not
            // verify.
            false
        }
        require(signedOk) { "Invalid audio profiles signature" }
        val parsed = try {
            JSONObject(String(body))
        } catch (_: Exception) {
            throw Invalid("Audio profiles body unreadable")
        }
        val parsedBody = parseBody(parsed)
        // The body may demand a newer app than this build.
        require(parsedBody.minApp <= versionCode) { "Audio profiles need a newer RELIO" }
        return Doc(seq, issued, expires, digest, parsedBody, text)
    }

    fun parseBody(b: JSONObject): Body {
        require(b.keys().asSequence().all { it in BODY_KEYS }) { "Unknown audio profiles field" }
        val order = mutableListOf<OrderRow>()
        var rejected = 0
        val rows = b.optJSONArray("order") ?: JSONArray()
        for (i in 0 until rows.length()) {
            val entry = rows.optJSONObject(i)
            // runCatching also swallows JSONException from wrong types and IllegalStateException
            // from an unknown level, so one bad row never rejects the body. index keeps the
            // published position, counting rejected rows.
            val parsed = entry?.let { runCatching { row(it).copy(index = i) }.getOrNull() }
            if (parsed == null) rejected++ else order.add(parsed)
        }
        val lines = mutableListOf<JSONObject>()
        val source = b.optJSONArray("lines") ?: JSONArray()
        for (i in 0 until source.length()) {
            val line = source.optJSONObject(i)
            // Non-object entries and lines with unknown fields are dropped and counted in rejected
            // without failing the body.
            if (line == null || !line.keys().asSequence().all { it in LINE_KEYS }) rejected++ else lines.add(line)
        }
        return Body(
            seedingEnabled = b.optBoolean("seedingEnabled", false),
            logicEpoch = b.optInt("logicEpoch", 0),
            minApp = b.optLong("minApp", 0),
            order = order,
            lines = lines,
            rejected = rejected,
        )
    }

    /**
     * Parses one order row. Throws on an unknown row or match field, a missing inject list, or an
     * unknown level. Methods this build does not know are dropped from the row and listed in
     * `missing`.
     */
    private fun row(row: JSONObject): OrderRow {
        require(row.keys().asSequence().all { it in ROW_KEYS }) { "unknown row field" }
        val match = row.getJSONObject("match")
        require(match.keys().asSequence().all { it in MATCH_KEYS }) { "unknown match field" }
        val fields = Match(
            manufacturer = rowString(match, "manufacturer"),
            model = rowString(match, "model"),
            device = rowString(match, "device"),
            fingerprint = rowString(match, "fingerprint"),
            family = rowString(match, "family"),
            sdkMin = rowInt(match, "sdkMin"),
            sdkMax = rowInt(match, "sdkMax"),
            telephonyOut = rowBoolean(match, "telephonyOut"),
            interceptable = rowBoolean(match, "interceptable"),
            afeProxyMissing = rowBoolean(match, "afeProxyMissing"),
            samsungTagApi = rowBoolean(match, "samsungTagApi"),
        )
        val rawInject = rowList(row, "inject")
        val rawCapture = rowList(row, "capture")
        // Checked on the raw list, so a row whose inject methods are all unknown is still accepted
        // with an empty inject list.
        require(rawInject.isNotEmpty()) { "no inject method" }
        // Methods this build cannot name are kept apart in `missing`.
        val unknownInject = rawInject.filterNot { InjectMethods.known(it) }
        val unknownCapture = rawCapture.filterNot { it in CAPTURES }
        val missing = (unknownInject + unknownCapture).distinct()
        // An absent level reads as "", which matches no Level and rejects the row.
        val level = Level.entries.firstOrNull { it.wire == row.optString("level") }
            ?: error("unknown level")
        return OrderRow(
            match = fields,
            inject = rawInject.filter { InjectMethods.known(it) }.distinct(),
            capture = rawCapture.filter { it in CAPTURES }.distinct(),
            level = level,
            basis = row.optString("basis", ""),
            missing = missing,
        )
    }

    /** The line fields [parseBody] accepts. */
    private val LINE_KEYS = setOf("mccmnc", "kind", "number", "digits", "reaction", "cost", "confirmed", "cite")

    /**
     * A present key that cannot be read as the requested type throws, which rejects the row.
     */
    private fun rowString(match: JSONObject, key: String) = if (match.has(key)) match.getString(key) else null
    private fun rowInt(match: JSONObject, key: String) = if (match.has(key)) match.getInt(key) else null
    private fun rowBoolean(match: JSONObject, key: String) = if (match.has(key)) match.getBoolean(key) else null
    /**
     * An absent or non-array field gives an empty list. For inject that then fails the non-empty
     * check.
     */
    private fun rowList(row: JSONObject, key: String) =
        row.optJSONArray(key)?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: emptyList()

    /** Per-field case-insensitive equality: no globs, ranges, or substring matching. */
    private fun matchesEq(expected: String?, actual: String?) = expected == null || expected.equals(actual, true)

    /**
     * A qualifier the device caps lack (no caps, key absent or null) never matches. `telephonyOut`
     * counts as true whenever it is present and non-null.
     */
    private fun matchesCap(d: Device, expected: Boolean?, caps: String): Boolean {
        if (expected == null) return true
        val actual = d.caps ?: return false
        return if (caps == "telephonyOut") {
            (!actual.isNull("telephonyOut") && actual.has("telephonyOut")) == expected
        } else {
            actual.has(caps) && !actual.isNull(caps) && actual.optBoolean(caps) == expected
        }
    }

    fun matches(m: Match, d: Device): Boolean =
        matchesEq(m.manufacturer, d.manufacturer) &&
            matchesEq(m.model, d.model) &&
            matchesEq(m.device, d.device) &&
            (m.fingerprint == null || m.fingerprint == d.fingerprint) &&
            matchesEq(m.family, d.family) &&
            (m.sdkMin == null || d.sdk >= m.sdkMin) &&
            (m.sdkMax == null || d.sdk <= m.sdkMax) &&
            matchesCap(d, m.telephonyOut, "telephonyOut") &&
            matchesCap(d, m.interceptable, "interceptable") &&
            matchesCap(d, m.afeProxyMissing, "afeProxyMissing") &&
            matchesCap(d, m.samsungTagApi, "samsungTagApi")

    /**
     * The prior for this device. A missing doc, a seeding-disabled body, or no matching row offers
     * nothing. Matching rows are ranked by specificity, keeping array order within one level; the
     * first row that offers any injection or capture is chosen, or the top-ranked row if none does.
     * The `missing` methods of the rows skipped on the way are carried along.
     *
     * A TRUSTED row is downgraded to CANDIDATE once the document has expired or the body's logic
     * epoch differs from [epoch].
     */
    fun priorFor(doc: Doc?, d: Device, now: Long, epoch: Int = 1): Prior? {
        doc ?: return null
        val body = doc.body
        if (!body.seedingEnabled) return null
        val matching = body.order
            .indices
            .filter { matches(body.order[it].match, d) }
            .sortedByDescending { body.order[it].match.specificity }
        if (matching.isEmpty()) return null
        // Falls back to the top-ranked row even when it offers nothing, so the Prior can still
        // report what a newer build would need.
        val chosen = matching.firstOrNull { use(body, it) } ?: matching.first()
        // The rows ranked ahead of the chosen one are those skipped to reach it.
        val missing = (matching.takeWhile { it != chosen }.flatMap { body.order[it].missing } +
            body.order[chosen].missing).distinct()
        val row = body.order[chosen]
        // Expiry is strict, so now equal to expires keeps TRUSTED. now must use the same unit as
        // the document's expires.
        val degrade = row.level == Level.TRUSTED && (now > doc.expires || body.logicEpoch != epoch)
        return Prior(
            inject = row.inject,
            capture = row.capture,
            level = if (degrade) Level.CANDIDATE else row.level,
            basis = row.basis,
            seq = doc.seq,
            row = if (row.index >= 0) row.index else chosen,
            rowLevel = row.level,
            missing = missing,
            match = row.match,
        )
    }

    /** A row the build can offer: at least one injection or capture method it knows. */
    private fun use(body: Body, i: Int) = body.order[i].inject.isNotEmpty() || body.order[i].capture.isNotEmpty()

    /** Accepts trailing padding but only the canonical URL-safe encoding. */
    private fun decode(value: String): ByteArray {
        val decoded = try {
            Base64.getUrlDecoder().decode(value)
        } catch (_: IllegalArgumentException) {
            throw Invalid("Invalid audio profiles encoding")
        }
        // Re-encoding without padding must give back the input minus trailing '=', so
        // non-canonical forms fail even when they decode, such as unused bits set in the last
        // character.
        require(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value.trimEnd('=')) {
            "Invalid audio profiles encoding"
        }
        return decoded
    }

    private fun longField(doc: JSONObject, key: String): Long {
        val value = doc.opt(key) as? Number
        // Rejects strings and fractional numbers. Example: 1.5 becomes 1 as a Long, and 1.0
        // differs from 1.5.
        require(value != null && value.toDouble() == value.toLong().toDouble()) { "Invalid audio profiles $key" }
        return value!!.toLong()
    }

    /** Human locator for a [Match]; a row with no qualifiers describes itself as "any phone". */
    fun describe(m: Match): String =
        listOfNotNull(
            m.manufacturer?.let { "manufacturer=$it" },
            m.model?.let { "model=$it" },
            m.device?.let { "device=$it" },
            m.fingerprint?.let { "fingerprint" },
            m.family?.let { "family=$it" },
            m.sdkMin?.let { "sdk>=$it" },
            m.sdkMax?.let { "sdk<=$it" },
            m.telephonyOut?.let { "telephonyOut=$it" },
            m.interceptable?.let { "interceptable=$it" },
            m.afeProxyMissing?.let { "afeProxyMissing=$it" },
            m.samsungTagApi?.let { "samsungTagApi=$it" },
        ).joinToString(" ").ifEmpty { "any phone" }

    /** 64-character lowercase SHA-256 over raw bytes. */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Shadows Kotlin's require, so every check in this object throws Invalid instead of
     * IllegalArgumentException. Inside row() that Invalid is caught by parseBody and counts as a
     * rejected row.
     */
    private fun require(ok: Boolean, message: () -> String) {
        if (!ok) throw Invalid(message())
    }
}
