/*
 * Bridges a call-sound test backend to extension sessions. Each incoming request is checked key by
 * key against the exact body its type allows, turned into a Backend call, and answered with the
 * backend's JSON or a refusal. Replies to this side's own mic requests are matched by id through
 * the waiting map: SessionLink fills it when it sends, and onMessage or onLink drain it. Backend
 * changes trigger push, which sends a deduplicated state body as a progress request to each
 * non-dry session. start must run first, since it stores the host and registers the change
 * listener. Most requests from dry sessions are checked and then refused with dry.
 */
package com.ralvotec.relio

import app.tether.TetherApp
import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension

import com.ralvotec.relio.callsound.AutoTests
import com.ralvotec.relio.callsound.CallSoundTest
import com.ralvotec.relio.callsound.FieldTest
import com.ralvotec.relio.callsound.HoldProbe
import com.ralvotec.relio.callsound.HoldTest
import com.ralvotec.relio.callsound.Listener
import com.ralvotec.relio.callsound.MicCheck
import com.ralvotec.relio.callsound.MicLink
import com.ralvotec.relio.callsound.SoundResult
import com.ralvotec.relio.callsound.TestSim

import java.util.HashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Most backend calls in the handlers are wrapped in runCatching, so a throwing backend yields a
 * busy refusal, a false ok, or no proposal rather than an exception reaching the session.
 */
class RelioAudioTestExtension(private val backend: Backend) : TetherExtension {
    /**
     * Only state, start, check, stop and onChange lack defaults; every other member has one, so an
     * unsupported mode answers with a refusal or false.
     */
    interface Backend {
        fun state(): JSONObject
        // (line, typed number, sim slot); number null for carrier.
        fun start(line: String, number: String?, slot: Int?, confirm: JSONObject): JSONObject
        fun check(line: String, number: String?, slot: Int?): JSONObject
        fun stop(): JSONObject

        /**
         * Runs on the wake thread in onMessage, before the delayed check or start is answered.
         */
        fun wake() {}

        // True when a wake is needed before a check or start can be answered.
        fun comesBack(): Boolean = false

        /**
         * The Boolean result becomes the ok field of the PRESS reply.
         */
        fun press(down: Boolean, at: Long, a11y: Boolean = false) = false

        // Null: no proposal to show.
        fun proposal(): JSONObject? = null

        /**
         * The default refuses with no-offer; answer returns whatever this gives for MANUAL.
         */
        fun manual(go: Boolean): JSONObject = refusal("no-offer")

        fun digits(typed: String) = false

        // Hold-based modes; the defaults refuse.
        fun sync(clock: List<HoldProbe.Ping>): HoldProbe.Clock? = null
        fun runs(): JSONObject = refusal("bad-request")
        /**
         * CLOCK replies with this value as now.
         */
        fun now(): Long = HoldTest.clockMs()
        fun checkHold(number: String, slot: Int?): JSONObject = refusal("bad-request")

        fun startHold(
            number: String, slot: Int?, confirm: JSONObject,
            digits: Boolean, all: Boolean, clock: List<HoldProbe.Ping>,
        ): JSONObject = refusal("bad-request")

        // Backends that ignore ownMic fall back to the plain variant.
        fun startHold(
            number: String, slot: Int?, confirm: JSONObject,
            digits: Boolean, all: Boolean, clock: List<HoldProbe.Ping>,
            ownMic: Boolean,
        ): JSONObject =
            startHold(number, slot, confirm, digits, all, clock)

        // FieldTest kinds here: air, twin.
        fun checkAuto(
            kind: String, number: String, slot: Int?, link: MicLink? = null,
        ): JSONObject = refusal("bad-request")

        /**
         * Takes Air and Twin starts that name no listener; auto calls startAir instead when a
         * listener is given.
         */
        fun startAuto(
            kind: String, number: String, slot: Int?, confirm: JSONObject, all: Boolean,
        ): JSONObject = refusal("bad-request")

        /**
         * minutes arrive already limited to 1..15 by listen below.
         */
        fun listen(number: String, minutes: Int): JSONObject = refusal("bad-request")
        fun renewListen(minutes: Int): JSONObject = refusal("bad-request")

