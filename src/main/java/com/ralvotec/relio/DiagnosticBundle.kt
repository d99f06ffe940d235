/*
 * Declares allow-list schemas for the phone's diagnostic document and its call-feedback document,
 * and conforms incoming JSON to them field by field, so anything undeclared or of the wrong shape
 * is dropped. The recursive value function walks a schema tree of F nodes, and conform and
 * conformFeedback add checks for required keys. Further steps act on the conformed JSONObject in
 * place: redact scrubs and caps the text channels, fit trims and gzips the bundle to its size
 * budgets, and older shrinks an already gzipped bundle. These three, and withholdEvidence, all add
 * to or edit the shared `redaction` counters or the text arrays. Helpers re-stamp log lines with
 * times relative to a zero point and list strings that still carry long digit runs or '@'.
 */
package com.ralvotec.relio

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Schema v1 of the diagnostic bundle. Conformance is an allow-list:
 * every field the phone emits is declared here, and anything outside
 * it drops silently. Text channels are scrubbed (DiagScrubber) and
 * trimmed to fit the size caps before upload.
 */
object DiagnosticBundle {

    /**
     * Fixed into both schemas through F.Const, so a document whose `v` differs is left without `v`
     * and then fails the REQUIRED check.
     */
    const val VERSION = 1

    /**
     * Shared line budget for all kept logcat segments together, spent by redact and also used as
     * the conformance cap of each segment's `lines`.
     */
    const val MAX_LOGCAT_LINES = 4000
    /**
     * Cap on the scrubbed `evidence` lines kept per method test in redact; the schema's own
     * Text(8) cap matches it.
     */
    const val MAX_EVIDENCE_LINES = 8
    /**
     * Not read anywhere in this object.
     */
    const val MAX_LINE = 400
    /**
     * Default gzip budget for fit, and the ceiling that older's shrunk result must meet.
     */
    const val MAX_GZIP = 393_216
    /**
     * Serialized size above which fit trims without spending time on gzip.
     */
    const val MAX_RAW = 2_000_000         // fit loop's runaway ceiling

    /**
     * Emitted by every F.Enum for a string outside its set, including sets that do not list it
     * themselves.
     */
    const val OTHER = "other"             // what a value outside a closed set ships as

    /**
     * The only trigger in FEEDBACK_SCHEMA; any other trigger string still conforms, but as
     * "other".
     */
    const val FEEDBACK_TRIGGER = "call-feedback"

    // Closed sets: a value outside the set ships as "other".
    val TRIGGERS = listOf(
        "path-event", "uplink-fail", "concealment", "helper-down",
        "exit", "new-model", "manual", "peer-request", "install-probe",
        "method-test"
    )
    /**
     * Both values also appear in TRIGGERS, so they conform as themselves in the main schema.
     */
    val FIELD_TRIGGERS = setOf("install-probe", "method-test")

    /**
     * Three digits, a dash, then two or three digits, e.g. "123-45" or "123-456"; used as an
     * F.Pattern, so a non-matching value is dropped rather than turned into "other".
     */
    private val MCCMNC_RE = Regex("""^\d{3}-\d{2,3}$""")

    /**
     * These sets are spread into enumOf, which adds OTHER, so each conforming field also accepts
     * "other".
     */
    val FAMILIES = setOf("samsung", "mediatek", "qualcomm", "unisoc", "generic")
    val TEST_LINES = setOf("carrier", "owner", "emergency", "internal", "voicemail")
    val METHOD_VERDICTS = setOf(
        "heard", "no-reaction", "misrouted", "refused", "unsure",
        "not-built", "not-allowed", "not-tried", "dropped", "aborted",
        "played", "none", "unclear"
    )
    val TEST_KINDS = setOf("field", "hold", "line", "person", "air", "twin", "twin_listen")
    val DURATIONS = setOf("<30s", "<2m", "<10m", "<30m", ">30m", "30s-2m", "2-10m", "10-30m")
    val SKINS = setOf(
        "oneui", "miui", "hyperos", "coloros", "oxygenos", "realmeui",
        "funtouch", "emui", "magicos", "hios", "nothing", "asus",
        "none", "unknown"
    )

    // Line cap of each text channel, in emission order.
    val TEXT_KEYS: LinkedHashMap<String, Int> = linkedMapOf(
        "relioLog" to 2000, "helperLog" to 400, "autodiag" to 600, "policy" to 300,
        "audio" to 300, "telecom" to 200, "props" to 150
    )

    // ---- Conformance model ----------------------------------------

    sealed class F {
        // Keys are looked up in declaration order during conformance, so the output keeps the
        // schema's order, not the input's.
        class Obj(val keys: Map<String, F>) : F()
        // `max` counts items that conform, after bad ones are skipped.
        class ListOf(val item: F, val max: Int) : F()
        // A string outside `values` becomes OTHER even when OTHER is not in `values`; a non-string
        // is dropped.
        class Enum(val values: Set<String>) : F()   // out-of-set strings become "other"
        // Passes only a value equal to `value`; e.g. `v` of 1 conforms, 2 is dropped.
        class Const(val value: Any) : F()
        // Keeps at most the first `max` array slots; each string in them is passed through
        // DiagScrubber.cut.
        class Text(val max: Int) : F()
        // Checked with ID_RE.
        object Id : F()             // 32 lowercase hex
        // Checked with LABEL_RE and the digit-run ban.
        object Label : F()          // phone product strings
        // Checked with TOKEN_RE and the digit-run ban.
        object Token : F()          // vendor ids
        // Goes through num, which bounds and rounds the value.
        object Num : F()
        // Non-Boolean values, including JSON null, are dropped.
        object Bool : F()
        // Unlike Bool, keeps an explicit JSON null as JSONObject.NULL, so "not known" stays apart
        // from an absent key.
        object BoolOrNull : F()
        // Format is checked only by PATCH_RE, so the month and day ranges are not checked.
        object Patch : F()          // YYYY-MM-DD
        // Conformed by CallSoundReport.releaseFingerprint, whose result is emitted as returned.
        object Fingerprint : F()    // releaseFingerprint()
        // Checked with APPLE_RE.
        object Apple : F()          // iPhone15,3 / arm64 / x86_64
        // Kept only when AnrTrace.valid accepts the string.
        object Frame : F()          // AnrTrace frame contract
        // Must be one of DURATIONS exactly; anything else is dropped, not mapped to "other".
        object Duration : F()       // fixed duration labels
        // A JSON null passes through; an object passes only if CallSoundReport.conforms accepts
        // it, and it is then kept unchanged.
        object Report : F()         // a conforming CallSoundReport
        // Full-string regex match; non-matching strings are dropped.
        class Pattern(val re: Regex) : F()
        // Object of token-named booleans or nulls, capped at `max` entries taken in sorted key
        // order.
        class BoolMap(val max: Int) : F()
        // Object of token-named numbers, capped at `max` entries taken in sorted key order.
        class NumMap(val max: Int) : F()
    }

