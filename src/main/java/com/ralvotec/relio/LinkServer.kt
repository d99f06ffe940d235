package com.ralvotec.relio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import app.tether.TetherApp
import app.tether.core.P256
import app.tether.link.LinkLog
import app.tether.link.LinkService
import app.tether.telecom.CallRegistry
import com.ralvotec.relio.settings.LinkLines
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** Serves the link to a paired iPhone over Wi-Fi: binds a listener on the usable
 *  addresses, announces it on the local network, and keeps Wi-Fi awake while a
 *  call needs it. */
class LinkServer private constructor(private val ctx: Context) {

  /**
   * The application context must be a TetherApp, or every access throws.
   */
  private val app get() = ctx as TetherApp

  private val thread = HandlerThread("relio-link-wifi").apply { start() }
  private val handler = Handler(thread.looper)
  private val lock = Any()
  @Volatile private var listener: LinkListener? = null

  /** Reports its changes through statusCheck and its lines to the log. */
  private val advert = RelioLanAdvert(ctx, handler, { statusCheck() }) {
    Log.i(TAG, it); LinkLog.add(it)
  }
  /** Each central's LAN key, by the hex of its public key. */
  private val lanKeys = ConcurrentHashMap<String, ByteArray>()
  /** Hellos already opened, so a replay is refused. */
  private val seenHellos = LanHello.Seen()

  /** Network changes arrive in bursts; one look covers them. */
  private val debounced = Runnable { look() }
  /** Further looks at the later points LinkScans gives. */
  private val later = List(LinkScans.AFTER_MS.size - 1) { Runnable { look() } }
  private var lookAt = 0L

  /** Whether a connection other than Wi-Fi was up at the last look. */
  private var bluetoothWas = false

  /** The network shape the advert was last written for. */
  private var lastNetwork: String? = null
  @Volatile private var gen = 0
  private var networkCallback: android.net.ConnectivityManager.NetworkCallback? = null
  private var apReceiver: BroadcastReceiver? = null
  private var wifiLock: WifiManager.WifiLock? = null

  // ── picking the phone up ────────────────────────────────────────────────────

  /** Opens the listener, once, and starts watching the network. */
  fun open() {
    synchronized(lock) {
      // Only the first open builds a listener; later calls return here.
      if (listener != null) return
      listener = LinkListener(
        onTransport = { LinkLog.add("link wifi: an iPhone on ${LinkLog.short(it.address)} opened a session"); app.hub.onTransport(it) },
        acceptable = { t -> app.hub.conns.any { it.transport === t && it.isUp } || app.hub.standbyHas(t) },
        log = { Log.i(TAG, it); LinkLog.add(it) },
        // Opens a sealed LAN hello against the paired keys.
        openHello = { body -> LanHello.unseal(body, pairedKeys(), System.currentTimeMillis(), seenHellos) },
        // Whether a key may use the plain hello.
        lanKnown = { key -> LinkGate.plainHello(app.keys.isKnown(key), dual(key.hex())) }
      )
    }
    handler.post { watchNetworks(true) }
    refresh()
  }

  fun close() {
    // The listener goes under the lock. The network teardown runs on the handler thread, where the
    // callbacks and receiver are registered.
    synchronized(lock) { listener?.close(); listener = null }
    callAudio(false)
    handler.post {
      watchNetworks(false)
      // Zeroing deafSince makes any pending grace report a no-op.
      deafSince = 0
      advert.stop()
      lanKeys.clear()
      gateways = emptyMap()
      statusCheck()
      awake.call(false); hold(false)
    }
  }

  /** Rebinds and re-announces soon; opens the listener first if it is closed
   *  while the link service runs. */
  fun refresh() {
    // open() calls refresh() again. By then the listener is set, so this branch cannot repeat.
    if (listener == null && LinkService.running != null) { open(); return }
    handler.removeCallbacks(debounced); handler.post(debounced)
  }

  /** Asks the advert to retry now, then refreshes. */
  fun searchAgain() {
    handler.post { advert.retryNow() }
    refresh()
  }

  /** Whether the announcement was refused while the listener is bound. */
  fun announceRefused(): Boolean = listening() && advert.refused