        fun screen(visible: Boolean): Boolean = false

        fun startAir(
            number: String, slot: Int?, confirm: JSONObject,
            all: Boolean, listener: Listener, clock: List<HoldProbe.Ping>,
            link: MicLink?,
        ): JSONObject = refusal("bad-request")

        // Backends that ignore ownMic fall back to the plain variant.
        fun startAir(
            number: String, slot: Int?, confirm: JSONObject,
            all: Boolean, listener: Listener, clock: List<HoldProbe.Ping>,
            link: MicLink?, ownMic: Boolean,
        ): JSONObject =
            startAir(number, slot, confirm, all, listener, clock, link)

        /**
         * The body has already passed the TONE_KEYS, id, plan and state checks in answer.
         */
        fun tonePlayed(link: MicLink, b: JSONObject) = false

        // True: the link only stood by, so its waits and mic stay in place.
        fun stoodBy(link: ExtensionLink) = false

        /**
         * Reached through take, for messages that carry no request id.
         */
        fun micFrames(link: MicLink, b: JSONObject) = false

        fun micState(link: MicLink, b: JSONObject) = false

        // The session's pinned key, for peer matching.
        fun peerKey(link: ExtensionLink): ByteArray? = null

        /**
         * Called from onLink when a non-dry session drops and stoodBy returned false.
         */
        fun micLinkDown(link: MicLink) {}

        fun linkChanged(up: Boolean) {}
        /**
         * start registers push here, so each change the backend reports may send a progress body.
         */
        fun onChange(listener: () -> Unit)
    }

    // Mic link over extension sessions: signals go to the origin session
    // first, then to any other live session with the same peer key.
    private inner class SessionLink(val session: ExtensionSession) : MicLink {
        // Null when the backend has no key for this link.
        override val peerKey: ByteArray? by lazy { runCatching { backend.peerKey(session.link) }.getOrNull() }

        /**
         * The origin comes first, then other non-dry sessions whose backend key equals this
         * link's. When this link has no key, the filter drops every other session and only the
         * origin remains. Each candidate's key is looked up again on every call.
         */
        private fun lines(): List<ExtensionSession> = listOf(session) + (host?.sessions()
            .orEmpty())
            .filter {
                it != session && !it.dry && peerKey != null &&
                    runCatching { backend.peerKey(it.link) }.getOrNull()
                        .contentEquals(peerKey)
            }

        /**
         * Two links count as one peer when they share a session or carry equal non-null keys;
         * isExactly below keeps only the session clause.
         */
        override fun same(other: MicLink): Boolean = other is SessionLink &&
            (other.session == session || (peerKey != null && other.peerKey.contentEquals(peerKey)))

        override fun isExactly(other: MicLink): Boolean = other is SessionLink &&
            other.session == session

        /**
         * any stops at the first session whose send returns true, so a signal reaches one session
         * and moves down the list only while sends fail.
         */
        override fun send(type: MicLink.Type, body: JSONObject): Boolean =
            lines().any { it.send("$ID." + type.wire, body) }

        /**
         * Returns the answer body, or null when no session took the request, the wait timed out,
         * the reply was an error, or the link dropped.
         */
        override fun request(type: MicLink.Type, body: JSONObject, waitMs: Long): JSONObject? {
            val answer = CompletableFuture<JSONObject?>()
            var id: Int? = null
            // onMessage removes entries under the same lock, so a reply that arrives at once
            // blocks until its entry is in place instead of being lost.
            synchronized(waiting) {
                val link = lines().firstNotNullOfOrNull { line ->
                    line.request("$ID." + type.wire, body)?.let { line to it }
                }
                id = link?.second
                if (link != null) waiting[link.second] = Waiting(link.first.link, answer)
            }
            if (id == null) return null
            return try {
                // Any exception, a timeout included, becomes null.
                answer.get(waitMs, TimeUnit.MILLISECONDS)
            } catch (_: Exception) {
                null
            } finally {
                // The finally block clears the entry in every outcome, so the map holds only live
                // waits. id is non-null here because the null case returned earlier.
                synchronized(waiting) { waiting.remove(id!!) }
            }
        }
    }