    /**
     * linkedMapOf keeps the pair order, so the emitted key order follows each obj(...) call.
     */
    private fun obj(vararg p: Pair<String, F>) =
        F.Obj(linkedMapOf(*p))
    /**
     * Adds OTHER to the set, so an out-of-set answer conforms as "other" instead of vanishing.
     */
    private fun enumOf(vararg v: String) = F.Enum(v.toSet() + OTHER)

    /**
     * nums, bools and labels build pair arrays that are spread with `*` into obj for fields
     * sharing one kind.
     */
    private fun nums(vararg k: String): Array<Pair<String, F.Num>> = k.map { it to F.Num }.toTypedArray()
    private fun bools(vararg k: String): Array<Pair<String, F.Bool>> = k.map { it to F.Bool }.toTypedArray()
    private fun labels(vararg k: String): Array<Pair<String, F.Label>> = k.map { it to F.Label }.toTypedArray()

    // ---- The schema -----------------------------------------------

    val SCHEMA: F.Obj = obj(
        "v" to F.Const(VERSION),
        "kind" to F.Const("diag"),
        "part" to F.Const("android"),
        "case" to F.Id,
        "install" to F.Id,
        "report_id" to F.Id,
        "trigger" to F.Enum(TRIGGERS.toSet() + OTHER),
        "app" to obj("version" to F.Label, "code" to F.Num,
            "channel" to enumOf("release", "lab")),
        "device" to obj(
            *labels(
                "maker", "brand", "model", "device", "product", "board", "hardware",
                "socMaker", "socModel", "platform", "chip", "release", "display"
            ),
            "sdk" to F.Num, "patch" to F.Patch,
            "fingerprint" to F.Fingerprint, "mpc" to F.Num,
            "ramGb" to F.Num, "abis" to F.ListOf(F.Label, 4),
            "oem" to obj("skin" to enumOf(*SKINS.toTypedArray()),
                "version" to F.Label),
            "marketName" to F.Label, "firmware" to F.Label,
            "vendorPatch" to F.Patch, "firstSdk" to F.Num
        ),
        "audio" to obj(
            "outRate" to F.Num, "framesPerBuffer" to F.Num,
            *bools("lowLatency", "pro", "callScreening"),
            "outputs" to F.ListOf(F.Token, 24),
            "inputs" to F.ListOf(F.Token, 24),
            "telephonyTx" to F.Bool, "telephonyRx" to F.Bool,
            "txRates" to F.ListOf(F.Num, 8),
            "txChannels" to F.ListOf(F.Num, 4),
            "interceptable" to F.BoolOrNull
        ),
        "bt" to obj(
            *bools("le2m", "leCoded", "leExtAdv", "lePeriodic", "headset", "a2dp"),
            "leAudio" to enumOf("supported", "unsupported", "unknown"),
            "maxAdvLen" to F.Num, "gattClients" to F.Num
        ),
        "wifi" to obj(
            *bools("on", "hotspot", "staAp", "has5", "has6"), "band" to enumOf("2.4", "5", "6", "none"),
            "standard" to F.Num, "linkMbps" to F.Num
        ),
        "tel" to obj(
            "voiceNet" to F.Token, "volteCarrier" to F.BoolOrNull,
            "wfcCarrier" to F.BoolOrNull, "vonrCarrier" to F.BoolOrNull,
            "sims" to F.Num
        ),
        "power" to obj("thermal" to F.Num, "headroom" to F.Num,
            "bucket" to F.Num, *bools("saver", "idle", "batteryOpt", "bgRestricted")),
        "relio" to obj(*bools("dialer", "sms", "a11yOwn", "adb", "adbWifi", "devOptions"),
            "miuiAutostart" to F.Token,
            "helper" to obj("state" to enumOf("up", "down", "blocked", "never"),
                "version" to F.Label, "uid" to F.Num,
                "sdk" to F.Num)
        ),
        "client" to obj("kind" to enumOf("iphone", "android"), "model" to F.Apple,
            "os" to F.Label, "app" to F.Label,
            "build" to F.Num, "intervalMs" to F.Num, "mtu" to F.Num,
            "transport" to enumOf("l2cap", "gatt"),
            "phy" to enumOf("1m", "2m", "coded"),
            "codec" to enumOf("opus", "pcmu")
        ),
        "call" to obj(
            "dir" to enumOf("in", "out"), *bools("connected", "hd", "wifiCall", "crossSim"),
            "duration" to F.Duration, "codec" to F.Token,
            "voiceNet" to F.Token, "rate" to F.Num,
            "firstDownMs" to F.Num, "firstUpMs" to F.Num,
            "route" to enumOf("earpiece", "speaker", "bt", "wired"),
            "pathEvents" to F.NumMap(24),
            "feedback" to obj("ask" to F.Bool, "why" to enumOf(
                "off", "short", "test-line", "known", "proven", "dismissed", "recent"
            ))
        ),
        "report" to F.Report,
        "exits" to F.ListOf(obj(
            "reason" to F.Token, "status" to F.Num,
            "importance" to F.Num, "pssMb" to F.Num,
            "agoS" to F.Num, "frames" to F.ListOf(F.Frame, 16)
        ), 10),
        "queue" to obj("refused" to F.Num, "code" to F.Num,
            "dropped" to F.Num, "waiting" to F.Num,
            "tries" to F.Num, "last" to F.Num),
        "quality" to obj("reported" to F.Bool, "rxSilence" to F.Bool,
            "txSilence" to F.Bool, "codec" to F.Num,
            "dlLevel" to F.Num, "rtpSent" to F.Num,
            "rtpRecv" to F.Num, "rtpLost" to F.Num,
            "rtpNotRecv" to F.Num, "jitterAvg" to F.Num,
            "jitterMax" to F.Num, "rttMs" to F.Num,
            "voiceFrames" to F.Num, "noDataFrames" to F.Num,
            "playoutMin" to F.Num, "playoutMax" to F.Num),
        "flinger" to F.ListOf(obj(
            "dir" to enumOf("out", "in"),
            "device" to enumOf("telephony_tx", "telephony_rx", "voice_call", "earpiece", "primary", "self"),
            "rate" to F.Num, "frames" to F.Num,
            "underruns" to F.Num, "overruns" to F.Num,
            "delayedWrites" to F.Num, "blockedWrites" to F.Num,
            "latencyMs" to F.Num
        ), 8),
        "text" to F.Obj(buildMap<String, F> {
            // Each plain text channel gets its TEXT_KEYS cap as an F.Text line limit.
            for ((key, max) in TEXT_KEYS) put(key, F.Text(max))
            // At most three logcat segments conform, each with from/to numbers, a label reason and
            // up to MAX_LOGCAT_LINES lines.
            put("logcat", F.ListOf(obj(
                "from" to F.Num, "to" to F.Num,
                "reason" to F.Label,
                "lines" to F.Text(MAX_LOGCAT_LINES)
            ), 3))
        }),
        "redaction" to obj("scrubbed" to F.Num, "withheld" to F.Num,
            "trimmed" to F.Num),
        "readAfterS" to F.Num,
        "probe" to obj(
            "reason" to enumOf("first-open", "helper-up", "manual"),
            "family" to enumOf(*FAMILIES.toTypedArray()),
            "basis" to enumOf("brand", "soc", "none"), "guess" to F.Token,
            "order" to F.ListOf(F.Token, 16),
            "shipped" to F.ListOf(F.Token, 16),
            "field" to F.ListOf(F.Token, 16),
            "notBuilt" to F.ListOf(F.Token, 16),
            "helper" to F.Bool, "caps" to F.BoolMap(16)
        ),
        "fieldTest" to obj(
            "run" to F.Id,
            "line" to enumOf(*TEST_LINES.toTypedArray()),
            "carrierLeg" to enumOf("tested", "untested"),
            "mccmnc" to F.Pattern(MCCMNC_RE),
            "net" to F.Token,
            "domain" to enumOf("ims", "cs", "unknown"), "slot" to F.Num,
            "dir" to enumOf("in", "out"),
            "result" to F.Token, "abort" to F.Token,
            "calls" to F.Num, "durationS" to F.Num,
            "passed" to F.Token, "family" to enumOf(*FAMILIES.toTypedArray()),
            "basis" to enumOf("brand", "soc", "none"), "from" to enumOf("android", "iphone"),
            "downHeard" to F.Bool, "control" to F.BoolOrNull,
            "kind" to enumOf(*TEST_KINDS.toTypedArray()),
            "clockRttMs" to F.Num, "clockSpreadMs" to F.Num,
            "downStep" to enumOf("heard", "none"),
            "capture" to F.Token, "digits" to enumOf("heard", "partial", "none"),
            "controlHeld" to F.Bool, "carrierId" to F.Num, "sims" to F.Num,
            "chosenBy" to enumOf("request", "saved", "default", "only", "first"),
            "answerBy" to enumOf("telecom", "precise-listener", "precise-dumpsys", "test-line"),
            "endBy" to enumOf("telecom", "endcall", "endcall-key", "far-end", "cap", "owner-asked", "test-line"),
            "controlSkip" to enumOf("no-role"), "room" to F.Token,
            "roomCheck" to enumOf("earpiece", "iphone-tone", "speech", "both", "none"),
            "roomMic" to F.Bool, "loop" to F.Bool, "howl" to F.Bool,
            "earAudible" to F.Bool, "downLagMs" to F.Num, "loopLagMs" to F.Num,
            "cannotJudge" to F.ListOf(F.Token, 8),
            "role" to enumOf("caller", "listener"), "twin" to F.Id,
            "beacon" to enumOf("heard", "none"),
            "listenerCapture" to enumOf("proven", "unproven", "unknown"),
            "ack" to F.Bool, "replyMethod" to F.Token, "echoLagMs" to F.Num,
            "mode" to enumOf("auto", "manual", "auto+manual"),
            "listener" to enumOf("android-mic", "iphone-mic"),
            "manualOffered" to F.Bool, "manualTaken" to F.Bool,
            "ownLagMs" to F.Num, "androidFar" to F.Bool, "iphoneLagMs" to F.Num,
            "remoteGapPct" to F.Num, "iphoneRate" to F.Num
        ),
        "methodTests" to F.ListOf(obj(
            "method" to F.Token, "verdict" to enumOf(*METHOD_VERDICTS.toTypedArray()),
            "order" to F.Num,
            "mccmnc" to F.Pattern(MCCMNC_RE),
            "net" to F.Token,
            "slot" to F.Num, "dir" to enumOf("in", "out"),
            "line" to enumOf(*TEST_LINES.toTypedArray()),
            "layer" to F.Token, "capture" to F.Token,
            "routedType" to F.Num, "reacted" to F.Num,
            "shams" to F.Num, "p0" to F.Num, "p" to F.Num,
            "echoed" to F.Bool, "outcome" to F.Token,
            "evidence" to F.Text(8),
            "schedule" to F.ListOf(F.Num, 24),
            "holds" to F.ListOf(F.Num, 64),
            "holdFrom" to enumOf("android", "iphone"),
            "round" to F.Num, "lagMs" to F.Num,
            "coverage" to F.ListOf(F.Num, 8),
            "falseHold" to F.Num, "heldMs" to F.Num,
            "controlCover" to F.Num, "keyedCover" to F.Num,
            "wrongPath" to F.ListOf(F.Token, 4),
            "estimated" to F.Bool, "room" to F.Token,
            "nearScore" to F.Num, "lagSpreadMs" to F.Num,
            "snrDb" to F.Num, "seqMatch" to F.Num,
            "ctrlTonal" to F.Num,
            "listener" to enumOf("android-mic", "iphone-mic", "hold"),
            "gapPct" to F.Num, "slackMs" to F.Num
        ), 16)
    )

