package com.ralvotec.relio

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.tether.BuildConfig
import app.tether.TetherApp
import app.tether.helper.DiagCapture
import app.tether.report.PhoneReport
import com.ralvotec.relio.callsound.CallSoundTest
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The diagnostic bundles: build a bundle when a trigger holds or the owner asks, keep it in
 * the queue and send its gzip body from a scheduled job once sharing is allowed and the gate of
 * the call reports releases it.
 *
 * Automatic cases are filed as pending and built by the job; the owner's bundles are built at once.
 * The background work catches and logs its own failures.
 */
object RelioDiagBundles {
    private const val TAG = "RelioDiag"

    const val PREF = "diag_logs"

    const val JOB_ID = 18_451

    const val ENDPOINT = "https://reports.example/relio/diag"

    private const val PROBE = "install-probe"
    private const val FIELD = "method-test"
    private const val PEER = "peer-request"
    private const val PAIRING = "pairing"
    private const val EXIT = "exit"

    private const val M_LAST = "last_manual"
    private const val M_DELIVERED = "delivered:"
    private const val M_PROBE = "probe"
    private const val M_EXIT_SEEN = "exit_seen"
    private const val M_EXIT_HELD = "exit_held"
    private const val M_MODEL = "model_calls"

    /** Exits that count as an away for [ExitRule]. */
    private val BAD_EXITS = setOf(
        ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE,
    )

    private val EXIT_REASONS = mapOf(
        ApplicationExitInfo.REASON_ANR to "anr", ApplicationExitInfo.REASON_CRASH to "crash",
        ApplicationExitInfo.REASON_CRASH_NATIVE to "crash-native", ApplicationExitInfo.REASON_LOW_MEMORY to "low-memory",
        ApplicationExitInfo.REASON_EXIT_SELF to "exit-self", ApplicationExitInfo.REASON_SIGNALED to "signaled",
        ApplicationExitInfo.REASON_USER_REQUESTED to "user", ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE to "excessive",
    )

    /** How the last install probe went. */
    enum class ProbeStatus { QUEUED, EARLIER, OFF, CAPPED, FAILED }

    data class ProbeOutcome(val status: ProbeStatus, val part: JSONObject?)

    /** A manual bundle built and shown before it is sent. */
    class Prepared(val case: String, val body: ByteArray, val json: JSONObject)

