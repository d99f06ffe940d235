/*
 * Relays incoming texts, MMS, ringing incoming calls and low-battery episodes from this phone to
 * paired iPhone centrals through an HTTP push relay. Each intake method filters the event, asks
 * RelioPushRules for targets, seals one notice per central with a key derived from that central's
 * secret, and inserts it into a SQLite queue keyed by (central, id), so a repeated event is stored
 * only once. Queue work and drains run on one daemon executor thread: drainSoon posts queued rows,
 * and when the drain returns true or throws, it falls back to a persisted JobScheduler job. open
 * must run first, because it sets app, the episode tracker, the paused-key cache and the battery
 * receiver that the other paths read.
 */
package com.ralvotec.relio

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.BatteryManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import app.tether.TetherApp
import app.tether.core.CallInfo
import app.tether.core.Sms
import app.tether.core.ext.ExtensionLink
import app.tether.telecom.CallRegistry

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

import org.json.JSONObject

object RelioPush {

    const val TAG = "RelioPush"

    /**
     * Base of the relay endpoint; drain posts every event to BASE plus "event".
     */
    const val BASE = "https://push.example/relio/"

    const val STORE = "push"
    const val TABLE = "push_events"
    /**
     * Fixed job id, so schedule can find an already pending job and avoid queuing a second one.
     */
    const val JOB_ID = 18431

    /**
     * Per-central preference prefixes; each key is a prefix plus the central's hex key, for
     * example "paused.ab12". centrals() purges keys under these prefixes only, so
     * "battery.episode" is never purged.
     */
    private val PREFIXES = listOf("secret.", "messages.", "lowBattery.", "paused.")

    // MARK: plumbing