    /**
     * Checked after conformance, so a key that was present but failed its field type also counts
     * as missing; e.g. a `case` that is not 32 lowercase hex rejects the whole document. An object
     * block that conformed to `{}` still counts as present.
     */
    val REQUIRED = setOf("v", "kind", "part", "case", "install", "trigger", "app", "device")

    // An out-of-set feedback answer ships as "other".
    val FEEDBACK_ANSWERS =
        setOf("clear", "choppy", "up-no", "down-no", "both-no", "one-way")

    // ---- The call-feedback document, schema v1 --------------------
    //
    // Same version and kind as SCHEMA, its own part, and it reuses
    // SCHEMA's `app`/`device`/`client` blocks.
    val FEEDBACK_SCHEMA: F.Obj = obj(
        "v" to F.Const(VERSION),
        "kind" to F.Const("diag"),
        "part" to F.Const("feedback"),
        "case" to F.Id,
        "install" to F.Id,
        "trigger" to F.Enum(setOf(FEEDBACK_TRIGGER)),
        "app" to SCHEMA.keys.getValue("app"),
        "device" to SCHEMA.keys.getValue("device"),
        "client" to SCHEMA.keys.getValue("client"),
        "feedback" to obj(
            "asked" to enumOf("iphone", "android"),
            "answer" to enumOf(*FEEDBACK_ANSWERS.toTypedArray()),
            "up" to enumOf("yes", "no", "unknown"),
            "down" to enumOf("yes", "no", "unknown"),
            "choppy" to F.Bool,
            "afterS" to F.Num,
            "skipped" to F.ListOf(F.Token, 4),
            "questions" to F.ListOf(F.Token, 4)
        ),
        "measured" to obj(
            "android" to F.NumMap(24),
            "iphone" to F.NumMap(24),
            "pathEvents" to F.NumMap(24)
        ),
        "method" to obj(
            "inject" to F.Token,
            "capture" to F.Token,
            "layer" to F.Token,
            "klass" to enumOf("proven", "played", "untried", "likely", "failed"),
            "family" to enumOf(*FAMILIES.toTypedArray()),
            "uplink" to F.Token,
            "adaptive" to F.ListOf(F.Token, 16),
            "tried" to F.ListOf(F.Token, 16),
            "mccmnc" to F.Pattern(MCCMNC_RE),
            "net" to F.Token,
            "domain" to enumOf("ims", "cs", "unknown"),
            "slot" to F.Num,
            "dir" to enumOf("in", "out")
        )
    )