  /** Schedules a look at each point LinkScans gives, replacing pending ones. */
  private fun changedSoon() {
    val now = SystemClock.elapsedRealtime()
    // The pending first look's time is passed in, and look() sets it back to 0 once it runs. The
    // delays below are each point minus now.
    val times = LinkScans.times(now, lookAt)
    handler.removeCallbacks(debounced)
    lookAt = times[0]; handler.postDelayed(debounced, times[0] - now)
    later.forEachIndexed { i, point ->
      handler.removeCallbacks(point); handler.postDelayed(point, times[i + 1] - now)
    }
  }

  /**
   * Clearing first lets the next changedSoon schedule from scratch.
   */
  private fun look() {
    lookAt = 0L
    // A failure here is logged, never thrown on the handler thread.
    runCatching { rebind(); statusCheck(); keepAwake() }
      .onFailure { Log.w(TAG, "refresh failed: ${it.javaClass.simpleName}") }
  }

  // ── keeping both transports ready while a call is running ───────────────────

  private val awake = LanAwake()
  /** Re-runs keepAwake while the multicast lock is held. */
  private val awakeCheck = Runnable { runCatching { keepAwake() } }
  /** Held while the phone's search should reach this side; released when that
   *  is no longer wanted. */
  private var multicast: WifiManager.MulticastLock? = null

  /** Asks for the wake when a Bluetooth connection goes away or a call has no
   *  Wi-Fi line, and holds the multicast lock while the wake is wanted. */
  private fun keepAwake() {
    val listening = listening()
    // A failing hub reads as no live connections.
    val active = runCatching { app.hub.conns.filter { it.isUp } }.getOrDefault(emptyList())
    // Any live connection that is neither Wi-Fi nor in-memory counts as Bluetooth here.
    val bluetooth = active.any { it.transport.label != "wifi" && it.transport.label != "memory" }
    // A connection other than Wi-Fi just went away while listening.
    if (bluetoothWas && !bluetooth && listening) awake.ask(SystemClock.elapsedRealtime())
    bluetoothWas = bluetooth
    val inCall = runCatching { CallRegistry.active().isNotEmpty() }.getOrDefault(false)
    // A call not carried over Wi-Fi, and no paired phone's Wi-Fi line standing by.
    val calling = listening && inCall && active.none { it.transport.label == "wifi" } &&
      !runCatching { wifiStandby() }.getOrDefault(false)
    awake.call(calling)
    hold(listening && awake.wanted(SystemClock.elapsedRealtime()))
  }

  /** Whether any paired phone's Wi-Fi line is ready or carrying. */
  private fun wifiStandby(): Boolean = app.keys.centrals().any {
    val state = app.hub.linkLines(it.key).wifi.state
    state == LinkLines.State.READY || state == LinkLines.State.CARRYING
  }

  /** Takes or releases the multicast lock, and keeps checking while it is held. */
  private fun hold(on: Boolean) {
    handler.removeCallbacks(awakeCheck)
    val held = multicast?.isHeld == true
    // Nothing to switch. While held, a check is re-posted every 5000 ms, so release follows once
    // the wake is no longer wanted even without a network event.
    if (on == held) {
      // Still wanted and held: check again later.
      if (on) handler.postDelayed(awakeCheck, 5000L)
      return
    }
    if (!on) {
      runCatching { multicast?.takeIf { it.isHeld }?.release() }
      multicast = null
      LinkLog.add("link wifi: no longer kept awake for the iPhone's search")
      return
    }
    multicast = runCatching {
      (ctx.getSystemService(WifiManager::class.java)
        ?.createMulticastLock("relio:lan")
        ?.apply { setReferenceCounted(false); acquire() })
    }.getOrNull()
    if (multicast != null) {
      LinkLog.add("link wifi: kept awake for the iPhone's search")
      handler.postDelayed(awakeCheck, 5000L)
    }
  }

  /** A string from the app preferences, or null when it cannot be read. */
  private fun setting(key: String = SETTING): String? =
    runCatching { RelioState.prefs(ctx, "app").getString(key, null) }.getOrNull()