    @Volatile private var app: TetherApp? = null
    /**
     * Opened lazily by rows() and kept for the process lifetime.
     */
    @Volatile private var db: SQLiteDatabase? = null
    /**
     * A single thread runs all intake work and the drains that follow it, so queue inserts and
     * drainSoon calls from this object never overlap each other.
     */
    private val exec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "relio-push").apply { isDaemon = true }
    }
    /**
     * Held by drain, so a job-driven drain and an executor drain cannot post the same rows at
     * once.
     */
    private val drainLock = Any()
    private var batteryThread: HandlerThread? = null
    private var batteryHandler: Handler? = null
    /**
     * Serializes the read-or-create in secret(), so two threads cannot store different secrets for
     * one central.
     */
    private val secretLock = Any()
    /**
     * Stays null until open; battery handling and status() do nothing with episodes before then.
     */
    @Volatile internal var episodes: BatteryEpisodes? = null
    /**
     * Cache of hex keys for paused centrals, rebuilt by reloadPaused so pausedKey needs no
     * preference read.
     */
    @Volatile var pausedKeys: Set<String> = emptySet()
        internal set

    fun prefs(ctx: Context) = RelioState.prefs(ctx, STORE)

    fun hex(b: ByteArray) = RelioPushCrypto.hex(b)

    /** True when the key belongs to a paused central. */
    fun pausedKey(key: ByteArray?) =
        key != null && pausedKeys.isNotEmpty() && pausedKeys.contains(hex(key))

    /**
     * Does nothing until open has set app.
     */
    private fun reloadPaused() {
        val a = app ?: return
        pausedKeys = centrals(a).filter { it.paused }.map { it.key }.toSet()
    }

    /**
     * Builds the central list from the app's key store, keeping only iPhone keys, and purges
     * settings and queued rows of centrals that are no longer there.
     */
    fun centrals(a: TetherApp): List<RelioPushRules.Central> {
        val p = prefs(a)
        val iPhones = a.keys.centrals().filter { it.kind == "iphone" }.map { hex(it.key) }
        // Erase a removed central's settings and queued events.
        val stale = p.all.keys.filter { key ->
            PREFIXES.any { key.startsWith(it) } && key.substringAfter('.') !in iPhones
        }
        if (stale.isNotEmpty()) {
            // commit is synchronous, so the purge is on disk before the list is returned.
            p.edit().apply { stale.forEach { remove(it) } }.commit()
            // Several prefixes map to one central, so the keys are deduplicated before rows are
            // deleted; "secret.ab12" and "paused.ab12" both give "ab12".
            stale.map { it.substringAfter('.') }.toSet().forEach {
                runCatching { rows(a).deleteCentral(it) }
            }
        }
        // The Central fields are the hex key, whether a secret was stored, then the messages,
        // low-battery and paused flags, each false when unset.
        return iPhones.map { k ->
            RelioPushRules.Central(
                k,
                p.contains("secret.$k"),
                p.getBoolean("messages.$k", false),
                p.getBoolean("lowBattery.$k", false),
                p.getBoolean("paused.$k", false),
            )
        }
    }

    /**
     * Hex keys of peers whose connection is up and whose transport is not dry; the rules use this
     * set as the currently linked centrals.
     */
    private fun linked(a: TetherApp) = a.hub.conns
        .filter { it.isUp && !it.transport.dry }
        .mapNotNull { it.peerKey }
        .map { hex(it) }
        .toSet()

    /** Created once, then kept. */
    internal fun secret(a: TetherApp, central: String): ByteArray = synchronized(secretLock) {
        // A stored secret is reused only if it decodes to exactly 32 bytes. Otherwise a new one is
        // generated and overwrites it, which changes the keys derived for that central.
        val p = prefs(a)
        p.getString("secret.$central", null)
            ?.let { RelioPushCrypto.unhex(it) }
            ?.takeIf { it.size == 32 }
            ?.let { return@synchronized it }
        RelioPushCrypto.newSecret().also { p.edit().putString("secret.$central", hex(it)).commit() }
    }

    // MARK: backend for the extension handler

    fun backend(a: TetherApp) = object : RelioPushExtension.Backend {
        // Resolves the link to a hex peer key, and yields null unless that key is a current iPhone
        // central.
        override fun central(link: ExtensionLink) = a.hub.peerKey(link)?.let { hex(it) }
            ?.takeIf { k -> centrals(a).any { it.key == k } }

        override fun secret(central: String) = RelioPush.secret(a, central)

        override fun set(central: String, messages: Boolean, lowBattery: Boolean) {
            prefs(a).edit()
                .putBoolean("messages.$central", messages)
                .putBoolean("lowBattery.$central", lowBattery)
                .commit()
            // Turning messages off drops both the queued text and the queued MMS events for that
            // central.
            if (!messages) runCatching {
                rows(a).deleteCentral(central, "sms")
                rows(a).deleteCentral(central, "mms")
            }
            if (!lowBattery) runCatching { rows(a).deleteCentral(central, "low_battery") }
            // Re-reads the battery state at once, so a newly enabled low-battery setting can start
            // an episode without waiting for the next broadcast.
            refreshBattery()
        }

        override fun pause(central: String, on: Boolean) = setPaused(a, central, on)

        // A failure in the hub is treated as not in a call.
        override fun inCall() = runCatching { a.hub.callBusy() }.getOrDefault(false)

        // An unknown central is reported with every flag false and no secret.
        override fun state(central: String) =
            centrals(a).firstOrNull { it.key == central } ?: RelioPushRules.Central(
                central,
                false,
                false,
                false,
                false,
            )

        // The battery entry appears only while an episode is current.
        override fun status() = JSONObject().put("v", 1).put("relay", true).also { r ->
            episodes?.current?.let { r.put("battery", JSONObject().put("episode", it)) }
        }
    }

    fun setPaused(a: TetherApp, central: String, on: Boolean) {
        // Calls open first so that app is set; otherwise reloadPaused would leave the cache stale.
        open(a)
        prefs(a).edit().putBoolean("paused.$central", on).commit()
        // Pausing drops every queued event for that central, whatever its kind.
        if (on) runCatching { rows(a).deleteCentral(central) }
        reloadPaused()
        RelioPushExtension.running?.statusChanged()
        a.hub.refresh()
        if (on) runCatching { a.hub.ringTargetsChanged() }
    }

    /**
     * Reads the preference directly rather than the pausedKeys cache, so it works before open.
     */
    fun isPaused(a: TetherApp, key: ByteArray) =
        prefs(a).getBoolean("paused.${hex(key)}", false)

    /**
     * True once secret() has stored a secret for this key.
     */
    fun speaksPush(a: TetherApp, key: ByteArray) =
        prefs(a).contains("secret.${hex(key)}")

    // MARK: pause queries + decoration

    fun allPaused(a: TetherApp): Boolean {
        val iPhones = a.keys.centrals().filter { it.kind == "iphone" }
        // False when there are no iPhone centrals, even though all() would be true on an empty
        // list.
        return iPhones.isNotEmpty() && iPhones.all { isPaused(a, it.key) }
    }

    /** Marks the push extension entry as paused when the peer is paused. */
    fun decorate(ext: JSONObject, peerKey: ByteArray?) {
        // Does nothing when the entry lacks the push extension object.
        val rings = ext.optJSONObject(RelioPushExtension.ID) ?: return
        rings.put("paused", pausedKey(peerKey))
    }

    // MARK: intake

    fun sms(a: TetherApp, s: Sms) {
        // Only unread inbox messages (box 1) with a positive id are relayed.
        if (s.box != 1 || s.read || s.id <= 0L) return
        // Muted threads and blocked senders are never relayed.
        val quiet = runCatching {
            // If the mute or block lookup throws, the text is treated as quiet and dropped.
            a.lists.isMuted(s.thread) || a.lists.isBlocked(s.addr)
        }.getOrDefault(true)
        if (quiet) return
        // The linked set is taken on the caller's thread before the work is handed to the
        // executor.
        val active = linked(a)
        exec.execute {
            runCatching {
                val targets = RelioPushRules.smsTargets(centrals(a), active)
                if (targets.isEmpty()) return@runCatching
                // The notice is built once, then sealed separately for each target with that
                // central's own derived key.
                val json = RelioPushCrypto.smsNotice(s.addr, s.body, s.date, s.id, line(a, s.sub))
                var wrote = false
                for (t in targets) {
                    val k = RelioPushCrypto.derive(secret(a, t.key))
                    val payload = RelioPushCrypto.sealNotice(k.key, json)
                    // add reports false when (central, id) is already queued, so a repeated
                    // "sms-<id>" neither queues again nor triggers a drain by itself.
                    if (queue(a).add(RelayEvent(t.key, "sms-${s.id}", "sms", payload,
                            System.currentTimeMillis())))
                        wrote = true
                }
                if (wrote) drainSoon(a)
            }.onFailure { Log.w(TAG, "text not queued: ${it.javaClass.simpleName}") }
        }
    }

    fun mms(a: TetherApp, items: List<JSONObject>) {
        // MMS items carry negative ids; unlike texts, a failed mute or block lookup simply
        // excludes the item.
        val unread = items.filter {
            it.optInt("box") == 1 && !it.optBoolean("read") && it.optLong("id") < 0L &&
                runCatching {
                    !a.lists.isMuted(it.optLong("thread")) &&
                        !a.lists.isBlocked(it.optString("from").ifEmpty { it.optString("addr") })
                }.getOrDefault(false)
        }
        if (unread.isEmpty()) return
        val active = linked(a)
        exec.execute {
            runCatching {
                val targets = RelioPushRules.smsTargets(centrals(a), active)
                if (targets.isEmpty()) return@runCatching
                var wrote = false
                for (item in unread) {
                    val remote = item.getLong("id")
                    // sub is null when the item has no "sub", which makes line() return null.
                    val sub = if (item.has("sub")) item.optInt("sub") else null
                    val json = RelioPushCrypto.mmsNotice(item, line(a, sub))
                    for (target in targets) {
                        val key = RelioPushCrypto.derive(secret(a, target.key))
                        val payload = RelioPushCrypto.sealNotice(key.key, json)
                        if (queue(a).add(RelayEvent(target.key, mmsEventId(remote), "mms",
                                payload, System.currentTimeMillis()))) wrote = true
                    }
                }
                if (wrote) drainSoon(a)
            }.onFailure { Log.w(TAG, "MMS not queued: ${it.javaClass.simpleName}") }
        }
    }

    /**
     * Negates the wire id, so -42 becomes "mms-42"; mmsQuiet strips "mms-" again and queries
     * content row 42.
     */
    fun mmsEventId(wireId: Long) = "mms-${-wireId}"

    fun call(a: TetherApp, info: CallInfo) {
        // Only incoming calls in the ringing state are relayed.
        if (info.state != "ringing" || info.dir != "in") return
        val active = linked(a)
        exec.execute {
            runCatching {
                val targets = RelioPushRules.callTargets(centrals(a), active)
                if (targets.isEmpty()) return@runCatching
                // The notice timestamp is taken at intake, not when the event is posted.
                val json = RelioPushCrypto.callNotice(info.cid, info.num, info.sub,
                    System.currentTimeMillis())
                var wrote = false
                for (t in targets) {
                    val k = RelioPushCrypto.derive(secret(a, t.key))
                    val payload = RelioPushCrypto.sealNotice(k.key, json)
                    // The sanitized call id is the event id, so drain can match the row against
                    // calls in CallRegistry that are still ringing.
                    if (queue(a).add(RelayEvent(t.key, callEventId(info.cid), "call", payload,
                            System.currentTimeMillis())))
                        wrote = true
                }
                if (wrote) drainSoon(a)
            }.onFailure { Log.w(TAG, "call not queued: ${it.javaClass.simpleName}") }
        }
    }

    /** Stable across the ringing broadcast and every queued retry. */
    fun callEventId(cid: String) =
        "call-" + cid.map { if (it.isLetterOrDigit() && it.code < 128 || it == '_' || it == '-') it else '_' }
            .joinToString("")
            .take(90)

    /** Describes the SIM line an event arrived on, or null when unknown. */
    private fun line(a: TetherApp, sub: Int?): JSONObject? {
        // Without a subscription id there is nothing to look up.
        if (sub == null) return null
        // A failed SIM listing and a subscription with no match both yield null.
        val sim = runCatching { a.sims.sims() }.getOrNull()
            ?.firstOrNull { it.optInt("sub", Int.MIN_VALUE) == sub } ?: return null
        // The label is the trimmed SIM name, falling back to the carrier when the name is empty.
        val label = sim.optString("name").trim().ifEmpty { sim.optString("carrier") }
        return JSONObject()
            .put("id", sub)
            .put("slot", sim.optInt("slot", -1))
            .put("label", RelioPushCrypto.bounded(label, 64))
    }

    // MARK: live battery (receiver on a private thread)

    private fun startBattery(a: TetherApp) {
        // The receiver is registered with a handler on its own thread, so every battery callback
        // runs there and not on the main thread.
        val t = HandlerThread("RelioBattery").also { it.start() }
        batteryThread = t
        val handler = Handler(t.looper)
        batteryHandler = handler
        a.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                handleBattery(a, i)
            }
        }, IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, handler)
    }

    /**
     * Does nothing before open or before startBattery has made the handler.
     */
    fun refreshBattery() {
        val a = app ?: return
        batteryHandler?.post {
            // Registering a null receiver returns the last sticky battery intent without
            // subscribing; posting to the battery handler keeps this update on the same thread as
            // the receiver's callbacks.
            a.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?.let { handleBattery(a, it) }
        }
    }

    private fun handleBattery(a: TetherApp, intent: Intent) = runCatching {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Missing extras (-1), a zero scale or a level above the scale are ignored.
        if (level < 0 || scale <= 0 || level > scale) return@runCatching
        // Uses Long math before dividing; for example, level 37 with scale 50 gives 3700 / 50 = 74
        // percent.
        val percent = (level * 100L / scale).toInt()
        // Any nonzero plug type counts as charging.
        val charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        val centrals = centrals(a)
        val targets = RelioPushRules.batteryTargets(centrals)
        // The tracker also learns whether any central wants low-battery alerts; a null tracker
        // (before open) stops here.
        val change = episodes?.update(percent, charging, targets.isNotEmpty()) ?: return@runCatching
        when (change) {
            is BatteryEpisodes.Change.Started -> {
                // The episode id doubles as the event id, so a repeated Started with the same id
                // is ignored by the queue for each central.
                val json = RelioPushCrypto.batteryNotice(
                    change.id, percent, System.currentTimeMillis())
                for (t in targets) {
                    val k = RelioPushCrypto.derive(secret(a, t.key))
                    queue(a).add(RelayEvent(t.key, change.id, "low_battery",
                        RelioPushCrypto.sealNotice(k.key, json), System.currentTimeMillis()))
                }
                RelioPushExtension.running?.statusChanged()
                drainSoon(a)
            }
            is BatteryEpisodes.Change.Ended -> {
                // When an episode ends, queued low-battery rows are dropped for every listed
                // central, not just the targets.
                centrals.forEach { rows(a).deleteCentral(it.key, "low_battery") }
                RelioPushExtension.running?.statusChanged()
            }
            BatteryEpisodes.Change.None -> Unit
        }
    }.onFailure { Log.w(TAG, "battery: ${it.javaClass.simpleName}") }

    // MARK: queue + transport

    @Synchronized private fun rows(ctx: Context): RelayRows {
        // Synchronized on the object, so the database is fetched and the table created only once.
        // The (central, id) primary key is what makes repeated inserts be ignored.
        db ?: run { db = RelioDb.get(ctx).also {
            it.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (" +
                "central TEXT NOT NULL,id TEXT NOT NULL,kind TEXT NOT NULL," +
                "payload TEXT NOT NULL,created INTEGER NOT NULL," +
                "attempts INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(central,id))") } }
        return SqlRows(db!!)
    }

    /**
     * A new queue wrapper is made on each call, over the shared database.
     */
    private fun queue(ctx: Context) = RelayQueue(rows(ctx))

    private fun drainSoon(a: TetherApp) = exec.execute {
        // The stop check always answers false, so this drain runs until drain returns on its own;
        // a true result or an exception hands the remaining work to the scheduled job.
        if (runCatching { drain(a) { false } }.getOrDefault(true)) schedule(a)
    }

    @Synchronized fun open(a: TetherApp) {
        // Only the first caller's app is kept; later calls return at once.
        if (app != null) return
        app = a
        val p = prefs(a)
        // The current episode id is kept in preferences, so an episode in progress survives a
        // process restart.
        episodes = BatteryEpisodes(object : BatteryEpisodes.Store {
            override var episode: String?
                get() = p.getString("battery.episode", null)
                set(v) {
                    p.edit().apply { if (v == null) remove("battery.episode")
                        else putString("battery.episode", v) }.commit()
                }
        })
        // The paused cache needs app, so it is reloaded only after app is set.
        reloadPaused()
        // A failed receiver registration is only logged; relaying of texts and calls still works.
        runCatching { startBattery(a) }.onFailure {
            Log.w(TAG, "battery receiver: ${it.javaClass.simpleName}")
        }
        // Drains any events left queued from earlier runs.
        kick()
    }

    private fun kick() {
        app?.let { drainSoon(it) }
    }

    /** Serialized: only one drainer runs at a time. */
    fun drain(a: TetherApp, stopped: () -> Boolean): Boolean = synchronized(drainLock) {
        // Centrals and links are read once per drain, not once per event.
        val centrals = centrals(a)
        val active = linked(a)
        queue(a).drain({ e ->
            val c = centrals.firstOrNull { it.key == e.central }
            // Facts per event: the central (null if removed), whether it is linked, whether a text
            // or MMS has gone stale, whether a call is still ringing (always true for other
            // kinds), and the current episode.
            RelioPushRules.Facts(
                c, active.contains(e.central),
                e.kind == "sms" && smsQuiet(a, e.id) || e.kind == "mms" && mmsQuiet(a, e.id),
                if (e.kind == "call") CallRegistry.list().any {
                    callEventId(it.cid) == e.id && it.state == "ringing"
                } else true,
                episodes?.current,
            )
        }, { e ->
            val k = RelioPushCrypto.derive(secret(a, e.central))
            // Each event is posted with keys derived from its own central's secret, and the queue
            // receives the HTTP status or -1.
            post("${BASE}event", k, e)
        }, stopped)
    }

    /** True when a queued text should no longer be relayed: gone, already
     *  read, in a muted thread or from a blocked sender. */
    private fun smsQuiet(a: TetherApp, id: String): Boolean {
        // A malformed id counts as quiet, so the row is not relayed.
        val mid = id.removePrefix("sms-").toLongOrNull() ?: return true
        return runCatching {
            a.contentResolver.query(
                Uri.parse("content://sms/$mid"),
                arrayOf("read", "thread_id", "address"), null, null, null)?.use { c ->
                if (!c.moveToFirst() || c.getInt(0) != 0) return true
                if (a.lists.isMuted(c.getLong(1))) return true
                a.lists.isBlocked(c.getString(2).orEmpty())
            } ?: true
        }.getOrDefault(false)
    }

    private fun mmsQuiet(a: TetherApp, id: String): Boolean {
        // Follows the same rules as smsQuiet, and also checks the sender address row of the
        // message.
        val mid = id.removePrefix("mms-").toLongOrNull() ?: return true
        return runCatching {
            val resolver = a.contentResolver
            resolver.query(Uri.parse("content://mms/$mid"), arrayOf("read", "thread_id"),
                null, null, null)?.use { c ->
                if (!c.moveToFirst() || c.getInt(0) != 0) return true
                if (a.lists.isMuted(c.getLong(1))) return true
                // type 137 is the sender address
                val sender = resolver.query(Uri.parse("content://mms/$mid/addr"),
                    arrayOf("address"), "type=137", null, null)
                    ?.use { addr ->
                        if (addr.moveToFirst()) addr.getString(0) else null
                    }
                // When no sender row is found, the message is treated as not blocked.
                sender != null && a.lists.isBlocked(sender)
            } ?: true
        }.getOrDefault(false)
    }

    /**
     * Returns the HTTP status code, or -1 when any step throws.
     */
    fun post(url: String, keys: RelioPushCrypto.Keys, e: RelayEvent): Int = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a redirect comes back as its own status code.
            c.instanceFollowRedirects = false
            c.connectTimeout = 4_000
            c.readTimeout = 4_000
            c.useCaches = false
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // The bearer value and the room both come from the keys derived for the event's
            // central.
            c.setRequestProperty("Authorization", "Bearer ${keys.proof}")
            val body = JSONObject().put("room", keys.room).put("id", e.id)
                .put("kind", RelioPushRules.relayKind(e.kind))
                .put("payload", e.payload).toString()
                .toByteArray(StandardCharsets.UTF_8)
            // The body length is fixed up front, so the request is streamed without chunking.
            c.setFixedLengthStreamingMode(body.size)
            c.outputStream.use { it.write(body) }
            // Reading the response code sends the request and waits for the answer.
            c.responseCode
        } finally {
            // The connection is closed even when writing or reading throws.
            c.disconnect()
        }
    }.getOrDefault(-1)

    fun schedule(ctx: Context) {
        val js = ctx.getSystemService(JobScheduler::class.java) ?: return
        // A job that is already pending is left alone, so repeated calls neither replace it nor
        // reset its backoff.
        if (js.getPendingJob(JOB_ID) != null) return
        runCatching {
            // The job needs any network, is persisted across reboots, and backs off exponentially
            // from 10 seconds.
            js.schedule(JobInfo.Builder(JOB_ID, ComponentName(ctx, RelioPushJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(10_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build())
        }.onFailure { Log.w(TAG, "push job not scheduled: ${it.javaClass.simpleName}") }
    }

    private class SqlRows(private val db: SQLiteDatabase) : RelayRows {
        /**
         * Duplicates on (central, id) are ignored; executeInsert then returns -1, so insert
         * reports false.
         */
        override fun insert(e: RelayEvent) = db.compileStatement(
            "INSERT OR IGNORE INTO $TABLE(central,id,kind,payload,created,attempts) " +
                "VALUES(?,?,?,?,?,0)"
        ).use { s ->
            s.bindString(1, e.central)
            s.bindString(2, e.id)
            s.bindString(3, e.kind)
            s.bindString(4, e.payload)
            s.bindLong(5, e.created)
            s.executeInsert() != -1L
        }
        override fun batch(limit: Int): List<RelayEvent> {
            val out = ArrayList<RelayEvent>()
            // Calls come first, newest first, then the other kinds oldest first, with id breaking
            // ties; for example, calls created at 100 and 200 are ordered 200 then 100.
            db.rawQuery("SELECT central,id,kind,payload,created,attempts FROM $TABLE " +
                "ORDER BY CASE WHEN kind='call' THEN 0 ELSE 1 END, " +
                "CASE WHEN kind='call' THEN -created ELSE created END, id LIMIT $limit", null).use {
                while (it.moveToNext()) out += RelayEvent(it.getString(0), it.getString(1),
                    it.getString(2), it.getString(3), it.getLong(4), it.getInt(5))
            }
            return out
        }
        override fun delete(central: String, id: String) {
            db.delete(TABLE, "central=? AND id=?", arrayOf(central, id))
        }
        /**
         * Counts one more try for the row without removing it.
         */
        override fun attempted(central: String, id: String) {
            db.execSQL("UPDATE $TABLE SET attempts=attempts+1 WHERE central=? AND id=?",
                arrayOf(central, id))
        }
        /**
         * A null kind deletes every row of the central; otherwise only rows of that kind are
         * deleted.
         */
        override fun deleteCentral(central: String, kind: String?) {
            if (kind == null) db.delete(TABLE, "central=?", arrayOf(central))
            else db.delete(TABLE, "central=? AND kind=?", arrayOf(central, kind))
        }
        /**
         * An empty result gives 0.
         */
        override fun count(): Int = db.rawQuery("SELECT COUNT(*) FROM $TABLE", null)
            .use { it.takeIf { c -> c.moveToFirst() }?.getInt(0) ?: 0 }
    }
}