    // ---- Conformance (allow-list; unknown keys drop silently) -----

    private val ID_RE = Regex("""^[0-9a-f]{32}$""")
    /**
     * One to 48 characters of letters, digits, space and ._+()-.
     */
    private val LABEL_RE = Regex("""^[A-Za-z0-9 ._+()-]{1,48}$""")
    /**
     * One to 32 characters of letters, digits and _.+-; no spaces.
     */
    private val TOKEN_RE = Regex("""^[A-Za-z0-9_.+-]{1,32}$""")
    /**
     * Seven or more consecutive digits; label and token reject it, and forbidden flags it.
     */
    private val DIGIT_RUN = Regex("""\d{7,}""")
    /**
     * Four digits, dash, two, dash, two.
     */
    private val PATCH_RE = Regex("""^\d{4}-\d{2}-\d{2}$""")
    /**
     * Either an iPhone/iPad model with one- or two-digit numbers around the comma, or one of two
     * architecture names.
     */
    private val APPLE_RE = Regex("""^((iPhone|iPad)\d{1,2},\d{1,2}|arm64|x86_64)$""")

    /**
     * Null or anything but exactly 32 lowercase hex characters is invalid; unlike label and token,
     * no trimming is done.
     */
    fun validId(s: String?): Boolean = s != null && ID_RE.matches(s)
    /**
     * Trims first, so " Pixel 8 " conforms as "Pixel 8"; "A1234567" fails through the digit run
     * even though it matches LABEL_RE.
     */
    fun label(s: String?): String? = s?.trim()?.takeIf {
        LABEL_RE.matches(it) && !DIGIT_RUN.containsMatchIn(it)
    }
    /**
     * Same trimming and digit-run rule as label, but a stricter pattern; "lte" passes, "LTE 5G"
     * fails on the space.
     */
    fun token(s: String?): String? = s?.trim()?.takeIf {
        TOKEN_RE.matches(it) && !DIGIT_RUN.containsMatchIn(it)
    }
    /**
     * Trimmed, then matched whole; no digit-run check, since APPLE_RE already limits the digit
     * counts.
     */
    fun apple(s: String?): String? = s?.trim()?.takeIf { APPLE_RE.matches(it) }

