package com.ralvotec.relio

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import app.tether.adb.ConnectOrder
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

/**
 * Searches for adb pairing services over mDNS and keeps the list of pairing doors
 * that listen on this device up to date.
 *
 * Below API 34 one entry at a time is resolved; from API 34 on every entry is watched
 * with a ServiceInfo callback. Only entries whose hosts include one of our own
 * addresses are shown as doors.
 */
internal class PairFinder(
    private val ctx: Context,
    private val handler: Handler,
    private val changed: () -> Unit,
    private val log: (String) -> Unit,
) {
    /** One service name as seen over the air. */
    private class Seen(val name: String) {
        var info: NsdServiceInfo? = null
        var hosts: List<InetAddress> = emptyList()
        var port = 0

        /** When the door was last seen opening. */
        var at = 0L

        /** Whether the door is open now. Open entries are only resolved again when stale. */
        var open = false

        /** Whether the entry has to be resolved again even though it is open. */
        var stale = false

        /** A registered ServiceInfo callback, API 34 and up. */
        var watch: Any? = null

        /** The earliest moment when this service is resolved or watched again. */
        var nextAt = 0L
    }

    // ── public state ──────────────────────────────────────────────────────
    /** Doors with a listener on this device. */
    @Volatile
    private var doors: List<PairDoor> = emptyList()

    /** Services seen over the air in the current search. */
    @Volatile
    var count = 0
        private set

    /** Since when the current search runs, 0 when none runs. */
    @Volatile
    var since = 0L
        private set

    // ── state, touched only inside `handler` ────────────────────────────
    private val seen = LinkedHashMap<String, Seen>()
    private var search: Search? = null
    private var resolving: Seen? = null
    private var resolvingSince = 0L
    private var wanted = false
    private var restartAt = 0L

    /** When the search was last renewed. */
    private var renewedAt = 0L

    /** Lazy; stays null when the service cannot be obtained. */
    private var nsd: NsdManager? = null

    /** The regular check. */
    private val tickRun = Runnable { tick() }

    /**
     * A null result is not kept; each call tries to get the service again.
     */
    private fun nsdManager(): NsdManager? =
        nsd ?: runCatching { ctx.getSystemService(NsdManager::class.java) }.getOrNull().also { nsd = it }

    fun doors(): List<PairDoor> = doors

    // ── state machine ────────────────────────────────────────────────────
    /** Starts the search; does nothing when it already runs. */
    fun start(): Boolean = handler.post {
        if (!wanted) {
            wanted = true
            // restartAt 0 lets the first tick begin the search without waiting.
            restartAt = 0L
            tick()
        }
    }

    /** Stops the search, removes the pending tick and forgets all entries. */
    fun stop(): Boolean = handler.post {
        if (wanted) {
            wanted = false
            handler.removeCallbacks(tickRun)
            endSearch()
            // Called after endSearch(), so callbacks of the old search are already ignored when
            // the entries are dropped.
            clear()
        }
    }

    /** That one door is asked about anew. */
    fun stale(door: PairDoor): Boolean = handler.post {
        seen[door.service]?.let {
            it.nextAt = 0L
            it.stale = true
            refresh()
        }
    }

    private fun tick() {
        if (!wanted) return
        val now = SystemClock.elapsedRealtime()
        if (search == null && now >= restartAt) beginSearch()
        resolveNext(now)
        // Picks up changes that arrive without a callback.
        refresh()
        // Keeps exactly one tick pending, however tick() was reached.
        handler.removeCallbacks(tickRun)
        handler.postDelayed(tickRun, TICK_MS)
    }

    /** Starts the discovery; when it fails to start, it is tried again after RETRY_MS. */
    private fun beginSearch() {
        val manager = nsdManager()
        val discovery = Search(manager)
        search = discovery
        since = SystemClock.elapsedRealtime()
        runCatching {
            manager?.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery)
                ?: error("no service search")
        }.onFailure {
            search = null
            since = 0L
            restartAt = SystemClock.elapsedRealtime() + RETRY_MS
            log("setup: the search for the number box did not start (${it.javaClass.simpleName})")
        }
    }

    private fun endSearch() {
        val running = search ?: return
        search = null
        since = 0L
        running.end()
    }

    private fun clear() {
        seen.values.forEach(::unwatch)
        seen.clear()
        resolving = null
        count = 0
        publish(emptyList())
    }

    /**
     * On API 34 and up, watches every entry that is due. Below, resolves one due entry
     * at a time, the one that has waited longest, and renews the search when a resolve
     * has not answered for ten seconds.
     */
    private fun resolveNext(now: Long) {
        val manager = nsdManager() ?: return
        if (Build.VERSION.SDK_INT >= 34) {
            seen.values.forEach { if (it.watch == null && now >= it.nextAt) watch(it, now) }
            return
        }
        // Below API 34 only one resolve runs at a time; the next one waits until it answers or
        // fails.
        if (resolving != null) {
            // A resolve without an answer for ten seconds.
            if (now - resolvingSince >= 10_000L) renew(now)
            return
        }
        // Entries never resolved have nextAt 0, so they come before those waiting for a retry.
        val candidate = seen.values
            .filter { it.info != null && now >= it.nextAt && (!it.open || it.stale) }
            .minByOrNull { it.nextAt } ?: return
        candidate.stale = false
        resolving = candidate
        resolvingSince = now
        val slot = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo?, code: Int) {
                handler.post {
                    // Only the current resolve is released; after renew() another entry may
                    // already be resolving.
                    if (resolving == candidate) resolving = null
                    candidate.nextAt = SystemClock.elapsedRealtime() + RETRY_MS
                }
            }

            override fun onServiceResolved(info: NsdServiceInfo?) {
                // The host is read on the callback thread; only the list travels into the handler.
                val resolved = info?.host?.let { listOf(it) }
                handler.post {
                    if (resolving == candidate) resolving = null
                    // An answer is dropped when the entry was removed or replaced while the
                    // resolve ran, for example by clear() or onServiceLost; it is then tried again
                    // after RETRY_MS instead of writing hosts into a dead entry.
                    if (resolved == null || seen[candidate.name] !== candidate) {
                        candidate.nextAt = SystemClock.elapsedRealtime() + RETRY_MS
                        return@post
                    }
                    take(candidate, resolved, info!!.port)
                }
            }
        }
        runCatching { manager.resolveService(candidate.info!!, slot) }
            .onFailure {
                // Releasing the slot lets the next tick pick another entry while this one waits
                // RETRY_MS.
                resolving = null
                candidate.nextAt = now + RETRY_MS
            }
    }

    /**
     * Ends the search, forgets all entries and starts again with a fresh NsdManager,
     * at most once every thirty seconds.
     */
    private fun renew(now: Long) {
        // The first renew always runs; after that, at most one every thirty seconds.
        if (renewedAt > 0 && now - renewedAt < 30_000L) return
        renewedAt = now
        log("setup: the search for the number box is asked anew")
        endSearch()
        clear()
        // A fresh NsdManager from a new attribution context.
        nsd = runCatching {
            ctx.createAttributionContext(null).getSystemService(NsdManager::class.java)
        }.getOrNull()
        // The next tick starts a new search at once.
        restartAt = now
    }

    /** Registers a ServiceInfo callback for the entry, API 34 and up. */
    private fun watch(target: Seen, now: Long) {
        if (Build.VERSION.SDK_INT < 34) return
        val info = target.info ?: return
        val watcher = object : NsdManager.ServiceInfoCallback {
            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                // Callbacks from a watcher that was replaced or unwatched are ignored by identity.
                if (target.watch !== this) return
                target.watch = null
                target.nextAt = SystemClock.elapsedRealtime() + RETRY_MS
            }

            override fun onServiceUpdated(latest: NsdServiceInfo) {
                if (target.watch !== this) return
                if (seen[target.name] !== target) return
                take(target, latest.hostAddresses, latest.port)
            }

            override fun onServiceLost() {
                if (target.watch !== this) return
                // Port 0 makes refresh() see the door as closed, which also sets nextAt to 0. The
                // watcher stays registered.
                target.hosts = emptyList()
                target.port = 0
                refresh()
            }

            override fun onServiceInfoCallbackUnregistered() = Unit
        }
        // Set before registering, so the identity checks in the callbacks match and the next tick
        // does not register a second watcher.
        target.watch = watcher
        runCatching {
            // The executor posts onto the handler, so the callbacks touch state on the same thread
            // as everything else.
            nsdManager()?.registerServiceInfoCallback(info, { handler.post(it) }, watcher)
        }.onFailure {
            // A registration that did not succeed is tried again later.
            target.watch = null
            target.nextAt = now + RETRY_MS
        }
    }

    private fun unwatch(target: Seen) {
        if (Build.VERSION.SDK_INT < 34) return
        val running = target.watch as? NsdManager.ServiceInfoCallback ?: return
        target.watch = null
        runCatching { nsdManager()?.unregisterServiceInfoCallback(running) }
    }

    /** Stores the hosts and port of an answer and schedules the next read. */
    private fun take(target: Seen, hosts: List<InetAddress>, port: Int) {
        val now = SystemClock.elapsedRealtime()
        target.hosts = hosts
        // A new port counts as a new door: open is cleared, so refresh() restarts its clock at.
        if (port != target.port) {
            target.port = port
            target.open = false
        }
        refresh()
        // How soon the entry is read again depends on whether any of its hosts is one of our
        // addresses.
        target.nextAt = now + PairDoors.readAgain(PairDoors.ours(hosts, own()).isNotEmpty())
    }

    /** Recalculates the visible doors. */
    internal fun refresh() {
        // Skips listing the network interfaces when there is nothing to match.
        val own = if (seen.isEmpty()) emptySet() else own()
        val now = SystemClock.elapsedRealtime()
        val visible = ArrayList<PairDoor>()
        seen.values.forEach { seen ->
            val open = seen.port > 0 && PairDoors.mine(seen.hosts, seen.port, own, ConnectOrder::portHeld)
            // A door that has just appeared starts its own clock.
            if (open && !seen.open) seen.at = now
            // A door that closed is read again right away.
            if (!open && seen.open) seen.nextAt = 0L
            seen.open = open
            // Only our own addresses are shown with the door.
            if (open) visible += PairDoor(seen.name, PairDoors.ours(seen.hosts, own), seen.port, seen.at)
        }
        publish(visible)
    }

    private fun publish(latest: List<PairDoor>) {
        // changed() only fires when the list of doors differs.
        if (latest == doors) return
        doors = latest
        changed()
    }

    // ── discovery callback ───────────────────────────────────────────────
    private inner class Search(private val manager: NsdManager?) : NsdManager.DiscoveryListener {
        /** Discovery can only be stopped once it has started. */
        private var started = false
        private var ended = false

        /**
         * stopServiceDiscovery is only called once discovery has started; otherwise
         * onDiscoveryStarted stops it when it arrives.
         */
        fun end() {
            ended = true
            if (started) runCatching { manager?.stopServiceDiscovery(this) }
        }

        override fun onDiscoveryStarted(serviceType: String) {
            handler.post {
                started = true
                if (ended) runCatching { manager?.stopServiceDiscovery(this) }
            }
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            handler.post {
                over()
                log("setup: the search for the number box was refused (code $errorCode)")
            }
        }

        override fun onDiscoveryStopped(serviceType: String) {
            handler.post { over() }
        }

        private fun over() {
            // A stop or refusal of an older search must not clear the search that replaced it.
            if (search !== this) return
            search = null
            since = 0L
            restartAt = SystemClock.elapsedRealtime() + RETRY_MS
        }

        override fun onServiceFound(info: NsdServiceInfo?) {
            val name = info?.serviceName ?: return
            handler.post {
                // Events of a search that was ended or replaced change nothing.
                if (search !== this@Search) return@post
                val entry = seen.getOrPut(name) { Seen(name) }
                entry.info = info
                // nextAt 0 makes the entry due at once; stale forces a resolve even when it is
                // already open.
                entry.nextAt = 0L
                // Known entries are read again as well.
                entry.stale = true
                // Counts every service seen, including those not yet resolved.
                count = seen.size
                resolveNext(SystemClock.elapsedRealtime())
            }
        }

        override fun onServiceLost(info: NsdServiceInfo?) {
            val name = info?.serviceName ?: return
            handler.post {
                if (search !== this@Search) return@post
                seen.remove(name)?.let(::unwatch)
                count = seen.size
                refresh()
            }
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
    }

    companion object {
        const val TYPE = "_adb-tls-pairing._tcp"

        /** Interval of the regular check. */
        private const val TICK_MS = 500L

        /** Wait before the next try after a failure. */
        private const val RETRY_MS = 1500L

        /** All addresses of this device, empty when they cannot be read. */
        fun own(): Set<InetAddress> = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .flatMap { Collections.list(it.inetAddresses) }
                .toSet()
        }.getOrDefault(emptySet())
    }
}
