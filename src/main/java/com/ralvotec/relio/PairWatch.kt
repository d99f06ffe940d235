/*
 * Coordinates wireless-debugging pairing from one handler thread, while blocking work runs on a
 * separate thread pool. Attaching wires the finder, screen events, call changes and hub changes so
 * that each of them posts step(). step() derives a state from current facts, starts or stops the
 * finder, and pairs any QR offer whose door has appeared. It also refreshes the notice, holds the
 * screen and tells the setup view when its summary changes. Each submitted attempt runs on the
 * pool and hands its result back to the handler; success leads to paired(), which starts the
 * helper, and every attempt ends in over(). The startingRun counter lets late results be
 * discarded, and the persistent record lives in preferences behind a read-modify-write update.
 */
package com.ralvotec.relio

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.adb.AdbPairing
import app.tether.adb.PairLink
import app.tether.link.LinkLog
import app.tether.telecom.CallRegistry

import com.ralvotec.relio.PairAttempts.Try

import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONException
import org.json.JSONObject

/**
 * Watches wireless-debugging pairing: finds pairing doors, runs attempts for codes and QR offers,
 * keeps the pairing record and drives the pairing notice.
 */
object PairWatch {

    /**
     * Preference key for the encoded PairRecord; record() reads it and update() writes it.
     */
    const val K_RECORD = "pairing"

    private const val TAG = "Tether"

    /** Pairing is spotted and stepped on its own thread. */
    private val thread = HandlerThread("relio-pair").apply { start() }

    /**
     * Serializes step() and the handling of run results; ScreenReceiver posts here too.
     */
    internal val handler = Handler(thread.looper)