    /**
     * Int and Long come back as Long if within ±100,000,000, otherwise null. Doubles must be
     * finite and within ±1e8, and are rounded to three decimals: 1.23456 becomes
     * round(1234.56)/1000 = 1.235. Floats and other Number types go through the Double path, and
     * anything else gives null.
     */
    private fun num(v: Any?): Number? = when (v) {
        is Int, is Long -> (v as Number).toLong().takeIf { it in -100_000_000L..100_000_000L }
        is Double -> if (v.isNaN() || v.isInfinite() || v !in -1e8..1e8) null
            else Math.round(v * 1000) / 1000.0
        is Float -> num(v.toDouble())
        is Number -> num(v.toDouble())
        else -> null
    }

    // Conforms `v` to `f`: values of the wrong shape become null, unknown keys drop.
    private fun value(v: Any?, f: F): Any? = when (f) {
        is F.Const -> v.takeIf { it == f.value }
        // Each branch returns null for a wrong shape, and the caller then omits that key or list
        // item.
        F.Id -> (v as? String)?.takeIf { validId(it) }
        F.Label -> label(v as? String)
        F.Token -> token(v as? String)
        F.Num -> num(v)
        F.Bool -> v as? Boolean
        // JSONObject.NULL is checked first because `v as? Boolean` would drop it.
        F.BoolOrNull -> if (v == JSONObject.NULL) JSONObject.NULL else v as? Boolean
        F.Patch -> (v as? String)?.takeIf { PATCH_RE.matches(it) }
        // The returned value is put as is; a null return drops the key.
        F.Fingerprint -> CallSoundReport.releaseFingerprint(v as? String)
        F.Apple -> apple(v as? String)
        F.Frame -> (v as? String)?.takeIf { AnrTrace.valid(it) }
        F.Duration -> (v as? String)?.takeIf { it in DURATIONS }
        // As with BoolOrNull, a JSON null report is kept explicitly.
        F.Report -> if (v == JSONObject.NULL) JSONObject.NULL
            else (v as? JSONObject)?.takeIf { CallSoundReport.conforms(it) }
        is F.Enum -> (v as? String)?.let { if (it in f.values) it else OTHER }
        is F.Pattern -> (v as? String)?.takeIf { f.re.matches(it) }
        is F.Text -> {
            // A non-array makes the whole channel disappear from the output.
            val src = v as? JSONArray ?: return null
            // The loop runs over the first `max` source slots, so a non-string slot is skipped
            // without a later line filling it: with max 3, ["a", 5, "b", "c"] gives ["a", "b"].
            JSONArray().also { out ->
                for (i in 0 until minOf(src.length(), f.max)) {
                    val line = src.opt(i) as? String ?: continue
                    out.put(DiagScrubber.cut(line))
                }
            }
        }
        is F.ListOf -> {
            // A non-array drops the list key entirely.
            val src = v as? JSONArray ?: return null
            // Unlike Text, the loop scans the whole source and stops only once `max` items have
            // conformed, so rejected items do not use up the cap: with max 2, [bad, x, y, z] keeps
            // [x, y].
            JSONArray().also { out ->
                for (i in 0 until src.length()) {
                    if (out.length() >= f.max) break
                    out.put(value(src.opt(i), f.item) ?: continue)
                }
            }
        }
        is F.Obj -> {
            // Only schema keys are read, so unknown input keys never reach `out`; the result is
            // non-null even when empty.
            val src = v as? JSONObject ?: return null
            JSONObject().also { out ->
                for ((key, sub) in f.keys) {
                    // The has() check keeps an absent key absent; a present key whose value fails
                    // is omitted too.
                    if (src.has(key)) value(src.opt(key), sub)?.let { out.put(key, it) }
                }
            }
        }
        is F.BoolMap -> {
            // Keys are sorted so the cap always keeps the same entries for the same input.
            val src = v as? JSONObject ?: return null
            JSONObject().also { out ->
                for (key in src.keys().asSequence().sorted()) {
                    // The cap counts kept entries, so skipped keys do not reduce it.
                    if (out.length() >= f.max) break
                    // The key itself must be a token; "a b" or a seven-digit key is skipped.
                    val k = token(key) ?: continue
                    when (val x = src.opt(key)) {
                        is Boolean -> out.put(k, x)
                        JSONObject.NULL -> out.put(k, JSONObject.NULL)
                        else -> continue
                    }
                }
            }
        }
        is F.NumMap -> {
            // Same key order, cap and key rule as BoolMap, but the values go through num.
            val src = v as? JSONObject ?: return null
            JSONObject().also { out ->
                for (key in src.keys().asSequence().sorted()) {
                    if (out.length() >= f.max) break
                    val k = token(key) ?: continue
                    // A value num rejects, such as a string or a non-finite double, skips the
                    // entry without counting toward the cap.
                    num(src.opt(key))?.let { out.put(k, it) }
                }
            }
        }
    }

    /**
     * Returns null when any REQUIRED key is missing after conformance; otherwise a new object
     * holding only schema-declared, well-formed values.
     */
    fun conform(o: JSONObject): JSONObject? = (value(o, SCHEMA) as? JSONObject)
        ?.takeIf { doc -> REQUIRED.all { doc.has(it) } }

