/*
 * Turns the facts gathered about one call and the device into a small JSON report, passing every
 * value through a whitelist, a clamp or a bucket before it goes in. build assembles the sections
 * (app, device, call, paths, mic, verdicts, meters, repairs, owner) through private helpers, and
 * each free string becomes a fixed token or "other". conforms and forbidden check a finished
 * object against the KEYS table and the string rules. encode serializes only objects that pass
 * those checks and fit in MAX_BYTES. withOwner reparses an encoded body, sets the owner section
 * and encodes it again.
 */
package com.ralvotec.relio

import app.tether.helper.MicFact
import com.ralvotec.relio.callsound.MicPrivacy
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the call-audio report as JSON; only whitelisted keys and values are emitted.
 */
object CallSoundReport {

    /**
     * Feeds newId only, so report and install ids come from a cryptographic generator.
     */
    private val random = SecureRandom()
    /**
     * Exactly 32 lowercase hex characters, the shape newId produces.
     */
    private val ID_RE = Regex("^[0-9a-f]{32}$")
    /**
     * Letters, digits, space and the characters ._+()- only, 1 to 48 characters.
     */
    private val LABEL_RE = Regex("^[A-Za-z0-9 ._+()-]{1,48}$")
    /**
     * Any run of seven or more digits makes a string unfit to send, in label and in forbidden.
     */
    private val DIGIT_RUN = Regex("\\d{7,}")
    /**
     * Accepts only the standard Android fingerprint shape whose build type and tags are
     * user/release-keys.
     */
    private val FINGERPRINT_RE = Regex("^[A-Za-z0-9._+-]+/[A-Za-z0-9._+-]+/[A-Za-z0-9._+-]+:[A-Za-z0-9._+-]+/[A-Za-z0-9._+-]+/[A-Za-z0-9._+-]+:user/release-keys$")
    /**
     * Separators used to split a fingerprint into tokens for the "eng" check.
     */
    private val FINGERPRINT_PARTS = Regex("[/:._+-]")

    /**
     * 16 random bytes each formatted as two hex digits, giving 32 characters; negative bytes
     * format as their unsigned value, e.g. -1 becomes "ff", so the length is fixed.
     */
    fun newId(): String = ByteArray(16).also(random::nextBytes)
        .joinToString("") { "%02x".format(it) }

    fun validId(s: String?): Boolean = s != null && ID_RE.matches(s)

    data class Device(
        val sdk: Int, val manufacturer: String?, val brand: String?, val model: String?,
        val device: String?, val fingerprint: String?, val socManufacturer: String?,
        val socModel: String?, val platform: String?, val hardware: String?,
        val family: String?, val silence: String?,
    )

    data class Call(
        val domain: String, val rat: String, val durationMs: Long,
        val stats: JSONObject?, val meter: JSONObject?, val info: JSONObject?,
        val link: JSONObject?, val basis: String?, val verdicts: List<CallAudioVerdicts.Row>,
        val repairs: Map<String, Int>, val owner: Boolean? = null,
    )

    /**
     * Throws IllegalArgumentException when either id fails validId.
     */
    fun build(
        install: String, id: String, appName: String?, appCode: Long,
        d: Device, c: Call,
    ): JSONObject {
        require(validId(install) && validId(id)) { "bad report id" }
        val o = JSONObject().put("v", VERSION).put("install", install).put("id", id)
        // The app name may be at most 32 characters here, against the usual 48, and an unfit name
        // becomes "other".
        o.put("app", JSONObject().put("name", label(appName, 32) ?: OTHER)
            .put("code", appCode.coerceIn(0, MAX_METER)))
        o.put("device", device(d))
        o.put("call", JSONObject()
            .put("domain", enumOf(c.domain, DOMAINS))
            .put("rat", enumOf(c.rat.substringBefore(' '), RATS))
            .put("duration", durationBucket(c.durationMs))
            .also { call -> optBooleanOrNull(c.info, "firstCallRules")?.let {
                call.put("firstCallRules", it) } })
        o.put("paths", paths(c.info, c.stats))
        // Counters from stats win over the same section in info; either may be null, and mic then
        // writes only what it has.
        val mic = c.stats?.optJSONObject("mic") ?: c.info?.optJSONObject("mic")
        val uplink = c.stats?.optJSONObject("uplink") ?: c.info?.optJSONObject("uplink")
        o.put("mic", this.mic(mic, uplink))
        o.put("verdicts", JSONObject().put("basis", enumOf(c.basis, BASES))
            .put("rows", rows(c.verdicts)))
        // Meter totals sit two levels deep, under meter.totals, and link totals under totals.
        o.put("meters", meters(c.stats, c.meter?.optJSONObject("meter")
            ?.optJSONObject("totals"), c.link?.optJSONObject("totals")))
        val repairs = JSONObject()
        // Unknown repair names and zero or negative counts are dropped; the rest are capped at
        // 10,000.
        for ((key, count) in c.repairs) if (key in REPAIRS && count > 0) {
            repairs.put(key, count.coerceAtMost(10_000))
        }
        o.put("repairs", repairs)
        // The owner section appears only when the owner answer is known.
        c.owner?.let { o.put("owner", JSONObject().put("twoWay", it)) }
        return o
    }