    companion object {
        const val ID = "x.com.example.relio.audiotest"
        const val CHECK = "x.com.example.relio.audiotest.check"
        const val START = "x.com.example.relio.audiotest.start"
        const val STOP = "x.com.example.relio.audiotest.stop"
        const val STATE = "x.com.example.relio.audiotest.state"
        const val PROGRESS = "x.com.example.relio.audiotest.progress"
        const val CLOCK = "x.com.example.relio.audiotest.clock"
        const val PRESS = "x.com.example.relio.audiotest.press"
        const val RUNS = "x.com.example.relio.audiotest.runs"
        const val SYNC = "x.com.example.relio.audiotest.sync"
        const val DIGITS = "x.com.example.relio.audiotest.digits"
        const val MANUAL = "x.com.example.relio.audiotest.manual"
        const val SCREEN = "x.com.example.relio.audiotest.screen"
        const val MIC = "x.com.example.relio.audiotest.mic"
        const val MICFRAMES = "x.com.example.relio.audiotest.micframes"
        const val MICACK = "x.com.example.relio.audiotest.micack"
        const val MICSTATE = "x.com.example.relio.audiotest.micstate"
        const val MICTONE = "x.com.example.relio.audiotest.mictone"

        const val MICTONEPLAYED = "x.com.example.relio.audiotest.mictoneplayed"
        /**
         * This is a kind value inside a start body, not a message type, which is why types leaves
         * it out.
         */
        const val LISTEN = "listen"
        val AUTO_KINDS = setOf("air", "twin")
        val KINDS: List<String> = AutoTests.KINDS
        val LINES = setOf("carrier", "typed")
        /**
         * A body key in hold and Air starts, and also a flag that stateBody adds.
         */
        const val OWN_MIC = "ownMic"
        /**
         * 15 minutes, which is 900000 ms.
         */
        const val CHECK_KEEP_MS = 15 * 60 * 1000L

        /**
         * Every rejection has this shape; refusal("dry") gives {"ok":false,"why":"dry"}.
         */
        internal fun refusal(why: String) = JSONObject().put("ok", false).put("why", why)
        /**
         * run is added only when non-null.
         */
        internal fun started(run: String?) =
            JSONObject().put("ok", true).also { if (run != null) it.put("run", run) }

        /**
         * The only keys a tone-played body may carry; answer rejects any other.
         */
        private val TONE_KEYS = setOf("id", "plan", "state", "why", "t0", "est", "events")

        // Triples of non-negative longs, 1..8 of them; anything else is null.
        fun pings(v: Any?): List<HoldProbe.Ping>? {
            // The return null inside the map lambdas leaves pings itself, so one bad triple voids
            // the whole list. For example [[1,2,3]] gives one Ping(1,2,3), while [[1,-2,3]],
            // [[1,2]], an empty array or nine triples all give null.
            val a = v as? JSONArray ?: return null
            if (a.length() !in 1..8) return null
            return (0 until a.length()).map {
                val t = a.opt(it) as? JSONArray ?: return null
                if (t.length() != 3) return null
                // Any JSON number is accepted and truncated by toLong, so 2.9 becomes 2.
                val n = (0 until 3).map { j -> (t.opt(j) as? Number)?.toLong() ?: return null }
                if (n.any { x -> x < 0 }) return null
                HoldProbe.Ping(n[0], n[1], n[2])
            }
        }

        /**
         * Wraps the app in AppBackend.
         */
        fun forApp(app: TetherApp): RelioAudioTestExtension = RelioAudioTestExtension(AppBackend(app))

        // Picks which SIM serves the test, saving an explicit slot if asked.
        internal fun pick(
            app: TetherApp, slot: Int?, save: Boolean,
        ): Pair<TestSim.Result, CallSoundTest.SimPick?> =
            pickSim(
                CallSoundTest.sims(app), slot,
                CallSoundTest.savedLine(app), CallSoundTest.defaultVoiceSub(),
                if (save) ({ s -> CallSoundTest.saveLine(app, s) }) else null,
            )

        // Reuses the last check's pick when kind and slot match and it is
        // at most CHECK_KEEP_MS old.
        fun pickAtStart(
            last: Checked?, kind: String, slot: Int?, own: CallSoundTest.SimPick?, now: Long,
        ): CallSoundTest.SimPick? =
            when {
                // Suppose a check ran at 1000 for some kind on slot 1, and a start of the same
                // kind on slot 1 comes at 61000. The gap of 60000 lies in 0..900000, so last.pick
                // is reused. With no slot, a different slot or kind, a gap over 900000, or now
                // before last.at, own is used instead.
                last != null && last.kind == kind && slot != null && slot == last.slot &&
                    now - last.at in 0..CHECK_KEEP_MS -> last.pick

                else -> own
            }

        // Pure over (active sims, explicit slot, saved slot, default voice sub).
        fun pickSim(
            sims: List<CallSoundTest.Sim>,
            slot: Int?,
            saved: String?,
            defaultSub: Int?,
            save: ((Int) -> Unit)?,
        ): Pair<TestSim.Result, CallSoundTest.SimPick?> {
            // TestSim.resolve decides. save runs only for an explicit slot that resolved to a SIM,
            // so a refused or defaulted choice is not stored. The pick pairs res.by's wire value
            // with the count of active SIMs, and is null when by is null.
            val res = TestSim.resolve(sims, slot, saved, defaultSub)
            if (save != null && slot != null && res.sim != null) save(slot)
            val pick = res.by?.let { CallSoundTest.SimPick(it.wire, sims.size) }
            return res to pick
        }

        /**
         * A SIM refusal short-circuits, returning a Choice with only why set.
         */
        internal fun choice(
            app: TetherApp,
            line: String,
            number: String?,
            slot: Int?,
            save: Boolean,
        ): Choice {
            val (pick, sp) = pick(app, slot, save)
            pick.refusal?.let { return Choice(null, null, it, null) }
            // Only a typed line passes its number on; any other line gives fieldChoice null.
            val (ch, why) = CallSoundTest.fieldChoice(app, pick.sim, line.takeIf { it == "typed" }
                ?.let { number }
            )
            return Choice(pick.sim, ch, why?.wire, sp)
        }

        // The shared tail of a reply: slot, carrier, how the SIM was chosen.
        internal fun simPart(app: TetherApp, o: JSONObject, sim: CallSoundTest.Sim?, pick: CallSoundTest.SimPick?): JSONObject {
            // carrier is added only when non-empty and not already in the reply, so a value the
            // backend set stays.
            sim?.let {
                o.put("slot", it.slot)
                if (it.carrier.isNotEmpty() && !o.has("carrier")) o.put("carrier", it.carrier)
            }
            pick?.let { o.put("chosenBy", it.by).put("sims", it.count) }
            // callScreen:true marks replies made while phoneRoleNow reports false.
            if (!CallSoundTest.phoneRoleNow(app)) o.put("callScreen", true)
            return o
        }

        internal class Choice(
            val sim: CallSoundTest.Sim?,
            val c: FieldTest.Choice?,
            val why: String?,
            val pick: CallSoundTest.SimPick?,
        )
    }