    // The feedback document is checked against its own schema, and one
    // without `feedback.answer` is rejected outright.
    fun conformFeedback(o: JSONObject): JSONObject? = (value(o, FEEDBACK_SCHEMA) as? JSONObject)
        ?.takeIf { doc -> REQUIRED.all { doc.has(it) } && doc.optJSONObject("feedback")?.has("answer") == true }

    // Keeps up to `max` token-named numeric entries in key order; booleans become 0/1.
    fun numbers(o: JSONObject, max: Int): JSONObject {
        // Unlike NumMap conformance, booleans are kept as numbers: {"b": true, "a": 2.5} becomes
        // {"a": 2.5, "b": 1}.
        val out = JSONObject()
        // Sorted so that with more than `max` keys the same ones are kept on every call.
        for (key in o.keys().asSequence().sorted()) {
            // Checked before each key, so the result never exceeds `max` entries.
            if (out.length() >= max) break
            token(key)?.let { k ->
                when (val v = o.opt(key)) {
                    is Boolean -> out.put(k, if (v) 1 else 0)
                    else -> num(v)?.let { out.put(k, it) }
                }
            }
        }
        // Keys that are not tokens and values num rejects are both absent from the result.
        return out
    }

    // ---- Normalization helpers ------------------------------------

    fun rel(ms: Long): String =
        (if (ms < 0) "-" else "+") + String.format(Locale.ROOT, "%d.%03d", abs(ms) / 1000, abs(ms) % 1000)

    /**
     * Group 1 is the `e=` number, group 2 the `b=` value and group 3 the message; the bracketed
     * prefix is optional, and the `p=` and `a=` fields are matched but discarded.
     */
    private val HELPER_LINE =
        Regex("""^(?:\[tether-helper] )?\d{2}-\d{2} \d{2}:\d{2}:\d{2}\.\d{3} e=(\d+) b=(\S+) p=\S+ a=\S+ (.*)$""")

    // Re-stamps a helper log line relative to `zeroElapsed`; lines from
    // another boot, or unparsable ones, get "~".
    fun helperLine(line: String, zeroElapsed: Long, boot: String?): String {
        // An unmatched line is kept whole, trimmed, with a "~ " prefix so every output line starts
        // with a stamp.
        val match = HELPER_LINE.matchEntire(line.trim()) ?: return "~ " + line.trim()
        // A null `boot` accepts any line's boot value. A non-positive zero point gives "~" even
        // for a matching boot. E.g. e=5200 with zeroElapsed 5000 gives "+0.200".
        val stamp = when {
            boot == null || match.groupValues[2] == boot ->
                if (zeroElapsed > 0) rel(match.groupValues[1].toLong() - zeroElapsed) else "~"
            else -> "~"
        }
        // Only the message group survives; the wall-clock date and time of the source line are
        // dropped.
        return "$stamp ${match.groupValues[3]}"
    }

    // A logcat row, stamped relative to `zeroElapsed` only when it comes
    // from the current boot.
    fun logLine(
        elapsed: Long,
        rowBoot: Int,
        level: String,
        tag: String,
        msg: String,
        zeroElapsed: Long,
        boot: Int
    ): String {
        // Requires both the same boot and a positive zero point: elapsed 4500 against zero 5000
        // gives "-0.500 W/tag: msg".
        val stamp = if (rowBoot == boot && zeroElapsed > 0) {
            rel(elapsed - zeroElapsed)
        } else {
            "~"
        }
        // Produces "<stamp> <level>/<tag>: <msg>".
        return "$stamp $level/$tag: $msg"
    }

    // ---- Build, fit, redact, index --------------------------------

    fun raw(o: JSONObject): ByteArray = o.toString().toByteArray()

    /**
     * `use` closes the GZIPOutputStream and writes the gzip trailer before `also` returns, so
     * toByteArray sees a complete stream.
     */
    fun gzip(raw: ByteArray): ByteArray =
        ByteArrayOutputStream().also { buf ->
            GZIPOutputStream(buf).use { it.write(raw) }
        }.toByteArray()

    /**
     * Returns null for corrupt input or any exception, and also when the decompressed size would
     * exceed `max`.
     */
    fun gunzip(gz: ByteArray, max: Int = 2_065_536): ByteArray? = runCatching {
        GZIPInputStream(gz.inputStream()).use { input ->
            val out = ByteArrayOutputStream()
            // Reads in 16 KiB chunks; the size check runs before each write, so memory stays
            // within `max` plus one chunk.
            val buf = ByteArray(16384)
            var n = input.read(buf)
            while (n >= 0) {
                // Returning null from inside `use` still closes the input stream.
                if (out.size() + n > max) return@runCatching null
                out.write(buf, 0, n)
                n = input.read(buf)
            }
            out.toByteArray()
        }
    }.getOrNull()

    // Shrinks a rejected upload according to the server's status code:
    // 413 drops all text, 400/422 drop the queue and exit frames. Null
    // when nothing could be dropped or the result still doesn't fit.
    fun older(gz: ByteArray, code: Int): ByteArray? {
        // Fails with null for input that will not decompress or does not parse as a JSON object.
        val bytes = gunzip(gz) ?: return null
        val doc = runCatching { JSONObject(String(bytes)) }.getOrNull() ?: return null
        val changed = when (code) {
            // The line count uses textLines, so plain channels and every logcat segment are both
            // included.
            413 -> {
                val size = textLines(doc).size
                if (size > 0) {
                    // Replaces the whole `text` block with an empty object rather than removing
                    // it.
                    doc.put("text", JSONObject())
                    val red = doc.optJSONObject("redaction") ?: JSONObject().also {
                        doc.put("redaction", it)
                    }
                    // Creates `redaction` if absent, so the dropped line count is always recorded.
                    red.put("trimmed", red.optLong("trimmed") + size)
                    true
                } else {
                    false
                }
            }
            // Reports a change only when the document actually had `queue` or some exit had
            // `frames`, so a second call on the same output returns null.
            400, 422 -> {
                var any = false
                if (doc.remove("queue") != null) any = true
                val exits = doc.optJSONArray("exits")
                if (exits != null) for (i in 0 until exits.length()) {
                    if (exits.optJSONObject(i)?.remove("frames") != null) any = true
                }
                any
            }
            else -> false
        }
        // Returns null for other status codes, so retries stop there.
        if (!changed) return null
        val out = gzip(raw(doc))
        // The shrunk document is not re-conformed; it is only re-checked against MAX_GZIP.
        return out.takeIf { it.size <= MAX_GZIP }
    }

