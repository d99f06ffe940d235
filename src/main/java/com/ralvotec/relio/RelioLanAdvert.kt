package com.ralvotec.relio

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.SystemClock
import java.security.SecureRandom

/**
 * Advertises up to [MAX] rotating per-peer service names (_relio-link._tcp) on the local
 * network over NSD, pointing at the chat port.
 */
class RelioLanAdvert(
    private val ctx: Context,
    private val handler: Handler,
    private val changed: () -> Unit = {},
    private val log: (String) -> Unit,
) {
    // Per-peer advert state. A non-null listener with registered false means a registration is
    // pending.
    private class Reg(val id: String) {
        var listener: NsdManager.RegistrationListener? = null
        var registered = false
        var name = ""; var port = 0; var network = ""; var slot = 0L; var at = 0L
        var failures = 0; var retryAt = 0L
    }

    private val nsd: NsdManager? by lazy {
        runCatching { ctx.getSystemService(NsdManager::class.java) }.getOrNull()
    }
    private val regs = HashMap<String, Reg>()
    private val r = SecureRandom()

    /** true while at least one advert is registered. */
    @Volatile var live: Boolean = false; private set

    // True when nothing is registered and at least one peer has a recorded failure.
    @Volatile var refused: Boolean = false; private set

    private fun mark() {
        live = regs.values.any { it.registered }
        refused = Companion.refused(regs.values.map { it.registered to it.failures })
    }

    /** clears every backoff so the next update retries at once. */
    fun retryNow() { regs.values.forEach { it.retryAt = 0L } }

    class Want(val id: String, val key: ByteArray)

    /** reconciles registrations with the wanted peers and the chat port.
     * port 0 drops them all; at most [MAX] peers are advertised. */
    fun update(wants: List<Want>, port: Int, network: String,
               now: Long = SystemClock.elapsedRealtime(),
               slot: Long = LanName.slot(System.currentTimeMillis())) {
        /**
         * A port of 0 leaves nothing wanted, so the loop below unregisters and drops every peer.
         */
        val take = if (port == 0) emptyList() else wants.take(MAX)
        val want = take.map { it.id }.toSet()
        /**
         * Iterates over a copy because entries are removed from regs inside the loop.
         */
        regs.values.toList().forEach {
            if (it.id !in want) { unregister(it, "not wanted"); regs.remove(it.id) }
        }
        take.forEach { w ->
            val reg = regs.getOrPut(w.id) { Reg(w.id) }
            // a registration is still pending; wait for its callback.
            if (reg.listener != null && !reg.registered) return@forEach
            // still registered and not due for rotation: no churn.
            if (reg.registered && !rotates(reg.at, reg.port, reg.network, reg.slot, now, port, network, slot)) return@forEach
            // after a failure, no new register() until the backoff clears.
            if (!reg.registered && now < reg.retryAt) return@forEach
            // The old listener must be unregistered before register() replaces it, or that advert
            // would stay up with nothing tracking it.
            if (reg.registered) unregister(reg, "rotation")
            register(reg, w.key, port, network, slot, now)
        }
        mark()
    }

    fun stop() { regs.values.toList().forEach { unregister(it, "stopped") }; regs.clear(); mark() }

    private fun register(reg: Reg, key: ByteArray, port: Int, network: String, slot: Long, now: Long) {
        val m = nsd ?: return
        // A fresh random nonce per registration gives a new name even when key, port and slot are
        // unchanged.
        val nonce = ByteArray(6).also(r::nextBytes)
        val name = LanName.name(key, nonce, port, slot)
        val info = NsdServiceInfo().apply {
            serviceName = name; serviceType = "_relio-link._tcp"; this.port = port
            setAttribute("v", "1")
        }
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(s: NsdServiceInfo) {
                handler.post {
                    // Ignores callbacks from a listener that was replaced or cleared by a
                    // rotation, unregister or stop.
                    if (reg.listener !== this) return@post
                    reg.registered = true; reg.failures = 0; mark()
                    // the network renamed the service after a name clash; force a rotation
                    // on the next update.
                    if (s.serviceName != null && s.serviceName != name) {
                        // Zeroing the registration time makes rotates() see the advert as at least
                        // ROTATE_MS old once the clock reads 15 minutes or more.
                        reg.at = 0L
                        log("link wifi: advertised name was renamed on the network; a new one follows")
                    } else log("link wifi: advertising ${name.take(4)}… on the network (rotates in 15 min)")
                    changed()
                }
            }
            override fun onServiceUnregistered(s: NsdServiceInfo) {}
            override fun onRegistrationFailed(s: NsdServiceInfo, err: Int) {
                handler.post {
                    // is this still the latest registration for this peer?
                    if (reg.listener !== this) return@post
                    reg.listener = null; reg.registered = false
                    reg.failures++
                    val backoff = backoff(reg.failures); reg.retryAt = SystemClock.elapsedRealtime() + backoff
                    mark()
                    log("link wifi: advertising failed (code $err), retry in ${backoff / 1000} s")
                    changed()
                }
            }
            override fun onUnregistrationFailed(s: NsdServiceInfo, err: Int) {}
        }
        reg.name = name; reg.port = port; reg.network = network; reg.slot = slot; reg.at = now
        // The listener is stored before registerService, so its callbacks pass the identity check.
        reg.listener = l; reg.registered = false
        try {
            m.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
        } catch (e: Throwable) {
            // Clearing the listener keeps update() from waiting on a callback that will never
            // come. The backoff then blocks retries until retryAt.
            reg.listener = null
            reg.failures++
            val b = backoff(reg.failures); reg.retryAt = now + b
            log("link wifi: advertising failed (${e.javaClass.simpleName}), retry in ${b / 1000} s")
        }
    }

    private fun unregister(reg: Reg, why: String) {
        val l = reg.listener ?: return
        // The listener is cleared first, so a late callback from it is ignored.
        reg.listener = null; val was = reg.registered; reg.registered = false
        try { nsd?.unregisterService(l) } catch (_: Throwable) {}
        // the scheduled rotation isn't worth logging.
        if (was && why != "rotation") log("link wifi: advertising stopped ($why)")
    }

    companion object {
        const val SETTING = "link_lan_discovery"
        const val MAX = 3
        const val ROTATE_MS = 15 * 60 * 1000L

        /** discovery is on unless the setting is explicitly "off". */
        fun enabled(setting: String?): Boolean = setting != "off"

        /** true when nothing is registered and at least one registration has failed. */
        fun refused(regs: List<Pair<Boolean, Int>>): Boolean =
            regs.none { it.first } && regs.any { it.second > 0 }

        /** retry delays after consecutive registration failures; the last one repeats. */
        private val BACKOFF_MS = longArrayOf(30_000L, 60_000L, 120_000L, 300_000L) // 30s, 1 m, 2 m, 5 m
        /**
         * For example, 1 failure waits 30 s and 4 or more wait 5 min. Zero or fewer failures means
         * no wait.
         */
        fun backoff(failures: Int): Long =
            if (failures <= 0) 0L else BACKOFF_MS[minOf(failures, BACKOFF_MS.size) - 1]

        /** true when the advert must be re-registered: port, network or slot changed,
         * it is [ROTATE_MS] old, or the clock went backwards. */
        fun rotates(at: Long, port: Int, network: String, slot: Long, now: Long, wantPort: Int, wantNetwork: String, wantSlot: Long): Boolean =
            port != wantPort || network != wantNetwork || slot != wantSlot || now - at >= ROTATE_MS || now < at
    }
}