    private fun device(d: Device): JSONObject {
        // Computed once so that the fingerprint and build fields always agree: a fingerprint is
        // present exactly when build is "release".
        val fingerprint = releaseFingerprint(d.fingerprint)
        return JSONObject().put("sdk", d.sdk.coerceIn(0, 1000))
            .putOpt("manufacturer", label(d.manufacturer)).putOpt("brand", label(d.brand))
            .putOpt("model", label(d.model)).putOpt("device", label(d.device))
            .putOpt("fingerprint", fingerprint).put("build", if (fingerprint != null) "release" else OTHER)
            .putOpt("soc", label(listOfNotNull(d.socManufacturer, d.socModel)
                .filter { it.isNotBlank() && it != "unknown" }.joinToString(" ").ifEmpty { null }))
            .putOpt("platform", label(d.platform)).putOpt("hardware", label(d.hardware))
            .put("family", enumOf(d.family, FAMILIES))
            .put("silence", enumOf(d.silence?.lowercase(), SILENCES))
    }

    private fun paths(info: JSONObject?, stats: JSONObject?): JSONObject {
        val o = JSONObject()
        val capture = info?.optStringOrNull("capture")
        // Written as JSON null when absent and as "other" when the value is not in CAPTURES,
        // keeping the two cases apart.
        o.put("capture", if (capture == null) JSONObject.NULL else enumOf(capture, CAPTURES))
        val inject = stats?.optStringOrNull("inject") ?: info?.optStringOrNull("inject")
        o.put("inject", if (inject == null) JSONObject.NULL else enumOf(inject, INJECTS))
        val switched = stats?.optStringOrNull("injectSwitched")
            ?: info?.optStringOrNull("injectSwitched")
        // The switch text is never sent; only whether one happened and whether its text mentions a
        // rollback.
        o.put("injectSwitched", switched != null)
        if (switched != null) o.put("injectRolledBack", switched.contains("rolled back"))
        // Each name goes through enumOf and is de-duplicated, so the list holds at most every
        // INJECTS token plus "other".
        info?.optJSONArray("injectNeverPlayed")?.let { array ->
            o.put("injectNeverPlayed", JSONArray((0 until array.length()).map {
                enumOf(array.optString(it), INJECTS)
            }.distinct().take(INJECTS.size + 1)))
        }
        optBooleanOrNull(info, "routedToCall")?.let { o.put("routedToCall", it) }
        optBooleanOrNull(info, "routeInHal")?.let { o.put("routeInHal", it) }
        optBooleanOrNull(info, "interceptInjectDead")?.let { o.put("interceptInjectDead", it) }
        info?.optStringOrNull("openMode")?.let { o.put("openMode", enumOf(it, MODES)) }
        val wait = stats?.optLongOrNull("openWaitMs") ?: info?.optLongOrNull("openWaitMs")
        // Clamped to -1 through MAX_METER; -1 survives as a value of its own.
        if (wait != null) o.put("openWaitMs", wait.coerceIn(-1, MAX_METER))
        // The stop reason must match a STOPS key exactly; any other text becomes "other".
        stats?.optStringOrNull("stopReason")?.let { o.put("stop", STOPS[it] ?: OTHER) }
        return o
    }

