package com.ralvotec.relio.tunnel

import android.content.Context
import android.net.Network
import android.net.wifi.WifiManager
import android.os.IBinder
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.function.Supplier

/**
 * Android's hidden TetheringManager, driven by reflection with the shell's identity: starts and
 * stops Wi-Fi tethering and sets the test-network preference, and follows the tethered
 * interfaces, the upstream and the SoftAP state. What they mean is decided by [SoftAp],
 * [TetherKinds], [UpstreamRule], [Grace] and [StartRule].
 *
 * The tethering callbacks run on the binder thread that delivers them and are handed on to
 * [onUpstream] and [onTethered].
 */
internal class TetherControl(
    context: Context,
    private val onUpstream: (Network?) -> Unit,
    private val onTethered: (wifiListed: Boolean) -> Unit,
) {
    private val cls = Class.forName(TunnelProbe.TETHERING_MANAGER)
    private val tm: Any = cls.getConstructor(Context::class.java, Supplier::class.java).newInstance(
        context,
        Supplier<IBinder?> {
            Class.forName("android.os.ServiceManager").getMethod("getService", String::class.java)
                .invoke(null, "tethering") as IBinder?
        },
    )
    private val wifi = context.getSystemService(WifiManager::class.java)
    private val direct = Executor { it.run() }
    private val callback = proxy(TunnelProbe.EVENT_CALLBACK) { name, args ->
        when (name) {
            "onUpstreamChanged" -> upstreamChanged(args?.get(0) as Network?)
            "onTetheredInterfacesChanged" -> tetheredChanged(args?.get(0) as Collection<*>)
        }
    }
    @Volatile private var registered = false

    @Volatile var upstream: Network? = null
        private set
    @Volatile var wifiTethered = false
        private set
    /** Tethered interfaces of other kinds than Wi-Fi. */
    @Volatile var others: Collection<String> = emptySet()
        private set

    // Listings of tethered interfaces, numbered from 1: the last one that listed Wi-Fi, the one
    // where Wi-Fi went, the last before the latest stop and before the latest mark.
    @Volatile private var listings = 0L
    @Volatile private var listedSeq = 0L
    @Volatile private var goneSeq = 0L
    @Volatile private var stopSeq = 0L
    @Volatile private var markSeq = 0L
    @Volatile private var startInFlight = false
    // Upstreams reported since mark(), for UpstreamRule.
    @Volatile private var marked = false
    private val seen = ArrayList<Network?>()

    /** Registers for tethering events; false when the first listing does not come within [timeoutMs]. */
    fun register(timeoutMs: Long): Boolean {
        cls.getMethod("registerTetheringEventCallback", Executor::class.java, Class.forName(TunnelProbe.EVENT_CALLBACK))
            .invokeUnwrapped(tm, direct, callback)
        registered = true
        return until(timeoutMs, {}) { listings > 0 }
    }

    fun unregister() {
        if (!registered) return
        registered = false
        runCatching {
            cls.getMethod("unregisterTetheringEventCallback", Class.forName(TunnelProbe.EVENT_CALLBACK))
                .invokeUnwrapped(tm, callback)
        }.onFailure { TunnelLog.log("unregisterTetheringEventCallback: ${describe(it)}") }
    }

    /** Asks for Wi-Fi tethering to stop; a refused call is only logged, the waits tell the result. */
    fun stopWifi() {
        stopSeq = listings
        runCatching { cls.getMethod("stopTethering", Int::class.javaPrimitiveType).invokeUnwrapped(tm, TetherKinds.WIFI) }
            .onFailure { TunnelLog.log("stopTethering: ${describe(it)}") }
    }

    /** Starts Wi-Fi tethering: null once started, the error Android gives, or -1 without an answer in [ms]. */
    fun startWifi(ms: Long, check: () -> Unit): Int? {
        val answer = arrayOfNulls<Int>(1)
        val answered = CountDownLatch(1)
        val started = proxy(TunnelProbe.START_CALLBACK) { name, args ->
            if (name == "onTetheringStarted" || name == "onTetheringFailed") {
                answer[0] = args?.get(0) as Int?
                startInFlight = false
                answered.countDown()
            }
        }
        val builder = Class.forName(TunnelProbe.REQUEST_BUILDER).getConstructor(Int::class.javaPrimitiveType)
            .newInstance(TetherKinds.WIFI)
        val request = builder.javaClass.getMethod("build").invoke(builder)
        startInFlight = true
        try {
            cls.getMethod("startTethering", Class.forName(TunnelProbe.REQUEST), Executor::class.java, Class.forName(TunnelProbe.START_CALLBACK))
                .invokeUnwrapped(tm, request, direct, started)
        } catch (t: Throwable) {
            startInFlight = false
            throw t
        }
        return if (until(ms, check) { answered.count == 0L }) answer[0] else -1
    }

    /** setPreferTestNetworks([on]), waiting at most [ms]; throws when it fails or does not return. */
    fun prefer(on: Boolean, ms: Long) {
        val call = FutureTask {
            cls.getMethod("setPreferTestNetworks", Boolean::class.javaPrimitiveType).invokeUnwrapped(tm, on)
        }
        Thread(call, "tunnel-prefer").apply { isDaemon = true }.start()
        call.get(ms, TimeUnit.MILLISECONDS)
    }

    /** The SoftAP state, or null when it cannot be read. */
    fun apState(): Int? = runCatching { WifiManager::class.java.getMethod("getWifiApState").invoke(wifi) as Int }.getOrNull()

    fun apName(): String = SoftAp.name(apState())

    private fun look() = SoftAp.Look(apState(), listings > 0, wifiTethered, listings > stopSeq, startInFlight)

    fun down(): Boolean = SoftAp.down(look())

    val confirmedFirmly: Boolean get() = SoftAp.firmlyDown(look())

    fun awaitDown(ms: Long, check: () -> Unit = {}): Boolean = until(ms, check) { down() }

    fun awaitIdle(ms: Long, check: () -> Unit): Boolean = until(ms, check) { SoftAp.idle(look()) }

    fun awaitUnlisted(ms: Long, check: () -> Unit): Boolean = until(ms, check) { listings > 0 && !wifiTethered }

    fun awaitNoOtherTethering(ms: Long, check: () -> Unit): Boolean =
        until(ms, check) { others.isEmpty() && upstream == null }

    /** Wi-Fi listed in a listing after the last [mark]. */
    fun awaitListed(ms: Long, check: () -> Unit): Boolean =
        until(ms, check) { SoftAp.listedAfter(wifiTethered, listedSeq, markSeq) }

    fun awaitSettled(ms: Long, check: () -> Unit): Boolean =
        until(ms, check) { StartRule.settled(wifiTethered || others.isNotEmpty(), upstream == null) }

    /** The other tethering's upstream is [n], or no other tethering is left. */
    fun awaitUpstreamOrAlone(n: Network, ms: Long, check: () -> Unit): Boolean =
        until(ms, check) { upstream == n || others.isEmpty() }

    /** What the hotspot's upstream turned out to be after the [mark]. */
    class Check(val ours: Boolean, val other: Network?, val kept: Boolean)

    fun awaitUpstream(n: Network, ms: Long, check: () -> Unit): Check {
        var verdict = UpstreamRule.Verdict.WAIT
        // OURS and OTHER are final; KEPT and WAIT may still change until the time is up.
        until(ms, check) {
            verdict = judgeNow(n)
            verdict == UpstreamRule.Verdict.OURS || verdict == UpstreamRule.Verdict.OTHER
        }
        return when (verdict) {
            UpstreamRule.Verdict.OURS -> Check(true, null, false)
            UpstreamRule.Verdict.OTHER -> Check(false, synchronized(seen) { seen.firstOrNull { it != null && it != n } }, false)
            UpstreamRule.Verdict.KEPT -> Check(false, upstream, true)
            UpstreamRule.Verdict.WAIT -> Check(false, null, false)
        }
    }

    fun judgeNow(n: Network): UpstreamRule.Verdict =
        UpstreamRule.judge(synchronized(seen) { seen.toList() }, upstream, n)

    /** Starts a watch: listings and upstreams count from here. */
    fun mark() {
        synchronized(seen) { seen.clear(); markSeq = listings; marked = true }
    }

    fun unmark() {
        marked = false
    }

    /** The listing from which a loss of the hotspot counts: the one that lost it, else the next. */
    fun graceFrom(): Long = if (wifiTethered) listings + 1 else goneSeq

    fun listedAgain(from: Long): Boolean = Grace.listedAgain(wifiTethered, goneSeq, listedSeq, from)

    private fun upstreamChanged(n: Network?) {
        synchronized(seen) {
            upstream = n
            if (marked) seen.add(n)
        }
        onUpstream(n)
    }

    private fun tetheredChanged(ifaces: Collection<*>) {
        // Older platforms list names only; their type stays unknown and counts as Wi-Fi.
        val (wifiIfaces, other) = TetherKinds.split(ifaces.map { i ->
            if (i is String) i to null
            else i!!.javaClass.getMethod("getInterface").invoke(i) as String to i.javaClass.getMethod("getType").invoke(i) as Int
        })
        val listed = wifiIfaces.isNotEmpty()
        synchronized(seen) {
            listings++
            if (listed) listedSeq = listings else if (wifiTethered) goneSeq = listings
            wifiTethered = listed
            others = other
        }
        onTethered(listed)
    }

    /** Polls [done] every POLL_MS until it holds or [ms] pass; [check] runs between polls and may throw. */
    private fun until(ms: Long, check: () -> Unit, done: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + ms * 1_000_000
        while (true) {
            if (done()) return true
            if (System.nanoTime() >= deadline) return false
            check()
            Thread.sleep(POLL_MS)
        }
    }

    /** An implementation of the hidden callback interface [name] whose calls go to [on]. */
    private fun proxy(name: String, on: (String, Array<out Any?>?) -> Unit): Any {
        val type = Class.forName(name)
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
            when (m.name) {
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args?.get(0)
                "toString" -> "RELIO ${type.simpleName}"
                else -> { on(m.name, args); null }
            }
        }
    }
}
