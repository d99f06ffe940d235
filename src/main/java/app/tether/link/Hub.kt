package app.tether.link

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.tether.TetherApp
import app.tether.audio.AudioRestart
import app.tether.audio.CallAudioReport
import app.tether.audio.HelperBridge
import app.tether.audio.OpusCodec
import app.tether.core.AudioFrame
import app.tether.core.CallInfo
import app.tether.core.Contact
import app.tether.core.Ext
import app.tether.core.G711
import app.tether.core.LinkPolicy
import app.tether.core.Message
import app.tether.core.Phone
import app.tether.core.T
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionRegistry
import app.tether.core.idRanges
import app.tether.core.paginate
import app.tether.data.Scheduled
import app.tether.data.ScheduleRules
import app.tether.data.SmsParts
import app.tether.data.Ussd
import app.tether.data.UssdDialer
import app.tether.data.UssdRoute
import app.tether.ext.phoneExtensions
import app.tether.helper.AudioFamily
import app.tether.helper.CallAudio
import app.tether.helper.LocalMutes
import app.tether.helper.MicPath
import app.tether.telecom.CallRegistry
import app.tether.update.UpdatePolicy
import app.tether.update.Updater
import com.ralvotec.relio.AdbdKeepLive
import com.ralvotec.relio.AudioBasis
import com.ralvotec.relio.AudioControlPlan
import com.ralvotec.relio.CallAudioMeterDatabase
import com.ralvotec.relio.CallAudioMeterReport
import com.ralvotec.relio.CallAudioVerdicts
import com.ralvotec.relio.CallBridgeCheckpoint
import com.ralvotec.relio.CallBridgeDatabase
import com.ralvotec.relio.CallBridgeRestore
import com.ralvotec.relio.CallGrace
import com.ralvotec.relio.CallHoldsDatabase
import com.ralvotec.relio.CallLinkHold
import com.ralvotec.relio.CallLinkMeter
import com.ralvotec.relio.CallMediaWatch
import com.ralvotec.relio.CallMediaWatchDatabase
import com.ralvotec.relio.CallNetworkWatch
import com.ralvotec.relio.CallSilence
import com.ralvotec.relio.CallSoundReport
import com.ralvotec.relio.CallTone
import com.ralvotec.relio.CallWatch
import com.ralvotec.relio.CentralAddresses
import com.ralvotec.relio.CentralAddressesDatabase
import com.ralvotec.relio.ContactsAccess
import com.ralvotec.relio.EmergencyDial
import com.ralvotec.relio.GatewayPrereqsLive
import com.ralvotec.relio.LineBook
import com.ralvotec.relio.LinkRadio
import com.ralvotec.relio.LinkRoles
import com.ralvotec.relio.LinkServer
import com.ralvotec.relio.ManualSearch
import com.ralvotec.relio.ProviderDeletes
import com.ralvotec.relio.RelioCallFeedback
import com.ralvotec.relio.RelioCallReports
import com.ralvotec.relio.RelioCallVerdicts
import com.ralvotec.relio.RelioDb
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.RelioForget
import com.ralvotec.relio.RelioHealthLive
import com.ralvotec.relio.RelioPush
import com.ralvotec.relio.RelioPushRules
import com.ralvotec.relio.RelioTestRing
import com.ralvotec.relio.UssdBridge
import com.ralvotec.relio.UssdPath
import com.ralvotec.relio.callsound.CallSoundMethods
import com.ralvotec.relio.callsound.MethodEvidence
import com.ralvotec.relio.phone.Outbox
import com.ralvotec.relio.phone.SendState
import com.ralvotec.relio.settings.LinkLines
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * The centre of the link: owns every [Connection], places them on the lines of each paired
 * central, answers the core wire messages of [T] from the phone's own data and calls, carries
 * the extensions' `x.*` messages, and tells the screens when anything changed.
 */
class Hub(val app: TetherApp) : ConnectionListener {