  // ── keeping the answer to the current addresses ─────────────────────────────

  private fun rebind() {
    // After close() the listener is null, so looks still queued on the handler do nothing.
    val l = synchronized(lock) { listener } ?: return
    // The gate takes the pairing as well as the setting.
    if (!LinkGate.enabled(runCatching { app.keys.isPaired() }.getOrDefault(false), setting())) {
      // Switched off or unpaired: binding nothing clears the deaf timer and withdraws the
      // announcement.
      l.update(emptyList()); deaf(l, false); advertise(l); return
    }
    val found = FileInterfaces.scan()
    val owned = runCatching {
      RelioFiles.get(ctx).hotspot?.owns() == true
    }.getOrDefault(false)
    val (nets, routers) = FileInterfaces.linkNets(ctx, owned)
    gateways = routers
    l.update(FileInterfaces.classifyLink(found, nets))
    // Deafness counts only while station Wi-Fi networks are joined; a hotspot alone never triggers
    // it.
    deaf(l, nets.stations.isNotEmpty())
    advertise(l)
  }

  /** Tells the hub the Wi-Fi line changed: after a grace when the listener
   *  binds nothing on a joined Wi-Fi, at once when that ends. */
  @Volatile private var deafSince = 0L
  private fun deaf(l: LinkListener, onWifi: Boolean) {
    val now = SystemClock.elapsedRealtime()
    val yes = onWifi && l.bound().isEmpty()
    // Acts only on a change of state. deafSince above 0 means deaf, since elapsedRealtime is
    // positive once booted.
    if (yes == (deafSince > 0)) return
    // Going deaf reports after the grace; recovering reports at once below.
    deafSince = if (yes) now else 0
    if (yes) {
      // Reported only if still deaf since the same moment when the grace ends.
      handler.postDelayed({
        // The grace ends 15100 ms after the start. This fires only if deafSince still holds this
        // start's own timestamp. If deafness ended and began again meanwhile, the newer timer owns
        // the report, and close() zeroing deafSince also silences it.
        if (deafSince == now) { LinkLog.add("link wifi: on a Wi-Fi it cannot use"); lineChanged() }
      }, 15100L)
    } else lineChanged()
  }

  private fun lineChanged() {
    runCatching { app.hub.wifiLineChanged() }
  }

  /** How long the listener has bound nothing on a joined Wi-Fi, or null when it
   *  is not deaf or is listening. */
  fun deafMs(): Long? {
    // Null while listening, even if deafSince is still set.
    if (deafSince <= 0 || listening()) return null
    return SystemClock.elapsedRealtime() - deafSince
  }

  // ── announcing the port ─────────────────────────────────────────────────────

  /** Updates the announcement for the bound addresses and the opted-in centrals. */
  private fun advertise(l: LinkListener) {
    val binds = l.bound()
    val network = networkKey(binds)
    if (network != lastNetwork) {
      if (lastNetwork != null) LinkLog.add("link wifi: network changed: ${describe(binds)}")
      // Every change of bound addresses bumps gen, including the first write from null, which is
      // not logged. Peers can tell networks apart by gen.
      lastNetwork = network; gen++
      if (binds.isNotEmpty()) awake.ask(SystemClock.elapsedRealtime())
    }
    val centrals = runCatching { app.keys.centrals() }.getOrDefault(emptyList())
    // Announced only with an address and LAN discovery enabled.
    val assembly = if (binds.isNotEmpty() && RelioLanAdvert.enabled(setting("link_lan_discovery"))) {
      centrals.mapNotNull { c ->
        // Only centrals opted in per phone.
        val id = c.key.hex()
        // A central with no LAN key is left out of the announcement.
        if (dual(id)) lanKey(c.key)?.let { RelioLanAdvert.Want(id, it) } else null
      }
    } else emptyList()
    // Cached keys are kept only for centrals still paired.
    lanKeys.keys.retainAll(centrals.map { it.key.hex() }.toSet())
    // Port 0 goes out whenever nothing is bound, so the announcement never names a port without an
    // address.
    advert.update(assembly, if (binds.isEmpty()) 0 else l.port, network)
  }

