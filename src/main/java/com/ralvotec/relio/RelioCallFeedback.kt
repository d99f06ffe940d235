/*
 * After a bridged call, afterBridgedCall turns the tunnel's call info, health report, meter and
 * link totals into a Measured record through measured(), lets CallFeedback.decide choose whether
 * to ask, advances the saved ask state and stores a CallContext under the call's case id. A later
 * answer() finds that context by case, records method evidence for each outcome, removes the
 * context and may queue a diagnostic part. A call handled on Android alone goes through
 * androidCallEnded, which posts a notification whose buttons broadcast to Receiver, and Receiver
 * calls answer() on the same single-thread executor. Ask state and contexts live in a key/value
 * SQLite table reached through one lazily created Store.
 */
package com.ralvotec.relio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.util.Log

import app.tether.R
import app.tether.TetherApp
import app.tether.helper.InjectMethods
import app.tether.helper.MethodOrder
import app.tether.helper.MicFact
import app.tether.link.LinkLog

import com.ralvotec.relio.callsound.CallFeedback
import com.ralvotec.relio.callsound.CallSoundMethods
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.MethodEvidence
import com.ralvotec.relio.callsound.MicPairs
import com.ralvotec.relio.callsound.MicPrivacy

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

// Asks the owner about a call's sound after it ends and records the answer
// as method evidence, optionally queuing it with the call's diagnostics.
object RelioCallFeedback {
    private const val TAG = "RelioFeedback"
    const val TAG_LOG = TAG
    const val PREF = "call_feedback"
    const val TRIGGER = "call-feedback"
    const val SOURCE = "owner"

    const val CHANNEL = "relio_call_feedback"
    /**
     * post, setEnabled and Receiver all use this id, so each cancel removes the one feedback
     * notification.
     */
    private const val NOTIFY_ID = 18453
    const val ACTION_ANSWER = "com.example.relio.action.CALL_FEEDBACK"
    const val EXTRA_ANSWER = "answer"
    const val EXTRA_CASE = "case"
    const val EXTRA_ENDED = "ended"

