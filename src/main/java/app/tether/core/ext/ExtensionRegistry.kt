package app.tether.core.ext

import app.tether.core.Ext
import app.tether.core.Message
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The extension registry. Owns the peer bookkeeping (caps, per ID
 * agreed versions, the open correlation table, the rate buckets) and
 * the handler fault isolation.
 */
class ExtensionRegistry(
    private val log: (String) -> Unit = {},
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    /** Where extension callbacks run; inline by default. */
    private val dispatch: (Runnable) -> Unit = { it.run() },
    /** Called when an extension reports a status change or is switched off. */
    private val onStatusChanged: () -> Unit = {},
) {
    @Volatile private var started = false

    private class Peer {
        @Volatile var caps: Map<String, Set<Int>> = emptyMap()
        /** ID -> version agreed on THIS link; an entry is an up. */
        val agreed = ConcurrentHashMap<String, Int>()
        /** correlation id -> ID, open requests only. Bounded: if it
         *  overruns it drops the oldest entry. */
        val pending = object : LinkedHashMap<Int, String>() {
            // Evicts in insertion order, so the oldest open request goes first once 256 are open.
            // LinkedHashMap is not thread-safe, so every access locks the map itself.
            override fun removeEldestEntry(e: MutableMap.MutableEntry<Int, String>?) =
                size > MAX_PENDING
        }
        val inBucket = Bucket(Ext.RATE_PER_S, Ext.BURST)
        val outBucket = Bucket(Ext.RATE_PER_S, Ext.BURST)
    }

    private val exts = CopyOnWriteArrayList<TetherExtension>()
    private val byType = ConcurrentHashMap<String, TetherExtension>()
    private val disabled = ConcurrentHashMap.newKeySet<String>()
    /** Handler failures in a row per extension ID: ten of them in a
     *  row switch the extension off for good; a single success sets
     *  the count back to zero. */
    private val failures = ConcurrentHashMap<String, Int>()
    private val peers = ConcurrentHashMap<ExtensionLink, Peer>()
    /** Extension correlation ids start at [FIRST_ID], clear of the
     *  low core correlation ids. */
    private val ids = AtomicInteger(FIRST_ID)
    private val counts = ConcurrentHashMap<String, Int>()

    /** Everything registered, switched-off ones included. */
    val extensions: List<TetherExtension> get() = exts.toList()

    /** Unknown IDs are not on. */
    fun isEnabled(id: String) = exts.any { it.id == id } && id !in disabled

    @Synchronized
    fun register(e: TetherExtension) {
        // Needs "x." followed by at least two labels, 48 characters at most; "x.a.b" passes, "x.a"
        // does not.
        require(validId(e.id)) { "extension id '${e.id}' is not x.<reverse-dns> (protocol \u00a77.1)" }
        require(e.versions.isNotEmpty() && e.versions.all { it >= 1 }) { "${e.id}: versions must be \u2265 1" }
        require(e.types.isNotEmpty()) { "${e.id}: no message types" }
        require(exts.all { it.id != e.id }) { "${e.id} is already registered" }
        for (t in e.types) {
            require(isExtensionType(t)) {
                "${e.id}: '$t' is a core type; extensions cannot handle or replace core messages"
            }
            // A type is the ID itself or the ID plus one more label, 64 characters at most.
            require(validType(t, e.id)) { "${e.id}: '$t' is not ${e.id} or ${e.id}.<name>" }
            require(!byType.containsKey(t)) { "${e.id}: '$t' is already handled by ${byType[t]?.id}" }
        }
        // Nothing is added until every check has passed, so a refused registration leaves no
        // trace.
        exts.add(e)
        for (t in e.types) byType[t] = e
        // Registered after start: start it right away.
        if (started) startOne(e)
    }

    /** Our caps: "id/version" for every extension that is not switched off. */
    fun caps() = exts.filter { it.id !in disabled }
        .flatMap { e -> e.versions.distinct().sorted().map { v -> "${e.id}/$v" } }

    fun capsJson() = JSONArray(caps())

    /** Starts every registered extension. */
    fun start() {
        if (started) return
        started = true
        for (e in exts) if (e.id !in disabled) startOne(e)
    }

    /** Stops every registered extension. */
    fun stop() {
        if (!started) return
        started = false
        for (e in exts) try {
            e.stop(); failures.remove(e.id)
        } catch (t: Throwable) { failure(e, "stop", t) }
    }

    private fun startOne(e: TetherExtension) {
        val h = object : ExtensionHost {
            override fun sessions() = this@ExtensionRegistry.sessions(e)
            override fun statusChanged() = onStatusChanged()
            override fun log(line: String) = this@ExtensionRegistry.log("${e.id}: $line")
        }
        try {
            e.start(h); failures.remove(e.id)
        } catch (t: Throwable) { failure(e, "start", t) }
    }

    fun sessions(e: TetherExtension): List<ExtensionSession> =
        peers.filterValues { it.agreed.containsKey(e.id) }.map { ExtensionSession(this, e, it.key) }

    fun linkUp(link: ExtensionLink) {
        // A repeated linkUp keeps the existing caps, agreements and open requests.
        peers.putIfAbsent(link, Peer())
    }

    fun linkDown(link: ExtensionLink) {
        // Only extensions that were up on this link hear that it went down.
        val p = peers.remove(link) ?: return
        for (id in p.agreed.keys) exts.find { it.id == id }?.let { e ->
            dispatch { try {
                e.onLink(ExtensionSession(this, e, link), false); failures.remove(e.id)
            } catch (t: Throwable) { failure(e, "onLink", t) } }
        }
    }

    // Creates the bookkeeping on first use, so route and peerCaps work without a prior linkUp.
    private fun peer(link: ExtensionLink) = peers.getOrPut(link) { Peer() }

    /** Records the peer's caps and negotiates each extension's version
     *  on this link, in registration order; onLink is called when an
     *  extension comes up or goes down. A missing caps array counts
     *  as no caps. */
    fun peerCaps(link: ExtensionLink, caps: JSONArray?) {
        val p = peer(link)
        p.caps = parseCaps(caps)
        for (e in exts) {
            // A switched-off extension is not in our caps either,
            // so it is down on every link.
            val v = if (e.id in disabled) null else agree(e.versions, p.caps[e.id])
            // put and remove return the previous version, and onLink fires only when up or down
            // flips. A change from one agreed version to another fires nothing.
            val prev = if (v == null) p.agreed.remove(e.id) else p.agreed.put(e.id, v)
            if ((prev == null) != (v == null))
                dispatch { try {
                    e.onLink(ExtensionSession(this, e, link), v != null); failures.remove(e.id)
                } catch (t: Throwable) { failure(e, "onLink", t) } }
        }
    }

    /** The version agreed on this link, or null. */
    fun version(e: TetherExtension, link: ExtensionLink) =
        if (e.id in disabled) null else peers[link]?.agreed?.get(e.id)

    /** The caps the peer announced, including versions we do not speak. */
    fun peerCaps(link: ExtensionLink): Map<String, Set<Int>> =
        peers[link]?.caps ?: emptyMap()

    /** Per-message size limit in bytes; smaller during a call. */
    private fun limit(link: ExtensionLink) =
        if (link.inCall) Ext.MAX_BYTES_IN_CALL else Ext.MAX_BYTES

    // ----- inbound --------------------------------------------------

    /**
     * Routes an incoming message that may belong to an extension.
     * [size] is the measured byte count of the message, or -1 to
     * measure it here. Returns true when the registry consumed the
     * message (delivered, refused or dropped); false when it is the
     * core's business.
     */
    fun route(link: ExtensionLink, m: Message, size: Int = -1): Boolean {
        val p = peer(link)
        if (m.t == "error") {
            // An error answering one of our open extension requests
            // goes to the extension that sent the request.
            val id = m.re ?: return false
            // Only an error whose re matches one of our open extension requests is taken; any
            // other error stays with the core.
            val eid = synchronized(p.pending) { p.pending.remove(id) } ?: return false
            // The request was ours, so the error is consumed even when its extension is gone or
            // switched off.
            val e = exts.find { it.id == eid && it.id !in disabled } ?: return true
            deliver(e, link, m)
            return true
        }
        if (!isExtensionType(m.t)) return false
        // Rate first, before any serializing.
        if (!p.inBucket.take(clock())) { count("dropped.rate"); return true }
        val bytes = if (size >= 0) size else m.toJson().size
        // Limit is 2048 bytes on a link in a call, 16384 otherwise.
        if (bytes > limit(link)) {
            refuse(link, m, "too-large"); return true
        }
        // A response closes the request it answers.
        m.re?.let { synchronized(p.pending) { p.pending.remove(it) } }
        val e = byType[m.t]
        if (e != null && e.id !in disabled) { deliver(e, link, m); return true }
        refuse(link, m, "unknown-type"); return true
    }

    private fun refuse(link: ExtensionLink, m: Message, code: String) {
        count("refused.$code")
        // "unknown-type" is expected for a type nobody speaks; not worth a log line.
        if (code != "unknown-type")
            log("refused ${m.t} from the ${link.peerKind}: $code")
        // Without an id the sender cannot match an error to its message.
        val id = m.id ?: return  // no id: nothing to answer
        link.send(Message("error",
            JSONObject().put("msg", "${m.t}: $code").put("t", m.t).put("code", code),
            re = id))
    }

    private fun deliver(e: TetherExtension, link: ExtensionLink, m: Message) {
        dispatch {
            val ok = guard(e, "onMessage ${m.t}") {
                e.onMessage(ExtensionSession(this, e, link), m)
            }
            if (!ok) {
                // A failed request is answered with "code":"failed",
                // never for error and never without an id.
                if (m.id != null && m.t != "error") refuse(link, m, "failed")
            } else count("handled")
        }
    }

    /** Runs an extension hook in isolation: a crash counts a failure
     *  and is logged; reaching the threshold switches THIS extension
     *  off for good. */
    private inline fun guard(e: TetherExtension, what: String, block: () -> Unit): Boolean =
        try { block(); failures.remove(e.id); true }
        catch (t: Throwable) { failure(e, what, t); false }

    private fun failure(e: TetherExtension, what: String, t: Throwable) {
        // merge returns the new count, so n is the number of failures in a row including this one.
        val n = failures.merge(e.id, 1, Int::plus) ?: 1
        log("extension ${e.id} failed in $what: ${t.javaClass.simpleName}${
            t.message?.let { ": ${it.take(200)}" } ?: ""}")
        if (n >= FAILURES_TO_DISABLE) disable(e)
    }

    private fun disable(e: TetherExtension) {
        // add is false when the ID is already off, so the switch-off runs once.
        if (!disabled.add(e.id)) return
        log("extension ${e.id} switched off after $FAILURES_TO_DISABLE failures in a row")
        // Down right away on the open links.
        for (en in peers) {
            val link = en.key
            if (en.value.agreed.remove(e.id) != null)
                // runCatching keeps hooks of a switched-off extension from counting further
                // failures.
                runCatching { e.onLink(ExtensionSession(this, e, link), false) }
        }
        runCatching { e.stop() }
        onStatusChanged()
    }

    // ----- outbound (via session) ------------------------------------

    /** Sends a message for a session: type, gates, correlation.
     *  Returns the correlation id (0 without one), or null when
     *  nothing went out. */
    internal fun out(s: ExtensionSession, t: String, b: JSONObject, request: Boolean, re: Int?): Int? {
        val e = s.extension
        // A registered extension may only send its own types.
        require(t in e.types) { "${e.id} may only send its own types, not '$t'" }
        // A switched-off extension sends nothing and touches no counters.
        if (e.id in disabled) return null
        val p = peers[s.link] ?: return null
        // Not agreed, not sent; a response (re) is exempt.
        if (re == null && version(e, s.link) == null) {
            count("unsent.no-version"); return null
        }
        if (!p.outBucket.take(clock())) { count("unsent.rate"); log("${e.id}: $t not sent (rate limit)"); return null }
        val cid = if (request) {
            val n = ids.incrementAndGet()
            // Past Int.MAX_VALUE the counter turns negative; resetting keeps extension ids at or
            // above FIRST_ID.
            if (n < FIRST_ID) { ids.set(FIRST_ID); FIRST_ID }  // wrapped around
            else n
        } else null
        val m = Message(t, b, cid, re)
        // Measured with the correlation id in place, so the id counts toward the limit.
        if (m.toJson().size > limit(s.link)) {
            count("unsent.too-large")
            log("${e.id}: $t not sent (over ${limit(s.link)} bytes)"); return null
        }
        // Recorded before sending so that an error arriving right away finds its request, and
        // removed again if the send fails.
        if (cid != null) synchronized(p.pending) { p.pending[cid] = e.id }
        if (!s.link.send(m)) {
            cid?.let { synchronized(p.pending) { p.pending.remove(it) } }
            return null
        }
        count("sent"); return cid ?: 0
    }

    // ----- status dump ----------------------------------------------

    @Throws(JSONException::class)
    fun debug(): JSONObject {
        return JSONObject()
            .put("extensions", JSONArray(
                exts.map { JSONObject().put("id", it.id)
                    .put("versions", JSONArray(it.versions))
                    .put("types", JSONArray(it.types.sorted()))
                    .put("on", it.id !in disabled)
                    .put("failures", failures[it.id] ?: 0) }))
            .put("caps", capsJson())
            .put("links", JSONArray(peers.map { (l, p) ->
                JSONObject().put("peer", l.peerName).put("kind", l.peerKind)
                    .put("transport", l.transport)
                    .put("caps", JSONArray(p.caps.flatMap { (id, vs) ->
                        vs.sorted().map { "$id/$it" } }.sorted()))
                    .put("agreed", JSONObject(p.agreed.toMap()))
            }))
            .put("counts", JSONObject(counts.toMap()))
    }

    /** ID -> status of each extension that is up on the link, in
     *  registration order; statuses over 1024 bytes are left out.
     *  Null when there is nothing to report. */
    @Throws(JSONException::class)
    fun statusFor(link: ExtensionLink): JSONObject? {
        val p = peers[link] ?: return null
        val o = JSONObject()
        for (e in exts) {
            if (e.id in disabled || !p.agreed.containsKey(e.id)) continue
            var st: JSONObject? = null
            // A throwing status() counts as a failure and leaves st null, so the extension is left
            // out.
            guard(e, "status") { st = e.status() }
            val s = st ?: continue
            // The limit is on UTF-8 bytes, not characters.
            if (s.toString().toByteArray(Charsets.UTF_8).size > Ext.MAX_STATUS_BYTES) {
                log("${e.id}: status over 1024 bytes, left out")
                continue
            }
            o.put(e.id, s)
        }
        return if (o.length() > 0) o else null
    }

    private fun count(k: String) { counts.merge(k, 1, Int::plus) }

    // Token bucket: starts full at burst tokens and refills at rate tokens per second of clock
    // time. With the values used here, 40 messages can go at once, then about 20 per second.
    private class Bucket(private val rate: Int, private val burst: Int) {
        private var tokens = burst.toDouble()
        /**
         * Long.MIN_VALUE means no take yet, so the first take adds no refill and spends from the
         * full bucket.
         */
        private var at = Long.MIN_VALUE
        fun take(now: Long): Boolean = synchronized(this) {
            if (at != Long.MIN_VALUE)
                // The refill is capped at burst, and a clock that steps back adds nothing.
                // Example: 150 ms since the last take at rate 20 gives 150 * 20 / 1000 = 3 tokens.
                tokens = minOf(burst.toDouble(), tokens + (now - at).coerceAtLeast(0) * rate / 1000.0)
            at = now
            // A refused take still moves the timestamp, so refill counts from this call.
            if (tokens < 1) return false
            tokens -= 1; return true
        }
    }

    companion object {
        private const val MAX_PENDING = 256
        private const val FAILURES_TO_DISABLE = 10
        /**
         * 1 shl 30 = 1073741824.
         */
        const val FIRST_ID = 1 shl 30

        private const val LABEL = "[a-z0-9][a-z0-9-]*"
        private val ID = Regex("^x(\\.$LABEL){2,}$")
        private val ONE_LABEL = Regex("^$LABEL$")

        fun isExtensionType(t: String) = t.startsWith("x.")
        fun validId(id: String) = id.length <= Ext.MAX_ID && ID.matches(id)
        fun validType(t: String, id: String) =
            t.length <= Ext.MAX_TYPE && (t == id || (t.startsWith("$id.") &&
                t.substring(id.length + 1).matches(ONE_LABEL)))

        /** One "id/version" entry, or null. */
        fun parseCap(s: String): Pair<String, Int>? {
            val i = s.lastIndexOf('/')
            // Rejects a missing slash (-1) and an empty ID (0).
            if (i <= 0 || s.length > 64) return null
            val v = s.substring(i + 1).toIntOrNull() ?: return null
            if (v < 1) return null
            val id = s.substring(0, i)
            if (!validId(id)) return null
            return id to v
        }

        fun parseCaps(a: JSONArray?): Map<String, Set<Int>> {
            if (a == null) return emptyMap()
            val m = HashMap<String, MutableSet<Int>>()
            // Reads at most 64 entries. Entries that are not strings or do not parse are skipped,
            // and repeats collapse into the version set.
            for (i in 0 until minOf(a.length(), Ext.MAX_CAPS)) {
                val (id, v) = parseCap(a.opt(i) as? String ?: continue) ?: continue
                m.getOrPut(id) { HashSet() }.add(v)
            }
            return m
        }

        /** The highest version both sides speak. */
        fun agree(ours: List<Int>, theirs: Set<Int>?): Int? =
            theirs?.let { ours.filter { v -> v in it }.maxOrNull() }
    }
}