    /** Where pairing runs block and wait, off the handler thread. */
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "relio-pair-run").apply { isDaemon = true }
    }

    /**
     * Created by attach(); until then doors() is empty and the finder start and stop calls are
     * skipped.
     */
    internal var finder: PairFinder? = null

    /**
     * Both take the monotonic clock, so their timing does not move with wall-clock changes.
     */
    private val offers = PairOffers(SystemClock::elapsedRealtime)

    private val attempts = PairAttempts(SystemClock::elapsedRealtime)

    /**
     * Fed on every facts() call; its result becomes tryingSince, and its left() paces tryRun.
     */
    private val trying = PairLogic.TryClock()

    @Volatile
    private var app: TetherApp? = null

    @Volatile
    private var reaching = false

    /** Until when the finder keeps looking for pairing doors. */
    @Volatile
    private var watchUntil = 0L

    @Volatile
    private var pairedAt = 0L

    @Volatile
    private var startedAt = 0L

    /** Bumped whenever a start after pairing is over, so late results of an older one are ignored. */
    @Volatile
    private var startingRun = 0

    /**
     * Monotonic time, used for every duration and deadline.
     */
    internal fun now(): Long = SystemClock.elapsedRealtime()

    /**
     * Wall time, used for values stored in the record or sent out.
     */
    internal fun wall(): Long = System.currentTimeMillis()

    /**
     * Runs only once, because later calls return at the app check; the lock is the same one
     * update() uses.
     */
    @Synchronized
    fun attach(a: TetherApp) {
        if (app != null) return
        app = a
        finder = PairFinder(a, handler, { handler.post { step() } }, { LinkLog.add(it) })
        val r = ScreenReceiver(a)
        runCatching {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            filter.addAction(Intent.ACTION_USER_PRESENT)
            a.registerReceiver(r, filter)
        }.onFailure { Log.w(TAG, "pairing: screen events not heard", it) }
        CallRegistry.addListener { handler.post { step() } }
        // After three seconds, pairing resumes if the record asks for it and the helper is down.
        // The hub listener removes any pending stepRun before posting it 300 ms out, so a burst of
        // hub changes collapses into one step.
        handler.postDelayed({
            if (record(a).resumes(wall()) && !RelioSetup.helperRunning(a)) {
                LinkLog.add("setup: pairing goes on after RELIO restarted")
                look()
            }
            a.hub.addListener {
                if (watching() || startedAt > 0L) {
                    handler.removeCallbacks(stepRun)
                    handler.postDelayed(stepRun, 300L)
                }
            }
            step()
        }, 3000L)
    }

    /**
     * Read fresh on each call, so every caller sees the latest stored record.
     */
    internal fun record(ctx: Context): PairRecord =
        PairRecord.decode(RelioSetup.prefs(ctx).getString(K_RECORD, null))

    /**
     * Read-modify-write under the object lock so concurrent updates keep each other's changes;
     * apply() writes asynchronously.
     */
    @Synchronized
    private fun update(ctx: Context, f: (PairRecord) -> PairRecord) {
        RelioSetup.prefs(ctx).edit().putString(K_RECORD, f(record(ctx)).encode()).apply()
    }

    /** Keeps the finder looking for ten more minutes. */
    internal fun look() {
        // maxOf never shortens the window, so a later deadline set by qr() through lookUntil
        // survives.
        watchUntil = maxOf(watchUntil, now() + PairLogic.WATCH_MS)
    }

    fun started(a: TetherApp, peer: String?) {
        attach(a)
        // A start with a peer is recorded as an iphone start, and one without as an android start
        // with an empty peer.
        update(a) { it.started(if (peer != null) "iphone" else "android", wall(), peer ?: "") }
        startedAt = now()
        look()
        handler.post { PairNotice.restart(); step() }
    }

    fun startedBy(ctx: Context, peer: String): Boolean = record(ctx).startedBy(peer)

    /** Calls [done] once the search has seen enough, or after three seconds. */
    fun whenSearched(a: TetherApp, done: (PairLogic.Sees) -> Unit) {
        attach(a)
        val by = now() + 3000L
        handler.post(object : Runnable {
            override fun run() {
                step()
                val sees = sees()
                val on = Adb.adbWifiOn(a)
                if (PairLogic.searched(sees, on, finder?.since ?: 0L, now(), by)) {
                    done(sees)
                } else {
                    handler.postDelayed(this, 200L)
                }
            }
        })
    }

    fun wake(a: TetherApp) {
        attach(a)
        look()
        handler.post { step() }
    }

    /**
     * When PairLogic.wakes agrees, this does a full wake that extends the watch; otherwise it only
     * steps, without extending the window.
     */
    fun wirelessOn(a: TetherApp) {
        if (PairLogic.wakes(Adb.wirelessWrittenAt,
                record(a).resumes(wall()), now())
        ) return wake(a)
        attach(a)
        changed()
    }

    /**
     * Clears the window, start time and offers at once, while the notice is removed on the
     * handler.
     */
    fun notNow(a: TetherApp) {
        update(a) { it.notNow() }
        watchUntil = 0L
        startedAt = 0L
        offers.clear()
        handler.post { PairNotice.remove(a); RelioSetup.clearCallSoundNotice(a); step() }
    }

    fun swiped(a: TetherApp) {
        attach(a)
        update(a) { it.swiped(wall()) }
        handler.post { PairNotice.swiped(doorAt); step() }
    }

    /** A code typed into the notice; null when it was not digits. */
    fun typed(a: TetherApp, way: PairLogic.Way, secret: PairSecret?) {
        attach(a)
        look()
        val fit = secret != null && !RelioSetup.inCall() && !RelioSetup.helperRunning(a)
        if (fit) submit(a, way, secret!!)
        handler.post {
            if (secret == null) PairNotice.notDigits(a)
            else PairNotice.again()
            step()
        }
    }

    fun changed() {
        if (app != null) handler.post { step() }
    }

    /**
     * Empty until attach() has made the finder.
     */
    private fun doors(): List<PairDoor> = finder?.doors().orEmpty()

    fun sees(): PairLogic.Sees = PairDoors.sees(doors(), offers)

    /**
     * Re-steps until the trying clock has nothing left, firing 200 ms after the remaining span;
     * for example, left = 5000 gives the next run 5200 ms later.
     */
    private val tryRun = object : Runnable {
        override fun run() {
            step()
            val spare = trying.left(now())
            if (spare > 0L) handler.postDelayed(this, spare + 200L)
        }
    }

    private val stepRun = Runnable { step() }

    /**
     * Builds the facts and, as a side effect, feeds the trying clock. Audio counts as usable
     * unless its level is "unavailable" or "blocked"; tryingSince starts at zero and is replaced
     * by the feed.
     */
    private fun facts(d: TetherApp): PairLogic.Facts {
        val helper = d.hub.helper
        val level = helper.audioLevel()
        val up = RelioSetup.helperRunning(d); val paired = d.prefs.getBoolean("adb_paired", false)
        val wifi = Adb.onWifi(d); val adbWifi = Adb.adbWifiOn(d)
        val facts = PairLogic.Facts(level != "unavailable" && level != "blocked",
            up, RelioSetup.inCall(), wifi, RelioSetup.developerOptionsOn(d), adbWifi, paired,
            SetupProtocol.forgotten(paired, up, wifi, adbWifi, helper.failure), Adb.tcpReachable(d),
            sees(), attempts.running() != null && pairedAt == 0L, 0L, pairedAt)
        // On the switch from a zero feed to a positive one, tryRun is queued 20.2 s out; later
        // positive feeds leave it alone.
        val feed = trying.feed(PairLogic.trying(facts), helper.starting || AdbdKeepLive.recovering(), now())
        if (feed > 0L) {
            val went = reaching
            reaching = true
            if (!went) {
                handler.removeCallbacks(tryRun)
                handler.postDelayed(tryRun, 20200L)
            }
        } else reaching = false
        return facts.copy(tryingSince = feed)
    }

    /**
     * Each call rebuilds the facts, so it also feeds the trying clock.
     */
    fun state(a: TetherApp): String = PairLogic.state(facts(a), now())

    private fun watching(): Boolean = now() < watchUntil

    /**
     * True while an attempt runs and pairing has not yet succeeded.
     */
    fun checking(): Boolean = attempts.running() != null && pairedAt == 0L

    /**
     * True for START_MS after a success, while the helper is being started.
     */
    fun starting(): Boolean = pairedAt > 0L && now() - pairedAt < PairLogic.START_MS

    fun wireCallSound(a: TetherApp, base: String): String =
        PairLogic.wireCallSound(base, state(a), watching())

    fun windowNow(a: TetherApp): Boolean = PairLogic.windowNow(state(a), watching())

    @Throws(JSONException::class)
    fun status(a: TetherApp): JSONObject {
        val r = record(a)
        return PairLogic.status(state(a), sees(), offers.ids(),
            PairNotice.allowed(a), r.stopped,
            r.resumes(wall()))
    }

    /** Drops the pairing question for peers the record is not about, and adds the last way taken. */
    @Throws(JSONException::class)
    fun decorate(ext: JSONObject, peerKey: ByteArray?) {
        val a = app ?: return
        val setup = ext.optJSONObject(SetupProtocol.ID) ?: return
        val key = SetupProtocol.hex(peerKey)
        if (!record(a).concerns(key)) setup.optJSONObject("pair")?.remove("asked")
        setup.optJSONObject("last")?.let { last ->
            RelioSetup.lastWay(key)?.let { last.put("way", it) }
        }
    }

    fun qrOpen(): Boolean = offers.isOpen()

    /** What was last tried, how it ended and by which way; null when nothing is recorded. */
    fun recorded(ctx: Context): SetupProtocol.Last? =
        record(ctx).let {
            if (it.last.isEmpty()) null
            else SetupProtocol.Last(it.last, it.lastAt, it.why.ifEmpty { null },
                it.way.ifEmpty { null })
        }

    fun line(a: TetherApp): PairNoticeRules.Line {
        val r = record(a)
        return PairNoticeRules.line(state(a), offers.isOpen(), attempts.tooMany(), r.last,
            r.why, r.lastAt, doorSince, wall())
    }

    /**
     * Removing stepRun first keeps a single periodic step queued. Failures in bring() are only
     * logged, so stepping continues once a second while watching or while an attempt runs.
     */
    internal fun step() {
        val d = app ?: return
        handler.removeCallbacks(stepRun)
        try {
            bring(d)
        } catch (t: Throwable) {
            Log.w(TAG, "pairing step", t)
        }
        if (watching() || attempts.running() != null) handler.postDelayed(stepRun, 1000)
    }

    /**
     * Steps in order: finder on or off, QR pairing, door tracking, notice, clearing once ready,
     * screen hold, then the setup summary.
     */
    private fun bring(d: TetherApp) {
        val s = state(d)
        val now = now()
        // Counts as awake when no PowerManager is available.
        val awake = d.getSystemService(PowerManager::class.java)?.isInteractive ?: true
        val by = finder

        // The finder keeps running during any attempt, even outside the looking window.
        if (attempts.running() != null || PairLogic.looks(s, Adb.adbWifiOn(d), awake,
                now, watchUntil)
        ) by?.start() else by?.stop()
        val boxes = doors()
        // A QR offer whose door showed up is paired at once.
        PairDoors.qr(boxes, offers)?.let { (_, offer) ->
            if (checking() || starting()) return@let
            if (RelioSetup.inCall()) return@let
            submit(d, PairLogic.Way.QR, offer.password, offer = offer.id)
        }
        val door = PairDoors.code(boxes)
        val seenAt = door?.at ?: 0L
        // A new code door stamps doorSince with wall time and extends the watch; when the door
        // disappears, both doorAt and doorSince are zeroed.
        if (seenAt != doorAt) {
            doorAt = seenAt; doorSince = if (seenAt > 0L) wall() else 0L
            if (seenAt > 0L) look()
        }
        val r = record(d)
        val here = state(d); val wallNow = wall()
        val resume = r.resumes(wallNow)
        PairNotice.refresh(d, line(d), resume, r.by, r.quiet(wallNow), doorAt,
            PairLogic.setUp(facts(d), now))
        // Once ready, the started pairing is done with.
        if (here == "ready" && (startedAt > 0L || r.askedAt > 0L)) {
            // Clearing startedAt and askedAt makes this block run only once per reach of ready.
            startedAt = 0L; watchUntil = 0L; offers.clear(); RelioSetup.clearCallSoundNotice(d)
            update(d) { it.copy(askedAt = 0L) }
        }
        // An unknown keyguard state counts as locked; the reference time is the later of startedAt
        // and doorAt.
        holdScreen(d, PairLogic.holdsScreen(here, offers.isOpen(),
            d.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked ?: true,
            now, maxOf(startedAt, if (doorAt > 0L) doorAt else 0L)))
        // The setup view is told only when this summary changes.
        val what = "$here/${sees()}/${offers.ids()}/${attempts.running()?.id}/${r.stopped}/$resume/${r.peer}"
        // The summary joins state, sightings, offers, running attempt, stop flag, resume flag and
        // peer, so a change in any of them notifies the setup view.
        if (what != summary) {
            summary = what
            RelioSetup.changed()
        }
    }

    /**
     * Created lazily and not reference counted, so one release drops it however often it was
     * acquired.
     */
    private var screen: PowerManager.WakeLock? = null

    /** Keeps the screen on while pairing needs it, for three minutes at most. */
    private fun holdScreen(d: Context, on: Boolean) {
        try {
            val lock = screen
                ?: d.getSystemService(PowerManager::class.java)
                    ?.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "relio:pair-screen")
                    ?.apply { setReferenceCounted(false); screen = this }
                ?: return
            // The timeout caps each hold at three minutes, even if on stays true.
            if (on && !lock.isHeld) lock.acquire(3 * 60_000L)
            else if (!on && lock.isHeld) lock.release()
        } catch (e: Throwable) {
            // Holding the screen is best effort.
        }
    }

    @Throws(JSONException::class)
    fun qr(a: TetherApp, peer: String, dry: Boolean, start: Boolean): JSONObject {
        attach(a)
        PairLogic.qrRefusal(dry, state(a), !start && record(a).stopped)?.let {
            return JSONObject().put("ok", false).put("why", it)
        }
        val o = offers.make(peer)
            ?: return JSONObject().put("ok", false).put("why", "too-soon")
        if (start) started(a, peer)
        else {
            val r = record(a)
            // Without a start, the watch extends only as far as PairLogic.lookUntil allows, and
            // startedAt is set only if no start is already recorded.
            watchUntil = maxOf(watchUntil, PairLogic.lookUntil(now(),
                wall(), r.askedAt, r.stopped))
            if (startedAt == 0L) startedAt = now()
        }
        handler.post { step() }
        return JSONObject().put("ok", true).put("offer", o.id).put("qr", o.text())
            .put("until", wall() + PairOffers.LIFETIME_MS)
    }

    /**
     * Steps only when an offer was actually cancelled.
     */
    fun cancelQr(id: String, peer: String) {
        if (offers.cancel(id, peer)) changed()
    }

    fun peerGone(peer: String) {
        if (offers.dropPeer(peer)) changed()
    }

    /**
     * While the helper is starting after a success, this answers JOINED without a new attempt. A
     * number dropped by the new attempt is reported as replaced; only STARTED with an attempt
     * leads to a run, and the other answers are just logged.
     */
    fun submit(
        a: TetherApp,
        way: PairLogic.Way,
        secret: PairSecret,
        peer: String? = null,
        window: String? = null,
        hint: Pair<String, Int>? = null,
        offer: String? = null,
    ): PairAttempts.Answer {
        attach(a)
        look()
        if (starting()) return PairAttempts.Answer.JOINED
        val submitted = attempts.submit(way, secret, peer, window, hint, offer)
        val answer = submitted.answer
        val attempt = submitted.attempt
        submitted.dropped?.let {
            RelioSetup.onNumberDropped(a, it, "replaced", attempt?.peers?.keys.orEmpty())
        }
        if (answer == PairAttempts.Answer.STARTED && attempt != null) begin(a, attempt)
        else if (answer != PairAttempts.Answer.STARTED)
            LinkLog.add("setup: pairing by ${way.wire}: ${answer.name.lowercase()}")
        handler.post { step() }
        return answer
    }

    /**
     * A run that fails goes to over(); a success whose attempt still runs goes to paired(). A
     * success whose attempt was already ended still marks the phone approved and kicks the helper.
     * A 25 s watchdog ends the attempt as TIMEOUT unless pairing succeeded first.
     */
    private fun begin(d: TetherApp, t: Try) {
        LinkLog.add("setup: pairing #${t.id} by ${t.way.wire} begins")
        AdbPairing.foreground(d)
        pool.execute {
            val phone = Phone(d, t)
            val out = try {
                PairRun.run(phone)
            } catch (tt: Throwable) {
                Log.w(TAG, "pairing run", tt); PairEnd.FAILED
            }
            // Whole seconds since the attempt was made, by the monotonic clock.
            val forMs = (now() - t.at) / 1000
            LinkLog.add("setup: pairing #${t.id} by ${t.way.wire}: ${out.result}" +
                (out.why?.let { " ($it)" } ?: "") +
                " after $forMs s, boxes found ${finder?.count ?: 0}, this phone's ${doors().size}")
            handler.post {
                if (out != PairEnd.OK) {
                    over(d, t, out)
                    return@post
                }
                if (attempts.isRunning(t.id)) {
                    paired(d, t)
                    return@post
                }
                approved(d)
                d.hub.helper.kick()
                RelioSetup.changed()
                step()
            }
        }
        handler.postDelayed({
            if (attempts.isRunning(t.id) && pairedAt == 0L) over(d, t, PairEnd.TIMEOUT)
        }, 25_000L)
    }

    /**
     * The previous flag goes to AdbdKeepLive; if that call fails, the flag is still set.
     */
    private fun approved(d: TetherApp) {
        try {
            val was = d.prefs.getBoolean("adb_paired", false)
            AdbdKeepLive.approved(d, was)
        } catch (t: Throwable) {
            Log.w(TAG, "pairing: keep sound", t)
        }
        d.prefs.edit().putBoolean("adb_paired", true).apply()
    }

    /**
     * The captured run number lets connect's result and the minute watchdog act only if no later
     * over() or success has bumped it. connect() returning null ends the attempt as OK, and
     * anything else ends it as LATER.
     */
    private fun paired(d: TetherApp, t: Try) {
        if (!attempts.isRunning(t.id)) return
        approved(d)
        offers.clear()
        pairedAt = now()
        startingRun += 1
        val run = startingRun
        RelioSetup.changed()
        step()
        pool.execute {
            val end = connect(d)
            handler.post {
                if (run == startingRun) over(d, t, if (end == null) PairEnd.OK else PairEnd.LATER)
            }
        }
        // Gives the start a minute at most.
        handler.postDelayed({
            if (run == startingRun && pairedAt > 0L)
                over(d, t, if (RelioSetup.helperRunning(d)) PairEnd.OK else PairEnd.LATER)
        }, 60_000L)
    }

    /** Tries three times to start the helper after pairing; null once it runs, else why not. */
    private fun connect(d: TetherApp): String? {
        Adb.keyAsk.again()
        var q: String? = null
        var booted = false
        repeat(3) { i ->
            if (i > 0) Thread.sleep(2000)
            if (!booted) {
                val why = bounded(12_000L) {
                    Adb.bootstrap(d)
                }
                booted = why == null
                if (why == "no answer") {
                    RelioSetup.stopGrants()
                    Adb.reset()
                }
            }
            q = bounded(20_000L) {
                d.hub.helper.ensureRunning(18_000L)?.let { error(it) }
            }
            if (RelioSetup.helperRunning(d)) return null
            LinkLog.add("setup: paired, try ${i + 1} to turn call sound on: ${q ?: "not yet"}")
            if (q == "no answer") Adb.reset()
        }
        return q ?: "not yet"
    }

    /** Runs [block] on the pool for at most [ms]; null when it finished, else a short reason. */
    private fun bounded(ms: Long, block: () -> Unit): String? {
        val f = pool.submit(Runnable { block() })
        return try {
            f.get(ms, TimeUnit.MILLISECONDS); null
        } catch (e: TimeoutException) {
            f.cancel(true); "no answer"
        } catch (e: Throwable) {
            AdbPairing.shortReason(e.cause ?: e)
        }
    }

    /**
     * After the first call for an attempt, later calls do nothing, because the isRunning check
     * fails. Zeroing pairedAt and bumping startingRun make pending connect results and watchdogs
     * ignore themselves. A timed-out QR offer is marked, a closed one is left alone and any other
     * is dropped; a returned retry begins at once.
     */
    private fun over(d: TetherApp, t: Try, end: PairEnd) {
        if (!attempts.isRunning(t.id)) return
        pairedAt = 0L
        startingRun += 1
        val r = attempts.finished(t.id, end == PairEnd.WRONG,
            end == PairEnd.OK || end == PairEnd.LATER) ?: return
        val retry = r.next
        t.offer?.let { offer ->
            if (end == PairEnd.TIMEOUT) offers.timedOut(offer)
            else if (end != PairEnd.CLOSED) offers.drop(offer)
        }
        val at = wall()
        update(d) { it.ended(t.way.wire, end, at) }
        RelioSetup.onPairingResult(d, end, t, retry, at)
        r.dropped?.let { RelioSetup.onNumberDropped(d, it, "too-many", emptySet()) }
        report(d, end, at, t.at)
        CallSoundKeeper.poke(d)
        d.hub.refresh()
        retry?.let { begin(d, it) }
        step()
    }

    /** Files a diagnostics bundle for a failed pairing, when the record allows one. */
    private fun report(d: TetherApp, end: PairEnd, w: Long, began: Long) {
        if (end == PairEnd.OK || end == PairEnd.WRONG || end == PairEnd.NO_WIFI) return
        if (!record(d).mayReport(w)) return
        update(d) { it.copy(reportedAt = w) }
        try {
            RelioDiagBundles.pairingFailed(d, w - (now() - began), began)
        } catch (t: Throwable) {
            // Reporting is best effort.
        }
    }

    fun busy(): Boolean = attempts.running() != null

    /** The environment a pairing run sees on this phone. */
    private class Phone(
        val a: TetherApp,
        val t: Try,
    ) : PairRun.Env {

        override fun now(): Long = SystemClock.elapsedRealtime()

        @Throws(InterruptedException::class)
        override fun pause(ms: Long) {
            Thread.sleep(ms)
        }

        /**
         * Code attempts see every code door.
         */
        override fun doors(): List<PairDoor> {
            val list = PairWatch.doors()
            if (t.offer != null) {
                // Only the door of this attempt's own QR offer.
                return listOfNotNull(PairDoors.qr(list, offers)
                    ?.takeIf { it.second.id == t.offer }?.first)
            }
            return PairDoors.codes(list)
        }

        /**
         * Passes this phone's own addresses to pairTarget together with the attempt's hint.
         */
        override fun hint(): Pair<String, Int>? =
            PairFinder.own().mapNotNull { it.hostAddress }
                .let { SetupProtocol.pairTarget(t.hint, it.toSet()) }

        override fun stale(door: PairDoor) {
            finder?.stale(door)
        }

        override fun onWifi(): Boolean = Adb.onWifi(a)

        /**
         * Becomes true once over() has ended this attempt, which lets a run stop early.
         */
        override fun stopped(): Boolean = !attempts.isRunning(t.id)

        override fun log(line: String) = LinkLog.add("setup: pairing #${t.id}: $line")

        /**
         * Pairs on another pool thread. On timeout it cancels the task and cuts the link if one
         * was created; other failures are rethrown as their cause.
         */
        override fun pair(host: String, port: Int, limitMs: Long) {
            // Runs on the pool and is cut once it takes longer than the limit.
            val link = AtomicReference<PairLink?>()
            val f = pool.submit(Runnable {
                val pairing = Adb.get(a).pairing(host, port, t.secret.bytes())
                link.set(pairing)
                pairing.use { it.start() }
            })
            try {
                f.get(limitMs, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                f.cancel(true)
                link.get()?.cut()
                throw e
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
        }
    }

    /**
     * Finder timestamp of the current code door; zero when there is none.
     */
    @Volatile
    private var doorAt = 0L

    /**
     * Wall time at which the current code door was first seen.
     */
    @Volatile
    private var doorSince = 0L

    /**
     * Read and written only in bring(), on the handler thread.
     */
    private var summary = ""
}