    internal fun mic(m: JSONObject?, u: JSONObject?): JSONObject {
        val o = JSONObject()
        if (m != null) {
            m.optStringOrNull("setting")?.let { o.put("setting", enumOf(it, SETTINGS)) }
            m.optStringOrNull("layer")?.let { o.put("layer", enumOf(it, LAYERS)) }
            // When MicFact.of yields a fact for the silence string, the path goes through
            // MicPrivacy.wirePath first; a null result leaves path out entirely.
            m.optStringOrNull("path")?.let { path ->
                val fact = MicFact.of(m.optStringOrNull("silence"))
                val shown = if (fact != null) MicPrivacy.wirePath(path, fact) else path
                if (shown != null) o.put("path", enumOf(shown, MIC_PATHS))
            }
            m.optStringOrNull("mode")?.let { o.put("mode", enumOf(it, REDIRECTS)) }
            m.optStringOrNull("state")?.let { o.put("state", enumOf(it, GUARD_STATES)) }
            m.optStringOrNull("verdict")?.let { o.put("verdict", enumOf(it, VERDICTS)) }
            m.optStringOrNull("evidence")?.let { o.put("evidence", enumOf(it, EVIDENCE)) }
            m.optLongOrNull("reasserts")?.let { o.put("reasserts", it.coerceIn(0, 100_000)) }
            optBooleanOrNull(m, "held")?.let { o.put("held", it) }
            optBooleanOrNull(m, "rolledBack")?.let { o.put("rolledBack", it) }
            optBooleanOrNull(m, "silencesVoice")?.let { o.put("silencesVoice", it) }
        }
        if (u != null) {
            u.optStringOrNull("state")?.let { o.put("uplink", enumOf(it, UPLINK_STATES)) }
            u.optStringOrNull("for")?.let { o.put("uplinkFor", enumOf(it, UPLINK_FOR)) }
            // Silence is read from the mic section, so with no mic section the muted flags are
            // always exact.
            val silence = m?.optStringOrNull("silence")
            // micMuted=true is only reported when the silence fact is unknown or silent
            val exact = silence == null || silence == MicFact.SILENT.wire
            for (key in listOf("micMuted", "telecomMicMute", "vendorMicMute",
                "unmuted")) optBooleanOrNull(u, key)?.let {
                // Every key except micMuted is copied as is, and micMuted false always passes.
                // Example: silence "x" that is not SILENT's wire value and micMuted true means the
                // flag is dropped.
                if (key != "micMuted" || !it || exact) o.put(key, it)
            }
        }
        return o
    }

    private fun rows(list: List<CallAudioVerdicts.Row>): JSONArray {
        val array = JSONArray()
        // Sorting by kind fixes the order; unknown kinds are skipped before the cap is counted, so
        // up to MAX_ROWS known rows are kept.
        for (row in list.sortedBy { it.kind }) {
            if (row.kind !in KINDS) continue
            if (array.length() >= MAX_ROWS) break
            array.put(JSONObject().put("kind", row.kind)
                .put("verdict", enumOf(row.verdict, ROW_VERDICTS))
                .put("by", source(row.source)))
        }
        return array
    }

    /**
     * Any value outside the allowed set, including null, becomes "other".
     */
    fun enumOf(s: String?, allowed: Set<String>): String =
        if (s != null && s in allowed) s else OTHER

    /**
     * Trims, then requires a non-empty string of at most max characters that matches LABEL_RE and
     * has no seven-digit run; e.g. "SM-G991B" passes but "Pixel 1234567" returns null.
     */
    fun label(s: String?, max: Int = 48): String? =
        s?.trim()?.takeIf {
            it.isNotEmpty() && it.length <= max && LABEL_RE.matches(it) && !DIGIT_RUN.containsMatchIn(it)
        }

    fun releaseFingerprint(fp: String?): String? {
        // The length check runs before the regex, so strings over 200 characters are never
        // matched.
        if (fp == null || fp.length > 200 || !FINGERPRINT_RE.matches(fp)) return null
        // Rejects the fingerprint when any token equals "eng" in any case, even though the tail
        // must already read user/release-keys.
        return fp.takeIf { parts -> FINGERPRINT_PARTS.split(parts).none { it.equals("eng", true) } }
    }

    /**
     * Lower bounds are inclusive: 29,999 ms gives "<30s" and 30,000 ms gives "30s-2m"; a negative
     * duration falls in the first bucket.
     */
    fun durationBucket(ms: Long): String = when {
        ms < 30_000 -> DURATIONS[0] ; ms < 120_000 -> DURATIONS[1]
        ms < 600_000 -> DURATIONS[2] ; ms < 1_800_000 -> DURATIONS[3]
        else -> DURATIONS[4]
    }