    /**
     * The record pickAtStart compares against: the check's kind, slot, pick and its time at.
     */
    data class Checked(val kind: String, val slot: Int, val pick: CallSoundTest.SimPick, val at: Long)

    override val id = ID
    /**
     * The message types routed to this extension.
     */
    override val types = setOf(
        ID, CHECK, START, STOP, STATE, PROGRESS, CLOCK, PRESS, SYNC, DIGITS, SCREEN, MIC, MICFRAMES,
        MICACK, MICSTATE, MICTONE, MICTONEPLAYED, MANUAL, RUNS,
    )

    /**
     * Keeps the link so onLink can fail only the waits that belong to the session that dropped.
     */
    private class Waiting(val link: ExtensionLink, val answer: CompletableFuture<JSONObject?>)

    // Pending mic requests, by request id.
    private val waiting = HashMap<Int, Waiting>()
    /**
     * Null before start; until then push does nothing and lines sees only the origin session.
     */
    private var host: ExtensionHost? = null

    // Last progress body pushed, so unchanged states are not sent again.
    @Volatile private var lastSent: String? = null

    override fun start(host: ExtensionHost) {
        this.host = host
        backend.onChange { push() }
    }

    /**
     * Any link coming up clears lastSent, so the next push goes out even when the state is
     * unchanged.
     */
    override fun onLink(session: ExtensionSession, up: Boolean) {
        if (up) lastSent = null
        if (!session.dry) {
            if (!up) {
                // When the backend reports a stand-by, the method returns here. Pending waits, the
                // mic link and linkChanged are all left as they are.
                if (runCatching { backend.stoodBy(session.link) }.getOrDefault(false)) return
                synchronized(waiting) {
                    // filter copies the matching entries first, so removing from the map inside
                    // forEach does not disturb the iteration. Each of those waits gets null.
                    waiting.entries.filter { it.value.link == session.link }.forEach {
                        it.value.answer.complete(null)
                        waiting.remove(it.key)
                    }
                }
                runCatching { backend.micLinkDown(SessionLink(session)) }
            }
            // Reported for both up and down, for non-dry sessions only.
            runCatching { backend.linkChanged(up) }
        }
    }