  /** This central's LAN key, derived by ECDH from the static key pair and cached. */
  private fun lanKey(key: ByteArray): ByteArray? {
    val id = key.hex()
    // A failed derivation is not cached, so the next call tries again.
    return lanKeys[id] ?: runCatching {
      LanName.key(P256.ecdh(app.keys.staticPrivate, key), app.keys.staticPublic, key)
    }.onFailure { Log.w(TAG, "lan key: ${it.javaClass.simpleName}") }.getOrNull()
      ?.also { lanKeys[id] = it }
  }

  /** Each central's key with its LAN key, for opening hellos. */
  private fun pairedKeys(): List<Pair<ByteArray, ByteArray>> =
    runCatching { app.keys.centrals() }.getOrDefault(emptyList())
      .mapNotNull { c -> lanKey(c.key)?.let { c.key to it } }

  private fun describe(binds: List<FileServer.Bind>): String = if (binds.isEmpty()) "no usable address"
    else binds.joinToString("; ") { "${it.iface} ${LinkLog.short(it.ip)} (${it.kind}${gateways[it.iface]?.let { g -> ", router ${LinkLog.short(g)}" } ?: ""})" }

  /** The per-phone opt-in to the LAN announcement. */
  private fun dual(id: String) = runCatching {
    RelioState.prefs(ctx, "app").getBoolean("link_dual/$id", false)
  }.getOrDefault(false)
  /**
   * Two lowercase hex digits per byte, so bytes 0x0a, 0xff give "0aff".
   */
  private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

  /** The router of each interface, from the last bind. */
  @Volatile private var gateways: Map<String, String> = emptyMap()

  /** The line's status answer, or null when it is not bound. */
  fun status(): JSONObject? {
    val l = listener ?: return null
    return statusJson(l.port, l.bound(), gen, advert.live, setting(PREFER))
  }

  /** Whether the listener is bound to any address. */
  fun listening() = listener?.bound()?.isNotEmpty() == true

  /** Whether every bound address is on a hotspot or local interface. */
  fun hotspotOnly() = listener?.bound()?.takeIf { it.isNotEmpty() }?.all { it.kind == "hotspot" || it.kind == "local" } == true

  /** Whether any phone that has opened this wire reached it over the iPhone's
   *  own hotspot. */
  fun viaIphoneHotspot(): Boolean {
    val l = listener ?: return false
    return l.peers().any { FileInterfaces.viaPeersHotspot(it, l.bound(), gateways) }
  }

  /** Whether the owner switched the line off. */
  fun switchedOff() = setting() == "off"

  /** The plain-English lines for the status panel. */
  fun report(): List<String> {
    val where = if (switchedOff()) "off"
      else if (listening()) "listening, ${describe(listener?.bound().orEmpty())}" else "no usable address"
    return listOf("wifi line: $where, network generation $gen, ${if (advert.live) "announced on the network" else "not announced"}, prefer ${preferOf(setting(PREFER))}")
  }

  /** Pushes the status to the link extensions, when it has changed. */
  private fun statusCheck() {
    val v = status()?.toString()
    // Extensions hear only real changes, including the change to null when unbound.
    if (v == lastStatus) return
    lastStatus = v
    runCatching { app.hub.extensions.extensions.filterIsInstance<RelioLinkExtension>().forEach { it.statusChanged() } }
  }

  @Volatile private var lastStatus: String? = null

  // ── watching the network ────────────────────────────────────────────────────