    /**
     * The first character of each METERS entry picks the source: 'h' stats, 't' meter totals,
     * anything else link totals.
     */
    private fun meters(h: JSONObject?, t: JSONObject?, l: JSONObject?): JSONObject {
        val o = JSONObject()
        for ((key, src) in METERS) {
            val where = when (src.first) { 'h' -> h; 't' -> t; else -> l }
            if (where == null || !where.has(src.second) || where.isNull(src.second)) continue
            // Missing, null and non-numeric values are skipped, so a meter is never written as
            // zero by default.
            val n = where.opt(src.second) as? Number ?: continue
            if (key in DECIMAL_METERS) {
                val exact = n.toDouble()
                // NaN and infinite values are skipped; the rest are clamped and rounded to one
                // decimal, e.g. 12.345 becomes 123.45, rounds to 123, giving 12.3.
                val value = if (exact.isNaN() || exact.isInfinite()) continue
                    else Math.round(exact.coerceIn(-1.0, MAX_METER.toDouble()) * 10.0) / 10.0
                o.put(key, value)
            } else {
                // Whole-number meters are truncated to Long and clamped to -1 through MAX_METER.
                o.put(key, n.toLong().coerceIn(-1, MAX_METER))
            }
        }
        return o
    }

    /**
     * KEYS.getValue throws for an unlisted path; conforms checks the top-level keys first, so each
     * section name reaching this is in KEYS.
     */
    private fun keysOk(obj: JSONObject, path: String): Boolean =
        obj.keys().asSequence().all { it in KEYS.getValue(path) }

    /**
     * Returns true only when every key is whitelisted, v equals VERSION, both ids are valid, every
     * other top-level value is an object with allowed keys, rows fits MAX_ROWS with allowed row
     * keys, and forbidden finds nothing.
     */
    fun conforms(o: JSONObject): Boolean {
        if (!keysOk(o, "")) return false
        val it = o.keys()
        while (it.hasNext()) {
            val path = it.next()
            val value = o.get(path)
            when (path) {
                "v" -> if (value != VERSION) return false
                "install", "id" -> if (!validId(value as? String)) return false
                else -> {
                    val section = value as? JSONObject ?: return false
                    if (!keysOk(section, path)) return false
                    if (path == "verdicts") {
                        val rows = section.optJSONArray("rows") ?: JSONArray()
                        if (rows.length() > MAX_ROWS) return false
                        // A row that is not an object gives null, and null != false is true, so
                        // such an entry fails the check.
                        if ((0 until rows.length()).any {
                                rows.optJSONObject(it)?.let { row -> !keysOk(row, "verdicts.rows") } != false
                            }) return false
                    }
                }
            }
        }
        return forbidden(o).isEmpty()
    }

    /**
     * Collects dotted paths of bad strings, such as "verdicts.rows[0].kind". Ids must pass
     * validId, the fingerprint must pass releaseFingerprint, and other strings fail when over 200
     * characters or when holding a seven-digit run; numbers and booleans never fail.
     */
    fun forbidden(o: Any?, path: String = ""): List<String> = when (o) {
        is JSONObject -> o.keys().asSequence().flatMap {
            val value = o.opt(it)
            forbidden(value, if (path.isEmpty()) it else "$path.$it").asSequence()
        }.toList()
        is JSONArray -> (0 until o.length()).flatMap {
            forbidden(o.opt(it), "$path[$it]")
        }
        is String -> if (path == "id" || path == "install") {
            if (validId(o)) emptyList() else listOf(path)
        } else if (path == "device.fingerprint") {
            if (releaseFingerprint(o) == null) listOf(path) else emptyList()
        } else if (o.length > 200 || DIGIT_RUN.containsMatchIn(o)) listOf(path) else emptyList()
        else -> emptyList()
    }

    /**
     * Returns null when the object does not conform or when its UTF-8 text exceeds MAX_BYTES.
     */
    fun encode(o: JSONObject): String? =
        o.takeIf(::conforms)?.toString()?.takeIf { it.toByteArray().size <= MAX_BYTES }

    /**
     * Any existing owner section is replaced; a body that does not parse, or a result that encode
     * refuses, gives null.
     */
    fun withOwner(body: String, twoWay: Boolean): String? = runCatching {
        JSONObject(body).put("owner", JSONObject().put("twoWay", twoWay)).let(::encode)
    }.getOrNull()