    companion object {
        const val TAG = "Tether"
        /** Rehearsal: admitted links act as dry lines, so nothing is sent or dialed for real. */
        @Volatile var dryRun = false
        /** Upper weight of one batch page, under the 65000-byte record limit. */
        const val PAGE = 48_000
        /** Rows read from a provider per query while syncing. */
        private const val ROWS = 1000
        private const val TICK_S = 5L
    }

    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "hub-bg").apply { isDaemon = true } }
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "hub-timer").apply { isDaemon = true } }
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val started = AtomicBoolean(false)

    val helper = HelperBridge(app)
    val share = ShareProxy(app, app.prefs.getInt("share_port", 0)) { app.prefs.edit().putInt("share_port", it).apply() }
        .apply { sharing = app.prefs.getBoolean("share_vpn", false); onMoved = { bg { pushStatus() } } }
    val extensions = ExtensionRegistry(log = { LinkLog.add("ext: $it") }, onStatusChanged = { bg { pushStatus() } })
    val centralAddresses by lazy { CentralAddresses(runCatching { CentralAddressesDatabase(RelioDb.get(app)) }.getOrNull()) }
    val finder = Finder(app) { on -> broadcast(Message(T.PHONE_FINDING, JSONObject().put("on", on))); refresh() }
    val ringer = Ringer(app)
    val testRing = RelioTestRing(TrackerSys(this), timer)
    @Volatile var lastSelftest: JSONObject? = null
        private set

    // ---- links ----------------------------------------------------------------------------

    /** Carriers, in the order they came up; standbys live in [lineBook]. */
    private val carriers = CopyOnWriteArrayList<Connection>()
    private val lineBook = LineBook(carriers, { it.peerHex }, { it.transport.label }, { it.isUp },
        { SystemClock.elapsedRealtime() - it.upAt }, { SystemClock.elapsedRealtime() })
    /** Links still in their handshake. */
    private val opening = CopyOnWriteArrayList<Connection>()
    private val links = ConcurrentHashMap<Connection, HubExtensionLink>()
    @Volatile private var exclusive: Set<Transport>? = null
    /** What each link's central said of its own lines, by peer key. */
    private val peerLines = ConcurrentHashMap<String, LinkLines.Peer>()
    /** Centrals whose caps announced two lines. */
    private val dualPeers = ConcurrentHashMap.newKeySet<String>()
    /** When each central's last Bluetooth link went down. */
    private val bluetoothDownAt = ConcurrentHashMap<String, Long>()
    /** The contacts version each link holds. */
    private val contactsSent = ConcurrentHashMap<Connection, String>()

    val audio = AudioSession()

    /** Every link that carries, up or going down. */
    val conns: List<Connection> get() = carriers.toList()
    /** The newest carrier of an unpaused central. */
    val conn: Connection? get() = carriers.lastOrNull { !RelioPush.pausedKey(it.peerKey) }
    @Volatile var linkUpAt = 0L
        private set
    @Volatile var manualSearchAt = 0L
        private set

    @Volatile private var onlySetAt = 0L
    /** Test filter: only links of this kind receive broadcasts, for [TestGuards.ONLY_MS]. */
    var onlyKind: String? = null
        get() = field?.takeIf { TestGuards.onlyActive(onlySetAt, SystemClock.elapsedRealtime()) }
        set(v) { field = v; onlySetAt = SystemClock.elapsedRealtime(); refresh() }

    init {
        for (e in phoneExtensions(app)) extensions.register(e)
        CallRegistry.addListener { onCall(it) }
    }

    /** Starts the hub's background work; called by LinkService, runs once. */
    fun startBackground() {
        if (!started.compareAndSet(false, true)) return
        extensions.start()
        runCatching { RelioPush.open(app) }
        runCatching { CallWatch.start(app) }
        runCatching { app.sims.watch { bg { pushStatus() } } }
        runCatching { LinkServer.get(app).refresh() }
        bg {
            centralAddresses.retain(app.keys.centrals().map { hex(it.key) }.toSet())
            share.refresh()
            smsTop(); callTop()
        }
        timer.scheduleWithFixedDelay({ runCatching { tick() }.onFailure { Log.w(TAG, "hub tick", it) } },
            TICK_S, TICK_S, TimeUnit.SECONDS)
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /** Tells every listener that the hub's state changed. */
    fun refresh() { for (l in listeners) runCatching { l() } }

    /** Runs [block] off the caller's thread; a failure is logged. */
    fun bg(block: () -> Unit) {
        pool.execute { runCatching(block).onFailure { Log.w(TAG, "hub work failed", it) } }
    }

    fun onTransport(t: Transport) {
        val c = Connection(t, app.keys, this)
        opening.add(c)
        c.start()
    }

    /** Only [t] is admitted while set (tests); null admits every transport again. */
    fun setExclusive(t: Transport?) = setExclusiveSet(t?.let { setOf(it) })

    fun setExclusiveSet(ts: Set<Transport>?) { exclusive = ts; refresh() }

    private fun admitted(c: Connection) = exclusive.let { it == null || it.any { t -> t === c.transport } }

    override fun admits(c: Connection): Boolean = admitted(c)

    /** A dry link rehearses: its commands are judged but nothing is sent, dialed or written. */
    fun dry(c: Connection): Boolean = TestGuards.isDry(c.transport.dry, dryRun, admitted(c))

    /**
     * The links that receive broadcasts and rings: up, admitted, of the only kind when one is
     * set, and not of a paused central. Any flag also counts the paused centrals' links.
     */
    fun targets(wantsCalls: Boolean = false, clients: Boolean = false, linkTransport: Boolean = false,
                wantDonate: Boolean = false, fresh: Boolean = false): List<Connection> {
        val includePaused = wantsCalls || clients || linkTransport || wantDonate || fresh
        return carriers.filter {
            TestGuards.receivesBroadcasts(it.isUp, admitted(it), onlyKind, it.kind, dry(it)) &&
                (includePaused || !RelioPush.pausedKey(it.peerKey))
        }
    }

    fun broadcast(m: Message) { for (c in targets()) c.send(m) }

    /** Whether [c] takes the test ring: its central announced the test-ring capability. */
    fun ringsPretend(c: Connection): Boolean =
        RelioTestRing.supported(links[c]?.let { l -> extensions.peerCaps(l).flatMap { (id, vs) -> vs.map { "$id/$it" } } })

    /** Wakes the central of [c] over Bluetooth; the outcome as text. */
    fun wake(c: Connection): String {
        c.wokeAt = SystemClock.elapsedRealtime()
        return LinkService.running?.peripheral?.wake(c.transport.address) ?: "no peripheral"
    }

    fun standbyHas(t: Transport): Boolean = lineBook.standbyList().any { it.transport === t }

    private fun connOf(link: ExtensionLink) = links.entries.firstOrNull { it.value === link }?.key

    /** The static key of the central on [link], or null once the link is gone. */
    fun peerKey(link: ExtensionLink): ByteArray? = connOf(link)?.peerKey

    /** Whether [link] is a standby line. */
    fun stoodBy(link: ExtensionLink): Boolean = connOf(link)?.let { lineBook.isStandby(it) } == true

    /** Closes every session, carrier or standby, of the central with [key]. */
    fun closeSessions(key: ByteArray, reason: String) {
        for (c in lineBook.sessions() + opening) if (c.peerKey?.contentEquals(key) == true) c.close(reason)
    }

    /** Whether the central with [peerKey] was opted in to use two lines at once. */
    fun keepsTwoLines(peerKey: ByteArray?): Boolean =
        peerKey != null && app.prefs.getBoolean(LinkRoles.DUAL_PREFIX + hex(peerKey), false)

    private fun dual(c: Connection) = keepsTwoLines(c.peerKey) && c.peerHex in dualPeers

    /** The Bluetooth and Wi-Fi lines to the central with [peerKey]. */
    fun linkLines(peerKey: ByteArray?): LinkLines.Lines {
        val key = peerKey?.let(::hex)
        val mine = carriers.filter { key != null && it.peerHex == key }
        val server = LinkServer.get(app)
        val now = SystemClock.elapsedRealtime()
        return LinkLines.make(LinkLines.Input(
            paired = app.keys.isPaired(),
            bluetoothOn = RelioHealthLive.bluetoothOn(),
            carrier = (mine.lastOrNull { it.isUp } ?: mine.lastOrNull())?.transport?.label,
            standby = lineBook.standby(key)?.takeIf { it.isUp }?.transport?.label,
            bluetoothDownMs = key?.let { bluetoothDownAt[it] }?.let { now - it } ?: 0L,
            listening = server.listening(),
            deafMs = server.deafMs(),
            hotspotOnly = server.hotspotOnly(),
            switchedOff = server.switchedOff(),
            iphoneDual = key != null && key in dualPeers,
            peer = key?.let { peerLines[it] },
        ))
    }

    /** One line per paired central and the Wi-Fi line, for the problem report. */
    fun linesReport(): List<String> =
        app.keys.centrals().map { "${it.name}: ${linkLines(it.key).wire()}" } + LinkServer.get(app).report()

    /** The Wi-Fi line changed: tell each central and the screens. */
    fun wifiLineChanged() = linesChanged()

    fun bluetoothChanged() = linesChanged()

    private fun linesChanged() {
        bg { for (c in targets()) if (c.peerHex in dualPeers) c.send(Message(LinkRoles.LINES, linkLines(c.peerKey).wire())) }
        refresh()
    }

    /** A manual search for the central: false when one was asked for moments ago. */
    fun searchAgain(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (!ManualSearch.accept(now, manualSearchAt)) return false
        manualSearchAt = now
        bg {
            LinkService.running?.searchAgain(carriers.any { it.isUp })?.let { LinkLog.add("manual search: $it") }
            runCatching { LinkServer.get(app).searchAgain() }
        }
        refresh()
        return true
    }

    override fun onEstablished(c: Connection, newlyPaired: Boolean) {
        opening.remove(c)
        val key = c.peerKey
        app.keys.central(key)?.let { c.name = it.name; c.kind = it.kind }
        val known = c.transport.label == "memory" || (key != null && app.keys.isKnown(key))
        val placed = lineBook.established(c, dual(c), newlyPaired, known)
        when (val p = placed.place) {
            LinkRoles.Place.Close -> { c.close(if (known) "another link to this central is fresher" else "unpaired"); return }
            is LinkRoles.Place.Carrier -> if (p.replaceCarrier) placed.replaced.forEach { it.close("replaced by a newer link") }
            is LinkRoles.Place.Standby -> {}
        }
        placed.oldStandby?.close("replaced by a newer standby")
        val link = HubExtensionLink(c, this)
        links[c] = link
        extensions.linkUp(link)
        linkUpAt = SystemClock.elapsedRealtime()
        LinkLog.add("link up (${c.name}, ${c.transport.label})" + if (lineBook.isStandby(c)) " standing by" else "")
        if (key != null && BluetoothAdapter.checkBluetoothAddress(c.transport.address))
            centralAddresses.seen(hex(key), c.transport.address, System.currentTimeMillis())
        runCatching { RelioHealthLive.onLinkUp(app) }
        runCatching { Updater.get(app, "Relio").onTrigger(UpdatePolicy.Trigger.LINK_UP) }
        bg { c.send(Message(T.STATUS, statusFor(c))) }
        refresh()
    }

    override fun onClosed(c: Connection) {
        opening.remove(c)
        val closed = lineBook.closed(c, dual(c), c.peerKey?.let { app.keys.isKnown(it) } == true || c.transport.label == "memory")
        closed.drop?.close("unpaired")
        closed.promoted?.let { LinkLog.add("link: the ${it.transport.label} line takes over"); audio.moved(c, it) }
        links.remove(c)?.let { extensions.linkDown(it) }
        contactsSent.remove(c)
        audio.linkClosed(c)
        val key = c.peerHex
        if (key != null && c.transport.label != "wifi" && c.transport.label != "memory")
            bluetoothDownAt[key] = SystemClock.elapsedRealtime()
        if (testRing.live && targets().none { it.kind == "iphone" }) testRing.interrupted("link-lost")
        pulseSoonUntil = SystemClock.elapsedRealtime() + LinkPolicy.PULSE_SOON_FOR_S * 1000
        runCatching { RelioHealthLive.onLinkDown(app, carriers.any { it.isUp }) }
        refresh()
    }

    override fun onAudio(c: Connection, payload: ByteArray) = audio.onFrame(c, payload)

    // ---- messages -------------------------------------------------------------------------

    override fun onMessage(c: Connection, m: Message) {
        if (lineBook.isStandby(c)) when (LinkRoles.onStandby(m.t, lineBook.sinceDemotion(c))) {
            LinkRoles.OnStandby.LINK -> { line(c, m); return }
            LinkRoles.OnStandby.REFUSE -> { refuse(c, m, "standby"); return }
            LinkRoles.OnStandby.USE_THEN_NORMAL -> use(c, "prefer")
            LinkRoles.OnStandby.NORMAL -> {}
        }
        if (m.t == T.PING || m.t == T.PONG || m.t == LinkRoles.USE || m.t == LinkRoles.USED || m.t == LinkRoles.LINES) {
            line(c, m); return
        }
        // While its central is paused a link gets only what the push rules allow; a dial is judged by EmergencyDial.
        if (m.t != T.CALL_DIAL && RelioPush.pausedKey(c.peerKey) &&
            RelioPushRules.refusedWhilePaused(m.t) { EmergencyDial.anyLive(CallRegistry.list(), EmergencyDial.check(app)) }) {
            RelioPushRules.pausedAnswer(m.t)?.let { (t, b) -> reply(c, m, t, b) }
            return
        }
        links[c]?.let { if (extensions.route(it, m)) return }
        val cid = m.b.optString("cid")
        if (!TestGuards.callControlAllowed(dry(c), m.t,
                CallRegistry.active().map { CallRegistry.isTestCall(app, it.cid) }, CallRegistry.isTestCall(app, cid))) {
            refuse(c, m, "dry"); return
        }
        if (m.t in setOf(T.CALL_ANSWER, T.CALL_END, T.CALL_REJECT) && testRing.owns(cid)) { testRing.fromIphone(m.t); return }
        // A provider or telecom failure answers this message; it does not take the link down.
        try { core(c, m, cid) } catch (e: RuntimeException) {
            Log.w(TAG, "${m.t} failed", e)
            refuse(c, m, "failed")
        }
    }

    private fun core(c: Connection, m: Message, cid: String) {
        when (m.t) {
            T.STATUS -> reply(c, m, T.STATUS, statusFor(c))
            T.SYNC -> sync(c, m)
            T.UNPAIR -> unpair(c, m)
            T.LISTS -> reply(c, m, T.LISTS, app.lists.json())
            T.LISTS_SET -> answerAll(c, m, T.LISTS, applyListsSet(m.b))
            T.SMS_READ -> app.sms.markRead(m.b.optLong("thread"), m.b.optLong("upTo", Long.MAX_VALUE))
            T.SMS_UNREAD -> app.sms.markUnread(m.b.optLong("thread"))
            T.SMS_DELETE -> answerAll(c, m, T.SMS_DELETED, applySmsDelete(longs(m.b.optJSONArray("ids")),
                if (m.b.has("thread")) m.b.optLong("thread") else null))
            T.CALLS_DELETE -> answerAll(c, m, T.CALLS_DELETED, applyCallsDelete(longs(m.b.optJSONArray("ids"))))
            T.SMS_SEND -> smsSend(c, m)
            T.SMS_SCHEDULE -> schedule(c, m)
            T.SMS_UNSCHEDULE -> { app.scheduled.remove(m.b.optString("id")); answerAll(c, m, T.SMS_SCHEDULED, app.scheduled.json()) }
            T.SMS_SCHEDULED -> reply(c, m, T.SMS_SCHEDULED, app.scheduled.json())
            T.NET_GET -> bg { reply(c, m, T.NET_STATE, netState()) }
            T.NET_SET -> bg { reply(c, m, T.NET_STATE, netSet(c, m.b)) }
            T.CALL_DIAL -> bg { reply(c, m, T.CALL_DIALED, dial(c, m.b)) }
            // A refused answer leaves the claim as it was.
            T.CALL_ANSWER -> { val was = claimedKey to owner; claim(c)
                done(c, m, CallRegistry.answer(cid).also { if (!it) { claimedKey = was.first; owner = was.second } }) }
            T.CALL_REJECT -> done(c, m, CallRegistry.reject(cid))
            T.CALL_END -> done(c, m, CallRegistry.end(cid))
            T.CALL_HOLD -> done(c, m, CallRegistry.hold(cid, m.b.optBoolean("on", true)))
            T.CALL_MUTE -> done(c, m, CallRegistry.mute(m.b.optBoolean("on", true)))
            T.CALL_DTMF -> done(c, m, m.b.optString("d").firstOrNull()?.let { CallRegistry.dtmf(cid, it) } == true)
            T.CALL_LIST -> sendCallList(c, m.id)
            T.CALL_TAKE -> { claim(c); audio.onMessage(c, m) }
            T.AUDIO_START, T.AUDIO_STOP, T.AUDIO_SET, CallMediaWatch.RESYNC -> audio.onMessage(c, m)
            T.RINGER_SET -> {
                val err = ringer.set(m.b.optString("mode"))
                reply(c, m, T.RINGER_RESULT, JSONObject().put("ok", err == null).put("mode", ringer.mode()).apply { err?.let { put("err", it) } })
            }
            T.PHONE_FIND -> {
                val err = if (m.b.optBoolean("on", true)) finder.start() else { finder.stop(); null }
                reply(c, m, T.PHONE_FINDING, JSONObject().put("on", finder.active).apply { err?.let { put("err", it) } })
            }
            T.SELFTEST -> bg { reply(c, m, T.SELFTEST_RESULT, selftest() ?: JSONObject().put("methods", JSONArray()).put("err", "no call")) }
            T.CONTACT_ADD, T.CONTACT_UPDATE, T.CONTACT_STAR -> reply(c, m, T.CONTACT_RESULT, contact(c, m))
            T.USSD_SEND -> bg { reply(c, m, T.USSD_RESULT, ussd(m.b.optString("code"), if (m.b.has("sub")) m.b.optInt("sub") else null)) }
            T.USSD_REPLY -> bg { reply(c, m, T.USSD_RESULT, ussdReply(m.b.optString("text"))) }
            T.USSD_CANCEL -> bg { if (ussdMenu) { ussdMenu = false; if (ussdByReader) bridge.cancel() else dialer.cancel() } }
            T.ERROR -> LinkLog.add("error from ${c.name}: ${m.b.optString("msg").take(120)}")
            else -> refuse(c, m, "unknown-type")
        }
    }

    /** ping, pong and the two-line control frames, which every line handles. */
    private fun line(c: Connection, m: Message) {
        when (m.t) {
            T.PING -> reply(c, m, T.PONG, JSONObject().put("ts", m.b.opt("ts") ?: 0).put("at", System.currentTimeMillis()))
            LinkRoles.USE -> {
                val why = LinkRoles.why(m.b.optString("why").ifEmpty { null })
                reply(c, m, LinkRoles.USED, JSONObject().put("why", why).put("ok", use(c, why)))
            }
            LinkRoles.LINES -> { c.peerHex?.let { k -> LinkLines.Peer.parse(m.b)?.let { peerLines[k] = it } }; refresh() }
        }
    }

    /** Promotes the standby [c] to carry its central's line; false when it cannot. */
    private fun use(c: Connection, why: String): Boolean {
        val move = lineBook.use(c) ?: return false
        LinkLog.add("link: the ${c.transport.label} line carries now ($why)")
        audio.moved(move.old, move.new)
        if (LinkRoles.sendsCallList(why, move.old?.isUp == true) || LinkRoles.asksCallList(why)) sendCallList(c, null)
        refresh()
        return true
    }

    private fun reply(c: Connection, m: Message, t: String, b: JSONObject) = c.send(Message(t, b, re = m.id))

    /** Answers [c] and tells the other links the same news. */
    private fun answerAll(c: Connection, m: Message, t: String, b: JSONObject) {
        reply(c, m, t, b)
        for (o in targets()) if (o !== c) o.send(Message(t, b))
    }

    /** An error answer in the shape the extension registry uses; none without an id. */
    private fun refuse(c: Connection, m: Message, code: String) {
        val id = m.id ?: return
        c.send(Message(T.ERROR, JSONObject().put("msg", "${m.t}: $code").put("t", m.t).put("code", code), re = id))
    }

    private fun done(c: Connection, m: Message, ok: Boolean) { if (!ok) refuse(c, m, "failed") }

    private fun longs(a: JSONArray?): List<Long> = a?.let { (0 until it.length()).map { i -> it.optLong(i) } }.orEmpty()

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    // ---- sync -----------------------------------------------------------------------------

    private fun sync(c: Connection, m: Message) {
        val b = m.b
        b.optJSONObject("client")?.let { cl ->
            c.kind = cl.optString("kind", c.kind); c.name = cl.optString("name", c.name)
            c.peerKey?.let { k -> if (app.keys.isKnown(k)) app.keys.updateCentral(k, c.name, c.kind) }
        }
        b.optJSONArray("codecs")?.let { a -> c.codecs = (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } }
        b.optJSONArray(Ext.CAPS)?.let { caps ->
            links[c]?.let { extensions.peerCaps(it, caps) }
            c.peerHex?.let { k ->
                if (!LinkRoles.announcesDual((0 until caps.length()).map { caps.optString(it) })) return@let
                dualPeers += k
                // Remembered per phone for keepsTwoLines and LinkServer's announcement; RelioForget drops it.
                if (!keepsTwoLines(c.peerKey)) {
                    app.prefs.edit().putBoolean(LinkRoles.DUAL_PREFIX + k, true).apply()
                    runCatching { LinkServer.get(app).refresh() }
                }
            }
        }
        bg {
            val access = ContactsAccess.current(app, app.prefs)
            var after = b.optLong("sms")
            do {
                val rows = app.sms.since(after, ROWS)
                pages(c, T.SMS_BATCH, rows.map { it.json() }, rows.size == ROWS)
                rows.lastOrNull()?.let { after = it.id }
            } while (rows.size == ROWS)
            after = b.optLong("calls")
            do {
                val rows = app.callLog.since(after, ROWS)
                pages(c, T.CALLS_BATCH, rows.map { ContactsAccess.withoutName(it.json(), access) }, rows.size == ROWS)
                rows.lastOrNull()?.let { after = it.id }
            } while (rows.size == ROWS)
            c.send(Message(T.SYNC_IDS, JSONObject().put("sms", idRanges(app.sms.ids()))))
            contacts(c, b.optString("contacts").ifEmpty { null })
            c.send(Message(T.LISTS, app.lists.json()))
            c.send(Message(T.SMS_SCHEDULED, app.scheduled.json()))
            c.send(Message(T.STATUS, statusFor(c)))
            sendCallList(c, null)
        }
    }

    /** Sends [items] as messages of type [t] under [PAGE]; `more` stays set on the last page when [more]. */
    private fun pages(c: Connection, t: String, items: List<JSONObject>, more: Boolean) {
        val pages = paginate(items, PAGE) { it.toString().length + 1 }
        pages.forEachIndexed { i, p ->
            c.send(Message(t, JSONObject().put("items", JSONArray(p)).put("more", more || i < pages.size - 1)))
        }
    }

    /** Brings the contacts [c] holds (at [version]) in line with the phone and the sharing setting. */
    private fun contacts(c: Connection, version: String?) {
        val state = ContactsAccess.current(app, app.prefs)
        val mine = app.contacts.version()
        when (ContactsAccess.plan(state.share, version, mine)) {
            ContactsAccess.Sync.NOTHING -> {}
            ContactsAccess.Sync.CLEAR -> c.send(ContactsAccess.clearing())
            ContactsAccess.Sync.SEND -> {
                val pages = paginate(app.contacts.all(true), PAGE, Contact::weight)
                pages.forEachIndexed { i, p ->
                    c.send(Message(T.CONTACTS_BATCH, JSONObject().put("items", JSONArray(p.map { it.json() }))
                        .put("more", i < pages.size - 1).put("version", mine).put("full", true)))
                }
            }
        }
        contactsSent[c] = if (state.share) mine else ContactsAccess.OFF_VERSION
    }

    /** The sharing of contacts changed: every link gets its contacts again, or has them cleared. */
    fun contactsAccessChanged() {
        bg {
            for (c in targets()) contacts(c, contactsSent[c])
            pushStatus()
        }
        refresh()
    }

    // ---- texts ----------------------------------------------------------------------------

    @Volatile private var smsTop = -1L
    private fun smsTop(): Long {
        if (smsTop < 0) smsTop = app.sms.ids().maxOrNull() ?: 0L
        return smsTop
    }

    /** New texts in Android's provider go to every link as sms.new, and to the push relay. */
    @Synchronized
    fun pollSms() {
        val rows = app.sms.since(smsTop(), ROWS)
        if (rows.isEmpty()) return
        smsTop = rows.last().id
        for (page in paginate(rows.map { it.json() }, PAGE) { it.toString().length + 1 })
            broadcast(Message(T.SMS_NEW, JSONObject().put("items", JSONArray(page))))
        for (s in rows) runCatching { RelioPush.sms(app, s) }
    }

    /** A text handed to Android for a link or the schedule: its request and its part outcomes. */
    private class Send(val c: Connection?, val id: Int?) { val parts = SmsParts() }
    private val sends = ConcurrentHashMap<Int, Send>()
    private val reqs = AtomicInteger((System.currentTimeMillis() % 100_000).toInt())

    /** Hands a text to SmsManager through the outbox ([ref]: the central's delivery-ledger ref);
     *  null when handed over, else why not. */
    private fun send(c: Connection?, id: Int?, to: String, body: String, sub: Int?, ref: String? = null): String? {
        val req = reqs.incrementAndGet()
        val parts = runCatching { app.sms.parts(body, sub) }.getOrDefault(1)
        val token = runCatching { Outbox.get(app).beginLinkSend(to, body, sub ?: -1, parts, ref) }.getOrNull()
        sends[req] = Send(c, id)
        val err = app.sms.send(to, body, sub, req, token) ?: return null
        sends.remove(req)
        runCatching { Outbox.get(app).failLinkSend(token) }
        return err
    }

    private fun smsSend(c: Connection, m: Message) {
        val to = m.b.optString("to"); val body = m.b.optString("body")
        val sub = if (m.b.has("sub")) m.b.optInt("sub") else null
        if (dry(c)) { reply(c, m, T.SMS_RESULT, JSONObject().put("ok", true).put("state", "sending").put("dry", true)); return }
        val err = send(c, m.id, to, body, sub, m.b.optString("ref").ifEmpty { null })
        reply(c, m, T.SMS_RESULT, JSONObject().put("ok", err == null).put("state", if (err == null) "sending" else "failed")
            .apply { err?.let { put("err", it) } })
    }

    /** A sent or delivered callback of one part of the text [req] (SmsStatusReceiver). */
    fun smsResult(req: Int, part: Int, count: Int, delivered: Boolean, error: Int?, report: SendState.Report?, code: Int?) {
        val s = sends[req] ?: return
        val outcomes = synchronized(s.parts) {
            if (!delivered) s.parts.onSent(part, count, error)
            else report?.let { s.parts.onDelivery(part == count - 1, it, code) }.orEmpty()
        }
        for (r in outcomes) {
            val b = JSONObject().put("ok", r.state != "failed").put("state", r.state).put("stage", r.stage)
                .apply { r.error?.let { put("error", it) }; r.code?.let { put("code", it) } }
            s.c?.takeIf { it.isUp }?.send(Message(T.SMS_RESULT, b, re = s.id))
            if (r.state != "sent") sends.remove(req)
        }
        if (!delivered) bg { pollSms() }
    }

    private fun schedule(c: Connection, m: Message) {
        val list = app.scheduled.list()
        val err = Scheduled.invalid(m.b, System.currentTimeMillis()) ?: ScheduleRules.replaceRefused(list, m.b)
        if (err != null) { reply(c, m, T.SMS_SCHEDULED, app.scheduled.json().put("err", err)); return }
        app.scheduled.put(Scheduled.of(m.b))
        answerAll(c, m, T.SMS_SCHEDULED, app.scheduled.json())
    }

    /** Sends the scheduled texts whose time has come and marks the missed ones (ScheduledSmsReceiver). */
    @Synchronized
    fun sendDueScheduled() {
        val now = System.currentTimeMillis()
        val items = app.scheduled.list()
        for (s in ScheduleRules.missed(items, now)) app.scheduled.fail(s, Scheduled.MISSED)
        for (s in ScheduleRules.due(items, now)) {
            if (s.sub != null && !app.sims.isActive(s.sub)) { app.scheduled.fail(s, Scheduled.NO_SIM); continue }
            val err = send(null, null, s.to, s.body, s.sub)
            if (err == null) app.scheduled.remove(s.id) else app.scheduled.fail(s, err)
        }
        broadcast(Message(T.SMS_SCHEDULED, app.scheduled.json()))
        pollSms()
    }

    fun applySmsDelete(ids: List<Long>, thread: Long?): JSONObject {
        if (!ProviderDeletes.ALLOWED) return JSONObject().put("ok", false).put("ids", JSONArray()).put("err", ProviderDeletes.SMS_REFUSED)
        val asked = if (thread != null) app.sms.idsIn(thread) else ids
        val gone = app.sms.delete(asked)
        return JSONObject().put("ok", gone.size == asked.size).put("ids", JSONArray(gone)).apply { thread?.let { put("thread", it) } }
    }

    // ---- calls ----------------------------------------------------------------------------

    @Volatile private var callTop = -1L
    private fun callTop(): Long {
        if (callTop >= 0) return callTop
        var top = 0L
        while (true) top = app.callLog.since(top, ROWS).lastOrNull()?.id ?: break
        callTop = top
        return top
    }

    /** New call-log entries go to every link as calls.batch. */
    @Synchronized
    private fun pollCalls() {
        val rows = app.callLog.since(callTop(), ROWS)
        if (rows.isEmpty()) return
        callTop = rows.last().id
        val access = ContactsAccess.current(app, app.prefs)
        for (c in targets()) pages(c, T.CALLS_BATCH, rows.map { ContactsAccess.withoutName(it.json(), access) }, false)
    }

    fun applyCallsDelete(ids: List<Long>): JSONObject {
        if (!ProviderDeletes.ALLOWED) return JSONObject().put("ok", false).put("ids", JSONArray()).put("err", ProviderDeletes.CALLS_REFUSED)
        val gone = app.callLog.delete(ids)
        return JSONObject().put("ok", gone.size == ids.size).put("ids", JSONArray(gone))
    }

    /** The central whose link answered, took or dialed the call; cleared once no call is left. */
    @Volatile private var claimedKey: String? = null
    @Volatile private var owner: Connection? = null

    private fun claim(c: Connection) {
        c.lastAction = SystemClock.elapsedRealtime()
        if (claimedKey == c.peerHex) return
        claimedKey = c.peerHex
        bg { announceCalls() }
    }

    private fun owner(): Connection? =
        AudioOwner.announced(owner, targets(), { it.peerHex.orEmpty() }, claimedKey).also { owner = it }

    private fun callJson(info: CallInfo) = ContactsAccess.withoutName(info.json(), ContactsAccess.current(app, app.prefs))

    /** A call as [c] sees it: marked elsewhere, with where, while its audio is not with [c]. */
    private fun stateFor(c: Connection, o: JSONObject, owner: Connection?): JSONObject =
        if (!AudioOwner.elsewhere(o.optString("state"), owner, c, false)) o
        else JSONObject(o.toString()).put("elsewhere", true).put("where", AudioOwner.where(owner?.name, app.keys.deviceName()))

    private fun onCall(info: CallInfo) {
        val calls = CallRegistry.list()
        if (!AudioOwner.keepClaim(calls.map { it.state })) { claimedKey = null; owner = null }
        val o = callJson(info)
        val owner = owner()
        val ringing = info.state == "ringing" && info.dir == "in"
        for (c in targets()) c.sendUrgent(Message(T.CALL_STATE, stateFor(c, o, owner)))
        if (ringing) bg { for (c in targets()) if (c.transport.label != "memory") wake(c) }
        runCatching { RelioPush.call(app, info) }
        audio.callsChanged(info)
        if (info.state == "ended") bg { Thread.sleep(1500); pollCalls() }
        refresh()
    }

    private fun sendCallList(c: Connection, re: Int?) {
        val owner = owner()
        val items = JSONArray(CallRegistry.list().map { stateFor(c, callJson(it), owner) })
        testRing.listed()?.let { items.put(it) }
        c.send(Message(T.CALL_LIST, JSONObject().put("items", items), re = re))
    }

    /** Every link is told the live calls again; a paused central's links hear them ended. */
    private fun announceCalls() {
        val calls = CallRegistry.list().map(::callJson)
        val owner = owner()
        for (c in targets(wantsCalls = true)) for (o in calls) c.sendUrgent(Message(T.CALL_STATE,
            if (RelioPush.pausedKey(c.peerKey)) JSONObject(o.toString()).put("state", "ended") else stateFor(c, o, owner)))
    }

    /** The centrals that may ring changed (one paused). */
    fun ringTargetsChanged() {
        bg { announceCalls() }
        refresh()
    }

    private fun dial(c: Connection, b: JSONObject): JSONObject {
        val num = b.optString("num")
        val sub = if (b.has("sub")) b.optInt("sub") else null
        val rehearsal = dry(c)
        return EmergencyDial.dial(num, rehearsal, EmergencyDial.check(app),
            claim = { claim(c) }, keepOnPhone = { claimedKey = null },
            place = { CallRegistry.dial(app, num, sub, rehearsal, b.optBoolean("exact")) },
            paused = RelioPush.pausedKey(c.peerKey),
            needsTap = { runCatching { !app.sims.isDialer() }.getOrDefault(false) })
            // A dial that did not go out claims nothing.
            .also { if (!it.optBoolean("ok")) claimedKey = null }
    }

    /** Whether a call is going on, bridged or not. */
    fun callBusy(): Boolean = audio.running || CallRegistry.active().isNotEmpty()

    /** Whether the call is on this phone rather than carried to a central. */
    fun callOnPhone(): Boolean = AudioOwner.onPhone(owner(), audio.running, false)

    /** Whether this phone shows its own call screen and full-screen alert for the call. */
    fun showsCallScreen(): Boolean = AudioOwner.showsPhoneScreen(
        app.prefs.getBoolean("call_screen_bridged", true), owner(), false,
        AudioOwner.ringsOnlyOnClient(CallRegistry.list().map { it.state to it.dir }, targets().any { it.isUp },
            app.prefs.getBoolean("ring_here_bridged", false)))

    /** The in-call self-test of the call-audio methods; kept as [lastSelftest]. */
    fun selftest(): JSONObject? = audio.selftest()?.also { lastSelftest = it }

    // ---- lists, contacts, network, USSD ----------------------------------------------------

    /** lists.set: {what: block, num, on} or {what: mute, thread, on}; the lists after it, with where a block went. */
    fun applyListsSet(b: JSONObject): JSONObject {
        val on = b.optBoolean("on", true)
        val where = when (b.optString("what")) {
            "block" -> app.lists.setBlocked(b.optString("num"), on)
            "mute" -> { app.lists.setMuted(b.optLong("thread"), on); null }
            else -> "error"
        }
        return app.lists.json().apply { where?.let { put("where", it) } }
    }

    /** The lists changed on the phone: every link gets them. */
    fun listsChanged() = broadcast(Message(T.LISTS, app.lists.json()))

    private fun phones(a: JSONArray?) = (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }
        .map { Phone(it.optString("n"), it.optString("type", "mobile"), it.optString("label").ifEmpty { null }) }

    private fun contact(c: Connection, m: Message): JSONObject {
        val b = m.b
        val id = if (b.has("id")) b.optLong("id") else null
        ContactsAccess.refusal(ContactsAccess.current(app, app.prefs), id)?.let { return it }
        if (dry(c)) return JSONObject().put("ok", true).put("dry", true)
        val emails = b.optJSONArray("emails").let { a -> (0 until (a?.length() ?: 0)).map { a!!.optString(it) } }
        val phones = phones(b.optJSONArray("phones"))
        return when (m.t) {
            T.CONTACT_ADD -> app.contacts.add(b.optString("name"), phones, emails).let { JSONObject().put("ok", it > 0).put("id", it) }
            T.CONTACT_UPDATE -> app.contacts.update(id ?: -1L, b.optString("name"), phones, emails)
                .let { err -> JSONObject().put("ok", err == null).put("id", id).apply { err?.let { put("err", it) } } }
            else -> {
                app.contacts.setStarred(id ?: -1L, b.optBoolean("on", true))
                JSONObject().put("ok", true).put("id", id).put("starred", app.contacts.isStarred(id ?: -1L))
            }
        }
    }

    private fun netState(): JSONObject {
        helper.ensureRunning()?.let { return JSONObject().put("err", it).put("share", share.sharing) }
        return (helper.net() ?: JSONObject()).put("share", share.sharing)
    }

    private fun netSet(c: Connection, b: JSONObject): JSONObject {
        val on = b.optBoolean("on")
        val what = TestGuards.netSwitch(T.NET_SET, dry(c), b.optString("what"))
            ?: return netState().put("err", "not allowed")
        val err = when (what) {
            "share" -> {
                app.prefs.edit().putBoolean("share_vpn", on).apply()
                share.sharing = on; share.refresh(); null
            }
            "airplane" -> helper.ensureRunning() ?: setAirplane(on)?.optString("err")?.ifEmpty { null }
            else -> helper.ensureRunning() ?: helper.net(what, on, if (b.has("sub")) b.optInt("sub") else null)?.optString("err")?.ifEmpty { null }
        }
        bg { pushStatus() }
        // Sharing needs no helper, so a helper that is not running is no error of its switch.
        return netState().apply { if (what == "share") remove("err"); err?.let { put("err", it) } }
    }

    /** Airplane mode through the shell helper; the helper's answer. */
    fun setAirplane(on: Boolean): JSONObject? = helper.net("airplane", on).also { bg { pushStatus() } }

    private val ussdBusy = AtomicBoolean(false)
    @Volatile private var ussdMenu = false
    /** Whether the open menu was dialled through the accessibility reader rather than over adb. */
    @Volatile private var ussdByReader = false
    private val dialer by lazy { UssdDialer(app) }
    /** The reader's side of a dialled menu; made here, it is the [UssdBridge.current] that the reader hands dialogs to. */
    private val bridge = UssdBridge(app)

    /** Whether a carrier code is being answered or its menu is open. */
    fun ussdGoing(): Boolean = ussdBusy.get() || ussdMenu

    /**
     * A carrier code: Android's USSD API, or once the SIM refused it twice the phone's own dialer, a menu
     * ([UssdPath]) read through the accessibility reader, other codes over adb.
     */
    private fun ussd(code: String, sub: Int?): JSONObject {
        if (!ussdBusy.compareAndSet(false, true)) return UssdPath.error(UssdPath.ERR_BUSY)
        try {
            val adb = app.prefs.getBoolean("adb_paired", false)
            val reader = bridge.readerEnabled()
            val refused = app.prefs.getInt(UssdRoute.key(sub), 0)
            if (UssdRoute.dial(refused, adb || reader)) {
                val way = UssdPath.choose(code, reader, bridge.locked())
                if (way == UssdPath.Way.NEEDS_UNLOCK && !adb) return UssdPath.error(UssdPath.ERR_NEEDS_UNLOCK)
                if (way == UssdPath.Way.READER || adb) {
                    ussdByReader = way == UssdPath.Way.READER
                    return (if (ussdByReader) bridge.dial(code, sub) else dialer.dial(code, sub)).also { ussdMenu = it.optBoolean("session") }
                }
            }
            val r = Ussd(app).send(code, sub)
            val count = UssdRoute.after(refused, r)
            app.prefs.edit().putInt(UssdRoute.key(sub), count).apply()
            if (r.optString("err") == UssdRoute.REFUSED) r.put("err", UssdRoute.refusedNote(count, adb || reader))
            return r
        } finally {
            ussdBusy.set(false)
        }
    }

    private fun ussdReply(text: String): JSONObject {
        if (!ussdMenu) return UssdPath.error(UssdPath.ERR_NO_MENU)
        if (!ussdBusy.compareAndSet(false, true)) return UssdPath.error(UssdPath.ERR_BUSY)
        try {
            return (if (ussdByReader) bridge.reply(text) else dialer.reply(text)).also { ussdMenu = it.optBoolean("session") }
        } finally {
            ussdBusy.set(false)
        }
    }

    private fun unpair(c: Connection, m: Message) {
        val key = c.peerKey ?: return
        LinkLog.add("unpaired by ${c.name}")
        app.keys.removeCentral(key)
        RelioForget.forgotten(app, key)
        centralAddresses.retain(app.keys.centrals().map { hex(it.key) }.toSet())
        reply(c, m, T.UNPAIR, JSONObject().put("ok", true))
        // A close drops what is still queued: the sessions close once the answer has gone out.
        timer.schedule({ closeSessions(key, "unpaired") }, 500, TimeUnit.MILLISECONDS)
        refresh()
    }

    // ---- status ---------------------------------------------------------------------------

    /** The phone's state as the central shows it. */
    fun statusJson(): JSONObject = app.sims.status(runCatching { helper.state() }.getOrElse { JSONObject() })
        .put("version", HubBuild.VERSION_NAME)
        .put("contacts", ContactsAccess.current(app, app.prefs).json())
        .put("share", share.sharing)
        .put("finding", finder.active)
        .put("ringer", ringer.mode())
        .put(CallWatch.STATUS_KEY, CallWatch.watching())
        .put(CallWatch.STATUS_ON_KEY, CallWatch.enabled(app))
        .put(Ext.CAPS, extensions.capsJson())
        .apply {
            testRing.status()?.let { put("testRing", it) }
            runCatching { Updater.get(app, "Relio").report() }.getOrNull()?.let { put(UpdatePolicy.STATUS_KEY, UpdatePolicy.json(it)) }
        }

    /** The status for one link, with its extensions' statuses and its lines. */
    private fun statusFor(c: Connection): JSONObject = statusJson().apply {
        links[c]?.let { extensions.statusFor(it) }?.let { ext -> RelioPush.decorate(ext, c.peerKey); put(Ext.STATUS, ext) }
        put("lines", linkLines(c.peerKey).wire())
    }

    /** Sends the status to every link. */
    fun pushStatus() { for (c in targets()) c.send(Message(T.STATUS, statusFor(c))) }

    // ---- keeping the links ----------------------------------------------------------------

    @Volatile private var pulseSoonUntil = 0L
    private var lastPulse = 0L
    private var lastUnlinkedWake = 0L
    private val heldLe = HashSet<String>()
    private val tuned = HashSet<String>()

    /**
     * Every few seconds: the keep-alive tick of the prerequisites, the peripheral's health, idle links, the LE
     * links held and pulsed, and wakes.
     */
    private fun tick() {
        GatewayPrereqsLive.tick(app, callBusy())
        val now = SystemClock.elapsedRealtime()
        opening.removeAll { it.isClosed }
        val up = lineBook.sessions().filter { it.isUp }
        val service = LinkService.running
        service?.watchPeripheral(up.isNotEmpty())
        for (c in up) if (c.transport.label != "memory") {
            val sinceWake = c.wokeAt.takeIf { it > c.lastRx }?.let { now - it }
            when (LinkPolicy.idle(now - c.lastRx, sinceWake)) {
                LinkPolicy.Idle.WAKE -> wake(c)
                LinkPolicy.Idle.CLOSE -> c.close("no answer to a wake")
                LinkPolicy.Idle.KEEP -> {}
            }
        }
        val p = service?.peripheral ?: return
        val ble = up.filter { it.transport.label != "wifi" && TestGuards.holdsLe(it.transport.label, it.kind,
            BluetoothAdapter.checkBluetoothAddress(it.transport.address)) }.map { it.transport.address }.toSet()
        for (a in ble - heldLe) p.holdLe(a)
        for (a in heldLe - ble) p.releaseLe(a)
        heldLe.clear(); heldLe += ble
        val owner = owner()
        val states = CallRegistry.list().map { it.state }
        val high = up.filter { it.transport.address in ble && LinkRadio.wantsHigh(audio.running && audio.target === it,
            owner === it, owner != null, states) }.map { it.transport.address }.toSet()
        for (a in high - tuned) p.tune(a, true)
        for (a in tuned - high) p.untune(a)
        tuned.clear(); tuned += high
        p.setSlowAdvertising(!LinkRadio.fastAdvertising(audio.running && audio.target?.isUp == true,
            app.keys.isPaired() && up.all { it.transport.label == "memory" }))
        if (!app.keys.isPaired()) return
        val bonded = runCatching {
            app.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices?.map { it.address }?.toSet()
        }.getOrNull().orEmpty()
        val linked = up.filter { it.transport.label != "memory" }
        val every = if (now < pulseSoonUntil) LinkPolicy.PULSE_SOON_EVERY_S else LinkPolicy.PULSE_EVERY_S
        if (now - lastPulse >= every * 1000) {
            lastPulse = now
            val addrs = centralAddresses.pulseTargets(System.currentTimeMillis(),
                linked.mapNotNull { it.peerHex }.toSet(), linked.map { it.transport.address }.toSet(), bonded)
            for (a in addrs) p.pulseLe(a)
        }
        if (linked.isEmpty() && LinkPolicy.wakeUnlinked(now - lastUnlinkedWake)) {
            lastUnlinkedWake = now
            LinkLog.add("wake unlinked: ${p.wakeUnlinked()}")
        }
        p.renewForHeldLink(linked.map { it.transport.address }.toSet(), bonded)
    }

    /**
     * The call-audio bridge between the phone's call and a linked central: the helper's downlink
     * goes to the central encoded on its audio channel, the central's frames come back decoded
     * into the helper's uplink. A link drop holds the call for the grace period ([CallLinkHold]),
     * a restart takes a checkpointed bridge up again ([CallBridgeRestore]) and the watchdogs of
     * [CallMediaWatch] repair what stalls. Control runs on one thread; the frames run on the
     * helper's and the link's threads.
     */
    inner class AudioSession {
        val am: AudioManager by lazy { app.getSystemService(AudioManager::class.java)!! }

        /** Whether call audio is being bridged now. */
        @Volatile var running = false
            private set
        /** The link that carries the call audio. */
        @Volatile var target: Connection? = null
            private set

        // Figures since the last resetStats, read by the debug commands.
        @Volatile var downFrames = 0L
            private set
        @Volatile var upFrames = 0L
            private set
        @Volatile var encodeNanos = 0L
            private set
        @Volatile var decodeNanos = 0L
            private set
        /** Round trips of frames a loopback central sends straight back. */
        @Volatile var echoNanos = 0L
            private set
        @Volatile var echoCount = 0
            private set
        /** Uplink frames missing in the central's count. */
        @Volatile var upLost = 0L
            private set
        /** The app's figures of the last bridged call. */
        @Volatile var lastTiming: JSONObject? = null
            private set

        /** Diagnostic snapshots taken at the end of the last bridged calls. */
        val diag = Snapshots()

        private val work = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "hub-audio").apply { isDaemon = true } }
        @Volatile private var ticking: ScheduledFuture<*>? = null
        private val hold = CallLinkHold()
        private val watch = CallMediaWatch()
        @Volatile private var restore: CallBridgeRestore? = null
        private val clientCodecs = ClientCodecs()
        private val emergency by lazy { EmergencyDial.check(app) }
        private val callNet = CallNetworkWatch(app) { LinkLog.add(it) }
        private val holds: CallLinkHold.Log by lazy {
            runCatching<CallLinkHold.Log> { CallHoldsDatabase(RelioDb.get(app)) }.getOrElse { CallLinkHold.Memory() } }
        private val watchLog: CallMediaWatch.Log by lazy {
            runCatching<CallMediaWatch.Log> { CallMediaWatchDatabase(RelioDb.get(app)) }.getOrElse { CallMediaWatch.Memory() } }
        private val meters by lazy { runCatching { CallAudioMeterDatabase(RelioDb.get(app)) }.getOrNull() }
        private val checkpoints: CallBridgeCheckpoint.Store by lazy {
            runCatching<CallBridgeCheckpoint.Store> { CallBridgeDatabase(RelioDb.get(app)) }.getOrElse { CallBridgeCheckpoint.Memory() } }

        // The bridge now: its codec, the helper's start and what its reports said.
        @Volatile private var codec = "pcmu"
        @Volatile private var rate = 8000
        @Volatile private var encoder: OpusCodec? = null
        @Volatile private var decoder: OpusCodec? = null
        private var tone: CallTone.Processor? = null
        @Volatile private var toneWanted = CallTone.Preset.DEFAULT
        @Volatile private var meter: CallLinkMeter? = null
        private var net: RelioCallVerdicts.Net? = null
        private var downSeq = 0
        @Volatile private var upSeq = -1
        private val sentNs = LongArray(1024)
        private var seqKey: String? = null
        private var startedAt = 0L
        private var startedWall = 0L
        private var audioStartAt = 0L
        private var activeSince = 0L
        @Volatile private var lastDownAt = 0L
        @Volatile private var lastUpAt = 0L
        private var helperStartedAt = 0L
        private var startedGen = -1
        private var stoppedGen = -1
        private var pathsOpenAt = 0L
        private var seenInfo: JSONObject? = null
        private var seenUplink: JSONObject? = null
        private var seenMic: JSONObject? = null
        private var infoAt = 0L
        private var firstInfo = true
        private var captureLocked = false
        private var captureLockedAt = 0L
        private var told: Boolean? = null
        private var uplinkOnAt = 0L
        private var restarts = 0
        private var captureNoneTold = false
        private val repairs = HashMap<String, Int>()
        private var lostWall = 0L
        private var lastCheckpoint = 0L
        private var mutedByUs = false
        private var helperUp = true
        private var helperLostAt = 0L
        @Volatile private var kicking = false
        @Volatile private var localAt = 0L
        /** The live calls seen, and whether each was bridged. */
        private val seen = HashMap<String, Boolean>()
        private var adopted = false
        private val downHook: (ShortArray) -> Unit = { down(it) }

        /** Waiting for this central to come back: a held call, or one taken up after a restart. */
        val waitingFor: String? get() = hold.waitingFor ?: restore?.let { it.checkpoint.client ?: "the central" }

        /** Whether a bridge from before RELIO restarted is being taken up. */
        val restoring: Boolean get() = restore != null

        /** call.take and the audio.* messages of [c]. */
        fun onMessage(c: Connection, m: Message) = soon {
            when (m.t) {
                // The central takes the call's audio: it owns the call from now on.
                T.CALL_TAKE, T.AUDIO_START -> {
                    if (m.t == T.AUDIO_START) claim(c)
                    this@Hub.owner = c
                    bg { announceCalls() }
                    if (m.t == T.AUDIO_START) { upSeq = -1; meter?.upRestart() }
                    if (running && target === c) announce(c)
                }
                // The central lets the audio go: the call stays on the phone.
                T.AUDIO_STOP -> if (claimedKey == c.peerHex) {
                    claimedKey = null
                    this@Hub.owner = null
                    bg { announceCalls() }
                }
                T.AUDIO_SET -> CallGrace.fromWire(m.b)?.let {
                    if (CallGrace.adoptFromClient(app.prefs, it)) LinkLog.add("call audio: grace of $it s taken from ${c.name}")
                }
                CallMediaWatch.RESYNC -> target?.takeIf { it === c }?.let { t ->
                    val now = SystemClock.elapsedRealtime()
                    val stream = if (m.b.has("stream")) m.b.optBoolean("stream") else null
                    for (e in watch.clientResync(input(now, t), m.b.optInt("attempt", 1), stream, m.b.optLong("ms", -1L),
                            t.lastAudioWrittenAt)) act(e, now)
                }
            }
            reconcile()
        }

        /** One audio frame (channel 1) from [c]: decoded into the helper's uplink. */
        fun onFrame(c: Connection, payload: ByteArray) {
            if (!running || c !== target) return
            val f = AudioFrame.parse(payload) ?: return
            val nowNs = System.nanoTime()
            lastUpAt = SystemClock.elapsedRealtime()
            val m = meter
            val prev = upSeq
            val step = (f.seq - prev) and 0xFFFF
            if (prev >= 0 && f.seq == 0 && step > 0x8000) m?.upRestart()
            else if (prev >= 0 && (step == 0 || step > 0x8000)) { m?.upDropped(nowNs); return }
            val missing = if (prev >= 0 && f.seq != 0) CallLinkMeter.missing(step) else 0
            upLost += missing
            m?.upFrame(nowNs, missing)
            upSeq = f.seq
            val t0 = System.nanoTime()
            val pcm = if (f.codec == AudioFrame.OPUS) (decoder ?: OpusCodec(complexity = COMPLEXITY).also { decoder = it }).decode(f.payload)
                else G711.decode(f.payload)
            decodeNanos += System.nanoTime() - t0
            upFrames++
            helper.up(pcm)
            // A loopback central sends each frame straight back under the same number.
            if (c.transport.label == "memory") {
                val sent = sentNs[f.seq and (sentNs.size - 1)]
                val took = System.nanoTime() - sent
                if (sent > 0 && took < 1_000_000_000L) { echoNanos += took; echoCount++ }
            }
        }

        /** A call changed state. */
        fun callsChanged(info: CallInfo) = soon {
            // A call Android alone carried may be asked about once it ends.
            if (info.state == "ended" && seen.remove(info.cid) == false && info.since != null)
                runCatching { RelioCallFeedback.androidCallEnded(app, System.currentTimeMillis() - info.since) }
            reconcile()
        }

        /** [c] went down. */
        fun linkClosed(c: Connection) = soon {
            if (c === target) lostWall = System.currentTimeMillis()
            reconcile()
        }

        /** The standby [to] carries for its central now, in place of [from]. */
        fun moved(from: Connection?, to: Connection) = soon { if (running && target === from) retarget(to) }

        /** Tries the call-audio methods in the live call; null without a call. */
        fun selftest(): JSONObject? {
            if (!CallRegistry.hasActiveCall()) return null
            helper.ensureRunning()?.let { return JSONObject().put("methods", JSONArray()).put("err", it) }
            val n = verdictNet()
            val r = helper.request("selftest", 45L, JSONObject().put("rate", if (running) rate else 16000)
                .put("mic", mic.wire).put("memory", MicPath.memoryJson(redirectMemory())))
                ?: return JSONObject().put("methods", JSONArray()).put("err", "the helper did not answer")
            for ((mode, v) in MicPath.memoryOf(r.optJSONObject("redirect")))
                runCatching { RelioCallVerdicts.get(app).rememberRedirect(n.key, mode, v, CallAudioVerdicts.SELF_TEST, n.rat) }
            return r
        }

        /** The owner acted on the call on the phone itself (ended, declined, took it). */
        fun localAction() {
            localAt = SystemClock.elapsedRealtime()
            reconcileSoon()
        }

        /** Runs the control step soon, off the caller's thread. */
        fun reconcileSoon() = soon { reconcile() }

        // ---- settings -----------------------------------------------------------------------

        /** The phone mic setting for bridged calls. */
        val mic: MicPath.Setting
            get() = MicPath.Setting.of(app.prefs.getString(MIC, null),
                if (app.prefs.contains(MIC_MUTE)) app.prefs.getBoolean(MIC_MUTE, false) else null)

        /** Whether the phone mic is muted during bridged calls (the mute and auto settings). */
        var micSetting: Boolean
            get() = mic != MicPath.Setting.OPEN
            set(v) { if (v != micSetting) setMic(if (v) MicPath.Setting.MUTE else MicPath.Setting.OPEN) }

        /** Stores the mic setting; with [now] a bridged call takes it at once. */
        fun setMic(s: MicPath.Setting, now: Boolean = true) {
            app.prefs.edit().putString(MIC, s.wire).remove(MIC_MUTE).apply()
            LinkLog.add("call audio: phone mic setting ${s.wire}")
            if (now) soon { if (running) startHelper() }
        }

        /** What the mic mute did on this line before. */
        fun memory(): LocalMutes.Memory? =
            runCatching { RelioCallVerdicts.get(app).muteMemory(verdictNet().key) }.getOrNull()

        /** What each redirect mode did on this line before. */
        fun redirectMemory(): Map<MicPath.Redirect, MicPath.Verdict> =
            runCatching { RelioCallVerdicts.get(app).redirectMemory(verdictNet().key) }.getOrDefault(emptyMap())

        /** The injection the helper's last start report names; null when none opened. */
        private fun lastInject(): String? = helper.lastInfo?.optString("inject")?.takeIf { it.isNotEmpty() && it != "null" }

        /** Why the automatic mic setting leaves the mic where it does on the last route; null when nothing stands out. */
        fun micWhy(): String? = runCatching {
            val route = lastInject() ?: return null
            CallSoundMethods.autoPick(app, verdictNet(), route)?.why?.wire
        }.getOrNull()

        /** Keeps what the helper's last mic and uplink reports showed of this line's mutes and redirect modes. */
        fun micLearned() {
            val n = verdictNet()
            val v = RelioCallVerdicts.get(app)
            helper.lastUplink?.takeIf { it.optBoolean("micMuted") || it.optBoolean("unmuted") }?.let { u ->
                when {
                    u.optBoolean("unmuted") -> LocalMutes.Memory.BREAKS_UPLINK
                    u.optString("state") == "ok" && u.optBoolean("checked") -> LocalMutes.Memory.OK
                    u.optString("state") == "unverified" -> LocalMutes.Memory.UNVERIFIED
                    else -> null
                }?.let {
                    if (v.rememberMute(n.key, it, CallAudioVerdicts.IN_CALL, n.rat)) LinkLog.add("call audio: mic mute on ${n.key.label}: ${it.wire}")
                    // The route's evidence of its mute: the check passed, or the mute broke the uplink.
                    val route = lastInject().orEmpty()
                    val layer = if (u.optBoolean("vendorMicMute")) MethodEvidence.VENDOR_MUTE
                        else if (u.optBoolean("telecomMicMute")) MethodEvidence.TELECOM_MUTE else CallSoundMethods.mutedIs()
                    if (it == LocalMutes.Memory.OK) CallSoundMethods.recordCheckOk(app, n, route, startedWall, layer)
                    if (it == LocalMutes.Memory.BREAKS_UPLINK) CallSoundMethods.recordMuteBreaks(app, n, route, startedWall, layer)
                }
            }
            helper.lastMic?.let { m ->
                val mode = MicPath.Redirect.of(m.optString("mode")) ?: return@let
                val verdict = MicPath.Verdict.of(m.optString("verdict")) ?: return@let
                v.rememberRedirect(n.key, mode, verdict, CallAudioVerdicts.IN_CALL, n.rat,
                    m.optString("evidence").ifEmpty { null }, startedWall)
            }
            bg { pushStatus() }
            refresh()
        }

        /** Keeps what a start report shows of its routes: the evidence rows, with their log lines, and the never-played memory. */
        private fun routeEvidence(info: JSONObject) = runCatching {
            val n = verdictNet()
            CallSoundMethods.recordStartInfo(app, n, info, startedWall).forEach { LinkLog.add(it) }
            val v = RelioCallVerdicts.get(app)
            for ((route, outcome) in MethodEvidence.fromStartInfo(info)) when (outcome) {
                MethodEvidence.Outcome.NEVER_PLAYED -> v.rememberInjectNeverPlayed(n.key, route, n.rat, startedWall)
                MethodEvidence.Outcome.PLAYED_CALL -> v.forgetInjectNeverPlayed(n.key, route)
                else -> {}
            }
        }

        /** The network of the live call (or of the line when there is none), as the verdicts are keyed. */
        fun verdictNet(): RelioCallVerdicts.Net =
            RelioCallVerdicts.netOf(app, CallRegistry.active().firstOrNull()?.telecom) { app.sims.subFor(it) }

        fun allVerdicts(): List<CallAudioVerdicts.Row> = RelioCallVerdicts.get(app).all()

        /** What the phone's receive audio rests on: its own evidence, a line test or the family default. */
        fun audioBasis(): AudioBasis.Basis {
            val fp = verdictNet().key.fingerprint
            val ok = CallSoundMethods.store(app).all().filter { it.fingerprint == fp && it.outcome.sign == MethodEvidence.Sign.POSITIVE }
            return AudioBasis.of(ok.filter { it.source != AudioBasis.LINE_TEST }.map { it.source }.distinct(),
                CallAudio.family != AudioFamily.OTHER,
                ok.filter { it.source == AudioBasis.LINE_TEST }.maxOfOrNull { it.strength } ?: 0)
        }

        fun graceSeconds(): Int = CallGrace.seconds(app.prefs)

        /** Whether every live call is on the test line. */
        fun onlyTestLine(): Boolean =
            CallRegistry.active().let { calls -> calls.isNotEmpty() && calls.all { CallRegistry.isTestCall(app, it.cid) } }

        fun recentHolds(n: Int): List<CallLinkHold.Episode> = runCatching { holds.recent(n) }.getOrDefault(emptyList())

        fun recentWatch(n: Int): List<Pair<Long, CallMediaWatch.Event>> = runCatching { watchLog.recent(n) }.getOrDefault(emptyList())

        fun recentMeters(n: Int, withDetail: Boolean = false): List<CallAudioMeterDatabase.Row> =
            runCatching { meters?.recent(n, withDetail) }.getOrNull().orEmpty()

        /** Whether it bridges, the helper's state and the path of its last start. */
        fun helperStatus(): String {
            val state = runCatching { helper.state().optString("state") }.getOrNull()
            val info = helper.lastInfo
            return (if (running) "bridging" else "not bridging") + ", helper ${state?.ifEmpty { null } ?: "unknown"}" +
                (info?.let { "; " + CallAudioReport.pathLine(it, micSetting, memory(),
                    LocalMutes.canMute(CallAudio.silence, it.optString("inject"))) } ?: "")
        }

        fun resetStats() {
            downFrames = 0; upFrames = 0; encodeNanos = 0; decodeNanos = 0; echoNanos = 0; echoCount = 0; upLost = 0
        }

        // ---- control ------------------------------------------------------------------------

        private fun soon(block: () -> Unit) {
            work.execute { runCatching(block).onFailure { Log.w(TAG, "call audio", it) } }
        }

        /** Ticks the control step every second while a call, a hold or a restore needs it. */
        private fun tickWhile(on: Boolean) {
            if (on && ticking == null) ticking = work.scheduleWithFixedDelay({
                runCatching { reconcile() }.onFailure { Log.w(TAG, "call audio", it) } }, 1, 1, TimeUnit.SECONDS)
            else if (!on) { ticking?.cancel(false); ticking = null }
        }

        /** One control step: the hold, then start, stop, move or check the bridge. */
        private fun reconcile() {
            val now = SystemClock.elapsedRealtime()
            val calls = CallRegistry.list().filter { it.state != "ended" }
            val live = calls.map { it.cid }.toSet()
            for (cid in live) seen[cid] = seen[cid] == true || running
            if (!adopted) { adopted = true; adopt() }
            restore?.let { r -> if (!restoreStep(r, now, live)) { tickWhile(true); return } }
            val o = owner()
            val t = target
            val want = o != null && o.isUp && CallRegistry.wantsAudio()
            val d = hold.step(CallLinkHold.Input(
                now = now, wall = System.currentTimeMillis(), running = running,
                targetUp = t?.isUp == true, ownerUp = o?.isUp == true, wantsAudio = CallRegistry.wantsAudio(),
                paused = RelioPush.pausedKey((t ?: o)?.peerKey), blocked = false, graceSeconds = graceSeconds(),
                client = (t ?: o)?.name, live = live,
                emergency = calls.filter { EmergencyDial.isEmergency(it.num, emergency) }.map { it.cid }.toSet(),
                localAt = localAt, claimLost = claimedKey.let { k -> k != null && carriers.none { it.isUp && it.peerHex == k } },
                clientClaimAt = maxOf(t?.lastAction ?: 0L, o?.lastAction ?: 0L)))
            if (d.began) LinkLog.add("call audio: the link to ${(t ?: o)?.name ?: "the central"} is gone: " +
                "the call waits up to ${graceSeconds()} s for it")
            d.episode?.let { ep ->
                runCatching { holds.add(ep) }
                LinkLog.add("call audio: link-loss wait ${ep.outcome.wire} after ${ep.durationMs} ms" +
                    if (ep.callsEnded > 0) " (${ep.callsEnded} call(s) ended)" else "")
            }
            for (cid in d.toEnd) CallRegistry.end(cid)
            when (AudioControlPlan.choose(d.step, d.keepsBridge, want, running, o != null, o === t)) {
                AudioControlPlan.Action.TAKE_HERE -> {
                    if (running) stop("taken on the phone")
                    claimedKey = null
                    this@Hub.owner = null
                    bg { announceCalls() }
                }
                AudioControlPlan.Action.START -> start(o!!)
                AudioControlPlan.Action.STOP -> stop(if (calls.isEmpty()) "the call ended" else "the central let it go")
                AudioControlPlan.Action.RETARGET -> retarget(o!!)
                AudioControlPlan.Action.KEEP_BRIDGE, AudioControlPlan.Action.CHECK -> check(now)
                AudioControlPlan.Action.KEEP_UNBRIDGED, AudioControlPlan.Action.NONE -> {}
            }
            guardMic(now)
            tickWhile(running || restore != null || calls.isNotEmpty() || hold.holding || hold.ending)
        }

        private fun start(c: Connection, codecHint: String? = null) {
            val now = SystemClock.elapsedRealtime()
            clientCodecs.remember(c.peerHex, c.codecs)
            val want = codecHint ?: pick(c.codecs)
            if (!AudioOwner.keepsSequence(seqKey, c.peerHex.orEmpty(), codec, rate, want, rateOf(want))) downSeq = 0
            seqKey = c.peerHex
            setCodec(want)
            tone = null
            toneWanted = CallTone.Preset.of(app.prefs.getString(CallTone.KEY, null))
            meter = CallLinkMeter(System.nanoTime())
            net = verdictNet()
            upSeq = -1; told = null; uplinkOnAt = 0; restarts = 0; captureNoneTold = false; repairs.clear()
            activeSince = 0; lastDownAt = 0; lastUpAt = 0; lostWall = 0
            watch.reset()
            startedAt = now; startedWall = System.currentTimeMillis()
            target = c
            running = true
            announce(c)
            startHelper()
            callNet.start(CallRegistry.list().firstOrNull { it.state != "ended" }?.sub)
            checkpoint(now)
            LinkLog.add("call audio: bridged to ${c.name} over ${c.transport.label} ($codec, $rate Hz)")
            refresh()
            bg { pushStatus() }
        }

        /** The bridge goes on with [c], another line of the same central or a newly claimed one. */
        private fun retarget(c: Connection) {
            val old = target
            if (old != null && old !== c && old.isUp) old.sendUrgent(Message(T.AUDIO_STOP, JSONObject().put("why", "moved")))
            clientCodecs.remember(c.peerHex, c.codecs)
            val want = pick(c.codecs)
            if (!AudioOwner.keepsSequence(seqKey, c.peerHex.orEmpty(), codec, rate, want, rateOf(want))) downSeq = 0
            seqKey = c.peerHex
            val helperRate = rate
            setCodec(want)
            upSeq = -1; told = null; lostWall = 0
            target = c
            announce(c)
            if (rate != helperRate) startHelper()
            checkpoint(SystemClock.elapsedRealtime())
            LinkLog.add("call audio: now with ${c.name} over ${c.transport.label}")
            refresh()
        }

        private fun stop(why: String) {
            val now = SystemClock.elapsedRealtime()
            val t = target
            running = false
            target = null
            if (t?.isUp == true) t.sendUrgent(Message(T.AUDIO_STOP, JSONObject().put("why", why)))
            val ours = helper.onDown === downHook
            val before = helper.lastStats
            // The helper's audio of this generation is stopped here: no orphan stop follows to replace its final figures.
            if (ours) { helper.onDown = null; stoppedGen = helper.generation; runCatching { helper.stop() } }
            callNet.stop()
            runCatching { checkpoints.clear() }
            val link = meter?.json() ?: JSONObject()
            val timing = JSONObject().put("codec", codec).put("rate", rate).put("durationMs", now - startedAt)
                .put("downFrames", downFrames).put("upFrames", upFrames).put("upLost", upLost)
                .put("encodeMs", encodeNanos / maxOf(1L, downFrames) / 1e6).put("decodeMs", decodeNanos / maxOf(1L, upFrames) / 1e6)
                .put("link", link.optJSONObject("totals")).put("queue", t?.audioDelay?.json())
                .put("repairs", JSONObject(repairs.toMap()))
            lastTiming = timing
            LinkLog.add("call audio: stopped ($why) after ${(now - startedAt) / 1000} s: $timing")
            val call = RelioCallFeedback.Call(CallSoundReport.newId(), net, helper.lastInfo, now - startedAt, startedWall,
                emptyMap(), emptyList(), link.optJSONObject("totals")?.optLong("downSent") ?: 0L,
                link.optJSONObject("totals")?.optLong("upFrames") ?: 0L, link.optJSONObject("totals")?.optLong("upMissing") ?: 0L,
                HashMap(repairs).apply { putAll(helper.pathEvents) })
            val dead = watch.downGaveUp
            val lost = helperLostAt in startedAt..now
            val pathTimes = helper.pathTimes.toList()
            bg { afterCall(t, call, link, before, ours, dead, lost, pathTimes) }
            encoder = null; decoder = null; meter = null; tone = null
            refresh()
            bg { pushStatus() }
        }

        /** After a bridged call: its meters, the central's figures, the report, the question and a snapshot. */
        private fun afterCall(t: Connection?, call: RelioCallFeedback.Call, link: JSONObject, before: JSONObject?,
                              ours: Boolean, dead: Boolean, lost: Boolean, pathTimes: List<Long>) {
            // The helper's final figures come in after its stop.
            val until = SystemClock.elapsedRealtime() + 2000
            while (ours && helper.lastStats === before && SystemClock.elapsedRealtime() < until) Thread.sleep(50)
            val stats = helper.lastStats.takeIf { ours && it !== before }
            val summary = CallAudioMeterReport.summary(stats, stats, link)
            CallAudioMeterReport.lines(stats, stats, link).forEach { LinkLog.add(it) }
            stats?.let { s ->
                CallAudioReport.silentIphone(s)?.let { LinkLog.add(it) }
                CallAudioReport.silentFarEnd(s, call.downFrames)?.let { LinkLog.add(it) }
            }
            runCatching { meters?.add(CallAudioMeterDatabase.Row(call.callStartedAt, call.connectedMs, summary,
                CallAudioMeterReport.detail(stats, stats, link))) }
            val plan = call.net?.let { n -> CallSoundMethods.plan(app, n, app.prefs.getString("inject", "auto") ?: "auto",
                helper.hello?.optJSONObject("caps")) }
            val feedback = RelioCallFeedback.afterBridgedCall(app, RelioCallFeedback.Call(call.case, call.net, call.info,
                call.connectedMs, call.callStartedAt, plan?.classes ?: emptyMap(), call.adaptive, call.downFrames,
                call.upFrames, call.upLost, call.pathEvents), stats, stats, link)
            if (t?.isUp == true) t.send(Message(T.AUDIO_STATS, CallAudioMeterReport.audioStatsBody(summary, stats)
                .apply { feedback?.let { put("feedback", it) } }))
            runCatching {
                val n = call.net
                RelioCallReports.afterCall(app, CallSoundReport.Call(n?.key?.domain ?: "unknown", n?.rat.orEmpty(),
                    call.connectedMs, stats, stats, call.info, link, audioBasis().wire,
                    allVerdicts().filter { it.key == n?.key?.wire }, call.pathEvents), call.case)
            }
            call.case?.let { RelioDiagBundles.callEnded(app, it, call.callStartedAt, call.pathEvents, stats, link, lost, call.info, pathTimes) }
            helper.request("diag", 20L, JSONObject().put("case", call.case))
                ?.let { diag.add(if (dead) "dead-down" else "call-end", it) }
        }

        /** Tells [c] the call's audio comes: codec, rate and grace. */
        private fun announce(c: Connection) {
            audioStartAt = SystemClock.elapsedRealtime()
            c.sendUrgent(Message(T.AUDIO_START, CallGrace.put(JSONObject().put("codec", codec).put("rate", rate), graceSeconds())))
        }

        private fun setCodec(want: String) {
            codec = want
            rate = rateOf(want)
            encoder = if (want == OPUS) OpusCodec(complexity = COMPLEXITY) else null
            decoder = if (want == OPUS) OpusCodec(complexity = COMPLEXITY) else null
        }

        /** Starts the helper's call audio for this bridge; a missing helper is kicked by the watchdog, a test keeps it. */
        private fun startHelper() {
            if (!helper.connected || helper.onDown.let { it != null && it !== downHook }) return
            val n = verdictNet()
            val memory = memory()
            val pin = app.prefs.getString("inject", "auto") ?: "auto"
            val route = runCatching { CallSoundMethods.firstInRealCalls(app, n, pin, helper.hello?.optJSONObject("caps"), mic) }
                .getOrNull() ?: pin
            seenInfo = helper.lastInfo
            // The new start's first reports are judged with no earlier one (the bridge drops the last start's).
            seenUplink = null; seenMic = null
            helper.onDown = downHook
            helper.start(rate, "auto", route, app.prefs.getInt("inject_ms", 40), false, mic.wire,
                LocalMutes.wantMicMute(micSetting, memory), LocalMutes.wantCheck(memory), MicPath.memoryJson(redirectMemory()), memory?.wire, false,
                micLayers = CallSoundMethods.micLayers(app, n), domainKnown = n.domainKnown,
                later = runCatching { RelioCallVerdicts.get(app).injectLater(n.key) }.getOrDefault(emptyList()),
                laterConfirmed = runCatching { RelioCallVerdicts.get(app).injectLaterConfirmed(n.key) }.getOrDefault(emptyList()))
            startedGen = helper.generation
            helperStartedAt = SystemClock.elapsedRealtime()
            pathsOpenAt = 0; firstInfo = true; captureLocked = false
        }

        /** One downlink frame from the helper: shaped, encoded and sent to the target. */
        private fun down(pcm: ShortArray) {
            val t = target ?: return
            if (!running) return
            val nowNs = System.nanoTime()
            lastDownAt = SystemClock.elapsedRealtime()
            val shaped = shape(pcm)
            val enc = encoder
            val t0 = System.nanoTime()
            val packets = enc?.encode(shaped) ?: listOf(G711.encode(shaped))
            encodeNanos += System.nanoTime() - t0
            var sent = 0
            for (p in packets) {
                val seq = downSeq and 0xFFFF
                downSeq++
                sentNs[seq and (sentNs.size - 1)] = System.nanoTime()
                if (t.isUp) { t.sendAudio(AudioFrame(if (enc != null) AudioFrame.OPUS else AudioFrame.PCMU, seq, p).encoded()); sent++ }
                downFrames++
            }
            meter?.down(nowNs, sent)
        }

        /** The voice setting's shaping of the downlink, handed over smoothly when it changes. */
        private fun shape(pcm: ShortArray): ShortArray {
            val cur = tone
            if (cur != null && cur.preset == toneWanted && cur.rate == rate) return cur.process(pcm)
            val next = CallTone.processor(toneWanted, rate)
            tone = next
            return CallTone.handOver(cur, next, pcm)
        }

        /** The bridge's checks: the helper's reports, the watchdogs, the checkpoint and one restart. */
        private fun check(now: Long) {
            val t = target ?: return
            toneWanted = CallTone.Preset.of(app.prefs.getString(CallTone.KEY, null))
            if (activeSince == 0L && CallRegistry.hasActiveCall()) activeSince = now
            // A test that borrowed the helper let it go: the bridge takes it back.
            if (helper.onDown == null && helper.connected) startHelper()
            // A central whose decoders changed (a new sync) gets the better codec at the same rate.
            val want = pick(t.codecs)
            if (ClientCodecs.reannounce(codec, want, rateOf(want), rate)) {
                clientCodecs.remember(t.peerHex, t.codecs)
                setCodec(want)
                announce(t)
            }
            reports(now, t)
            for (e in watch.step(input(now, t))) act(e, now)
            if (now - lastCheckpoint >= CallBridgeCheckpoint.REFRESH_MS) checkpoint(now)
            val info = seenInfo
            val pin = app.prefs.getString("inject", "auto") ?: "auto"
            val active = activeSince > 0
            val restart = AudioRestart.wanted(Build.VERSION.SDK_INT, info, pin, restarts, now - infoAt, active)
            if (restart) {
                restarts++
                LinkLog.add("call audio: the path chosen cannot work in this call: starting it again (${CallAudioReport.captureErrors(info!!)})")
                startHelper()
            }
            if (!captureNoneTold && AudioRestart.captureNone(Build.VERSION.SDK_INT, info, onlyTestLine(), active, now - infoAt, restart)) {
                captureNoneTold = true
                LinkLog.add("call audio: the phone hears nothing of the call: ${CallAudioReport.captureErrors(info!!)}")
            }
        }

        /** Logs what changed in the helper's reports and tells the central whether its voice reaches the call. */
        private fun reports(now: Long, t: Connection) {
            val info = helper.lastInfo
            if (info != null && info !== seenInfo) {
                seenInfo = info
                infoAt = now
                routeEvidence(info)
                LinkLog.add(CallAudioReport.pathLine(info, micSetting, memory(), LocalMutes.canMute(CallAudio.silence, info.optString("inject"))))
                val captureOpen = info.optString("capture").let { it.isNotEmpty() && it != "null" }
                if (captureOpen && pathsOpenAt == 0L) pathsOpenAt = now
                val errors = info.optJSONArray("errors")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
                CallSilence.lockedByStartInfo(firstInfo, false, Build.VERSION.SDK_INT == 30, captureOpen,
                    errors.any { it.startsWith("capture:") && it.contains("lock", true) })?.let { captureLocked = it; captureLockedAt = now }
                firstInfo = false
                UplinkNotice.next(UplinkNotice.injectOpen(info), told)?.let { open ->
                    told = open
                    if (open) uplinkOnAt = now
                    t.send(Message(T.AUDIO_UPLINK, JSONObject().put("open", open)))
                }
            }
            helper.lastUplink?.takeIf { it !== seenUplink }?.let { u ->
                CallAudioReport.uplinkEvent(u, seenUplink)?.let { LinkLog.add(it) }
                seenUplink = u
            }
            helper.lastMic?.takeIf { it !== seenMic }?.let { m ->
                CallAudioReport.micEvent(m, seenMic)?.let { LinkLog.add(it) }
                seenMic = m
            }
        }

        private fun input(now: Long, t: Connection) = CallMediaWatch.Input(
            now = now, running = running, holding = hold.holding, callActive = activeSince > 0, activeSince = activeSince,
            helperConnected = helper.connected, helperGen = helper.generation, startedGen = startedGen,
            pathsOpen = pathsOpenAt > 0, pathsOpenAt = pathsOpenAt, lastDownAt = lastDownAt, targetUp = t.isUp,
            audioStartAt = audioStartAt, lastUpAt = lastUpAt, lastRxAt = t.lastRx, writeStalledMs = t.writeStalledMs(now),
            startedAt = helperStartedAt, captureLocked = CallSilence.downLocked(running, captureLocked, lastDownAt, captureLockedAt),
            uplinkOff = told == false, uplinkOnAt = uplinkOnAt)

        /** Carries out one watchdog action. */
        private fun act(e: CallMediaWatch.Event, now: Long) {
            val t = target
            if (!e.notNow) repairs.merge(e.action.wire, 1, Int::plus)
            runCatching { watchLog.add(System.currentTimeMillis(), e) }
            val logs = when (e.action) {
                CallMediaWatch.Action.RESYNC_UP -> CallMediaWatch.logsResync(e.attempt)
                CallMediaWatch.Action.PROBE_UP -> CallMediaWatch.logsProbe(e.attempt)
                CallMediaWatch.Action.REOPEN_DOWN -> !e.notNow || CallMediaWatch.logsNotNow(e.attempt)
                else -> true
            }
            if (logs) LinkLog.add("call audio: ${e.reason}")
            when (e.action) {
                CallMediaWatch.Action.KICK_HELPER -> if (!kicking) {
                    kicking = true
                    bg { try { AdbdKeepLive.callNeeds(app); helper.ensureRunning() } finally { kicking = false } }
                }
                CallMediaWatch.Action.RESTART_HELPER, CallMediaWatch.Action.REOPEN_DOWN,
                CallMediaWatch.Action.RESTART_PATHS -> startHelper()
                CallMediaWatch.Action.RESEND_START -> t?.let { announce(it) }
                CallMediaWatch.Action.RESYNC_UP -> t?.let {
                    it.sendUrgent(Message(CallMediaWatch.RESYNC, JSONObject().put("attempt", e.attempt)))
                    it.sendUrgent(Message(T.PING, JSONObject().put("ts", now)))
                }
                CallMediaWatch.Action.PROBE_UP -> t?.sendUrgent(Message(T.PING, JSONObject().put("ts", now)))
                CallMediaWatch.Action.CLOSE_LINK -> t?.close("call audio: ${e.action.wire}")
            }
        }

        /** Holds the phone mic shut while the helper is lost mid-call, and stops a start no bridge owns. */
        private fun guardMic(now: Long) {
            val connected = helper.connected
            if (!connected && helperUp) helperLostAt = now
            helperUp = connected
            val mute = AudioControlPlan.helperLossMute(running && mic != MicPath.Setting.OPEN, connected, mutedByUs,
                infoAt, helperLostAt, AudioControlPlan.micSettled(helper.lastMic))
            if (mute != null && (CallRegistry.mute(mute) || !mute)) {
                mutedByUs = mute
                LinkLog.add(if (mute) "call audio: the helper is gone mid-call: phone mic muted" else "call audio: phone mic mute of the helper's loss taken off")
            }
            if (helper.onDown == null && AudioControlPlan.stopsOrphan(running, restore != null, connected, helper.generation, stoppedGen)) {
                stoppedGen = helper.generation
                runCatching { helper.stop() }
            }
        }

        private fun checkpoint(now: Long) {
            lastCheckpoint = now
            val key = target?.peerHex ?: claimedKey ?: return
            val calls = CallRegistry.active().map { CallBridgeCheckpoint.Call(it.cid, it.num, it.created) }
            if (calls.isEmpty()) return
            runCatching { checkpoints.write(CallBridgeCheckpoint(key, target?.name, codec, rate, graceSeconds(),
                System.currentTimeMillis(), calls, lostWall)) }
        }

        /** At start: a bridge checkpointed before RELIO restarted, in this boot, is taken up again. */
        private fun adopt() {
            val cp = runCatching { checkpoints.read() }.getOrNull() ?: return
            if (CallBridgeCheckpoint.stale(cp, System.currentTimeMillis() - SystemClock.elapsedRealtime())) {
                runCatching { checkpoints.clear() }
                return
            }
            val r = CallBridgeRestore(cp, SystemClock.elapsedRealtime(), System.currentTimeMillis())
            restore = r
            if (claimedKey == null) claimedKey = cp.ownerKey
            LinkLog.add("call audio: taking up the call bridged to ${cp.client ?: "the central"} before RELIO restarted " +
                "(${r.graceLeft(SystemClock.elapsedRealtime())} s of grace left)")
            tickWhile(true)
        }

        /** One step of taking up a checkpointed bridge; true once it is over. */
        private fun restoreStep(r: CallBridgeRestore, now: Long, live: Set<String>): Boolean {
            val d = r.step(CallBridgeRestore.Input(now, running, helper.connected, live,
                CallRegistry.active().associate { it.cid to it.created }, localAt))
            when (d.step) {
                CallBridgeRestore.Step.WAIT -> return false
                CallBridgeRestore.Step.ADOPT -> {
                    owner()?.takeIf { it.isUp }?.let { start(it, r.checkpoint.codec) }
                    return false
                }
                CallBridgeRestore.Step.EXPIRE, CallBridgeRestore.Step.ENDING -> {
                    val calls = CallRegistry.list()
                    for (cid in d.calls) if (calls.none { it.cid == cid && EmergencyDial.isEmergency(it.num, emergency) }) CallRegistry.end(cid)
                    return false
                }
                CallBridgeRestore.Step.TAKEN_HERE -> { claimedKey = null; this@Hub.owner = null }
                CallBridgeRestore.Step.DROP -> runCatching { checkpoints.clear() }
                CallBridgeRestore.Step.DONE -> {}
            }
            restore = null
            LinkLog.add("call audio: the call from before the restart is ${d.step.name.lowercase()}")
            return true
        }

        private fun pick(codecs: List<String>) = if (OPUS in codecs) OPUS else PCMU

        private fun rateOf(codec: String) = if (codec == OPUS) OpusCodec.RATE else 8_000

        /** The diagnostic snapshots kept, newest last: {trigger, at, diag}. */
        inner class Snapshots {
            private val kept = ArrayList<JSONObject>()
            @Synchronized fun all(): List<JSONObject> = kept.toList()
            @Synchronized fun add(trigger: String, d: JSONObject) {
                kept.add(JSONObject().put("trigger", trigger).put("at", System.currentTimeMillis()).put("diag", d))
                while (kept.size > SNAPSHOTS) kept.removeAt(0)
            }
        }
    }
}

/** The phone mic setting for bridged calls, and its older on/off form. */
private const val MIC = "phone_mic"
private const val MIC_MUTE = "phone_mic_mute"
private const val OPUS = "opus"
private const val PCMU = "pcmu"
/** The Opus encoder's complexity for call audio. */
private const val COMPLEXITY = 5
/** How many diagnostic snapshots are kept. */
private const val SNAPSHOTS = 5