    override fun onMessage(session: ExtensionSession, message: Message) {
        // A message with re answers one of this side's requests. Its waiter gets the body, or null
        // for an error reply; an re with no waiter is dropped.
        message.re?.let { id ->
            synchronized(waiting) { waiting.remove(id) }?.answer?.complete(
                if (message.t == "error") null else message.b,
            )
            return
        }
        // Error messages that answer nothing are ignored.
        if (message.t == "error") return
        // Origin link for signals the backend may answer in its own time.
        val link = SessionLink(session)
        // An id means the sender expects a reply. Without one, the message can only be a mic
        // signal.
        val rid = message.id
        if (rid != null) {
            // A check or start that needs a wake is answered off this thread.
            if (!session.dry && (message.t == CHECK || message.t == START) &&
                runCatching { backend.comesBack() }.getOrDefault(false)
            ) {
                Thread {
                    runCatching { backend.wake() }
                    session.reply(message, runCatching { answer(message.t, message.b, session.dry, link) }
                                .getOrElse { refusal("busy") })
                }.apply { isDaemon = true; name = "call-sound-wake" }.start()
                return
            }
            session.reply(message, answer(message.t, message.b, session.dry, link))
            return
        }
        // Dry never takes a mic signal.
        if (!session.dry) take(message.t, message.b, link)
    }

    /**
     * Backend state goes through SoundResult.forIphone, and KINDS is added. A proposal is added
     * only when not running and the backend has one. OWN_MIC:true is added only while running,
     * with MicCheck.asking set and a matching from.
     */
    private fun stateBody(): JSONObject {
        val sb = SoundResult.forIphone(backend.state()).put("kinds", JSONArray(KINDS))
        val running = sb.optString("state") == "running"
        if (!running) backend.runCatching { proposal() }.getOrNull()
            ?.let { sb.put("proposal", it) }
        else if (MicCheck.asking && sb.optString("from") == "iphone")
            sb.put(OWN_MIC, true)
        return sb
    }

    /**
     * Deduplicates on the serialized string. Each session gets its own JSONObject parsed from it,
     * and a failed send to one session does not stop the rest.
     */
    private fun push() {
        val h = host ?: return
        val body = runCatching { stateBody() }.getOrNull() ?: return
        val s = body.toString()
        if (s == lastSent) return
        lastSent = s
        for (sess in h.sessions()) {
            if (sess.dry) continue
            runCatching { sess.request(PROGRESS, JSONObject(s)) }
        }
    }

    // Mic signals that carry no request id; false when not taken.
    fun take(t: String, b: JSONObject, link: MicLink): Boolean = when (t) {
        // Any other type, MIC and MICACK included, is not taken and yields false.
        MICFRAMES -> runCatching { backend.micFrames(link, b) }.getOrDefault(false)
        MICSTATE -> runCatching { backend.micState(link, b) }.getOrDefault(false)
        else -> false
    }