    /**
     * A missing preference counts as on.
     */
    fun enabled(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(PREF, true)

    fun setEnabled(app: TetherApp, on: Boolean) {
        // The old value is read before the write so that the log entry below appears only on a
        // real change.
        val old = enabled(app.prefs)
        app.prefs.edit().putBoolean(PREF, on).apply()
        if (!on) {
            runCatching {
                // Turning the feature off also withdraws any question already showing.
                app.getSystemService(NotificationManager::class.java)?.cancel(NOTIFY_ID)
            }
        }
        if (old != on) {
            RelioLogRing.add(
                TAG_LOG,
                "Ask About Call Sound turned ${if (on) "on" else "off"}"
            )
        }
        // This runs on every call, even when the value did not change.
        RelioPrefsExtension.changed()
    }

    /**
     * One daemon thread at minimum priority runs Android-call questions and notification answers
     * one at a time, in the order they are submitted, without keeping the process alive.
     */
    internal val work: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "call-feedback").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }

    @Volatile
    private var store: Store? = null

    /**
     * Synchronized creation with the volatile field means at most one Store is built; the
     * application context is passed so no Activity is kept.
     */
    @Synchronized
    fun store(ctx: Context): Store =
        store ?: Store(RelioDb.get(ctx.applicationContext)).also { store = it }

    // Small key/value table holding the ask state and the recent call contexts.
    class Store(private val db: SQLiteDatabase) {
        init {
            // Runs each time a Store is built; IF NOT EXISTS keeps it harmless after the first
            // time.
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (k TEXT PRIMARY KEY, v TEXT NOT NULL)")
        }

        /**
         * get and put lock on the Store instance, so single reads and writes do not interleave.
         */
        @Synchronized
        fun get(k: String): String? =
            db.rawQuery("SELECT v FROM $TABLE WHERE k = ?", arrayOf(k)).use {
                if (it.moveToFirst()) it.getString(0) else null
            }

        @Synchronized
        fun put(k: String, v: String) {
            // The primary key on k turns a second put of the same key into a replacement.
            db.execSQL("INSERT OR REPLACE INTO $TABLE(k, v) VALUES(?, ?)", arrayOf<Any>(k, v))
        }

        /**
         * State is saved as JSON text under "state"; State.of receives null when nothing has been
         * saved yet.
         */
        fun state(): CallFeedback.State = CallFeedback.State.of(get("state"))
        fun setState(s: CallFeedback.State) = put("state", s.json().toString())

        fun contexts(): List<CallFeedback.CallContext> {
            // A missing or unparsable "calls" value gives an empty list instead of throwing;
            // entries that are not objects, or that CallContext.of rejects, are dropped.
            val a = runCatching { JSONArray(get("calls") ?: "[]") }.getOrElse { JSONArray() }
            return (0 until a.length()).mapNotNull { i ->
                a.optJSONObject(i)?.let { CallFeedback.CallContext.of(it) }
            }
        }

        fun setContexts(all: List<CallFeedback.CallContext>) {
            // The whole list is rewritten as one JSON array on every change.
            put("calls", JSONArray(all.map { it.json() }).toString())
        }

        companion object {
            const val TABLE = "call_feedback"
        }
    }

    // One finished bridged call, as known at hangup.
    class Call(
        val case: String?,
        val net: RelioCallVerdicts.Net?,
        val info: JSONObject?,
        val connectedMs: Long,
        val callStartedAt: Long,
        val classes: Map<String, MethodOrder.Klass>,
        val adaptive: List<String>,
        val downFrames: Long,
        val upFrames: Long,
        val upLost: Long,
        val pathEvents: Map<String, Int> = emptyMap(),
        val switches: Int = 0,
        // Whether this phone's own microphone was heard during the call.
        val ownMic: MicFact = MicFact.UNKNOWN,
        val ways: List<MicPairs.Used> = emptyList(),
    )

    /**
     * The whole body runs inside runCatching: any failure logs only the exception class name and
     * returns null, else the decision JSON from d.json is returned.
     */
    fun afterBridgedCall(
        app: TetherApp, c: Call, h: JSONObject?, meter: JSONObject?,
        link: JSONObject?,
    ): JSONObject? = runCatching {
        val now = System.currentTimeMillis()
        val m = measured(c, h, meter, link)
        // The call's own mic fact sets the mic state; a privacy layer that was
        // not proven silent stays suspect.
        val m2 = m.copy(
            ownMic = when (c.ownMic) {
                // The mic fact becomes a three-way number: 1 silent, 0 heard, -1 unknown.
                MicFact.SILENT -> 1
                MicFact.HEARD -> 0
                MicFact.UNKNOWN -> -1
            },
            layerProven = if (m.layer in MicPrivacy.LAYERS && c.ownMic != MicFact.SILENT) false else m.layerProven,
        )
        /**
         * afterMuteNo is set only when CallSoundMethods.awaitsMuteNo reports it for this network
         * and method.
         */
        val m3 = if (CallSoundMethods.awaitsMuteNo(app, c.net, m2.inject)) {
            m2.copy(afterMuteNo = true)
        } else m2
        /**
         * Null when no inject method is known; a method absent from the call's class map counts as
         * UNTRIED.
         */
        val klass = m3.inject?.let { c.classes[it] ?: MethodOrder.Klass.UNTRIED }
        val s = store(app)
        val st = s.state()
        /**
         * The network key's fingerprint wins, then the device build fingerprint, then an empty
         * string.
         */
        val fp = c.net?.key?.fingerprint ?: Build.FINGERPRINT ?: ""
        /**
         * If reading the method store throws, the method is treated as confirmed.
         */
        val confirmed = runCatching {
            CallFeedback.confirmed(
                CallSoundMethods.store(app).all(), m3.inject, fp,
            )
        }.getOrDefault(true)
        /**
         * The decision's ask, questions, mute, forced and skip fields drive the context, the log
         * line and the returned JSON below.
         */
        val d = CallFeedback.decide(
            enabled(app.prefs), false, m3, klass, st, now, confirmed = confirmed,
        )
        /**
         * A supplied case id is kept only when DiagnosticBundle.validId accepts it, else a new id
         * is made, so every stored context carries an id for answer() to look up.
         */
        val case = c.case?.takeIf { DiagnosticBundle.validId(it) } ?: CallSoundReport.newId()
        // The state advances even when nothing is asked.
        s.setState(CallFeedback.after(st, d.ask, now, m3.inject))
        /**
         * Network fields missing from the call default to empty strings and slot -1; the family
         * falls back to "generic" when guessing throws.
         */
        val callCtx = CallFeedback.CallContext(
            case = case,
            endedAt = now,
            callStartedAt = c.callStartedAt,
            inject = m3.inject,
            capture = m3.capture,
            layer = m3.layer,
            klass = klass?.wire,
            uplink = m3.uplinkState,
            fingerprint = fp,
            model = c.net?.key?.model ?: Build.MODEL.orEmpty(),
            line = c.net?.key?.line.orEmpty(),
            mccmnc = c.net?.mccmnc.orEmpty(),
            slot = c.net?.slot ?: -1,
            rat = c.net?.rat.orEmpty(),
            domain = c.net?.key?.domain.orEmpty(),
            dir = c.net?.dir.orEmpty(),
            family = runCatching { CallSoundTest.guess().family.wire }.getOrDefault("generic"),
            adaptive = c.adaptive,
            // The inject methods this call moved away from or never played.
            tried = tried(c.info),
            asked = (if (d.ask) d.questions else emptyList()).map { it.wire },
            measured = m3.json(),
            pathEvents = m3.pathEvents,
            layerProven = m3.layerProven, rung = m3.rung,
            muteAsk = d.ask && d.mute,
        )
        /**
         * keep receives the stored list, the new context and the time; its result replaces the
         * stored list.
         */
        s.setContexts(CallFeedback.keep(s.contexts(), callCtx, now))
        /**
         * answer() later prefers this live record for a "room" answer when its endedAt matches the
         * context.
         */
        MicPrivacy.Live.keep(app, callCtx, c.ways)
        /**
         * A failure here is ignored so the decision is still returned.
         */
        runCatching { app.hub.audio.micLearned() }
        val n = if (d.ask) {
            // The forced part of the message appears only when decide asked although the setting
            // is off.
            val q = d.questions.joinToString { it.wire }
            "the iPhone may ask about this call's sound ($q; method ${m3.inject ?: "none"}" +
                (if (d.forced) "; Ask About Call Sound is off, but this call's microphone mute (${m3.layer ?: "unknown"}) is not confirmed on this phone yet" else "") + ")"
        } else {
            "no question after this call (${d.skip?.wire ?: "nothing left to ask"})"
        }
        RelioLogRing.add(TAG_LOG, n)
        d.json(case, m3.inject)
    }.onFailure { Log.w(TAG, "after call: ${it.javaClass.simpleName}") }.getOrNull()

    private fun names(o: JSONObject?, k: String): List<String> {
        // A missing array gives an empty list; empty strings are dropped.
        val a = o?.optJSONArray(k) ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optString(it).ifEmpty { null } }
    }

    /**
     * For example, an error "inject:a failed" adds "a", followed by the never-played methods and
     * the call's own method; only methods InjectMethods.known accepts remain, duplicates removed
     * with first order kept.
     */
    private fun tried(info: JSONObject?): List<String> =
        (names(info, "errors").filter { it.startsWith("inject:") }
            .map { it.removePrefix("inject:").substringBefore(' ') } +
            names(info, "injectNeverPlayed") +
            listOfNotNull(info?.optString("inject")?.takeIf { it.isNotEmpty() && it != "null" }))
            .filter { InjectMethods.known(it) }
            .distinct()

    // Measured facts from the tunnel and, when the phone ran them, the ambient
    // meter and in-call health tests. The inject method comes from the health
    // test's report when there is one, else the tunnel's call info.
    internal fun measured(
        c: Call, h: JSONObject?, meter: JSONObject?, link: JSONObject?,
    ): CallFeedback.Measured {
        val info = c.info
        // The literal "null" is rejected as well as empty text, since optString can return it for
        // a JSON null.
        val inject = (h?.optString("inject") ?: info?.optString("inject"))
            ?.takeIf { it.isNotEmpty() && it != "null" }
        val played = names(info, "injectPlayed") + names(info, "injectRestored")
        val silent = names(info, "injectNeverPlayed")
        val meterT = meter?.optJSONObject("meter")?.optJSONObject("totals")
        val linkT = link?.optJSONObject("totals")
        // Played or restored methods are checked first, so a method in both lists counts as heard;
        // neither list, or no method, gives null.
        val heardOnPeer = if (inject != null) when {
            inject in played -> true
            inject in silent -> false
            else -> null
        } else null
        // A positive switch count from the call wins; otherwise either report carrying
        // injectSwitched counts as one switch, else zero.
        val switches = c.switches.takeIf { it > 0 }
            ?: if (h?.has("injectSwitched") == true || info?.has("injectSwitched") == true) 1 else 0
        // Below, a NaN zero percentage becomes 0.0, path events keep only the 24 most frequent
        // non-empty keys, and a missing rung is -1.
        return CallFeedback.Measured(
            c.connectedMs,
            c.downFrames,
            c.upFrames,
            inject,
            heardOnPeer,
            inject != null && inject in silent,
            switches,
            capture = info?.optString("capture")?.takeIf { it.isNotEmpty() && it != "null" },
            layer = info?.optJSONObject("mic")?.let {
                // The mic layer comes from "layer", else "path", else null.
                it.optString("layer").ifEmpty { null } ?: it.optString("path")
                    .takeIf { v -> v.isNotEmpty() }
            },
            upGaps = linkT?.optLong("upGaps", 0L) ?: 0L,
            upWorstGapMs = linkT?.optLong("upWorstGapMs", 0L) ?: 0L,
            concealed = c.upLost,
            downZeroPct = meterT?.optDouble("downZeroPercent", 0.0)
                ?.takeIf { !it.isNaN() } ?: 0.0,
            pathEvents = c.pathEvents
                .filter { it.key.isNotEmpty() }
                .entries.sortedByDescending { it.value }.take(24)
                .associate { it.key to it.value },
            uplinkState = h?.optJSONObject("uplink")?.optString("state")
                ?.takeIf { it.isNotEmpty() },
            layerProven = info?.optJSONObject("mic")
                ?.takeIf { it.has("layerProven") }?.optBoolean("layerProven"),
            rung = info?.optJSONObject("mic")?.optInt("rung", -1) ?: -1,
        )
    }

    /**
     * Returns ok plus why on refusal, or ok, recorded (evidence count) and queued.
     */
    fun answer(
        app: TetherApp, case: String, answerToken: String, afterS: Long,
        where: CallFeedback.Where, iphone: JSONObject?,
        asked: List<String>? = null,
    ): JSONObject {
        val now = System.currentTimeMillis()
        val s = store(app)
        val ctx = s.contexts().firstOrNull { it.case == case }
        // ctx may be null here; answerAllowed decides with it, and a refusal reports "off".
        if (!CallFeedback.answerAllowed(enabled(app.prefs), ctx)) {
            return JSONObject().put("ok", false).put("why", "off")
        }
        // A dismissal moves the state through dismissed(), drops the call's context and records
        // and queues nothing.
        if (answerToken == "dismissed") {
            s.setState(CallFeedback.dismissed(s.state(), now))
            s.setContexts(s.contexts().filter { it.case != case })
            val q = if (ctx?.muteAsk == true)
                "the next call whose microphone mute is not confirmed here is still asked about"
            else "asked less often for a while"
            LinkLog.add(
                "call audio: the owner dismissed the question after the call ($q)",
            )
            return JSONObject().put("ok", true).put("recorded", 0).put("queued", false)
        }
        // The delay is clamped to 0 through 86,400 seconds (one day); asked questions from the
        // caller win over those stored; an unreadable answer returns bad-request before any state
        // changes.
        val a = CallFeedback.Answer.of(answerToken, where, afterS.coerceIn(0, 86_400), asked ?: ctx?.asked)
            ?: return JSONObject().put("ok", false).put("why", "bad-request")
        // The state is marked answered even when no context was found.
        s.setState(CallFeedback.answered(s.state()))
        // Evidence is recorded only when a context exists and the answer came from the Where value
        // checked here; an Android notification answer records nothing but may still be queued.
        val recorded = ctx?.takeIf { where == CallFeedback.Where.IPHONE }?.let { c ->
            val ms = CallSoundMethods.store(app)
            var n = 0
            // One Evidence per outcome; its time is the call start when positive, else the call
            // end.
            for ((rung, o) in CallFeedback.outcomes(a, c.inject, c.capture, c.measured.optInt("switches", 0),
                c.layer, c.layerProven)) {
                val ok = MethodEvidence.record(ms, MethodEvidence.Evidence(
                    now, c.model, c.fingerprint, c.line, c.mccmnc, c.slot, c.rat,
                    c.domain, c.dir, rung, c.layer ?: "", c.capture ?: "", o,
                    o.strength, SOURCE, 1,
                    versionCode(app), c.callStartedAt.takeIf { it > 0 } ?: c.endedAt,
                ))
                // Only records that MethodEvidence.record accepts are counted.
                if (ok) n++
            }
            // A "room" answer can add one more to the count when MicPrivacy.Live.take succeeds.
            if (a.answer == "room") {
                // Prefer the live record of this same call, else rebuild it
                // from the stored context.
                val liveCall = MicPrivacy.Live.lastCall(app)
                    ?.takeIf { it.endedAt == c.endedAt }
                    ?: MicPrivacy.last(c)
                if (liveCall != null && MicPrivacy.Live.take(
                        app, liveCall, versionCode(app),
                    )
                ) n++
            }
            n
        } ?: 0
        // Removing the context means a repeated answer for the same case finds nothing and records
        // nothing.
        if (ctx != null) s.setContexts(s.contexts().filter { it.case != case })
        LinkLog.add(
            "call audio: the owner's answer after the call: ${a.answer}" +
                (ctx?.inject?.let { " (method $it, ${if (recorded > 0) "remembered for the next calls" else "nothing to remember"})" } ?: "") +
                (if (ctx != null && a.up == CallFeedback.Hear.NO &&
                    ctx.layer in MethodEvidence.MUTED_LAYERS && ctx.layerProven == false)
                    "; this phone's microphone mute (${ctx.layer}) was not proven here: the next call uses its next mute with the same method"
                else ""),
        )
        // A part is queued only when diagnostic sharing is on and the case id is valid.
        val queued = if (RelioDiagBundles.sharing(app) && DiagnosticBundle.validId(case)) {
            queuePart(app, case, a, ctx, iphone)
        } else false
        return JSONObject().put("ok", true).put("recorded", recorded).put("queued", queued)
    }

    /**
     * Gives 0 when the package lookup fails.
     */
    private fun versionCode(ctx: Context): Long = runCatching {
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode
    }.getOrDefault(0L)

    // Adds the answer and the call's measured facts to the call's diagnostic
    // bundle queue.
    private fun queuePart(
        tetherApp: TetherApp, case: String, a: CallFeedback.Answer,
        ctx: CallFeedback.CallContext?, iphone: JSONObject?,
    ): Boolean = runCatching {
        // sections splits the answer and stored context into feedback, measured and method parts.
        val (feedback, measured, method) =
            CallFeedback.sections(ctx, a, iphone?.let { DiagnosticBundle.numbers(it, 24) })
        val part = RelioDiagBundles.feedbackBase(tetherApp, case)
            .put("feedback", feedback)
            .put("measured", measured)
            .put("method", method)
        // The queue's own result is returned; any exception gives false.
        RelioDiagBundles.queueFeedback(tetherApp, case, part)
    }.onFailure { Log.w(TAG, "part: ${it.javaClass.simpleName}") }.getOrDefault(false)

    // A call handled on Android alone: the question goes out as a notification.
    fun androidCallEnded(app: TetherApp, connectedMs: Long) {
        // The work runs on the feedback thread so the caller is not blocked.
        work.execute {
            runCatching {
                val s = store(app)
                val st = s.state()
                val now = System.currentTimeMillis()
                // Asking needs both the feedback setting and diagnostic sharing.
                if (!CallFeedback.decideAndroid(
                        enabled(app.prefs) && RelioDiagBundles.sharing(app),
                        connectedMs, st, now,
                    )
                ) return@runCatching
                val case = CallSoundReport.newId()
                // No method data exists for such a call; the questions are fixed to HEARD and
                // CHOPPY, and connectedS uses whole seconds, so 95,500 ms gives 95.
                val ctx = CallFeedback.CallContext(
                    case = case, endedAt = now, callStartedAt = now - connectedMs,
                    inject = null, capture = null, layer = null, klass = null,
                    fingerprint = Build.FINGERPRINT.orEmpty(), model = Build.MODEL.orEmpty(),
                    line = "", mccmnc = "", slot = -1, rat = "",
                    domain = "", dir = "",
                    family = runCatching { CallSoundTest.guess().family.wire }
                        .getOrDefault("generic"),
                    adaptive = emptyList(), tried = emptyList(),
                    asked = listOf(
                        CallFeedback.Question.HEARD.wire,
                        CallFeedback.Question.CHOPPY.wire,
                    ),
                    measured = JSONObject().put("connectedS", connectedMs / 1000)
                        .put("held", 1),
                )
                // Nothing is kept for a call whose notification could not be posted.
                if (!post(app, case, now)) return@runCatching
                // Only androidAskAt moves here, unlike the after() step used for bridged calls.
                s.setState(st.copy(androidAskAt = now))
                // The context is stored only after the notification was posted.
                s.setContexts(CallFeedback.keep(s.contexts(), ctx, now))
            }.onFailure { Log.w(TAG, "android call: ${it.javaClass.simpleName}") }
        }
    }

    /**
     * Returns false when there is no notification manager, notifications are off, the channel is
     * blocked or notify throws.
     */
    private fun post(tetherApp: TetherApp, case: String, endedAt: Long): Boolean {
        val nm = tetherApp.getSystemService(NotificationManager::class.java) ?: return false
        if (!nm.areNotificationsEnabled()) return false
        // Creating a channel that already exists does not reset the importance the owner chose, so
        // the check below still sees their setting.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, tetherApp.getString(R.string.fb_channel),
                NotificationManager.IMPORTANCE_LOW),
        )
        // A channel the owner turned off is respected.
        if (nm.getNotificationChannel(CHANNEL)?.importance ==
            NotificationManager.IMPORTANCE_NONE
        ) return false
        fun action(answer: String, res: Int, code: Int): Notification.Action {
            val i = Intent(tetherApp, Receiver::class.java)
                .setAction(ACTION_ANSWER)
                .putExtra(EXTRA_CASE, case).putExtra(EXTRA_ANSWER, answer)
                .putExtra(EXTRA_ENDED, endedAt)
            // Request codes 184531 to 184533 differ per button so the three PendingIntents stay
            // distinct; FLAG_UPDATE_CURRENT puts the newest call's extras on them.
            val pi = PendingIntent.getBroadcast(
                tetherApp, 184530 + code, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            return Notification.Action.Builder(null,
                tetherApp.getString(res), pi).build()
        }
        // The question clears when tapped and disappears after 30 minutes.
        val n = Notification.Builder(tetherApp, CHANNEL)
            .setSmallIcon(R.drawable.ic_tether)
            .setContentTitle(tetherApp.getString(R.string.fb_title))
            .setContentText(tetherApp.getString(R.string.fb_text))
            .addAction(action("clear", R.string.fb_clear, 1))
            .addAction(action("choppy", R.string.fb_choppy, 2))
            .addAction(action("one-way", R.string.fb_one_way, 3))
            .setAutoCancel(true)
            .setTimeoutAfter(30 * 60_000L)
            .build()
        return runCatching { nm.notify(NOTIFY_ID, n); true }.getOrDefault(false)
    }

    /**
     * Receives the notification buttons; the answer token is the button's value ("clear", "choppy"
     * or "one-way").
     */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION_ANSWER) return
            val app = context.applicationContext as? TetherApp ?: return
            runCatching {
                // The notification is cancelled before the extras are checked, so a broken intent
                // still clears it.
                app.getSystemService(NotificationManager::class.java)?.cancel(NOTIFY_ID)
            }
            val case = intent.getStringExtra(EXTRA_CASE) ?: return
            val ans = intent.getStringExtra(EXTRA_ANSWER) ?: return
            // Seconds since the call ended; a missing end time gives 0, and a clock moved
            // backwards is clamped to 0.
            val afterS = ((System.currentTimeMillis() -
                intent.getLongExtra(EXTRA_ENDED, System.currentTimeMillis())) / 1000)
                .coerceAtLeast(0)
            // goAsync keeps the broadcast alive while answer() runs on the feedback thread; finish
            // in the finally block releases it even if answer() throws.
            val pending = goAsync()
            work.execute {
                try {
                    answer(app, case, ans, afterS, CallFeedback.Where.ANDROID, null)
                } finally {
                    pending.finish()
                }
            }
        }
    }
}