    /**
     * Maps the exact source texts to fixed tokens; both "check" and "in-call check" become
     * "in-call".
     */
    fun source(s: String): String = when (s) {
        "check" -> "in-call"; "in-call check" -> "in-call"
        "in-call check, 2 calls" -> "in-call-2"; "self-test" -> "self-test"
        "migrated" -> "migrated"; "owner" -> "owner"; else -> OTHER
    }

    /**
     * Report key to (source letter, key in that source). Insertion order fixes the output order;
     * e.g. downSpeechFrames is read from stats' downlinkSpeechFrames.
     */
    val METERS: Map<String, Pair<Char, String>> = linkedMapOf(
        "downFrames" to ('t' to "downFrames"),
        "downZeroPercent" to ('t' to "downZeroPercent"), "downRuns" to ('t' to "downRuns"),
        "downRunMs" to ('t' to "downRunMs"), "downLongestRunMs" to ('t' to "downLongestRunMs"),
        "downAbruptRuns" to ('t' to "downAbruptRuns"), "downReopens" to ('h' to "downReopens"),
        "downZeroReads" to ('h' to "downZeroReads"), "downSendFailures" to ('h' to "downSendFailures"),
        "downSpeechFrames" to ('h' to "downlinkSpeechFrames"), "downSent" to ('l' to "downSent"),
        "upFrames" to ('l' to "upFrames"), "upMissing" to ('l' to "upMissing"),
        "upDropped" to ('l' to "upDropped"), "upRestarts" to ('l' to "upRestarts"),
        "upGaps" to ('l' to "upGaps"), "upWorstGapMs" to ('l' to "upWorstGapMs"),
        "upZeroPercent" to ('t' to "upZeroPercent"), "upWrittenMs" to ('t' to "upWrittenMs"),
        "upSpeechFrames" to ('h' to "uplinkSpeechFrames"),
        "upOverflowFrames" to ('h' to "uplinkDroppedFrames"),
        "upLateCutMs" to ('h' to "uplinkLateCutMs"), "upLateCuts" to ('h' to "uplinkLateCuts"),
        "upHoldUps" to ('h' to "uplinkHoldUps"), "upHeldEpisodes" to ('h' to "uplinkHeldEpisodes"),
        "injectUnderruns" to ('h' to "injectUnderruns"),
        "injectUnderrunsFirstSecond" to ('h' to "injectUnderrunsFirstSecond"),
        "injectSkippedMs" to ('h' to "injectSkippedMs"), "injectWriteErrors" to ('h' to "injectWriteErrors"),
        "injectShortMs" to ('h' to "injectShortMs"), "captureBacklogMaxMs" to ('h' to "captureBacklogMaxMs"),
        "captureDroppedMs" to ('h' to "captureDroppedMs"),
        "captureClockHz" to ('h' to "captureClockHz"),
        "injectClockHz" to ('h' to "injectClockHz"),
    )
    /**
     * Rounded to one decimal in meters; all other meters are written as whole numbers.
     */
    val DECIMAL_METERS = setOf("downZeroPercent", "upZeroPercent",
        "captureClockHz", "injectClockHz")
    val REPAIRS = setOf("kick-helper", "restart-helper", "reopen-down",
        "resend-start", "resync-up", "close-link", "restart-paths", "probe-up")
    /**
     * Allowed keys for each section path, "" being the top level; conforms rejects any key not
     * listed here.
     */
    val KEYS = mapOf(
        "" to setOf("v", "install", "id", "app", "device", "call", "paths", "mic",
            "verdicts", "meters", "repairs", "owner"),
        "app" to setOf("name", "code"),
        "device" to setOf("sdk", "manufacturer", "brand", "model", "device", "fingerprint",
            "build", "soc", "platform", "hardware", "family", "silence"),
        "call" to setOf("domain", "rat", "duration", "firstCallRules"),
        "paths" to setOf("capture", "inject", "injectSwitched", "injectRolledBack",
            "injectNeverPlayed", "routedToCall", "routeInHal", "interceptInjectDead",
            "openMode", "openWaitMs", "stop"),
        "mic" to setOf("setting", "layer", "path", "mode", "state", "verdict", "evidence",
            "reasserts", "held", "rolledBack", "micMuted", "telecomMicMute", "vendorMicMute",
            "uplink", "uplinkFor", "unmuted", "silencesVoice"),
        "verdicts" to setOf("basis", "rows"), "verdicts.rows" to setOf("kind", "verdict", "by"),
        "meters" to METERS.keys, "repairs" to REPAIRS, "owner" to setOf("twoWay"),
    )
    /**
     * Non-string values and empty strings both count as absent.
     */
    private fun JSONObject.optStringOrNull(k: String) = (opt(k) as? String)?.ifEmpty { null }
    /**
     * Only a real Boolean counts; the string "true" is ignored.
     */
    private fun optBooleanOrNull(o: JSONObject?, k: String) = o?.opt(k) as? Boolean
    /**
     * Any Number is accepted and truncated to Long, so 2.9 becomes 2.
     */
    private fun JSONObject.optLongOrNull(k: String) = (opt(k) as? Number)?.toLong()