    /**
     * Checks the exact key set for each type before any backend call. Refusals come in a fixed
     * order: bad-request first, then dry, then busy when the backend throws. The simple types
     * return inside the when; CHECK and START fall through to the kind dispatch.
     */
    fun answer(t: String, b: JSONObject, dry: Boolean, link: MicLink? = null): JSONObject {
        val keys = b.keys().asSequence().toSet()
        when (t) {
            STOP -> return when {
                // STOP needs an empty body.
                keys == setOf<String>() -> when {
                    dry -> refusal("dry")
                    else -> runCatching { backend.stop() }.getOrElse { refusal("busy") }
                }
                else -> refusal("bad-request")
            }
            // Like STATE and RUNS, CLOCK has no dry check, so a dry session can read it.
            CLOCK -> return when (keys) {
                setOf<String>() -> JSONObject().put("now", backend.now())
                else -> refusal("bad-request")
            }
            STATE -> return when (keys) {
                setOf<String>() -> runCatching { stateBody() }.getOrElse { refusal("busy") }
                else -> refusal("bad-request")
            }
            DIGITS -> {
                // Exact key set, one to eight digits.
                val typed = b.opt("typed") as? String
                // Char.isDigit also accepts non-ASCII digits. For example, "0042" passes, while
                // "42a", "" or nine digits are refused.
                return when {
                    keys != setOf("typed") || typed == null || typed.length !in 1..8 ||
                        !typed.all { it.isDigit() } -> refusal("bad-request")
                    dry -> refusal("dry")
                    else -> JSONObject().put("ok", runCatching { backend.digits(typed) }.getOrDefault(false))
                }
            }
            MICTONEPLAYED -> return when {
                keys.any { it !in TONE_KEYS } -> refusal("bad-request")
                b.opt("id") !is String || b.opt("plan") !is Number ||
                    b.opt("state") !in listOf("done", "stopped") -> refusal("bad-request")

                // A tone report without an origin link is refused as dry.
                dry || link == null -> refusal("dry")
                else -> JSONObject().put("ok", runCatching { backend.tonePlayed(link, b) }.getOrDefault(false))
            }
            SCREEN -> return when {
                keys != setOf("visible") || b.opt("visible") !is Boolean -> refusal("bad-request")
                dry -> refusal("dry")
                else -> JSONObject().put(
                    "ok",
                    runCatching { backend.screen(b.getBoolean("visible")) }.getOrDefault(false),
                )
            }
            MANUAL -> return when {
                keys != setOf("go") || b.opt("go") !is Boolean -> refusal("bad-request")
                dry -> refusal("dry")
                else -> runCatching { backend.manual(b.getBoolean("go")) }.getOrElse { refusal("busy") }
            }
            PRESS -> return when {
                // a11y is optional; when absent, optBoolean reads it as false.
                keys != setOf("down", "at") && keys != setOf("down", "at", "a11y") -> refusal("bad-request")
                b.opt("down") !is Boolean || b.opt("at") !is Number -> refusal("bad-request")
                // at must be non-negative; getLong truncates a fractional value.
                b.getLong("at") < 0L || b.opt("a11y")?.let { it !is Boolean } == true -> refusal("bad-request")
                dry -> refusal("dry")
                else -> JSONObject().put(
                    "ok", runCatching {
                        backend.press(b.getBoolean("down"), b.getLong("at"), b.optBoolean("a11y"))
                    }.getOrDefault(false),
                )
            }
            SYNC -> {
                // clock must be the only key and must parse as 1..8 pings. A null from sync
                // becomes refusal("clock").
                val clock = if (keys != setOf("clock")) null else pings(b.opt("clock"))
                return when {
                    clock == null -> refusal("bad-request")
                    dry -> refusal("dry")
                    else -> runCatching { backend.sync(clock) }.getOrNull()?.let {
                        JSONObject().put("ok", true)
                            .put("offset", it.offsetMs).put("rtt", it.rttMs)
                    } ?: refusal("clock")
                }
            }
            RUNS -> return when (keys) {
                setOf<String>() -> runCatching { backend.runs() }.getOrElse { refusal("busy") }
                else -> refusal("bad-request")
            }
            CHECK, START -> {}
            else -> return refusal("bad-request")
        }
        // "hold" goes to hold, "air" and "twin" go to auto, and "listen" goes to listen only for
        // START.
        val kind = b.opt("kind") as? String
        if (kind == "hold") return hold(t, b, keys, dry)
        if (kind in AUTO_KINDS) return auto(t, b, keys, dry, link)
        if (kind == LISTEN && t == START) return listen(b, keys, dry)
        // Any other kind value, or kind listen on a CHECK, ends here.
        if (b.has("kind")) return refusal("bad-request")
        val allowed = if (t == START) setOf("line", "number", "slot", "confirm")
        else setOf("line", "number", "slot")
        val line = b.opt("line") as? String
        val typed = b.opt("number") as? String
        val slot = (b.opt("slot") as? Number)?.toInt()
        val confirm = b.optJSONObject("confirm")
        if (keys.any { it !in allowed }) return refusal("bad-request")
        // {line:"carrier"} passes; {line:"carrier", number:"123"} and {line:"typed"} without a
        // valid number are refused.
        if (line !in LINES || (line == "typed" &&
                (typed == null || !FieldTest.validTyped(FieldTest.normalize(typed)))) ||
            (line == "carrier" && typed != null)
        ) return refusal("bad-request")
        // slot is read through toInt, so 1.5 becomes 1 before the 0..7 range test.
        slot?.let { if (it !in 0..7) return refusal("bad-request") }
        // Start must carry a confirm.
        if (t == START && confirm == null) return refusal("bad-request")
        if (dry) return refusal("dry")
        return if (t == CHECK) {
            // line is non-null here because it passed the LINES test.
            runCatching { backend.check(line!!, typed, slot) }.getOrElse { refusal("busy") }
        } else runCatching { backend.start(line!!, typed, slot, confirm!!) }.getOrElse { refusal("busy") }
    }

