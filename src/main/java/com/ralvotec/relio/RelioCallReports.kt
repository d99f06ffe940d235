package com.ralvotec.relio

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import app.tether.TetherApp
import app.tether.helper.CallAudio
import app.tether.telecom.CallRegistry
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The call-sound reports: build a report after a call, keep it in a queue and
 * send it from a scheduled job once sharing is allowed and the gate releases it.
 *
 * The background work catches and logs its own failures.
 */
object RelioCallReports {
    private const val TAG = "RelioReports"

    const val PREF = "call_reports"

    private const val M_DISCLOSED = "disclosed"
    private const val M_FIRST_INSTALL = "first_install"
    private const val M_FIRST_LINK = "first_link"
    private const val M_IPHONES = "iphone_reports"
    private const val M_ORIGIN = "origin"

    /** One daemon thread for all report work. */
    private val work: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "call-reports").apply { isDaemon = true }
    }

    /** Whether call reports are switched on (on by default). */
    fun enabled(prefs: SharedPreferences): Boolean = prefs.getBoolean(PREF, true)

    /** May a report actually leave this device right now. */
    fun sharing(app: TetherApp): Boolean = enabled(app.prefs) && RelioTerms.mayShare(app)

    fun setEnabled(app: TetherApp, on: Boolean) {
        // Written on the caller's thread, so sharing() sees the new value before the background
        // work runs.
        app.prefs.edit().putBoolean(PREF, on).apply()
        // Work runs on one thread in submission order, so a clear after switch-off follows any
        // report work submitted before it.
        work.execute {
            try {
                if (!on) {
                    db(app).clear()
                    db(app).forgetInstall()
                    app.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
                } else {
                    schedule(app)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "switch: ${t.javaClass.simpleName}")
            }
        }
        RelioPrefsExtension.changed()
    }

    /** The terms were just accepted: schedule the upload job for anything queued. */
    fun accepted(app: TetherApp) {
        work.execute { runCatching { schedule(app) }.onFailure { Log.w(TAG, "terms: ${it.javaClass.simpleName}") } }
    }

    @Volatile private var store: CallReportsDatabase? = null
    @Synchronized private fun db(ctx: Context): CallReportsDatabase =
        store ?: CallReportsDatabase(RelioDb.get(ctx)).also { store = it }

    /**
     * The terms are passed as a function so the queue rechecks them each time instead of using a
     * value fixed at creation.
     */
    private fun queue(ctx: Context) = CallReportQueue(db(ctx), { RelioTerms.mayShare(ctx) })

    /**
     * The device description sent with a report: build data, SoC, board
     * platform and the call-audio family and silence mode, each null where
     * it cannot be read.
     */
    fun device(): CallSoundReport.Device = CallSoundReport.Device(
        sdk = Build.VERSION.SDK_INT,
        manufacturer = Build.MANUFACTURER,
        brand = Build.BRAND,
        model = Build.MODEL,
        device = Build.DEVICE,
        fingerprint = Build.FINGERPRINT,
        socManufacturer = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MANUFACTURER else null,
        socModel = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else null,
        platform = prop("ro.board.platform"),
        hardware = Build.HARDWARE,
        family = runCatching { CallAudio.family.wire }.getOrNull(),
        silence = runCatching { CallAudio.silence.name.lowercase() }.getOrNull(),
    )

    /**
     * Reads the property reflectively. An empty value or any failure gives null.
     */
    private fun prop(name: String): String? = runCatching {
        (Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java).invoke(null, name) as String).takeIf { it.isNotEmpty() }
    }.getOrNull()

    /**
     * A call ended: build the report and queue it. Nothing is done unless
     * sharing is allowed. When [case] is given, the built report is also kept
     * under it for [builtFor].
     */
    fun afterCall(app: TetherApp, call: CallSoundReport.Call, case: String? = null) {
        // Sharing is checked when the call ends. A report already submitted still runs even if
        // sharing is switched off after this point.
        if (!sharing(app)) return
        work.execute {
            try {
                val install = db(app).install()
                val reportId = CallSoundReport.newId()
                // If the package info cannot be read, the report goes out with a null version name
                // and version code 0.
                val pkg = runCatching { app.packageManager.getPackageInfo(app.packageName, 0) }.getOrNull()
                val body = CallSoundReport.encode(
                    CallSoundReport.build(
                        install = install,
                        id = reportId,
                        appName = pkg?.versionName,
                        appCode = pkg?.longVersionCode ?: 0L,
                        d = device(),
                        c = call,
                    ),
                ) ?: run {
                    Log.w(TAG, "report not kept: it does not conform or is too large")
                    return@execute
                }
                // Kept for lastBuilt and builtFor before queuing, so a report the queue refuses
                // can still be inspected.
                val built = Triple(System.currentTimeMillis(), reportId, body)
                lastBuilt = built
                case?.let { keepFor(it, built) }
                val added = queue(app).add(reportId, body)
                when (added) {
                    // Only a newly queued report triggers scheduling; any other outcome is logged.
                    CallReportQueue.Added.QUEUED -> schedule(app)
                    else -> Log.i(TAG, "report not queued: $added")
                }
            } catch (t: Throwable) {
                Log.w(TAG, "report not built: ${t.javaClass.simpleName}")
            }
        }
    }

    /** The report last built for [case], if it is still kept. */
    fun builtFor(case: String): Triple<Long, String, String>? = synchronized(byCase) { byCase[case] }

    /** The most recent reports by case, at most [BY_CASE_MAX], oldest dropped first. */
    private const val BY_CASE_MAX = 4
    private val byCase = LinkedHashMap<String, Triple<Long, String, String>>()
    internal fun keepFor(case: String, built: Triple<Long, String, String>) {
        synchronized(byCase) {
            // Removing first moves the case to the end of the insertion order; a plain put would
            // leave it in its old place.
            byCase.remove(case)
            byCase[case] = built
            // The first key is the oldest inserted. A fifth distinct case drops the earliest one.
            while (byCase.size > BY_CASE_MAX) byCase.remove(byCase.keys.first())
        }
    }

    /** The owner answered whether the call was two-way: hand the answer to the queue. */
    fun ownerAnswer(app: TetherApp, twoWay: Boolean) {
        // Without sharing, the owner's answer is not recorded at all.
        if (!sharing(app)) return
        work.execute {
            try {
                queue(app).answer(twoWay)
            } catch (_: Throwable) {
                // answering must never throw
            }
        }
    }

    /** Launch: classify the installation and schedule the job for anything queued. */
    fun start(ctx: Context) {
        // The background task holds the application context, not the caller's.
        val app = ctx.applicationContext
        work.execute {
            try {
                gate(app)
                schedule(app)
            } catch (t: Throwable) {
                Log.w(TAG, "start: ${t.javaClass.simpleName}")
            }
        }
    }

    /** A key exchange happened: a fresh installation stamps its first link once and reschedules. */
    fun linked(ctx: Context) {
        val app = ctx.applicationContext
        work.execute {
            try {
                val db = db(app)
                val state = gate(app)
                if (state.origin == "fresh" && state.firstLink == null) {
                    db.setMeta(M_FIRST_LINK, System.currentTimeMillis().toString())
                    schedule(app)
                }
            } catch (_: Throwable) {
                // a link must not throw over report bookkeeping
            }
        }
    }

    /**
     * A paired iPhone answered whether it shares call-sound reports. The
     * answer is recorded per iPhone; when that releases the held reports the
     * job is scheduled and the diagnostics bundles are released.
     */
    fun iphoneDelivered(ctx: Context, on: Boolean, peer: String?) {
        val app = ctx.applicationContext
        // Answers without a peer key cannot be attributed to an iPhone and are dropped.
        if (peer.isNullOrEmpty()) return
        work.execute {
            try {
                val now = System.currentTimeMillis()
                // The gate is read before and after the answer is recorded, so the log line, the
                // schedule and the bundle release happen only on the held-to-released transition,
                // not on every answer. The first read also wipes a moved database before the
                // answer is merged in.
                val before = gate(app)
                val db = db(app)
                val known = deliveries(db)
                val merged = CallReportGate.record(known, peer, on, iphones(app))
                // Meta is rewritten only when the merged answers differ from the stored ones.
                if (merged != known) {
                    db.setMeta(M_IPHONES, JSONObject(merged).toString())
                }
                val after = gate(app)
                when {
                    !CallReportGate.released(before, now) && CallReportGate.released(after, now) -> {
                        RelioLogRing.add(
                            "Reports",
                            "every paired iPhone confirmed Share Call-Sound Reports for this new installation: ${queue(app).waiting()} waiting report(s) may go",
                        )
                        schedule(app)
                        RelioDiagBundles.released(app)
                    }
                    on && !CallReportGate.released(after, now) -> RelioLogRing.add(
                        "Reports",
                        "an iPhone confirmed Share Call-Sound Reports for this new installation; held until every paired iPhone has",
                    )
                }
                // Runs after every answer, including ones that changed nothing.
                RelioDiagBundles.awaitChanged(app)
            } catch (t: Throwable) {
                Log.w(TAG, "iPhone setting: ${t.javaClass.simpleName}")
            }
        }
    }

    /** Whether [peer] has already answered on this installation. */
    internal fun settledBy(ctx: Context, peer: String?): Boolean =
        peer != null && runCatching { deliveries(db(ctx.applicationContext)).containsKey(peer) }.getOrDefault(false)

    /** The privacy notice was shown: stamp it once, reschedule and notify the diagnostics bundles. */
    fun disclosed(ctx: Context) {
        val app = ctx.applicationContext
        work.execute {
            try {
                val db = db(app)
                // Stamped once; later calls neither reschedule nor notify.
                if (db.meta(M_DISCLOSED) == null) {
                    db.setMeta(M_DISCLOSED, System.currentTimeMillis().toString())
                    schedule(app)
                    RelioDiagBundles.awaitChanged(app)
                    RelioDiagBundles.holdChanged(app)
                }
            } catch (_: Throwable) {
                // the stamp is bookkeeping and must not throw
            }
        }
    }

    // ---- the gate ----

    /** The current gate state. */
    internal fun gateState(ctx: Context): CallReportGate.State = gate(ctx.applicationContext)

    /**
     * Runs under the same object lock as db(), so the move check, the first-install stamp and the
     * origin decision happen as one step even when schedule(), drain() or summary() read the gate
     * from another thread.
     */
    @Synchronized
    private fun gate(ctx: Context): CallReportGate.State {
        val db = db(ctx)
        val installTime = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).firstInstallTime
        }.getOrDefault(0L)
        val stored = db.meta(M_FIRST_INSTALL)?.toLongOrNull()
        val moved = CallReportGate.moved(stored, installTime)
        // The stored first-install time no longer matches this package's, so the database is
        // treated as coming from another phone. Everything tied to that phone is wiped, and the
        // origin is forced to "fresh" without looking at pairings.
        if (moved) {
            // the database came from another phone: drop its reports, install id and gate records
            db.clear()
            db.forgetInstall()
            db.deleteMeta(M_FIRST_LINK)
            db.deleteMeta(M_DISCLOSED)
            db.deleteMeta(M_IPHONES)
            db.setMeta(M_ORIGIN, "fresh")
            Log.i(TAG, "RELIO's database came from another phone: a new report id, nothing of the other phone's waits")
        }
        // Unreadable install times (0) are never stored, so a later launch that can read the time
        // still stamps it and compares against it.
        if ((stored == null || moved) && installTime > 0L) db.setMeta(M_FIRST_INSTALL, installTime.toString())
        var origin = db.meta(M_ORIGIN)
        // The origin is decided once and then kept, so pairing or unpairing devices later does not
        // reclassify the installation.
        if (origin == null) {
            origin = CallReportGate.origin(paired(ctx))
            db.setMeta(M_ORIGIN, origin)
        }
        // only a fresh installation waits on the paired iPhones' answers
        val settled = origin == "fresh" &&
            CallReportGate.iphonesOn(iphones(ctx), deliveries(db))
        return CallReportGate.State(
            origin = origin,
            disclosed = db.meta(M_DISCLOSED) != null,
            firstLink = db.meta(M_FIRST_LINK)?.toLongOrNull(),
            iphoneOn = settled,
        )
    }

    /** Whether any device is paired; decides the origin of a new installation. */
    private fun paired(ctx: Context): Boolean = runCatching {
        (ctx.applicationContext as? TetherApp)?.keys?.centrals()?.isNotEmpty() == true
    }.getOrDefault(false)

    /** The hex keys of the paired iPhones. */
    private fun iphones(ctx: Context): Set<String> = runCatching {
        (ctx.applicationContext as? TetherApp)?.keys?.centrals()
            ?.filter { it.kind == "iphone" }
            ?.mapNotNull { SetupProtocol.hex(it.key) }
            ?.toSet()
    }.getOrNull().orEmpty()

    /** The recorded answer per iPhone, empty when none or unreadable. */
    private fun deliveries(db: CallReportsDatabase): Map<String, Boolean> = runCatching {
        val json = db.meta(M_IPHONES) ?: return emptyMap()
        val o = JSONObject(json)
        // Keys whose value is not a Boolean are skipped rather than failing the whole read.
        o.keys().asSequence().mapNotNull { k -> (o.opt(k) as? Boolean)?.let { k to it } }.toMap()
    }.getOrDefault(emptyMap())

    /** The last report built in this process. */
    @Volatile var lastBuilt: Triple<Long, String, String>? = null
        /**
         * Only this object sets it, after a report has been encoded.
         */
        private set

    // ---- the upload ----

    const val JOB_ID = 18_450

    /**
     * Schedules the upload job for the queue's next moment, not before
     * [atLeastMs] and as the gate allows; cancels it when reporting is off or
     * the terms are not accepted.
     */
    fun schedule(ctx: Context, atLeastMs: Long = 0L) {
        // Without a JobScheduler nothing is scheduled or cancelled.
        val js = ctx.getSystemService(JobScheduler::class.java) ?: return
        if (!enabled(RelioState.prefs(ctx, "app")) || !RelioTerms.mayShare(ctx)) {
            js.cancel(JOB_ID)
            return
        }
        // A null or failed next moment returns without touching any job already scheduled.
        val next = try { queue(ctx).nextAt() } catch (_: Throwable) { null } ?: return
        val gate = try { gate(ctx) } catch (_: Throwable) { null }
        val delay = if (gate == null) {
            // the gate could not be read: fall back to the queue's own moment, at most a day away
            kotlin.math.max(next - System.currentTimeMillis(), atLeastMs).coerceIn(0L, CallReportQueue.DAY_MS)
        } else {
            CallReportGate.jobDelay(next, gate, System.currentTimeMillis(), atLeastMs)
                ?: return // nothing to schedule while held
        }
        runCatching {
            // Scheduling with the same JOB_ID replaces any pending job, so repeated calls leave
            // one job. Failed runs back off exponentially, starting at 300,000 ms (5 minutes).
            js.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(ctx, CallReportJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(delay)
                    .setPersisted(true)
                    .setBackoffCriteria(300_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build(),
            )
        }.onFailure { Log.w(TAG, "report job not scheduled: ${it.javaClass.simpleName}") }
    }

    /**
     * Called from the job: sends the queued reports unless the gate holds
     * them, stopping when [stopped], sharing ends or a call is going on.
     * Null when sharing is off; an empty pass with the next moment while held.
     */
    fun drain(app: TetherApp, stopped: () -> Boolean): CallReportQueue.Pass? {
        if (!sharing(app)) return null
        // While held, nothing is sent. The returned pass carries the queue's next moment so the
        // job can be planned again.
        if (!CallReportGate.released(gate(app), System.currentTimeMillis())) {
            return CallReportQueue.Pass(0, 0, false, queue(app).nextAt())
        }
        return queue(app).drain(
            post = { post(it.body) },
            busy = { stopped() || !sharing(app) || busy(app) },
        )
    }

    /** A call is going on, or the call state cannot be read. */
    internal fun busy(app: TetherApp): Boolean {
        // A call state that cannot be read counts as busy, so nothing is sent when it is unclear
        // whether a call is on.
        if (runCatching { app.hub.callBusy() }.getOrDefault(true)) return true
        return runCatching {
            // Any call whose state is not "ended" blocks sending.
            CallRegistry.list().any { it.state != "ended" }
        }.getOrDefault(true)
    }

    // ---- the transport ----

    const val ENDPOINT = "https://reports.example/relio/report"

    /** Posts one report body; returns the HTTP status, -1 when it could not be sent. */
    fun post(body: String): Int = try {
        val http = URL(ENDPOINT).openConnection() as HttpURLConnection
        try {
            // A redirect is not followed; its status is returned as the result.
            http.instanceFollowRedirects = false
            http.connectTimeout = 10_000
            http.readTimeout = 10_000
            http.useCaches = false
            http.requestMethod = "POST"
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json")
            http.setRequestProperty("User-Agent", "RELIO-Android")
            val bytes = body.toByteArray(Charsets.UTF_8)
            // Sends a known Content-Length instead of buffering the whole body first.
            http.setFixedLengthStreamingMode(bytes.size)
            http.outputStream.use { it.write(bytes) }
            // Any HTTP status, including errors, is returned as-is; only exceptions become -1.
            http.responseCode
        } finally {
            http.disconnect()
        }
    } catch (_: Throwable) {
        -1
    }

    /** A one-line status of the reports. */
    fun summary(app: TetherApp): String = runCatching {
        // Any failure while reading the queue or gate gives "unknown".
        if (!enabled(app.prefs)) "off"
        else "on, ${queue(app).waiting()} waiting to be sent" +
            if (CallReportGate.released(gate(app), System.currentTimeMillis())) "" else
                " (held: a new installation, until every paired iPhone confirms the setting, Settings › Privacy is opened or a day after the first iPhone link)"
    }.getOrDefault("unknown")
}
