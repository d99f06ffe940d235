package com.ralvotec.relio.tunnel

import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.helper.HelperAuth
import app.tether.link.LinkLog
import com.ralvotec.relio.RelioState
import com.ralvotec.relio.TetherInterfaces
import com.ralvotec.relio.WifiModes
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * RELIO's side of the link to the tunnel: launches the tunnel over adb when
 * none runs, reaches it again when one survived an earlier process, and asks
 * it to start and stop. When the tunnel cannot stop the hotspot itself, Call
 * Sound's helper stops it.
 */
class RelioTunnel private constructor(private val app: TetherApp) {

  @Volatile var onChange: (() -> Unit)? = null

  private val store by lazy { RelioState.prefs(app, STORE) }
  private val random = SecureRandom()

  private val adb = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "relio-tunnel-adb").apply { isDaemon = true }
  }
  private val lock = Any()

  private val reports = AtomicLong()

  /** One authenticated connection to the tunnel. */
  private class Link(val socket: Socket, val input: DataInputStream, private val out: DataOutputStream) {
    fun send(line: String): Boolean = try {
      // Lines from different threads are not interleaved on the wire.
      synchronized(out) {
        out.write((line + "\n").toByteArray())
        out.flush()
      }
      true
    } catch (_: IOException) {
      false
    }

    fun close() {
      try {
        socket.close()
      } catch (_: Throwable) {
      }
    }
  }

  /** The open link, or null. Only the reader thread and `drop` clear it. */
  @Volatile private var link: Link? = null

  /** A start was sent and no report has come since: losing the link now may
   *  strand a hotspot. */
  @Volatile private var startPending = false

  /** RELIO means the tunnel to be off, so losing it now is finishing the job
   *  rather than losing a tunnel in use. */
  @Volatile private var stopAsked = false

  /** The tunnel's last report, or a local verdict when it could not give one. */
  @Volatile private var latest: TunnelProtocol.Report? = null

  /** A finished report the card no longer shows. */
  @Volatile private var hidden: TunnelProtocol.Report? = null

  /** Bumped by `cancelBackstop`; a backstop acts only while it still matches
   *  the value it captured. */
  private var generation = 0L

  /** An attach is connecting: reports now describe a tunnel from an earlier
   *  process. */
  @Volatile private var attaching = false

  /** How many backstops are running. */
  private val backstops = AtomicInteger()

  /** True only when a live link delivered the tunnel's own `on`. */
  val on: Boolean get() = link != null && latest?.state == "on"

  /** True while a live link's report is a holding state. */
  val holds: Boolean get() = link != null && latest?.state in HOLDING

  /** Clears the owed hotspot stop while the tunnel is on, under the lock that
   *  `received` records it under. False when not on or the write failed. */
  fun clearOwedIfOn(): Boolean = synchronized(lock) { on && try { app.prefs.edit().remove("wifi_tunnel_owed").commit() } catch (_: Throwable) { false } }

  /** True while a backstop is still stopping the hotspot. */
  val backstopRunning: Boolean get() = backstops.get() > 0

  /** The report the card should show: null when there is none or it was hidden. */
  fun report(): TunnelProtocol.Report? = shown(latest, hidden)

  /** Put a finished report away. Holding states are never put away. */
  fun hideFinished() {
    val reported = latest
    // Holding states are never hidden.
    if (finished(reported)) hidden = reported
  }

  /** Keeps a running backstop from acting any further. */
  fun cancelBackstop() {
    synchronized(lock) { generation += 1 }
  }

  /** Starts the tunnel and brings it on before `deadline`. Null once it is on,
   *  otherwise why not. */
  @Synchronized fun start(deadline: Long): String? {
    val now = SystemClock.elapsedRealtime()
    val end = startEnd(now, deadline) ?: run {
      log("wifi tunnel: not started: ${(deadline - now).coerceAtLeast(0) / 1000} s left of the request, too little to start and stop in order")
      return TOO_LITTLE_TIME
    }

    // A start cancels an earlier stop.
    stopAsked = false
    val conn = reach(end) ?: return failed(launchWhy ?: "the tunnel did not start")

    // A tunnel reached again may already report on, so no start is sent.
    if (latest?.state == "on") return null
    // What is left of the start's time, handed to the tunnel.
    val fromHere = budget(end, SystemClock.elapsedRealtime())
    if (fromHere <= 0) return failed("the launch took the whole ${(end - now) / 1000} s the start had")
    // Counted before the start is sent, so only reports that come after it count as an answer.
    val sent = reports.get()
    startPending = true
    if (!conn.send(TunnelProtocol.startCommand(fromHere))) {
      startPending = false
      return failed("the tunnel's link broke before the start")
    }

    // Wait for the tunnel's answer, the loss of its link, or its silence.
    val wait = SystemClock.elapsedRealtime()
    while (SystemClock.elapsedRealtime() < end && link === conn) {
      val heard = reports.get() > sent
      val reported = latest
      if (heard && endsStart(reported)) return startAnswer(reported!!)
      // Silence ends the wait only when nothing at all was heard; a tunnel that is reporting is
      // given until `end`.
      if (!heard && SystemClock.elapsedRealtime() - wait > SILENT_MS) break
      Thread.sleep(100)
    }
    // The link broke before an answer: the reader's own verdict, or "died".
    if (link !== conn) return latest?.why ?: "died"
    val reported = latest
    val fresh = if (reports.get() > sent && endsStart(reported)) reported else null
    if (fresh != null) return startAnswer(fresh)
    val waited = (end - now) / 1000
    // Heard from but not on in time: tell it to stop in order and wait for that.
    if (reports.get() > sent || SystemClock.elapsedRealtime() - wait <= SILENT_MS) {
      val stopSent = reports.get()
      conn.send(TunnelProtocol.command("stop"))
      log("wifi tunnel: not on after $waited s, past the ${fromHere / 1000} s it was given; told to stop in order")
      // Never past the request's own deadline.
      val stopBy = minOf(SystemClock.elapsedRealtime() + STOP_MS, deadline)
      while (SystemClock.elapsedRealtime() < stopBy && link === conn && !stoppedAfter(reports.get(), stopSent, latest)) Thread.sleep(100)
      // Only a tunnel that stayed silent through all of this falls through to the helper below.
      if (link !== conn || reports.get() > sent || SystemClock.elapsedRealtime() - wait <= SILENT_MS)
        return "the tunnel did not start within $waited s"
    }

    // No answer at all: Call Sound's helper stops the hotspot.
    log("wifi tunnel: no answer to the start in ${SILENT_MS / 1000} s; Call Sound's helper stops the hotspot")
    // The reason is "hotspot" when the helper could not take the hotspot down.
    latest = TunnelProtocol.Report("failed", if (giveUp(conn) == null) "failed" else "hotspot")
    changed()
    return "the tunnel did not answer"
  }

  /** Ask the tunnel to quit, and stop the hotspot through Call Sound's helper
   *  when it does not leave a holding state in time. Null once the hotspot is
   *  off, otherwise why it is still up. */
  @Synchronized fun stop(): String? {
    stopAsked = true
    startPending = false
    // Taken before the connect, so reaching a stored tunnel counts against the same 25 s.
    val wait = SystemClock.elapsedRealtime() + STOP_MS
    // Reach a tunnel from an earlier process when no in-memory link remains.
    val conn = link ?: stored()?.let { (port, token) -> connect(port, token) }

    if (conn != null) {
      val sent = reports.get()
      if (conn.send(TunnelProtocol.command("quit"))) {
        while (SystemClock.elapsedRealtime() < wait && link === conn) {
          val heard = reports.get() > sent
          val reported = latest
          // Any fresh report outside a holding state counts as stopped, including failed.
          if (heard && reported != null && reported.state !in HOLDING) break
          Thread.sleep(100)
        }
      }
    }

    // Also true with no link at all when the last report held the hotspot.
    if (latest?.state in HOLDING) {
      log("wifi tunnel: no orderly stop within ${STOP_MS / 1000} s; Call Sound's helper stops the hotspot")
      val stillUp = giveUp(conn)
      latest = TunnelProtocol.Report(if (stillUp == null) "off" else "failed", if (stillUp != null) "hotspot" else null)
      changed()
      return stillUp
    }

    if (conn != null) drop(conn)
    forget()
    changed()
    return null
  }

  /** Pick up a tunnel an earlier process started, and learn what it is doing now. */
  @Synchronized fun attach() {
    if (link != null) return
    val (port, token) = stored() ?: return
    stopAsked = false
    // Reports heard while connecting belong to the earlier process's tunnel.
    attaching = true
    val conn = try {
      connect(port, token)
    } finally {
      attaching = false
    }
    if (conn == null) {
      Log.i(TAG, "no tunnel answers on its stored port")
      forget()
    } else {
      log("wifi tunnel: reached again (${latest?.state ?: "no report yet"})")
    }
  }

  /** The live link, a stored tunnel reached again, or a new launch. */
  private fun reach(end: Long): Link? {
    link?.let { return it }
    // Stored values that no longer answer are cleared before a fresh launch.
    stored()?.let { (port, token) -> connect(port, token)?.let { return it } ; forget() }
    return launch(end)
  }

  @Volatile private var launchWhy: String? = null

  /** Start the tunnel anew, with a fresh port and token. Returns its link, or
   *  null with `launchWhy` set. */
  private fun launch(end: Long): Link? {
    launchWhy = null
    // One tunnel at a time.
    shell(KILL, null, KILL_MS)
    // A port from 49000 to 50999.
    val port = random.nextInt(TunnelProtocol.PORT_SPAN) + TunnelProtocol.PORT_MIN
    // 16 random bytes as 32 lowercase hex characters.
    val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    val cmd = try {
      TunnelProtocol.launchCommand(app.applicationInfo.sourceDir, app.packageName, port)
    } catch (_: IllegalArgumentException) {
      return null.also { launchWhy = "this install's path cannot be given to the shell" }
    }
    // Committed before the launch, so a process that dies mid-launch can still attach by them.
    store.edit().putInt(K_PORT, port).putString(K_TOKEN, token).commit()

    // The token goes on stdin, not in the command string.
    val reply = shell(cmd, (token + "\n").toByteArray(Charsets.US_ASCII), LAUNCH_MS)
    if (reply != null && reply.contains("started")) {
      val by = minOf(end, SystemClock.elapsedRealtime() + CONNECT_MS)
      while (true) {
        connect(port, token)?.let { return it }
        if (SystemClock.elapsedRealtime() + RETRY_MS >= by) break
        Thread.sleep(RETRY_MS)
      }
      // The tunnel's own log tells why it did not answer.
      return null.also {
        launchWhy = "the tunnel did not answer after its launch" + logTail()?.let { ": $it" }.orEmpty()
      }
    }

    forget()
    val why = reply?.trim()?.take(80)?.ifEmpty { null } ?: Adb.lastWhy ?: "no answer"
    return null.also { launchWhy = "adb shell did not run the launch ($why)" }
  }

  /** Reach a tunnel holding `port` and `token`, or null. */
  private fun connect(port: Int, token: String): Link? {
    val sock = Socket()
    try {
      sock.connect(InetSocketAddress("127.0.0.1", port), CONNECT_TIMEOUT_MS)
      sock.tcpNoDelay = true
      // Bounded wait for the handshake only.
      sock.soTimeout = AUTH_MS
      val `in` = DataInputStream(sock.getInputStream().buffered())
      val out = DataOutputStream(sock.getOutputStream().buffered())
      val bound = ByteArray(16).also(random::nextBytes)
      if (HelperAuth.appAuthenticate(`in`, out, token, bound)) {
        // No read timeout after the handshake: the reader thread blocks until a line comes or the
        // socket closes.
        sock.soTimeout = 0
        val conn = Link(sock, `in`, out)
        // Counted before the link is published, so no report on it is missed.
        val sent = reports.get()
        synchronized(lock) { link = conn }
        Thread({ readLoop(conn) }, "relio-tunnel-rx").apply { isDaemon = true }.start()
        // Ask for a status and wait for the first reports, so the link is used
        // only once the tunnel has said what it is doing.
        conn.send(TunnelProtocol.command("status"))
        val deadline = SystemClock.elapsedRealtime() + FIRST_REPORT_MS
        while (!firstReportsIn(reports.get() - sent) && link === conn && SystemClock.elapsedRealtime() < deadline) Thread.sleep(50)
        // Null when the link broke or was replaced during the wait for first reports.
        return if (link === conn) conn else null
      }
      sock.close()
    } catch (_: Exception) {
      try { sock.close() } catch (_: Throwable) {}
    }
    return null
  }

  private fun readLoop(conn: Link) {
    try {
      while (true) {
        val line = readLine(conn.input) ?: break
        val report = TunnelProtocol.Report.parse(line) ?: continue
        // A link that was replaced no longer speaks for the tunnel.
        if (link !== conn) return
        received(report)
      }
    } catch (e: Exception) {
      Log.i(TAG, "tunnel link ended: ${e.javaClass.simpleName}")
    } finally {
      ended(conn)
    }
  }

  @Throws(IOException::class)
  private fun readLine(input: DataInputStream): String? {
    val buf = ByteArrayOutputStream()
    while (true) {
      val b = input.read()
      if (b < 0) return null
      if (b == '\n'.code) return String(buf.toByteArray(), Charsets.UTF_8)
      // Any local app can reach the loopback port, so a line is bounded.
      if (buf.size() >= MAX_LINE) throw IOException("a report line over $MAX_LINE bytes")
      buf.write(b)
    }
  }

  /** One report off the wire. */
  private fun received(report: TunnelProtocol.Report) {
    val before: TunnelProtocol.Report?
    // The report and the debt it may create are recorded together.
    synchronized(lock) {
      before = latest
      // While attaching, a finished state from the earlier tunnel is put away, except its off for
      // a hotspot that went off.
      if (startsHidden(report, attaching)) hidden = report
      latest = report
      if (WifiModes.owedByEnd(before?.state, report.state, report.why, stopAsked) || WifiModes.owedByUnseenEnd(attaching, before?.state, report.state)) {
        owe()
        log("wifi tunnel: it ended ${report.state}${report.why?.let { " ($it)" } ?: ""} by itself; RELIO owes the stop of a hotspot that runs without it until its checks settle it")
      }
    }
    startPending = false
    // Raised only after `latest` is set, so a waiter that sees the count pass its mark also reads
    // the new report. Moving this above the lock would let `start` and `stop` act on the report
    // before it.
    reports.incrementAndGet()
    report.probe?.let(::keepProbe)
    if (before?.state == report.state && before?.why == report.why) return
    log("wifi tunnel: ${report.state}${report.why?.let { " ($it)" } ?: ""}")
    changed()
  }

  /** The link ended. When the tunnel may still hold the hotspot and no stop
   *  was asked, the stop is owed and Call Sound's helper stops the hotspot as
   *  a backstop; a new link or `cancelBackstop` keeps it from acting. */
  private fun ended(conn: Link) {
    conn.close()
    val capturedGeneration: Long
    val strand: Boolean
    // The debt, the cleared link and the backstop count change under one lock, so
    // `backstopRunning` is already true when the card is told of the change below.
    synchronized(lock) {
      if (link !== conn) return
      strand = !stopAsked && (startPending || latest?.state in HOLDING)
      if (strand) owe()
      if (strand) latest = TunnelProtocol.Report("failed", "died")
      startPending = false
      link = null
      capturedGeneration = generation
      if (strand) backstops.incrementAndGet()
    }
    if (!strand) { changed(); return }

    try {
      log("wifi tunnel: it ended while it held the hotspot; Call Sound's helper stops the hotspot")
      changed()
      val stillUp = stopHotspot(false) {
        // The stop goes ahead only while no new link has arrived and `cancelBackstop` has not run
        // since the link ended.
        synchronized(lock) { link == null && generation == capturedGeneration }
      }
      val (newer, cancelled) = synchronized(lock) {
        (link != null) to (generation != capturedGeneration)
      }
      when (backstopEnd(stillUp, newer, cancelled)) {
        // Same monitor as `start`, `stop` and `attach`, so the kill cannot cut into a launch; the
        // link is checked again because one of them may have connected meanwhile.
        BackstopEnd.KILL -> synchronized(this) {
          if (link == null) {
            shell(KILL, null, KILL_MS)
            forget()
          }
        }
        BackstopEnd.OWE -> {
          // A cancel that lands after the stop failed leaves nothing owed.
          val due = synchronized(lock) { (generation == capturedGeneration).also { if (it) owe() } }
          if (due) log("wifi tunnel: the backstop did not stop the hotspot: $stillUp; RELIO's check starts Call Sound's helper again and stops it as soon as it can")
        }
        BackstopEnd.NONE -> {}
      }
    } finally {
      backstops.decrementAndGet()
    }
    changed()
  }

  /** Stops the hotspot through Call Sound's helper and drops the link; once
   *  the hotspot is off the tunnel is killed too. Returns why the hotspot is
   *  still up, or null. */
  private fun giveUp(conn: Link?): String? {
    stopAsked = true
    startPending = false
    val stillUp = stopHotspot(true)
    conn?.let { drop(it) }
    if (stillUp == null) {
      shell(KILL, null, KILL_MS)
      forget()
      return stillUp
    }
    owe()
    log("wifi tunnel: the hotspot did not go off: $stillUp; RELIO's check starts Call Sound's helper again and stops it as soon as it can")
    return stillUp
  }

  /** Records that RELIO owes the stop of the hotspot. */
  private fun owe() {
    try {
      app.prefs.edit().putBoolean("wifi_tunnel_owed", true).commit()
    } catch (_: Throwable) {
    }
  }

  /** Close a link ourselves; it is cleared only while it is still the current one. */
  private fun drop(conn: Link) {
    synchronized(lock) { if (link === conn) link = null }
    conn.close()
  }

  /** Asks Call Sound's helper to stop the hotspot, starting the helper once
   *  when it does not answer. Null means the hotspot is off, otherwise why not.
   *  With `unlistedIsDone`, a hotspot Android no longer lists counts as off. */
  private fun stopHotspot(unlistedIsDone: Boolean, stillDue: () -> Boolean = { true }): String? {
    val via = app.hub.helper
    var r = try { via.net("hotspot", false) } catch (_: Throwable) { null }
    if (r == null && unlistedIsDone && unlisted()) return null
    if (r == null) {
      val err = try { via.ensureRunning() } catch (_: Throwable) { "failed" }
      // The stop may no longer be wanted by the time the helper runs.
      if (err == null) {
        if (!stillDue()) return "no longer due"
        r = try { via.net("hotspot", false) } catch (_: Throwable) { null }
      }
    }
    if (r == null) return if (unlistedIsDone && unlisted()) null else "Call Sound's helper did not answer"
    // An `err` holding JSON null reads back from optString as "null", which is not a failure.
    val failed = r.optString("err").takeIf { it.isNotEmpty() && it != "null" }
    if (failed != null) return failed
    // The radio settles a beat behind the helper's answer.
    val deadline = SystemClock.elapsedRealtime() + 8000L
    // Polls every 250 ms for up to 8 s.
    while (SystemClock.elapsedRealtime() < deadline) {
      val now = TetherInterfaces.read(app) ?: return null
      if (!TetherInterfaces.wifiTethering(now)) return null
      Thread.sleep(250L)
    }
    return "Android did not stop the hotspot"
  }

  /** True when a fresh reading shows no tethered Wi-Fi. A missing reading is
   *  no proof. */
  private fun unlisted(): Boolean =
    TetherInterfaces.read(app)?.let { !TetherInterfaces.wifiTethering(it) } == true

  private fun failed(why: String): String {
    latest = TunnelProtocol.Report("failed", "failed")
    log("wifi tunnel: $why")
    changed()
    return why
  }

  /** Keeps the tunnel's probe together with the build it ran on, written only
   *  when it changed. */
  private fun keepProbe(probe: JSONObject) {
    try {
      // Paired with the build fingerprint, so a probe from another build can be told apart.
      val matched = JSONObject().put("fingerprint", Build.FINGERPRINT).put("probe", probe).toString()
      if (app.prefs.getString(PROBE_KEY, null) != matched) app.prefs.edit().putString(PROBE_KEY, matched).apply()
    } catch (_: Throwable) {}
  }

  /** The port and token of a tunnel launched earlier, when both are valid. */
  private fun stored(): Pair<Int, String>? {
    val port = store.getInt(K_PORT, 0).takeIf(TunnelProtocol::validPort) ?: return null
    val token = store.getString(K_TOKEN, null)?.takeIf(TunnelProtocol::validToken) ?: return null
    return port to token
  }

  private fun forget() {
    store.edit().remove(K_PORT).remove(K_TOKEN).commit()
  }

  private fun shell(cmd: String, stdin: ByteArray?, millis: Long): String? {
    val future = adb.submit(Callable { Adb.get(app).shell(cmd, stdin) })
    return try {
      future.get(millis, TimeUnit.MILLISECONDS)
    } catch (t: Throwable) {
      // Interrupts the adb thread; the cached pool gives each call its own thread, so a stuck one
      // does not block the next.
      future.cancel(true)
      // A shell that timed out may leave adb stuck; reset it for the next call.
      if (t is TimeoutException) try { Adb.reset() } catch (_: Throwable) {}
      Log.w(TAG, "adb shell did not answer: ${(t.cause ?: t)::class.java.simpleName}")
      null
    }
  }

  /** The last non-empty line of the tunnel's log, for a launch that did not answer. */
  private fun logTail(): String? {
    // `2>&1` so a missing log shows its error in the tail.
    val tail = shell("tail -n 20 /data/local/tmp/relio-tunnel.log 2>&1", null, 3000) ?: return null
    Log.w(TAG, "tunnel log:\n$tail")
    val last = tail.lineSequence().map(String::trim).lastOrNull(String::isNotEmpty) ?: return null
    return last.take(160)
  }

  private fun changed() { try { onChange?.invoke() } catch (_: Throwable) {} }

  /** Into the link log as well as logcat. */
  private fun log(line: String) {
    Log.i(TAG, line)
    try { LinkLog.add(line) } catch (_: Throwable) {}
  }

  /** What a backstop does after its stop of the hotspot. */
  enum class BackstopEnd { KILL, OWE, NONE }

  companion object {
    private const val TAG = "RelioTunnel"

    const val STORE = "tunnel"
    const val K_PORT = "port"
    const val K_TOKEN = "token"
    const val PROBE_KEY = "tunnel_probe"

    private const val CONNECT_MS = 6000L
    private const val CONNECT_TIMEOUT_MS = 500
    private const val RETRY_MS = 250L

    /** The handshake's read timeout. */
    private const val AUTH_MS = 5000

    /** How long a new link waits for its first reports. */
    private const val FIRST_REPORT_MS = 3000L

    /** Reports a new link waits for before it is used. */
    const val FIRST_REPORTS = 2

    private const val MAX_LINE = 65536

    /** How long a stop waits for the tunnel to leave a holding state. */
    const val STOP_MS = 25_000L

    private const val LAUNCH_MS = 10_000L

    /** Silence after the start that counts as no answer. */
    private const val SILENT_MS = 15_000L

    /** Time kept back from the request's deadline for the stop. */
    const val STOP_RESERVE_MS = 15_000L

    /** The longest a start may take. */
    const val START_MS = 75_000L
    /** The least time a start needs. */
    const val MIN_START_MS = 40_000L

    private const val KILL_MS = 5_000L

    /** Taken off the tunnel's budget so its answer arrives in time. */
    const val REPORT_SLACK_MS = 500L

    private const val NOT_DUE = "no longer due"

    const val TOO_LITTLE_TIME = "too little time left to start the tunnel"

    /** States in which the tunnel holds the hotspot. */
    val HOLDING = setOf("probing", "starting", "on", "stopping")

    /** The reports that answer a start. */
    private val START_ENDS = setOf("on", "failed", "blocked")

    /** Kills any tunnel a launch left running, matched on its main class and `serve`. */
    val KILL = "pkill -f '${"com.ralvotec.relio.tunnel.TunnelMain".replace(".", "[.]")} serve ' 2>/dev/null; echo done"

    @Volatile private var instance: RelioTunnel? = null

    fun get(app: TetherApp): RelioTunnel =
      instance ?: synchronized(this) {
        instance ?: RelioTunnel(app).also { instance = it }
      }

    /** When a start made at `now` must be done, or null when too little time
     *  is left before `deadline`. */
    fun startEnd(now: Long, deadline: Long): Long? =
        (minOf(now + START_MS, deadline - STOP_RESERVE_MS).takeIf { it - now >= MIN_START_MS })

    fun wire(r: TunnelProtocol.Report): JSONObject =
        JSONObject().put("state", r.state).put("vpn", r.vpn).also { j -> r.why?.let { j.put("why", it) } }

    /** A report whose state no longer holds the hotspot. */
    fun finished(r: TunnelProtocol.Report?): Boolean = r != null && r.state !in HOLDING

    /** A finished report heard while attaching is hidden, unless it is the
     *  tunnel's off for a hotspot that went off. */
    fun startsHidden(r: TunnelProtocol.Report?, attaching: Boolean): Boolean =
        attaching && finished(r) && (r?.state != "off" || r?.why != "hotspot-off")

    fun endsStart(r: TunnelProtocol.Report?): Boolean = r != null && r.state in START_ENDS

    /** A start's reply: null when on, otherwise the reason or the state. */
    fun startAnswer(r: TunnelProtocol.Report): String? =
        if (r.state == "on") null else r.why ?: r.state

    fun stoppedAfter(count: Long, stopMark: Long, latest: TunnelProtocol.Report?): Boolean =
        count > stopMark && finished(latest)

    /**
     * A newer link means the tunnel is back, so nothing is done. A failed stop that was not
     * cancelled becomes a debt. A stop that worked, or a cancel, ends in a kill: stop null, not
     * newer, not cancelled gives KILL.
     */
    fun backstopEnd(stop: String?, newer: Boolean, cancelled: Boolean): BackstopEnd = when {
        newer -> BackstopEnd.NONE
        stop != null && !cancelled -> BackstopEnd.OWE
        else -> BackstopEnd.KILL
    }

    /**
     * Example: end 60000 ms after now gives 59500 ms for the tunnel.
     */
    fun budget(end: Long, now: Long): Long = end - now - REPORT_SLACK_MS

    fun firstReportsIn(seen: Long): Boolean = seen >= FIRST_REPORTS

    /** The latest report for display, or null when there is none or it is hidden. */
    fun shown(latest: TunnelProtocol.Report?, hidden: TunnelProtocol.Report?): TunnelProtocol.Report? =
        latest?.takeUnless { it === hidden }
  }
}