    // Hold runs: typed line only; a start also needs confirm and clock pings.
    private fun hold(t: String, b: JSONObject, keys: Set<String>, dry: Boolean): JSONObject {
        val start = t == START
        val allowed = if (start) setOf(
            "kind", "line", "number", "slot", "confirm", "digits", "all", "clock", OWN_MIC,
        )
        else setOf("kind", "line", "number", "slot")
        // Optional flags must be booleans when present, and mean false when absent. A wrong type
        // returns bad-request even before the key check.
        val ownMic = b.opt(OWN_MIC)?.let { it as? Boolean ?: return refusal("bad-request") } ?: false
        val typed = b.opt("number") as? String
        val slot = (b.opt("slot") as? Number)?.toInt()
        val confirm = b.optJSONObject("confirm")
        val digits = b.opt("digits")?.let { it as? Boolean ?: return refusal("bad-request") } ?: false
        val all = b.opt("all")?.let { it as? Boolean ?: return refusal("bad-request") } ?: false
        // A check gets an empty list, so it never fails the clock test. A start gets null when
        // clock is missing or pings rejects it.
        val clock: List<HoldProbe.Ping>? = if (start) pings(b.opt("clock")) else listOf()
        if (keys.any { it !in allowed }) return refusal("bad-request")
        // Hold runs take only a typed line with a valid number.
        if (b.opt("line") != "typed" || typed == null ||
            !FieldTest.validTyped(FieldTest.normalize(typed))
        ) return refusal("bad-request")
        slot?.let { if (it !in 0..7) return refusal("bad-request") }
        if (start && (confirm == null || clock == null)) return refusal("bad-request")
        if (dry) return refusal("dry")
        return if (t == CHECK) {
            runCatching { backend.checkHold(typed, slot) }.getOrElse { refusal("busy") }
        } else runCatching {
            backend.startHold(typed, slot, confirm!!, digits, all, clock!!, ownMic)
        }.getOrElse { refusal("busy") }
    }