  private fun watchNetworks(on: Boolean) {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    if (!on) {
      networkCallback?.let { runCatching { cm?.unregisterNetworkCallback(it) } }; networkCallback = null
      apReceiver?.let { runCatching { ctx.unregisterReceiver(it) } }; apReceiver = null
      return
    }
    if (networkCallback == null && cm != null) {
      val cb = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: android.net.Network) = changedSoon()
        override fun onLost(n: android.net.Network) = changedSoon()
        override fun onLinkPropertiesChanged(n: android.net.Network, lp: android.net.LinkProperties) = changedSoon()
      }
      runCatching {
        val req = android.net.NetworkRequest.Builder()
          .addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
          .addTransportType(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
          .addTransportType(android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH)
        // TRANSPORT_USB is only available from API 31.
        if (android.os.Build.VERSION.SDK_INT >= 31)
          req.addTransportType(android.net.NetworkCapabilities.TRANSPORT_USB)
        cm.registerNetworkCallback(req.build(), cb, handler)
        networkCallback = cb
      }.onFailure { Log.w(TAG, "network callback: ${it.javaClass.simpleName}") }
    }
    if (apReceiver == null) {
      // Hotspot and tethering changes come as broadcasts.
      val rx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = changedSoon()
      }
      runCatching {
        val filter = IntentFilter().apply {
          addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
          addAction("android.net.conn.TETHER_STATE_CHANGED")
        }
        // Not exported: only the system delivers these.
        if (android.os.Build.VERSION.SDK_INT >= 33)
          ctx.registerReceiver(rx, filter, null, handler, android.content.Context.RECEIVER_NOT_EXPORTED)
        else ctx.registerReceiver(rx, filter, null, handler)
        apReceiver = rx
      }.onFailure { Log.w(TAG, "hotspot receiver: ${it.javaClass.simpleName}") }
    }
  }

  // ── audio ───────────────────────────────────────────────────────────────────

  /** Holds a Wi-Fi lock while call audio may go over Wi-Fi, and lets it go
   *  when not. */
  @Synchronized
  fun callAudio(on: Boolean) {
    // Returns when the lock is already in the asked state, so repeated calls neither stack nor
    // log.
    if (on == (wifiLock?.isHeld == true)) return
    if (!on) {
      runCatching { wifiLock?.takeIf { it.isHeld }?.release() }; wifiLock = null
      LinkLog.add("link wifi: Wi-Fi lock released"); return
    }
    val wm = ctx.getSystemService(WifiManager::class.java) ?: return
    wifiLock = runCatching {
      wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "relio:call-audio")
        .apply { setReferenceCounted(false); acquire() }
    }.getOrElse {
      // Falls back to the high-performance lock when the low-latency one cannot be created or
      // acquired.
      runCatching { wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "relio:call-audio").apply { setReferenceCounted(false); acquire() } }.getOrNull()
    }
    LinkLog.add(if (wifiLock != null) "link wifi: call audio over Wi-Fi (or ready there), Wi-Fi lock held" else "link wifi: call audio over Wi-Fi, no Wi-Fi lock")
  }

  companion object {
    private const val TAG = "RelioLinkWifi"
    /** Preference keys for the line's switch and its transport preference. */
    const val SETTING = "link_wifi"
    const val PREFER = "link_wifi_prefer"
    @Volatile private var instance: LinkServer? = null
    /**
     * The application context is kept, so the singleton holds no shorter-lived context.
     */
    @JvmStatic fun get(ctx: Context): LinkServer =
      instance ?: synchronized(this) { instance ?: LinkServer(ctx.applicationContext).also { instance = it } }

    /** The status answer's shape, or null without a port or an address. */
    fun statusJson(port: Int, binds: List<FileServer.Bind>, gen: Int = 0,
                   lan: Boolean = false, prefer: String? = null): JSONObject? =
      if (port == 0 || binds.isEmpty()) null else JSONObject().put("v", 1).put("port", port)
        .put("addrs", FileInterfaces.json(binds)).apply {
          // gen 0, before any network was written, is left out.
          if (gen > 0) put("gen", gen)
          if (lan) put("lan", true)
          // Omitted when on auto.
          preferOf(prefer).takeIf { it != "auto" }?.let { put("prefer", it) }
        }
    /** The transport preference: "bluetooth" or "wifi" as set, "auto" for
     *  anything else. */
    fun preferOf(raw: String?) = when (raw) { "bluetooth", "wifi" -> raw; else -> "auto" }
    /** A key of the bound addresses, independent of their order. */
    fun networkKey(binds: List<FileServer.Bind>) =
      binds.map { "${it.kind}:${it.ip}/${it.prefix}" }.sorted().joinToString(",")
  }
}