    /** One daemon thread for the background work. */
    private val work: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "diag-bundles").apply { isDaemon = true }
    }

    /** The case being posted now, for [reports]. */
    @Volatile private var posting: String? = null

    /** Whether diagnostic bundles are switched on (on by default). */
    fun enabled(prefs: SharedPreferences): Boolean = prefs.getBoolean(PREF, true)

    /** May a bundle actually leave this device right now. */
    fun sharing(app: TetherApp): Boolean = enabled(app.prefs) && RelioTerms.mayShare(app)

    fun setEnabled(app: TetherApp, on: Boolean) {
        app.prefs.edit().putBoolean(PREF, on).apply()
        later(app) {
            if (!on) {
                queue(it).off()
                db(it).clearPending()
                db(it).deleteMeta(M_EXIT_HELD)
                it.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
            } else {
                schedule(it)
            }
        }
        RelioPrefsExtension.changed()
    }

    /** Launch: look at the last exits, probe once and schedule the job for anything queued. */
    fun onStart(app: TetherApp) = later(app) {
        if (sharing(it)) {
            exitTick(it)
            installProbe(it, "first-open", false)
        }
        schedule(it)
    }

    /** The terms were just accepted: the first probe and anything queued may go. */
    fun accepted(app: TetherApp) = later(app) {
        installProbe(it, "first-open", false)
        schedule(it)
    }

    /** The app came to the front: owner cases waiting on a retry are brought forward. */
    fun wake(ctx: Context, why: String) = later(ctx) {
        if (!sharing(it)) return@later
        val due = queue(it).wake()
        exitTick(it)
        if (due > 0) RelioLogRing.add("Diag", "$why: $due diagnostic bundle(s) due")
        schedule(it)
    }

    /** The privacy notice was shown, which covers the uploads notice too. */
    fun disclosed(ctx: Context) = later(ctx) { DiagNotice.seen(db(it)) }

    fun linked(app: TetherApp) = later(app) { schedule(it) }

    /** The call reports' gate released this new installation. */
    fun released(ctx: Context) = later(ctx) {
        RelioLogRing.add("Diag", "the diagnostic bundles of this new installation may go")
        schedule(it)
    }

    fun holdChanged(ctx: Context) = later(ctx) { schedule(it) }

    fun awaitChanged(ctx: Context) = later(ctx) { schedule(it) }

    private fun later(ctx: Context, block: (TetherApp) -> Unit) {
        val app = ctx.applicationContext as? TetherApp ?: return
        work.execute {
            try {
                block(app)
            } catch (t: Throwable) {
                Log.w(TAG, "work: ${t.javaClass.simpleName}")
            }
        }
    }

    @Volatile private var store: DiagBundlesDatabase? = null
    @Synchronized fun db(ctx: Context): DiagBundlesDatabase =
        store ?: DiagBundlesDatabase(RelioDb.get(ctx)).also { store = it }

    private fun queue(app: TetherApp) = DiagQueue(
        db(app),
        { RelioLogRing.boot().takeIf { it >= 0 }?.let { DiagQueue.Ticks(it, SystemClock.elapsedRealtime()) } },
        { sharing(app) },
    )

    // ---- the gate ----

    private fun released(app: TetherApp): Boolean =
        CallReportGate.released(RelioCallReports.gateState(app), System.currentTimeMillis())

    /** The hex keys of the paired iPhones. */
    private fun iphones(app: TetherApp): List<String> = runCatching {
        app.keys.centrals().filter { it.kind == "iphone" }.mapNotNull { SetupProtocol.hex(it.key) }
    }.getOrDefault(emptyList())

    /** Every paired iPhone answered whether it shares. */
    private fun settled(app: TetherApp): Boolean =
        iphones(app).let { keys -> keys.isNotEmpty() && keys.all { RelioCallReports.settledBy(app, it) } }

    /** A case that no one asked for. */
    private fun automatic(trigger: String): Boolean =
        trigger !in DiagQueue.OWNER && trigger !in DiagCaps.EXEMPT && trigger != DiagnosticBundle.FEEDBACK_TRIGGER

    /** An automatic case is not built while the gate holds this installation. */
    private fun awaits(app: TetherApp, trigger: String): Boolean = automatic(trigger) && !released(app)

    // ---- the cases ----

    private fun clock(wall: Long = System.currentTimeMillis(), elapsed: Long = SystemClock.elapsedRealtime()) =
        DiagPeerCall.Clock(wall, elapsed, RelioLogRing.boot())

    private fun refusal(why: String): JSONObject = JSONObject().put("ok", false).put("why", why)

    private fun capped(app: TetherApp, trigger: String, case: String): DiagCaps.Verdict {
        val db = db(app)
        val history = DiagCaps.withPending(queue(app).history(), db.pending().map { it.created to it.trigger })
        return DiagCaps.check(trigger, history, System.currentTimeMillis(), db.has(case))
    }

    /** Files an automatic case to be built by the job; the caps decide first. */
    private fun file(app: TetherApp, case: String, trigger: String, zero: DiagPeerCall.Clock, call: JSONObject = JSONObject()): DiagCaps.Verdict {
        val verdict = capped(app, trigger, case)
        if (verdict == DiagCaps.Verdict.OK &&
            db(app).addPending(DiagBundlesDatabase.Pending(case, trigger, zero.wall, 0, call.put("zero", zero.json())))
        ) schedule(app)
        return verdict
    }

    /** A pairing attempt failed: its log from [startWall] ([began] in uptime) goes in a bundle. */
    fun pairingFailed(app: TetherApp, startWall: Long, began: Long) = later(app) {
        if (sharing(it)) file(it, CallSoundReport.newId(), PAIRING, clock(startWall, began))
    }

    /**
     * A bridged call ended: it is kept for a peer's request (with its path events' wall times [pathTimes]), and the
     * trigger its receipts hold
     * ([DiagTriggers]: the helper's path events and figures [h], the link's [link], a helper lost
     * mid-call, this phone's calls so far) files an automatic case for it from its start at [startWall].
     */
    fun callEnded(
        app: TetherApp, case: String, startWall: Long, pathEvents: Map<String, Int>, h: JSONObject?, link: JSONObject?,
        helperDown: Boolean, info: JSONObject?, pathTimes: List<Long> = emptyList(),
    ) = later(app) {
        if (!sharing(it)) return@later
        val db = db(it)
        val end = clock()
        val start = clock(startWall, end.elapsed - (end.wall - startWall))
        // A peer's request picks its call from these (DiagPeerCall.pick).
        val call = JSONObject().put("case", case).put("startWall", startWall).put("startElapsed", start.elapsed)
            .put("endWall", end.wall).put("endElapsed", end.elapsed).put("boot", end.boot)
            .put("duration", CallSoundReport.durationBucket(end.wall - startWall)).put("pathEvents", JSONObject(pathEvents))
            .putOpt("pathTimes", pathTimes.takeIf { it.isNotEmpty() }?.let { JSONArray(it) })
        db.setMeta(DiagBundlesDatabase.RECENT_CALLS,
            DiagPeerCall.json(DiagPeerCall.keep(DiagPeerCall.parse(db.meta(DiagBundlesDatabase.RECENT_CALLS)), call)))
        val run = db.meta(M_MODEL)?.split('|')
        val (calls, next) = DiagTriggers.newModelCount(run?.getOrNull(0), run?.getOrNull(1)?.toIntOrNull() ?: 0, Build.MODEL)
        db.setMeta(M_MODEL, "${Build.MODEL}|$next")
        val trigger = DiagTriggers.evaluate(DiagTriggers.facts(pathEvents, h, h?.optJSONObject("meter")?.optJSONObject("totals"),
            link?.optJSONObject("totals"), helperDown, calls, info)) ?: return@later
        file(it, case, trigger, start)
    }

    /** The iPhone asks for this phone's half of its case. */
    fun peerRequest(
        app: TetherApp, case: String, trigger: String, named: DiagPeerCall.Named? = null, peer: String? = null,
    ): JSONObject {
        if (!sharing(app)) return refusal("off")
        val call = JSONObject().put("peerTrigger", trigger).putOpt("named", named?.json()).putOpt("peer", peer)
        return when (file(app, case, PEER, clock(), call)) {
            DiagCaps.Verdict.OK -> JSONObject().put("ok", true).put("case", case)
            DiagCaps.Verdict.SAME_CASE -> refusal("same-case")
            else -> refusal("cap")
        }
    }

    /** The shared head of the call-feedback document. */
    fun feedbackBase(app: TetherApp, case: String): JSONObject =
        base(app, case, DiagnosticBundle.FEEDBACK_TRIGGER, "feedback")

    /** Queues the feedback part of [case]; its row is apart from the case's own bundle. */
    fun queueFeedback(app: TetherApp, case: String, part: JSONObject): Boolean {
        if (!sharing(app)) return false
        val key = "$case-feedback"
        if (capped(app, DiagnosticBundle.FEEDBACK_TRIGGER, key) != DiagCaps.Verdict.OK) return false
        val body = pack(app, part, feedback = true)?.second ?: return false
        return enqueue(app, key, DiagnosticBundle.FEEDBACK_TRIGGER, body) == DiagQueue.Added.QUEUED
    }

    /** A field test ended: queues its result; the case, or null when nothing was queued. */
    fun fieldResult(app: TetherApp, report: JSONObject, rows: JSONArray): String? {
        if (!sharing(app)) return null
        val case = CallSoundReport.newId()
        if (capped(app, FIELD, case) != DiagCaps.Verdict.OK) return null
        val o = bundle(app, case, FIELD, clock()).put("fieldTest", report).put("methodTests", rows)
        val body = pack(app, o)?.second ?: return null
        return case.takeIf { enqueue(app, case, FIELD, body) == DiagQueue.Added.QUEUED }
    }

    /** The app build the iPhone of [peerKey] last told, if known. */
    fun clientBuild(app: TetherApp, peerKey: ByteArray): Long? = runCatching {
        SetupProtocol.hex(peerKey)?.let { db(app).client(keyHash(it))?.build }
    }.getOrNull()

    /** The key under which relio_clients keeps what a phone told. */
    internal fun keyHash(hex: String): String =
        MessageDigest.getInstance("SHA-256").digest(hex.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun client(app: TetherApp, hex: String): JSONObject? = db(app).client(keyHash(hex))?.let {
        JSONObject().put("kind", it.kind).putOpt("model", it.model).putOpt("os", it.os)
            .putOpt("app", it.app).putOpt("build", it.build)
    }

    // ---- the install probe ----

    /** Queues a probe of this phone's facts; without [force], only when none was queued before. */
    fun installProbe(app: TetherApp, reason: String, force: Boolean): ProbeOutcome {
        if (!sharing(app) || !RelioTerms.mayProbe(app)) return ProbeOutcome(ProbeStatus.OFF, null)
        if (!force && probeQueuedEarlier(app)) return ProbeOutcome(ProbeStatus.EARLIER, null)
        val case = CallSoundReport.newId()
        if (capped(app, PROBE, case) != DiagCaps.Verdict.OK) return ProbeOutcome(ProbeStatus.CAPPED, null)
        val part = probePart(app, case, reason)
        val packed = pack(app, part) ?: return ProbeOutcome(ProbeStatus.FAILED, part)
        if (enqueue(app, case, PROBE, packed.second) != DiagQueue.Added.QUEUED) return ProbeOutcome(ProbeStatus.FAILED, part)
        db(app).setMeta(M_PROBE, "$case|${System.currentTimeMillis()}")
        return ProbeOutcome(ProbeStatus.QUEUED, packed.first)
    }

    /** The probe document for [case]: device, audio, helper and the method guess. */
    fun probePart(app: TetherApp, case: String, reason: String): JSONObject {
        val helper = runCatching { RelioSetup.helperRunning(app) }.getOrDefault(false)
        val probe = JSONObject().put("reason", reason).put("helper", helper)
        runCatching { CallSoundTest.guess() }.getOrNull()?.let {
            probe.put("family", it.family.wire).put("basis", it.basis.wire).put("guess", it.head)
        }
        val o = base(app, case, PROBE).put("audio", audio(app)).put("probe", probe)
            .put("relio", JSONObject().put("helper", JSONObject().put("state", if (helper) "up" else "down")))
        return DiagnosticBundle.conform(o) ?: o
    }

    /** The last probe queued within the day and where it stands. */
    fun probeDelivery(app: TetherApp): Pair<String, DiagQueue.Delivery>? {
        val db = db(app)
        val probe = db.meta(M_PROBE)?.split('|') ?: return null
        val at = probe.getOrNull(1)?.toLongOrNull() ?: return null
        if (System.currentTimeMillis() - at > DiagQueue.KEEP_SENT_MS) return null
        val case = probe[0]
        return case to DiagnosticFlow.delivery(case, queue(app).delivery(case), db.meta(M_DELIVERED + PROBE))
    }

    fun probeQueuedEarlier(app: TetherApp): Boolean = db(app).meta(M_PROBE) != null

    // ---- the owner's bundles ----

    /** Builds a bundle of the last minutes for the owner to look at before sending. */
    fun prepareManual(app: TetherApp): Prepared? {
        val case = CallSoundReport.newId()
        val o = bundle(app, case, DiagQueue.MANUAL, clock(), client = iphones(app).firstNotNullOfOrNull { client(app, it) })
        return pack(app, o)?.let { Prepared(case, it.second, it.first) }
    }

    fun send(app: TetherApp, prepared: Prepared): DiagQueue.Added? {
        val added = queue(app).add(prepared.case, DiagQueue.MANUAL, prepared.body)
        if (added == DiagQueue.Added.QUEUED) {
            db(app).setMeta(M_LAST, prepared.case)
            schedule(app)
        }
        return added
    }

    fun sendAgain(app: TetherApp, case: String) {
        if (queue(app).reopen(case)) schedule(app)
    }

    /** The owner's reports and their upload state; null when they cannot be read. */
    fun reports(app: TetherApp): List<ReportState.Report>? = runCatching {
        val db = db(app)
        ReportState.list(
            queue(app).manual(), db.meta(M_LAST), db.meta(M_DELIVERED + DiagQueue.MANUAL), posting,
            System.currentTimeMillis(), RelioCallReports.busy(app),
        )
    }.getOrNull()

    // ---- building ----

    private fun base(app: TetherApp, case: String, trigger: String, part: String = "android"): JSONObject = JSONObject()
        .put("v", DiagnosticBundle.VERSION).put("kind", "diag").put("part", part)
        .put("case", case).put("install", db(app).install()).put("trigger", trigger)
        .put("app", JSONObject().put("version", BuildConfig.VERSION_NAME).put("code", BuildConfig.VERSION_CODE)
            .put("channel", if (BuildConfig.VERSION_NAME.endsWith("-lab")) "lab" else "release"))
        .put("device", device())

    private fun device(): JSONObject = JSONObject()
        .put("maker", Build.MANUFACTURER).put("brand", Build.BRAND).put("model", Build.MODEL)
        .put("device", Build.DEVICE).put("product", Build.PRODUCT).put("board", Build.BOARD)
        .put("hardware", Build.HARDWARE).put("release", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
        .put("patch", Build.VERSION.SECURITY_PATCH).put("fingerprint", Build.FINGERPRINT)
        .put("abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
        .putOpt("platform", prop("ro.board.platform"))
        .also { if (Build.VERSION.SDK_INT >= 31) it.put("socMaker", Build.SOC_MANUFACTURER).put("socModel", Build.SOC_MODEL) }

    private fun prop(name: String): String? = runCatching {
        (Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java).invoke(null, name) as String).takeIf { it.isNotEmpty() }
    }.getOrNull()

    private fun audio(ctx: Context): JSONObject {
        val o = JSONObject()
        val am = ctx.getSystemService(AudioManager::class.java) ?: return o
        val outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
        val ins = am.getDevices(AudioManager.GET_DEVICES_INPUTS).map { it.type }
        return o.put("outputs", JSONArray(outs.map(::deviceName).distinct()))
            .put("inputs", JSONArray(ins.map(::deviceName).distinct()))
            .put("telephonyTx", AudioDeviceInfo.TYPE_TELEPHONY in outs)
            .put("telephonyRx", AudioDeviceInfo.TYPE_TELEPHONY in ins)
            .putOpt("outRate", am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull())
            .putOpt("framesPerBuffer", am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)?.toIntOrNull())
    }

    private fun deviceName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "mic"
        AudioDeviceInfo.TYPE_TELEPHONY -> "telephony"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bt-sco"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bt-a2dp"
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> "usb"
        else -> "type-$type"
    }

    /** The app's recent exits, with the main thread's frames of an ANR. */
    private fun exitInfos(ctx: Context): List<ApplicationExitInfo> = if (Build.VERSION.SDK_INT < 30) emptyList() else
        runCatching { ctx.getSystemService(ActivityManager::class.java)!!.getHistoricalProcessExitReasons(ctx.packageName, 0, 10) }
            .getOrDefault(emptyList())

    private fun exits(ctx: Context): JSONArray {
        val now = System.currentTimeMillis()
        return JSONArray(exitInfos(ctx).map { e ->
            JSONObject().put("reason", EXIT_REASONS[e.reason] ?: "other").put("status", e.status)
                .put("importance", e.importance).put("pssMb", e.pss / 1024).put("agoS", (now - e.timestamp) / 1000)
                .putOpt("frames", if (e.reason != ApplicationExitInfo.REASON_ANR) null else
                    runCatching { e.traceInputStream?.use { AnrTrace.mainFrames(it) } }.getOrNull()?.let(::JSONArray))
        })
    }

    /** One look at the exits: a new crash or ANR is filed once the gate allows, held meanwhile. */
    private fun exitTick(app: TetherApp) {
        if (Build.VERSION.SDK_INT < 30) return
        val db = db(app)
        val now = System.currentTimeMillis()
        val bad = exitInfos(app).filter { it.reason in BAD_EXITS }.maxOfOrNull { it.timestamp }
        val known = db.meta(M_EXIT_SEEN)
        val seen = known?.toLongOrNull() ?: 0L
        val held = ExitRule.Held.of(db.meta(M_EXIT_HELD))
        when (ExitRule.plan(bad, seen, held, released(app), known != null, now)) {
            ExitRule.Plan.SEND -> {
                file(app, CallSoundReport.newId(), EXIT, clock(bad!!, SystemClock.elapsedRealtime() - (now - bad)))
                db.setMeta(M_EXIT_SEEN, bad.toString())
                db.deleteMeta(M_EXIT_HELD)
            }
            ExitRule.Plan.WAIT ->
                db.setMeta(M_EXIT_HELD, ExitRule.Held(bad!!, held?.takeIf { it.at == bad }?.since ?: now).text())
            ExitRule.Plan.NOTHING -> {
                db.deleteMeta(M_EXIT_HELD)
                db.setMeta(M_EXIT_SEEN, maxOf(seen, bad ?: 0L).toString())
            }
        }
    }

    /** This boot's log from [DiagPeerCall.REPORT_BEFORE_MS] before [zero] on, stamped against it. */
    private fun logs(zero: DiagPeerCall.Clock): JSONArray {
        val boot = RelioLogRing.boot()
        if (zero.boot != boot) return JSONArray()
        return JSONArray(RelioLogRing.lines(zero.elapsed - DiagPeerCall.REPORT_BEFORE_MS, SystemClock.elapsedRealtime()).map {
            DiagnosticBundle.logLine(it.elapsed, it.boot, it.level, it.tag, it.msg, zero.elapsed, boot)
        })
    }

    /** The manual span: from [DiagPeerCall.REPORT_BEFORE_MS] before [zero] on, as the helper's logcat window. */
    private fun manualWindow(zero: DiagPeerCall.Clock): JSONArray = JSONArray().put(JSONObject()
        .put("from", zero.wall - DiagPeerCall.REPORT_BEFORE_MS).put("to", System.currentTimeMillis()).put("reason", "manual"))

    /** The helper's capture of [case] at [zero] with the logcat [windows]; null without the helper or when it refused. */
    private fun capture(app: TetherApp, case: String, zero: DiagPeerCall.Clock, windows: JSONArray): JSONObject? =
        if (!app.hub.helper.connected) null else runCatching {
            app.hub.helper.request("diag", DiagCapture.BUDGET_MS / 1000 + 10, JSONObject().put("case", case)
                .put("zero", JSONObject().put("epochMs", zero.wall)).put("logcat", JSONObject().put("windows", windows)))
        }.getOrNull()?.takeUnless { it.has("error") }

    /** Puts the capture [h] into [o] under the schema's names, the helper's log restamped against [zero]. */
    private fun putCapture(o: JSONObject, text: JSONObject, h: JSONObject, zero: DiagPeerCall.Clock) {
        val boot = zero.boot.takeIf { it >= 0 }?.toString()
        h.optJSONArray("helperLog")?.let { a ->
            text.put("helperLog", JSONArray((0 until a.length()).map { DiagnosticBundle.helperLine(a.optString(it), zero.elapsed, boot) }))
        }
        for (key in listOf("audio", "policy", "telecom", "logcat")) h.optJSONArray(key)?.let { text.put(key, it) }
        h.optJSONObject("props")?.let { p -> text.put("props", JSONArray(p.keys().asSequence().map { "$it=${p.optString(it)}" }.toList())) }
        o.putOpt("quality", h.optJSONObject("registry")).putOpt("flinger", h.optJSONArray("flinger")?.takeIf { it.length() > 0 })
        if (h.has("thermal")) o.put("power", JSONObject().put("thermal", h.opt("thermal")))
        h.optJSONObject("helper")?.let { o.put("relio", JSONObject().put("helper", it.put("version", it.optString("version")).put("state", "up"))) }
    }

    private fun bundle(
        app: TetherApp, case: String, trigger: String, zero: DiagPeerCall.Clock,
        call: JSONObject? = null, client: JSONObject? = null, windows: JSONArray = manualWindow(zero),
    ): JSONObject {
        val text = JSONObject().put("relioLog", logs(zero))
        val o = base(app, case, trigger)
            .put("exits", exits(app))
            .putOpt("queue", DiagnosticBundle.queue(queue(app).counts()))
            .putOpt("call", call)
            .putOpt("client", client)
            .put("text", text)
        capture(app, case, zero, windows)?.let { putCapture(o, text, it, zero) }
        RelioCallReports.builtFor(case)?.let { o.put("report", JSONObject(it.third)) }
        return o
    }

    /** Builds a pending case; a peer's request picks the call it speaks of. */
    private fun pendingBundle(app: TetherApp, p: DiagBundlesDatabase.Pending): JSONObject {
        val c = p.call ?: JSONObject()
        val zero = DiagPeerCall.Clock.of(c.optJSONObject("zero")) ?: clock(p.created)
        val peer = c.optString("peer").ifEmpty { null }
        if (p.trigger != PEER) return bundle(app, p.case, p.trigger, zero)
        val db = db(app)
        val named = DiagPeerCall.Named.stored(c.optJSONObject("named"))
        val pick = DiagPeerCall.pick(named, DiagPeerCall.kept(db.meta(DiagBundlesDatabase.RECENT_CALLS), db.meta(DiagBundlesDatabase.LAST_CALL)), zero)
        val peerTrigger = c.optString("peerTrigger").ifEmpty { null }
        var plan = DiagPeerCall.plan(named, pick, zero, clock())
        // The helper's capture runs DiagPeerCall.buildDelayMs after the request.
        val wait = DiagPeerCall.buildDelayMs(p.trigger, peerTrigger, pick.call != null, DiagPeerCall.CALL_MARGIN_MS) - plan.builtAfterMs
        if (wait > 0 && app.hub.helper.connected) { Thread.sleep(wait); plan = DiagPeerCall.plan(named, pick, zero, clock()) }
        RelioLogRing.add("Diag", DiagPeerCall.note(p.case, peerTrigger, plan))
        return bundle(app, p.case, p.trigger, DiagPeerCall.Clock(plan.zeroWall, plan.zeroElapsed, plan.zeroBoot),
            pick.call, peer?.let { client(app, it) }, DiagPeerCall.helperWindows(plan))
    }

    private fun scrubber(app: TetherApp): DiagScrubber = DiagScrubber(
        runCatching { PhoneReport.privateNames(app) }.getOrDefault(emptyList()),
        listOf(Build.MODEL, Build.DEVICE, Build.BRAND, Build.MANUFACTURER),
    )

    /**
     * Scrubs, conforms and fits a document: the document as sent and its gzip body, or null
     * when it does not conform, still carries something sensitive or cannot fit.
     */
    private fun pack(app: TetherApp, o: JSONObject, feedback: Boolean = false): Pair<JSONObject, ByteArray>? {
        DiagnosticBundle.redact(o, scrubber(app))
        val doc = (if (feedback) DiagnosticBundle.conformFeedback(o) else DiagnosticBundle.conform(o)) ?: return null
        if (DiagnosticBundle.forbidden(doc).any { !DiagnosticBundle.withholdEvidence(doc, it) }) return null
        return DiagnosticBundle.fit(doc)?.let { doc to it }
    }

    private fun enqueue(app: TetherApp, case: String, trigger: String, body: ByteArray): DiagQueue.Added {
        val added = queue(app).add(case, trigger, body)
        if (added == DiagQueue.Added.QUEUED) {
            // Automatic bundles leave without the owner asking: tell once where to switch them off.
            if (automatic(trigger)) DiagNotice.post(app, db(app))
            schedule(app)
        }
        return added
    }

    /** Builds the pending cases that may go; a case that never can is ended as never built. */
    private fun buildPending(app: TetherApp) {
        val db = db(app)
        val now = System.currentTimeMillis()
        for (p in db.pending()) {
            val awaits = awaits(app, p.trigger)
            if (DiagCaps.gone(p.stage, p.created, awaits, now)) {
                queue(app).neverBuilt(p.case, p.trigger, p.created)
                db.deletePending(p.case)
                continue
            }
            if (awaits) continue
            // Counted before the build, so a build that throws is tried at most MAX_BUILD_TRIES times.
            db.stage(p.case, p.stage + 1)
            val body = runCatching { pack(app, pendingBundle(app, p))?.second }.getOrNull() ?: continue
            enqueue(app, p.case, p.trigger, body)
            db.deletePending(p.case)
        }
    }

    // ---- the upload ----

    /**
     * Schedules the upload job for the queue's next moment, a pending case or the next look
     * at a held exit, not before [atLeastMs]; cancels it when sharing is off.
     */
    fun schedule(ctx: Context, atLeastMs: Long = 0L) {
        val js = ctx.getSystemService(JobScheduler::class.java) ?: return
        val app = ctx.applicationContext as? TetherApp ?: return
        if (!sharing(app)) {
            js.cancel(JOB_ID)
            return
        }
        val now = System.currentTimeMillis()
        val delay = try {
            val db = db(app)
            val gate = RelioCallReports.gateState(app)
            val held = CallReportGate.manualWaits(CallReportGate.released(gate, now), settled(app))
            val next = listOfNotNull(
                queue(app).nextAt(),
                now.takeIf { db.pending().any { p -> !awaits(app, p.trigger) } },
                db.meta(M_EXIT_HELD)?.let { now + ExitRule.nextLookMs(CallReportGate.releaseAt(gate), now) },
            ).minOrNull() ?: return
            // While the gate holds even the owner's bundles, the job waits for the release.
            if (held) CallReportGate.jobDelay(next, gate, now, atLeastMs) ?: return
            else maxOf(next - now, atLeastMs).coerceIn(0L, DiagQueue.DAY_MS)
        } catch (t: Throwable) {
            Log.w(TAG, "schedule: ${t.javaClass.simpleName}")
            return
        }
        runCatching {
            js.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(app, DiagBundleJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(delay)
                    .setPersisted(true)
                    .build(),
            )
        }.onFailure { Log.w(TAG, "job not scheduled: ${it.javaClass.simpleName}") }
    }

    /**
     * Called from the job: builds what may be built and sends what is due, stopping when
     * [stopped], sharing ends or a call is going on. Null when sharing is off; an empty pass with
     * the next moment while the gate holds.
     */
    fun drain(app: TetherApp, stopped: () -> Boolean): DiagQueue.Pass? {
        if (!sharing(app)) return null
        exitTick(app)
        buildPending(app)
        val queue = queue(app)
        if (CallReportGate.manualWaits(released(app), settled(app))) {
            return DiagQueue.Pass(0, 0, false, queue.nextAt())
        }
        val pass = try {
            queue.drain(
                post = { posting = it.case; upload(it.body) },
                busy = { stopped() || !sharing(app) || RelioCallReports.busy(app) },
            )
        } finally {
            posting = null
        }
        // The last delivered case of each trigger, for the delivery shown once its row is gone.
        pass.events.filter { it.outcome == CallReportQueue.Outcome.SENT }
            .forEach { db(app).setMeta(M_DELIVERED + it.trigger, it.case) }
        return pass
    }

    /** Posts one gzip body; returns the HTTP status, -1 when it could not be sent. */
    fun post(body: ByteArray): Int = upload(body).code

    /** The status and the wait a 429 asks for in Retry-After (seconds). */
    private fun upload(body: ByteArray): DiagQueue.Answer = try {
        val http = URL(ENDPOINT).openConnection() as HttpURLConnection
        try {
            http.instanceFollowRedirects = false
            http.connectTimeout = 10_000
            http.readTimeout = 20_000
            http.useCaches = false
            http.requestMethod = "POST"
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json")
            http.setRequestProperty("Content-Encoding", "gzip")
            http.setRequestProperty("User-Agent", "RELIO-Android")
            http.setFixedLengthStreamingMode(body.size)
            http.outputStream.use { it.write(body) }
            val code = http.responseCode
            val wait = if (code == 429) http.getHeaderField("Retry-After")?.trim()?.toLongOrNull() ?: 0L else 0L
            DiagQueue.Answer(code, wait.coerceAtLeast(0L) * 1000)
        } finally {
            http.disconnect()
        }
    } catch (_: Throwable) {
        DiagQueue.Answer(-1)
    }

    /** A one-line status of the diagnostic bundles. */
    fun summary(app: TetherApp): String = runCatching {
        if (!enabled(app.prefs)) return@runCatching "off"
        val queue = queue(app)
        val counts = queue.counts()
        "on, ${queue.waiting()} waiting to be sent, ${db(app).pending().size} to be built" +
            (if (counts.refused > 0) ", ${counts.refused} refused (last code ${counts.code})" else "") +
            (if (CallReportGate.manualWaits(released(app), settled(app))) " (held: a new installation, like the call-sound reports)" else "")
    }.getOrDefault("unknown")
}