    // Quiet counters are left out entirely.
    fun queue(counts: DiagQueue.Counts): JSONObject? = counts.takeUnless { it.quiet }?.let {
        // Non-quiet counts are emitted as six numeric keys that match the schema's `queue` block.
        JSONObject()
            .put("refused", it.refused).put("code", it.code).put("dropped", it.dropped)
            .put("waiting", it.waiting).put("tries", it.tries).put("last", it.last)
    }

    // Text channels in the order they are trimmed when the bundle is over budget.
    val TRIM_ORDER = listOf("logcat", "relioLog", "autodiag", "helperLog", "policy", "audio", "telecom", "props")

    // Fit loop: serialize and gzip, and while over either budget trim a
    // quarter off the oldest end of the next non-empty channel in
    // TRIM_ORDER. Trimmed lines are added to `redaction.trimmed`.
    fun fit(o: JSONObject, maxGzip: Int = MAX_GZIP, maxRaw: Int = MAX_RAW): ByteArray? {
        // Running total of lines dropped by trimOnce during this call.
        var trimmed = 0
        // Bounds the loop at 200 trim rounds; running out returns null.
        repeat(200) {
            val r = raw(o)
            // The gzip step is skipped entirely while the raw JSON is still over maxRaw.
            if (r.size <= maxRaw) {
                val gz = gzip(r)
                if (gz.size <= maxGzip) {
                    // Writing the trimmed count changes the document, so it is gzipped again, and
                    // that result must still fit or null is returned.
                    if (trimmed > 0) {
                        val red = o.optJSONObject("redaction") ?: JSONObject().also {
                            o.put("redaction", it)
                        }
                        red.put("trimmed", red.optLong("trimmed") + trimmed)
                        return gzip(raw(o)).takeIf { it.size <= maxGzip }
                    }
                    // Nothing was trimmed, so the first gzip is returned as is.
                    return gz
                }
            }
            // No text left to trim means the bundle can never fit, so fit returns null.
            trimmed += trimOnce(o) ?: return null
        }
        return null
    }

    /**
     * Each call trims only one channel, the first non-empty one in TRIM_ORDER, and returns the
     * number of lines dropped, or null when nothing is left.
     */
    private fun trimOnce(o: JSONObject): Int? {
        val text = o.optJSONObject("text") ?: return null
        for (key in TRIM_ORDER) {
            // logcat segments are scanned from the last to the first, so the final non-empty
            // segment loses lines before earlier ones do.
            if (key == "logcat") {
                val cat = text.optJSONArray("logcat") ?: continue
                for (i in cat.length() - 1 downTo 0) {
                    val lines = cat.optJSONObject(i)?.optJSONArray("lines") ?: continue
                    if (lines.length() == 0) continue
                    return dropFront(lines)
                }
            } else {
                val lines = text.optJSONArray(key) ?: continue
                if (lines.length() == 0) continue
                return dropFront(lines)
            }
        }
        return null
    }

    /**
     * Removes from index 0, the oldest end, a quarter of the array but at least one line: 100
     * lines lose 25, 3 lines lose 1.
     */
    private fun dropFront(a: JSONArray): Int {
        // Integer division; any array shorter than 8 loses a single line per round.
        val n = maxOf(1, a.length() / 4)
        repeat(n) { a.remove(0) }
        return n
    }

    // Runs every text channel and the method-test evidence through the
    // scrubber, keeping only the newest lines within each cap, and adds
    // the counts to `redaction`.
    fun redact(o: JSONObject, scrubber: DiagScrubber): JSONObject {
        // One Counts instance gathers the tallies for all channels and the evidence, and is added
        // to `redaction` once at the end.
        val counts = DiagScrubber.Counts()
        // Creates an empty `text` if absent, so the document always leaves with a `text` object.
        val text = o.optJSONObject("text") ?: JSONObject().also { o.put("text", it) }

        // Each channel keeps its newest lines up to its TEXT_KEYS cap; a missing channel stays
        // missing.
        for ((key, max) in TEXT_KEYS) {
            scrubArray(counts, scrubber, text.optJSONArray(key), max)
                ?.let { text.put(key, it) }
        }

        text.optJSONArray("logcat")?.let {
            val kept = JSONArray()
            // One MAX_LOGCAT_LINES budget is shared by the kept segments and is filled from the
            // last kept segment backward. With segments of 1,000 and 3,500 lines, the last keeps
            // all 3,500 and the first keeps only its final 500.
            var room = MAX_LOGCAT_LINES
            // Only the first three segments are processed, from last to first, so later segments
            // claim the shared budget first.
            for (i in minOf(3, it.length()) - 1 downTo 0) {
                val segment = it.optJSONObject(i) ?: continue
                // A segment with no `lines` array gets an empty one.
                val cut = scrubArray(counts, scrubber, segment.optJSONArray("lines"), room) ?: JSONArray()
                // The remaining budget is clamped at zero, so earlier segments then keep no lines.
                room = maxOf(0, room - cut.length())
                segment.put("lines", cut)
            }
            // Only object entries among the first three survive; the rest are discarded.
            for (i in 0 until minOf(3, it.length())) it.optJSONObject(i)?.let { segment -> kept.put(segment) }
            // Lines in segments beyond the third are counted as trimmed before those segments are
            // discarded.
            for (i in 3 until it.length()) counts.trimmed += it.optJSONObject(i)?.optJSONArray("lines")?.length() ?: 0
            text.put("logcat", kept)
        }
        o.optJSONArray("methodTests")?.let { cases ->
            for (i in 0 until cases.length()) {
                // Cases without an evidence array are left as they are.
                val evidence = cases.optJSONObject(i)?.optJSONArray("evidence") ?: continue
                scrubArray(counts, scrubber, evidence, MAX_EVIDENCE_LINES)?.let {
                    cases.optJSONObject(i)?.put("evidence", it)
                }
            }
        }
        // Adds to any counts already present, so repeated calls accumulate rather than overwrite.
        val red = o.optJSONObject("redaction") ?: JSONObject()
        o.put("redaction", red
            .put("scrubbed", red.optLong("scrubbed") + counts.scrubbed)
            .put("withheld", red.optLong("withheld") + counts.withheld)
            .put("trimmed", red.optLong("trimmed") + counts.trimmed))
        // The same object passed in, changed in place.
        return o
    }