    // Air and Twin runs; only an Air start takes a listener, clock or ownMic.
    private fun auto(
        t: String, b: JSONObject, keys: Set<String>, dry: Boolean, link: MicLink?,
    ): JSONObject {
        // optString gives "air" or "twin" here, since answer only routes those kinds.
        val kind = b.optString("kind")
        val air = t == START && kind == "air"
        // A listener must name a known Listener, belong to an Air start, and not be HOLD.
        val listener: Listener? = if (b.has("listener")) {
            val named = Listener.of(b.opt("listener") as? String) ?: return refusal("bad-request")
            if (!air || named == Listener.HOLD) return refusal("bad-request")
            named
        } else null
        // Clock pings only come with the iPhone mic listener, which needs them.
        val clock: List<HoldProbe.Ping> = if (b.has("clock")) {
            pings(b.opt("clock"))?.takeIf {
                listener == Listener.IPHONE_MIC
            } ?: return refusal("bad-request")
        } else listOf()
        // So an IPHONE_MIC listener without clock is refused, and clock with any other listener
        // was already refused above.
        if (listener == Listener.IPHONE_MIC && clock.isEmpty()) return refusal("bad-request")
        // Twin starts and all checks treat listener, clock and ownMic as unknown keys.
        val allowed = if (t == START) setOf("kind", "line", "number", "slot", "confirm", "all") +
            (if (air) setOf("listener", "clock", OWN_MIC) else setOf<String>()) else
            setOf("kind", "line", "number", "slot")
        val ownMic = b.opt(OWN_MIC)?.let { it as? Boolean ?: return refusal("bad-request") } ?: false
        val typed = b.opt("number") as? String
        val slot = (b.opt("slot") as? Number)?.toInt()
        val confirm = b.optJSONObject("confirm")
        val all = b.opt("all")?.let { it as? Boolean ?: return refusal("bad-request") } ?: false
        if (keys.any { it !in allowed }) return refusal("bad-request")
        if (b.opt("line") != "typed" || typed == null ||
            !FieldTest.validTyped(FieldTest.normalize(typed))
        ) return refusal("bad-request")
        slot?.let { if (it !in 0..7) return refusal("bad-request") }
        if (t == START && confirm == null) return refusal("bad-request")
        if (dry) return refusal("dry")
        // An Air start without a listener goes to startAuto, as does every Twin start; ownMic
        // reaches only startAir.
        return if (t == CHECK) {
            runCatching { backend.checkAuto(kind, typed, slot, link) }.getOrElse { refusal("busy") }
        } else if (listener != null) {
            runCatching { backend.startAir(typed, slot, confirm!!, all, listener, clock, link, ownMic) }
                .getOrElse { refusal("busy") }
        } else runCatching { backend.startAuto(kind, typed, slot, confirm!!, all) }
            .getOrElse { refusal("busy") }
    }

    // Starts listening on a typed number, or renews the running listen;
    // minutes default to 5 and must be 1..15.
    private fun listen(b: JSONObject, keys: Set<String>, dry: Boolean): JSONObject {
        // renew is null when absent, true only for a JSON true, and false otherwise. With
        // {renew:false} the start path below refuses it, because renew is not an allowed key
        // there.
        val renew = if (b.has("renew")) b.opt("renew") == true else null
        if (renew == true) {
            // minutes must be a number when present, and default to 5.
            val minutes = b.opt("minutes")?.let { (it as? Number)?.toInt() ?: return refusal("bad-request") } ?: 5
            if (keys.any { it !in setOf("kind", "renew", "minutes") } || minutes !in 1..15) return refusal("bad-request")
            if (dry) return refusal("dry")
            return runCatching { backend.renewListen(minutes) }.getOrElse { refusal("busy") }
        }
        val typed = b.opt("number") as? String
        // The same minutes rule applies: {kind:"listen", number, minutes:20} is refused, and no
        // minutes means 5.
        val minutes = b.opt("minutes")?.let { (it as? Number)?.toInt() ?: return refusal("bad-request") } ?: 5
        if (keys.any { it !in setOf("kind", "number", "minutes") } || typed == null ||
            !FieldTest.validTyped(FieldTest.normalize(typed)) || minutes !in 1..15
        ) return refusal("bad-request")
        if (dry) return refusal("dry")
        return runCatching { backend.listen(typed, minutes) }.getOrElse { refusal("busy") }
    }

}