    const val VERSION = 1
    /**
     * Upper bound, in UTF-8 bytes, on the encoded report.
     */
    const val MAX_BYTES = 4_096
    /**
     * Shared by rows, which stops adding at this count, and conforms, which rejects longer arrays.
     */
    const val MAX_ROWS = 12
    /**
     * Upper clamp for counters, waits and the app code.
     */
    const val MAX_METER = 100_000_000L
    const val OTHER = "other"
    val CAPTURES = setOf("intercept", "voice_downlink", "telephony_rx", "voice_call",
        "fwd_mic", "fwd_recognition", "fwd_unprocessed")
    val INJECTS = setOf("intercept", "telephony_tx", "policy_mix", "voice_tx", "redirect_track",
        "qcom_incall", "samsung_tx", "mtk_bgs", "unisoc_mix", "callfwd", "callfwd_down",
        "callfwd_mic", "direct")
    val MODES = setOf("normal", "ringtone", "in_call", "in_communication",
        "call_screening", "call_redirect", "communication_redirect")
    val REDIRECTS = setOf("call_redirect", "call_screening", "communication_redirect")
    val SETTINGS = setOf("auto", "mute", "open")
    val LAYERS = setOf("redirect", "vendor-mute", "held-mute", "open")
    val MIC_PATHS = setOf("off", "muted", "open")
    val GUARD_STATES = setOf("waiting", "on", "paused", "backoff", "reverted")
    val VERDICTS = setOf("ok", "unverified", "breaks-downlink", "breaks-uplink", "refused", "no-effect")
    val EVIDENCE = setOf("check", "control", "mechanical", "heuristic")
    val UPLINK_STATES = setOf("checking", "ok", "muted-locally-fixed", "unverified", "off")
    val UPLINK_FOR = setOf("mute", "redirect")
    val MUTE_MEMORY = setOf("muted-locally-fixed", "ok", "unverified")
    val BASES = setOf("proven", "works", "family", "unknown")
    val FAMILIES = setOf("mediatek", "qualcomm", "unisoc", "samsung-exynos",
        "samsung-qualcomm", "samsung-other", "other")
    val SILENCES = setOf("samsung", "samsung_qualcomm", "qualcomm", "mediatek", "other")
    val DOMAINS = setOf("ims", "cs", "unknown")
    /**
     * Matched against the text before the first space of the call's network type.
     */
    val RATS = setOf("GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA",
        "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM", "TD_SCDMA",
        "IWLAN", "LTE_CA", "NR", "unknown")
    /**
     * Order must match the thresholds in durationBucket, which indexes this list.
     */
    val DURATIONS = listOf("<30s", "30s-2m", "2-10m", "10-30m", ">30m")
    /**
     * Keys are matched as exact stop-reason texts; values are the tokens sent.
     */
    private val STOPS = mapOf("STOP from the app" to "app", "a new START" to "new-start",
        "the orphaned call ended" to "orphan-ended", "a new app connection" to "new-connection",
        "PROBE" to "probe", "SELFTEST" to "self-test")
    val STOP_TOKENS = STOPS.values.toSet() + OTHER
    /**
     * Row kinds such as "redirect:call_redirect", "suspect:redirect:call_screening", "mute" and
     * "inject:qcom_incall".
     */
    val KINDS = REDIRECTS.map { "redirect:$it" }.toSet() + REDIRECTS.map { "suspect:redirect:$it" } +
        "mute" + INJECTS.map { "inject:$it" }
    val SOURCES = setOf("in-call", "in-call-2", "self-test", "owner", "migrated", OTHER)
    /**
     * Row verdicts may be any mic verdict, any mute memory value, or "never-played".
     */
    val ROW_VERDICTS = VERDICTS + MUTE_MEMORY + "never-played"
}