    // Keeps the newest `max` string lines of `src`, counts the rest as
    // trimmed, and returns them scrubbed; null when there is no array.
    private fun scrubArray(
        counts: DiagScrubber.Counts, scrubber: DiagScrubber, src: JSONArray?, max: Int
    ): JSONArray? {
        // A missing array yields null, so callers skip the put.
        src ?: return null
        // Non-string entries are discarded here and do not count as trimmed.
        val all = (0 until src.length()).mapNotNull { src.opt(it) as? String }
        // Keeps the tail: with 10 lines and max 4, the last 4 remain and trimmed grows by 6.
        val lines = all.takeLast(max)
        counts.trimmed += all.size - lines.size
        // DiagScrubber.lines receives the same counts object and its result forms the returned
        // array.
        return JSONArray(scrubber.lines(lines, counts))
    }

    /**
     * Matches paths such as "methodTests[2].evidence[5]", with the case index in group 1 and the
     * line index in group 2.
     */
    private val EVIDENCE_PATH = Regex("""^methodTests\[(\d+)]\.evidence\[(\d+)]$""")

    /**
     * Returns true only when a line was actually replaced.
     */
    fun withholdEvidence(o: JSONObject, path: String): Boolean {
        // Any other path shape, including one with a key prefix, returns false.
        val match = EVIDENCE_PATH.matchEntire(path) ?: return false
        val evidence = o.optJSONArray("methodTests")
            ?.optJSONObject(match.groupValues[1].toInt())
            ?.optJSONArray("evidence") ?: return false
        // Both indices come from `\d+`, so they are never negative, but the line index is still
        // checked against the array length.
        val index = match.groupValues[2].toInt()
        if (index >= evidence.length()) return false
        // Replaces the line in place so later lines keep their indices.
        evidence.put(index, "<line withheld>")
        return true
    }

    // ---- Small shared shapes --------------------------------------

    // Short case code: the first eight characters of the case id,
    // upper-cased, as XXXX-XXXX.
    fun caseCode(case: String): String {
        // Takes eight characters, so "0123abcd…" gives "0123ABCD".
        val code = case.take(8).uppercase(Locale.ROOT)
        // Splits after four characters, giving "0123-ABCD".
        return code.take(4) + "-" + code.drop(4)
    }

    // Flat view of every emitted text line.
    fun textLines(o: JSONObject): List<String> {
        // A document without `text` yields an empty list, which makes older's 413 branch report no
        // change.
        val text = o.optJSONObject("text") ?: return emptyList()
        val out = mutableListOf<String>()
        // Plain channels come first, in TEXT_KEYS order, then all logcat segments in array order.
        for (key in TEXT_KEYS.keys) {
            text.optJSONArray(key)?.let { lines -> for (i in 0 until lines.length()) out += lines.optString(i) }
        }
        text.optJSONArray("logcat")?.let { segments ->
            for (i in 0 until segments.length()) {
                val lines = segments.optJSONObject(i)?.optJSONArray("lines") ?: continue
                // optString is used, so each slot yields a string entry.
                for (j in 0 until lines.length()) out += lines.optString(j)
            }
        }
        return out
    }

    // Paths of string fields outside the top-level `text` that carry a
    // long digit run or an '@'. Id fields and device fingerprints are
    // exempt.
    fun forbidden(o: Any?, path: String = ""): List<String> = when (o) {
        is JSONObject -> o.keys().asSequence().flatMap { key ->
            if (path.isEmpty() && key == "text") emptySequence<String>()
            else forbidden(o.opt(key), if (path.isEmpty()) key else "$path.$key").asSequence()
        }.toList()
        is JSONArray -> (0 until o.length()).flatMap { forbidden(o.opt(it), "$path[$it]") }
        is String -> when {
            // Exact id paths are exempt, and so is any nested path ending in ".install" or ".id".
            path !in setOf("case", "install", "report_id", "fieldTest.run", "fieldTest.twin") &&
                !path.endsWith(".install") && !path.endsWith(".id") -> when {
                // Both fingerprint locations are skipped, so their digits and any '@' are never
                // reported.
                path == "device.fingerprint" || path == "report.device.fingerprint" -> emptyList()
                // Flags a string with seven or more consecutive digits or an '@', e.g.
                // "device.model" = "X1234567" returns ["device.model"]; numbers and booleans are
                // never flagged.
                DIGIT_RUN.containsMatchIn(o) || '@' in o -> listOf(path)
                else -> emptyList()
            }
            else -> emptyList()
        }
        else -> emptyList()
    }
}
