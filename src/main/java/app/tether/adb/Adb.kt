/*
 * Runs shell commands on this phone through its own adbd, with one shared client that signs in
 * using a locally generated RSA key and self-signed certificate. ensureConnected gathers the
 * current reach (a TCP-mode probe, per-boot markers, the Wireless debugging setting) and has
 * ConnectOrder turn it into a plan. connectByPlan then walks that plan, trying the loopback
 * TCP-mode port or Wireless debugging's TLS port, which is found from a remembered port or a port
 * scan. While a TLS connect runs, the app binds the TCP-mode port itself and raises a guard count
 * and epoch, so any probe taken meanwhile throws its answer away. Probe results, boot markers in
 * preferences (mirrored into a settings db) and timestamps held in companion fields are shared by
 * the connect path, keepLocalTcp's request for TCP mode and the key-renewal helpers.
 */
package app.tether.adb

import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructTimeval
import android.util.Log
import app.tether.TetherApp
import app.tether.audio.HelperBridge
import app.tether.link.LinkLog
import com.ralvotec.relio.AdbKeyFingerprint
import com.ralvotec.relio.AdbKeyTrust
import com.ralvotec.relio.KeyAsk
import com.ralvotec.relio.RelioSettings
import com.ralvotec.relio.RelioSettingsMirror
import com.ralvotec.relio.RelioSetup
import com.ralvotec.relio.RelioState
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.AdbConnection
import io.github.muntashirakon.adb.PairingConnectionCtx
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * On-device adb client: connects to this phone's own adbd, over Wireless debugging (TLS) or TCP mode
 * on the loopback, with RELIO's own RSA key, and runs shell commands through it.
 */
class Adb private constructor(private val ctx: Context) : AbsAdbConnectionManager() {
    /**
     * How the live connection was made: "legacy" for the loopback TCP-mode port, "tls" as compared
     * in ensureConnected, or null when none is known. It is cleared whenever a connection is
     * dropped or found closed by its peer.
     */
    @Volatile private var connectedBy: String? = null
    /**
     * True only for a legacy connection made when the TCP-mode listener was already verified for
     * this boot. It is handed to shell's before callback, so a caller can tell a proven listener
     * from an unproven one.
     */
    @Volatile private var connectedVerified = false
    /**
     * The libadb connection of a legacy link, kept so peerClosed can ask it whether it is still
     * established. It stays null for TLS.
     */
    @Volatile private var legacyConn: AdbConnection? = null
    /**
     * The PKCS#8 private key and the DER certificate live in app-private storage and are created
     * together by generate. Every later start reuses them, so adbd sees the same key. If either
     * file is missing, both are regenerated, which gives a new key that adbd must approve again.
     */
    private val keyFile = File(ctx.filesDir, "adb_key.pk8")
    private val certFile = File(ctx.filesDir, "adb_cert.der")
    private val key: PrivateKey
    private val cert: Certificate

    /**
     * The key and certificate must be loaded before any connect, because getPrivateKey and
     * getCertificate return these fields. An unreadable or corrupt file makes construction throw.
     */
    init {
        setApi(Build.VERSION.SDK_INT)
        setTimeout(10, TimeUnit.SECONDS)
        if (!keyFile.exists() || !certFile.exists()) generate()
        key = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
        cert = FileInputStream(certFile).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
    }

    // RELIO's own adb identity: an RSA key and a self-signed certificate for it.
    private fun generate() {
        // Builds a 2048-bit RSA pair and a certificate whose issuer and subject are the same name.
        // The serial is the current time in ms, and validity runs from one day back (24 ×
        // 3_600_000 = 86_400_000 ms) to 20 × 365 days ahead.
        val kpg = KeyPairGenerator.getInstance("RSA")
        kpg.initialize(2048)
        val kp = kpg.generateKeyPair()
        val issuer = X500Name("CN=Tether")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            issuer, BigInteger.valueOf(now),
            Date(now - 24L * 3600_000), Date(now + 20L * 365 * 24 * 3600_000),
            issuer, kp.public,
        )
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(kp.private)
        val certHolder = builder.build(signer)
        val xcert = JcaX509CertificateConverter()
            .setProvider(BouncyCastleProvider())
            .getCertificate(certHolder)
        // Both files are written before init reads them back, so the fields always come from disk,
        // even right after generation.
        keyFile.writeBytes(kp.private.encoded)
        certFile.writeBytes(xcert.encoded)
    }

    override fun getPrivateKey() = key
    override fun getCertificate() = cert
    /**
     * The device name sent to adbd for this key, and passed to pairing as well.
     */
    override fun getDeviceName(): String = "relio"

    /**
     * Pairs with the same key, certificate and name used for connecting, so the key that gets
     * paired is the one later presented to adbd. The caller drives the returned PairLink.
     */
    fun pairing(host: String, port: Int, secret: ByteArray): PairLink =
        PairLink(PairingConnectionCtx(host, port, secret, key, cert, getDeviceName()))

    /**
     * Returns true with a usable connection, making one if needed. On false, lastWhy holds the
     * reason. It is synchronized, so shell and concurrent connect attempts on this instance don't
     * interleave.
     */
    @Synchronized
    fun ensureConnected(): Boolean {
        // A connection its peer already closed is dropped first, so the markers it backed are
        // forgotten before isConnected is asked.
        notePeerClosed()
        if (isConnected()) {
            // A TLS connection is kept unless TCP mode now answers (by a probe up to 5 s old). In
            // that case it is replaced, so an answering loopback TCP-mode port takes priority over
            // Wireless debugging.
            if (connectedBy != "tls" || !tcpOpen(ctx)) return true
            Log.w("Tether", "adb TCP mode answers while a Wireless-debugging connection is up: replaced by one on the loopback")
            runCatching { disconnect() }
            connectedBy = null
        }
        // All state is cleared and any half-open connection is closed before a fresh attempt, so
        // no stale route or verified flag can survive a failure.
        connectedBy = null
        connectedVerified = false
        legacyConn = null
        runCatching { disconnect() }

        val legacyPort = legacyPort(ctx)
        // fresh = true forces a new TCP probe (maxAge 0) instead of reusing a cached answer.
        val r = reach(ctx, true)
        val plan = ConnectOrder.plan(r)
        // An empty plan means no route is usable now. Its why becomes the failure text and nothing
        // is tried.
        if (plan.steps.isEmpty()) { lastWhy = plan.why; return false }

        // These flags are set by the endpoint and plan callbacks during the attempt, then combined
        // into lastWhy afterwards.
        var notFound = false; var refused = false; var tcpHeld = false
        var forgot = false
        // When keyAsk says Android's approval prompt should not be shown now, an unauthorised key
        // makes the connect throw instead of waiting for approval.
        setThrowOnUnauthorised(!keyAsk.mayAsk())
        val s = connectByPlan(
            object : AdbEndpoints {
                // Both TLS entries go through guardedTls, with 3000 ms as the default slice. A
                // TCP-mode port held by a stranger is reported back through the lambda.
                override fun connectTls(): Boolean = guardedTls(3000, legacyPort) { tcpHeld = true }
                override fun connectTls(timeoutMs: Long): Boolean = guardedTls(timeoutMs, legacyPort) { tcpHeld = true }
                override fun connectLegacy(port: Int): Boolean {
                    return ConnectOrder.connectClosing({ connect("127.0.0.1", port) }, { disconnect() })
                }
            }, plan, legacyPort,
            { Log.i("Tether", it) },
            {
                // A refusal of the key over TCP mode is noted here for lastWhy, and in
                // legacyRefusedAt and keyAsk.
                refused = true
                legacyRefused()
            },
            { notFound = true },
            { forgot = true },
        )
        // A port held by another socket overrides the plan's own failure reason, because
        // guardedTls then returns before looking for Wireless debugging at all.
        lastWhy = if (s == null && tcpHeld) ConnectOrder.TCP_HELD
            else ConnectOrder.failure(s, plan, refused, notFound, forgot)
        if (s != null) {
            // Only a legacy connection keeps its AdbConnection for later peer-closed checks. If it
            // can't be fetched, that check treats the link as not legacy-held.
            legacyConn = if (s == "legacy") runCatching { getAdbConnection() }.getOrNull() else null
            connectedBy = s
            // The connection counts as verified only if this boot's listener was already verified
            // before connecting. A TLS connection never counts.
            connectedVerified = s == "legacy" && r.tcpVerified
            connected(ctx, s)
        }
        if (s == "legacy") {
            val verified = if (r.tcpVerified) ""
                else " (a listener RELIO did not see come up after its own request: the helper must prove itself)"
            Log.i("Tether", "adb connected over TCP mode on port $legacyPort$verified")
        }
        return s != null
    }

    /**
     * Connects over Wireless debugging while RELIO holds the TCP-mode port itself, so that no other
     * socket can take it meanwhile. When another socket already holds that port, Wireless debugging
     * is not looked for at all.
     */
    private fun guardedTls(timeoutMs: Long, legacy: Int, onHeld: () -> Unit): Boolean {
        // The guard count and epoch go up first, so any TCP probe running now, or started during
        // this connect, discards its answer while the port is bound here.
        guardBegin()
        try {
            var heldBind: ServerSocket? = null
            try {
                // holdPort binds the TCP-mode port. An in-use failure means another socket holds
                // it without answering, so TLS is abandoned and tcpHeldSeen is set for reach. Any
                // other bind failure only loses the hold, and the connect goes on.
                heldBind = ConnectOrder.holdPort(legacy)
            } catch (t: Throwable) {
                if (ConnectOrder.inUse(t)) {
                    onHeld()
                    tcpHeldSeen = true
                    Log.w("Tether", "adb TCP port $legacy is held by another socket that does not answer on it: Wireless debugging is not looked for")
                    return false
                }
                Log.w("Tether", "could not hold adb TCP port $legacy during the Wireless-debugging connect (${t.message}): connecting without it")
            }
            try {
            // Order of tries: the remembered port first, then the first scan within 2.5 s, then
            // one rescan, then libadb's own TLS connect in slices.
            val wifi = adbWifiOn(ctx)
            // The port Wireless debugging answered on last is tried first.
            if (wifi && connectTlsRemembered(legacy)) return tlsOrClosed()
            if (wifi) {
                // The scan gets this instance's loopback checks as its connect test and bind test.
                TlsPortScan.accepts = ::loopbackAccepts
                TlsPortScan.held = ::loopbackHeld
            }
            // RELIO's own look for the port runs alongside the connect.
            val knockLook = if (wifi) TlsPortScan.look(setOf(legacy)) else null
            val t0 = SystemClock.elapsedRealtime()
            // The overall deadline is the start plus timeoutMs plus 7000. For example, timeoutMs
            // 3000 gives 10 s after the start, the limit for the last scan wait inside
            // connectTlsInSlices.
            val deadline = t0 + timeoutMs + 7000
            val knockDeadline = t0 + 2500
            if (connectTlsByKnock(knockLook, knockDeadline, first = true)) return tlsOrClosed()
            // A look that finished very early is repeated once after a short pause.
            if (knockLook != null && knockLook.isDone
                && SystemClock.elapsedRealtime() - t0 < 1600) {
                Thread.sleep(700)
                if (connectTlsByKnock(TlsPortScan.look(setOf(legacy), true), knockDeadline, first = true)) return tlsOrClosed()
            }
            val got = connectTlsInSlices(timeoutMs, legacy, deadline)
            // A failed slice run leaves the client disconnected before returning false.
            if (!got) runCatching { disconnect() }
            if (!got) return false
            // Every successful TLS route passes through tlsOrClosed before it is reported as
            // connected.
            return tlsOrClosed()
            } finally {
                // The hold is released on every exit, including the early returns above, so the
                // port is free again once the connect is over.
                runCatching { heldBind?.close() }
            }
        } finally {
            // Only the count goes down. The epoch stays raised, which is how a probe that began
            // during the guard still notices it afterwards.
            guardEnd()
        }
    }

    /** Whether anything accepts a connection on the loopback at [port]. */
    internal fun loopbackAccepts(port: Int): Boolean {
        // Failing to create the socket counts as not accepting. The 300 ms send timeout is also
        // applied by Linux to a blocking connect, so a silent port can't stall the check for long.
        val fd = try { Os.socket(OsConstants.AF_INET, OsConstants.SOCK_STREAM, 0) } catch (_: Exception) { return false }
        return try {
            runCatching { Os.setsockoptTimeval(fd, OsConstants.SOL_SOCKET, OsConstants.SO_SNDTIMEO, StructTimeval.fromMillis(300)) }
            Os.connect(fd, LOOPBACK, port)
            true
        } catch (_: Exception) {
            false
        } finally {
            runCatching { Os.close(fd) }
        }
    }

    /** Connects over TLS in slices of at most 3 s, looking for the port again between slices. */
    private fun connectTlsInSlices(timeoutMs: Long, legacy: Int, until: Long): Boolean {
        // For example, timeoutMs 3000 gives one 3000 ms slice, and 7000 gives slices of 3000, 3000
        // and 1000. Only a "not found" failure leads to a rescan; any other failure is rethrown at
        // once. Between slices the scan wait is capped at 2.5 s. The final pass waits until the
        // overall deadline, logs its misses, and rethrows if it also finds nothing.
        var left = timeoutMs
        while (true) {
            val slice = minOf(left, 3000L)
            try {
                return connectTls(ctx, slice)
            } catch (t: Throwable) {
                runCatching { disconnect() }
                if (!ConnectOrder.tlsNotFound(t)) throw t
                left -= slice
                val last = left <= 0L
                val now = SystemClock.elapsedRealtime()
                val look = if (adbWifiOn(ctx)) TlsPortScan.look(setOf(legacy), true) else null
                if (connectTlsByKnock(look, if (last) until else minOf(until, now + 2500), !last)) return true
                if (last) throw t
            }
        }
    }

    /** Whether [port] on the loopback is bound by another socket (bind fails with EADDRINUSE). */
    internal fun loopbackHeld(port: Int): Boolean {
        // A successful bind means nobody holds the port, so the result is false. Only EADDRINUSE
        // counts as held; any other failure, including failing to create the socket, counts as
        // free. The socket is closed at once, releasing the test bind.
        val fd = try { Os.socket(OsConstants.AF_INET, OsConstants.SOCK_STREAM, 0) } catch (_: Exception) { return false }
        return try {
            Os.bind(fd, LOOPBACK, port)
            false
        } catch (e: ErrnoException) {
            e.errno == OsConstants.EADDRINUSE
        } catch (_: Exception) {
            false
        } finally {
            runCatching { Os.close(fd) }
        }
    }

    /** A Wireless-debugging connection that is not known to be TLS is not adbd's and is closed at once. */
    private fun tlsOrClosed(): Boolean {
        // connectionIsTls gives null when the flag can't be read, and null is treated like false,
        // so such a connection is closed too.
        if (connectionIsTls() == true) return true
        Log.w("Tether", "a Wireless-debugging answer did not switch to TLS: not adbd's, closed before RELIO's key could sign anything for it")
        LinkLog.add("call audio: a service that answered as Wireless debugging did not use TLS (another app posing as adbd?): RELIO closed the connection at once and does not use it")
        runCatching { disconnect() }
        return false
    }

    /** Connects on the port Wireless debugging answered on last, if it still answers a knock. */
    private fun connectTlsRemembered(legacy: Int): Boolean {
        // remembered is 0 when unknown. The TCP-mode port is never taken as Wireless debugging's.
        val port = TlsPortScan.remembered
        if (port <= 0 || port == legacy) return false
        // A port that no longer answers a knock, or whose connect fails, is forgotten, so the next
        // attempt scans instead of retrying it.
        if (!TlsPortScan.knock(port)) { TlsPortScan.remembered = 0; return false }
        val connected = runCatching { connect("127.0.0.1", port) }.getOrDefault(false)
        if (connected) Log.i("Tether", "Wireless debugging: connected on the port it answered on last (no discovery needed)")
        else {
            runCatching { disconnect() }
            TlsPortScan.remembered = 0
        }
        return connected
    }

    /** Connects on whatever `look` found by [deadline]. `first` marks the early pass, whose misses
     *  are not logged. Rethrows a TLS "key forgotten" failure from the ports tried. */
    private fun connectTlsByKnock(look: Future<List<Int>>?, deadline: Long, first: Boolean = false): Boolean {
        if (look == null) return false
        val t0 = SystemClock.elapsedRealtime()
        // The wait lasts only until the deadline. A deadline already past gives a wait of 0, which
        // still returns a scan that has finished.
        val found = try {
            look.get(maxOf(0L, deadline - t0), TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            if (!first) Log.i("Tether", "Wireless debugging: not found by Android's discovery; RELIO's own look is still going, the next connect uses what it finds")
            return false
        } catch (_: Exception) { return false }
        if (found.isEmpty()) {
            if (!first) Log.i("Tether", "Wireless debugging: not found by Android's discovery, and no port of this phone answers as it")
            return false
        }
        if (first) {
            Log.i("Tether", "Wireless debugging: ${found.size} port(s) of this phone answer as it (RELIO's own look, ${SystemClock.elapsedRealtime() - t0} ms)")
            LinkLog.add("call audio: RELIO found Wireless debugging's port on this phone itself")
        } else {
            Log.i("Tether", "Wireless debugging: not found by Android's discovery; ${found.size} port(s) of this phone answer as it")
            LinkLog.add("call audio: Android's discovery did not give Wireless debugging's port; RELIO found it on this phone itself")
        }
        var tlsForgot: Throwable? = null
        // Ports are tried in scan order until one connects. A "key forgotten" failure is kept and
        // rethrown only when no port connects, so the caller learns of it instead of seeing a
        // plain miss.
        for (port in found) {
            try {
                if (connect("127.0.0.1", port)) return true
            } catch (t: Throwable) { if (ConnectOrder.tlsForgot(t)) tlsForgot = t }
            runCatching { disconnect() }
        }
        // After every found port has failed, no remembered port is kept.
        TlsPortScan.remembered = 0
        if (tlsForgot != null) throw tlsForgot
        return false
    }

    /**
     * Cheap when nothing has changed: markers are forgotten and the client disconnected only when
     * the recorded connection is known to be closed by its peer.
     */
    @Synchronized private fun notePeerClosed() {
        if (!peerClosed()) return
        forgetPeerClosed()
        runCatching { disconnect() }
    }

    private fun peerClosed(): Boolean {
        val by = connectedBy ?: return false
        // ConnectOrder decides from the route, whether a legacy connection is held, and whether it
        // still reports established. A query that throws counts as not established.
        return ConnectOrder.closedByPeer(by, legacyConn != null, runCatching { legacyConn?.isConnectionEstablished() }.getOrNull() == true)
    }

    /** Takes back what was concluded from a connection its peer closed. */
    private fun forgetPeerClosed() {
        Log.w("Tether", "adb connection (${connectedBy ?: "?"}) was closed by its peer")
        // A TCP-mode connection closed by its peer drops the verified marker, so the listener must
        // prove itself again, and the helper bridge is told the listener changed.
        runCatching { forgetVerified(ctx, "RELIO's TCP-mode connection to it was closed by its peer") }
        runCatching { HelperBridge.listenerChanged(ctx, "RELIO's TCP-mode connection to it was closed by its peer") }
        connectedBy = null
        connectedVerified = false
        legacyConn = null
    }

    /** Called by [reset] before the connection is closed: a no-op unless its peer already closed it. */
    internal fun peerClosedBeforeReset() {
        // This must run before close, because it reads the very connection that close ends.
        if (peerClosed()) forgetPeerClosed()
    }

    // Reads libadb's private flag telling whether the connection uses TLS; null when it can't be read.
    private fun connectionIsTls(): Boolean? = runCatching {
        // Both a missing connection and a failed reflective read of mIsTls give null.
        val conn = getAdbConnection() ?: return null
        conn.javaClass.getDeclaredField("mIsTls").apply { isAccessible = true }.getBoolean(conn)
    }.getOrNull()

    /**
     * Connects if needed and throws IllegalStateException carrying lastWhy when it can't. It then
     * tells before the route and verified state before anything runs, writes stdin if given, and
     * returns all output decoded with the default charset (UTF-8 on Android).
     */
    @Synchronized fun shell(cmd: String, stdin: ByteArray? = null, before: ((String?, Boolean) -> Unit)? = null): String {
        if (!ensureConnected()) throw IllegalStateException(lastWhy ?: "adb not connected")
        before?.invoke(connectedBy, connectedVerified)
        openStream("shell,raw:$cmd").use { s ->
            stdin?.let { s.write(it, 0, it.size); s.flush() }
            // Read until the stream ends or a read fails; whatever arrived until then is returned.
            val input = s.openInputStream()
            val buf = ByteArrayOutputStream()
            val bb = ByteArray(4096)
            while (true) {
                val n = try { input.read(bb) } catch (_: Exception) { break }
                if (n < 0) break
                buf.write(bb, 0, n)
            }
            return String(buf.toByteArray())
        }
    }

    companion object {
        /**
         * KEY_CODE and NOTIF_ADB are not used in this class. PREF_LEGACY*, PREF_LOCAL_TCP_BOOT and
         * PREF_TCP_* live in the app prefs; PREF_CONNECTED_AT and PREF_ALLOWED_* live in the
         * helper store.
         */
        const val KEY_CODE = "code"
        const val NOTIF_ADB = 30
        const val PREF_ALLOWED_MS = "adb_allowed_ms"
        private const val PREF_ALLOWED_READ_AT = "adb_allowed_read_at"
        const val PREF_CONNECTED_AT = "adb_connected_at"
        const val PREF_LEGACY = "adb_legacy"
        const val PREF_LEGACY_PORT = "adb_legacy_port"
        const val PREF_LOCAL_TCP_BOOT = "relio_local_tcp_boot"
        const val PREF_TCP_SEEN_BOOT = "adb_tcp_seen_boot"
        const val PREF_TCP_SET_BOOT = "adb_tcp_set_boot"
        const val PREF_TCP_VERIFIED_BOOT = "adb_tcp_verified_boot"
        /**
         * A probe at most 1.5 s old is fresh enough for reach to run a bind check right after it.
         */
        private const val PROBE_FRESH_MS = 1500L
        const val TAG = "Tether"
        /**
         * 600_000 ms is 10 minutes, the hold-off after a failed TCP-mode request, used by
         * keepLocalTcp and tcpHeldBack.
         */
        private const val TCP_RETRY_MS = 600_000L
        const val USB_STATE = "android.hardware.usb.action.USB_STATE"

        /**
         * The cached key fingerprint, set only once a certificate was read successfully.
         */
        @Volatile private var fingerprint: String? = null
        /**
         * Bumped by every guardBegin. probeTcp reads it before probing and compares it afterwards.
         */
        @Volatile private var guardEpoch = 0
        @Volatile private var instance: Adb? = null
        /**
         * The reason for the last failure. Every ensureConnected that gets past the plan check
         * rewrites it.
         */
        @Volatile var lastWhy: String? = null
            private set
        /**
         * The elapsedRealtime of the last key refusal over TCP mode, reset to 0 when a legacy
         * connect succeeds.
         */
        @Volatile var legacyRefusedAt = 0L
            private set
        /**
         * Set when keepLocalTcp requests TCP mode, and reset to 0 once its wait ends either way.
         * reach hands it to ConnectOrder.
         */
        @Volatile private var tcpAskedAt = 0L
        /**
         * The elapsedRealtime of the first closed answer in a run of closed probes. It is 0 while
         * the port answers, or before any closed probe.
         */
        @Volatile private var tcpClosedSince = 0L
        /**
         * The elapsedRealtime of the last failed TCP-mode request. It is 0 when none is pending,
         * or after a success.
         */
        @Volatile private var tcpFailedAt = 0L
        /**
         * The last known result of a bind check on the TCP-mode port. It is cleared when a probe
         * finds the port answering.
         */
        @Volatile private var tcpHeldSeen = false
        // When the TCP-mode port was last probed, and whether it answered.
        @Volatile private var tcpProbe: Pair<Long, Boolean>? = null
        /**
         * The elapsedRealtime of the last attempt to switch Wireless debugging on, stamped even
         * when the write fails.
         */
        @Volatile var wirelessWrittenAt = 0L
            private set

        /**
         * Built from raw bytes, so no name lookup is involved.
         */
        private val LOOPBACK: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        /**
         * Keeps the main thread from starting more than one background probe at a time.
         */
        private val probing = AtomicBoolean(false)
        // Counts the port guards in progress; while any is, a probe of the port is not trusted.
        private val portGuards = AtomicInteger(0)
        /**
         * Shared by every instance, including the throwaway one askLegacyApproval creates.
         */
        val keyAsk = KeyAsk()

        /**
         * Double-checked creation of the single shared instance on the application context. reset
         * clears it, and the next get builds a new one from the same key files.
         */
        fun get(ctx: Context): Adb = instance ?: synchronized(this) {
            instance ?: Adb(ctx.applicationContext).also { instance = it }
        }

        /**
         * Reads the certificate file directly, so it works before any instance exists. A missing
         * or unreadable file gives null and is not cached, so a later call tries again.
         */
        fun keyFingerprint(ctx: Context): String? {
            fingerprint?.let { return it }
            val fp = runCatching {
                val file = File(ctx.applicationContext.filesDir, "adb_cert.der")
                if (!file.exists()) return null
                val c = FileInputStream(file).use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
                AdbKeyFingerprint.of(c.publicKey as RSAPublicKey)
            }.getOrNull() ?: return null
            fingerprint = fp
            return fp
        }

        /**
         * Both of these read the app prefs. A context whose application isn't TetherApp gives
         * false, or the default port.
         */
        fun legacyAllowed(ctx: Context): Boolean =
            (ctx.applicationContext as? TetherApp)?.prefs?.getBoolean(PREF_LEGACY, false) ?: false

        fun legacyPort(ctx: Context): Int =
            (ctx.applicationContext as? TetherApp)?.prefs?.getInt(PREF_LEGACY_PORT, ConnectOrder.DEFAULT_LEGACY_PORT) ?: ConnectOrder.DEFAULT_LEGACY_PORT

        /**
         * A failure to read the setting counts as off.
         */
        fun adbWifiOn(ctx: Context): Boolean =
            runCatching { Settings.Global.getInt(ctx.contentResolver, "adb_wifi_enabled", 0) == 1 }.getOrDefault(false)

        /** Whether TCP mode answers; a probe younger than [maxAgeMs] is reused. On the main thread
         *  the probe runs in the background and the last known answer is returned. */
        fun tcpOpen(ctx: Context, maxAgeMs: Long = 5000): Boolean {
            val p = tcpProbe
            if (p != null) {
                val age = SystemClock.elapsedRealtime() - p.first
                // The range check also rejects a negative age. A maxAgeMs of 0 accepts only a
                // probe taken in the same millisecond.
                if (age in 0..maxAgeMs) return p.second
            }
            // The main thread never waits on the 300 ms probe. At most one background probe is
            // started, and the previous answer (false if none) is returned at once.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (probing.compareAndSet(false, true)) {
                    Thread({
                        try {
                            probeTcp(ctx)
                        } finally {
                            probing.set(false)
                        }
                    }, "adb-tcp-probe").apply { isDaemon = true; start() }
                }
                return p?.second ?: false
            }
            // Off the main thread the probe runs inline, even while a background probe is running.
            return probeTcp(ctx)
        }

        private fun probeTcp(ctx: Context): Boolean {
            val epoch = guardEpoch
            // While a guard is active the port is bound here, so the cached answer is returned
            // without probing.
            if (guarding) return tcpProbe?.second ?: false
            val open = ConnectOrder.probe("127.0.0.1", legacyPort(ctx), 300)
            // A guard that began meanwhile makes this probe's answer worthless.
            if (guarding || guardEpoch != epoch) return tcpProbe?.second ?: false
            val before = tcpProbe?.second
            val now = SystemClock.elapsedRealtime()
            // Open: the closed run and the held flag clear, and the seen marker is written.
            // Closed: only the first closed time is kept, so closedSince marks the start of the
            // run.
            tcpProbe = now to open
            if (open) {
                tcpClosedSince = 0
                tcpHeldSeen = false
                runCatching { noteSeen(ctx) }
            } else if (tcpClosedSince == 0L) {
                tcpClosedSince = now
            }
            // Every closed answer drops the verified marker, so a listener that appears later must
            // prove itself again.
            if (!open) {
                runCatching { forgetVerified(ctx, "the port was found closed") }
                runCatching { HelperBridge.listenerChanged(ctx, "the port was found closed") }
            }
            // Only a change compared with a previous probe is logged, not the first probe.
            if (before != null && before != open) {
                Log.i("Tether", "adb TCP mode ${if (open) "answers" else "no longer answers"} on port ${legacyPort(ctx)} (probed on 127.0.0.1; while on, adbd listens on every network of this phone until reboot)")
            }
            return open
        }

        private val guarding get() = portGuards.get() > 0

        private fun guardBegin() {
            portGuards.incrementAndGet()
            // probeTcp only tests the epoch for inequality, so any change of its value is enough
            // to invalidate a probe in flight.
            guardEpoch = guardEpoch + 1
        }

        private fun guardEnd() {
            portGuards.decrementAndGet()
        }

        /**
         * The test bind is guarded, so a concurrent probe doesn't read the port while this check
         * briefly binds it.
         */
        private fun bindCheck(port: Int): Boolean {
            guardBegin()
            try {
                return ConnectOrder.portHeld(port)
            } finally {
                guardEnd()
            }
        }

        fun boot(ctx: Context): TcpModeBoot.Boot {
            // A boot is identified by the global boot_count (-1 if unreadable) and the wall-clock
            // time of boot, now minus elapsed. For example, wall 1_000_000 ms with 400_000 ms
            // since boot gives 600_000.
            val count = runCatching { Settings.Global.getInt(ctx.contentResolver, "boot_count") }.getOrDefault(-1)
            return TcpModeBoot.Boot(count, System.currentTimeMillis() - SystemClock.elapsedRealtime())
        }

        private fun appPrefs(ctx: Context): SharedPreferences? = (ctx.applicationContext as? TetherApp)?.prefs

        private fun marker(ctx: Context, key: String): String? =
            runCatching { appPrefs(ctx)?.getString(key, null) }.getOrNull()

        /**
         * True when the stored verified marker matches the given boot.
         */
        fun tcpVerifiedBoot(ctx: Context, b: TcpModeBoot.Boot = boot(ctx)): Boolean =
            TcpModeBoot.matches(marker(ctx, PREF_TCP_VERIFIED_BOOT), b)

        /** Writes (or, for null values, removes) boot markers, mirrored into the settings db. */
        private fun writeMarkers(ctx: Context, values: Map<String, String?>) {
            // Without app prefs nothing is written, not even the mirror.
            val prefs = appPrefs(ctx) ?: return
            val editor = prefs.edit()
            for ((k, v) in values) {
                if (v == null) editor.remove(k) else editor.putString(k, v)
            }
            // commit is synchronous, so the prefs hold the new values before mirroring and before
            // the caller continues. A mirror failure is logged and never rethrown.
            editor.commit()
            runCatching {
                val store = RelioSettingsMirror.db(ctx)
                val now = System.currentTimeMillis()
                for ((k, v) in values) RelioSettings.mirror(store, "app", k, v, now)
            }.exceptionOrNull()?.let {
                Log.w("Tether", "settings db: boot marker not written (${it.javaClass.simpleName})")
            }
        }

        private fun noteSeen(ctx: Context) {
            val b = boot(ctx)
            // Only for a known boot, and only when the seen or set marker belongs to another boot,
            // are both rewritten. An open probe therefore doesn't write on every call.
            if (b.known && (!TcpModeBoot.matches(marker(ctx, PREF_TCP_SEEN_BOOT), b)
                    || !TcpModeBoot.matches(marker(ctx, PREF_TCP_SET_BOOT), b))) {
                writeMarkers(ctx, mapOf(
                    PREF_TCP_SEEN_BOOT to TcpModeBoot.marker(b),
                    PREF_TCP_SET_BOOT to TcpModeBoot.marker(b),
                ))
            }
        }

        /**
         * Reads service.adb.tcp.port through reflection on the hidden SystemProperties. It gives
         * null when the read fails, or when the value is empty or not a number.
         */
        fun tcpProperty(): Int? = runCatching {
            val v = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                .invoke(null, "service.adb.tcp.port") as? String
            v?.trim()?.toIntOrNull()
        }.getOrNull()

        /**
         * AdbdKeep decides this from the property, whether the set marker matches this boot, and
         * the configured port.
         */
        fun tcpModeThisBoot(ctx: Context): Boolean =
            AdbdKeep.tcpSet(tcpProperty(), TcpModeBoot.matches(marker(ctx, PREF_TCP_SET_BOOT), boot(ctx)), legacyPort(ctx))

        fun forgetTcpSet(ctx: Context) {
            // The set marker is removed only when the property can't be read as a number. A
            // readable property leaves it in place.
            if (tcpProperty() == null) {
                val prefs = appPrefs(ctx)
                if (prefs != null && prefs.contains(PREF_TCP_SET_BOOT)) {
                    writeMarkers(ctx, mapOf(PREF_TCP_SET_BOOT to null))
                }
            }
        }

        private fun markVerified(ctx: Context, b: TcpModeBoot.Boot) {
            // An unknown boot can't be marked, so only the local marker is removed. Otherwise all
            // three markers get this boot's marker in one batch. The local marker's removal is not
            // mirrored.
            if (!b.known) {
                appPrefs(ctx)?.edit()?.remove(PREF_LOCAL_TCP_BOOT)?.commit()
                return
            }
            val m = TcpModeBoot.marker(b)
            appPrefs(ctx)?.edit()?.remove(PREF_LOCAL_TCP_BOOT)?.commit()
            writeMarkers(ctx, mapOf(
                PREF_TCP_VERIFIED_BOOT to m,
                PREF_TCP_SEEN_BOOT to m,
                PREF_TCP_SET_BOOT to m,
            ))
        }

        private fun forgetVerified(ctx: Context, why: String) {
            val prefs = appPrefs(ctx)
            // Nothing happens when no verified marker is stored, so a series of closed probes logs
            // the change only once.
            if (prefs == null || !prefs.contains(PREF_TCP_VERIFIED_BOOT)) return
            writeMarkers(ctx, mapOf(PREF_TCP_VERIFIED_BOOT to null))
            LinkLog.add("call audio: adbd's TCP port listener is no longer taken for adbd ($why): a helper started through the listener that answers there next must prove it runs as Android's shell user")
        }

        fun noteProvenListener(ctx: Context) {
            val b = boot(ctx)
            // The listener is taken as adbd's only for a known boot that isn't already verified,
            // and only if the latest probe found the port open.
            if (b.known && !tcpVerifiedBoot(ctx, b)) {
                if (tcpProbe?.second == true) {
                    val m = TcpModeBoot.marker(b)
                    writeMarkers(ctx, mapOf(
                        PREF_TCP_VERIFIED_BOOT to m,
                        PREF_TCP_SEEN_BOOT to m,
                        PREF_TCP_SET_BOOT to m,
                    ))
                    LinkLog.add("call audio: the helper started through adbd's TCP port proved it runs as Android's shell user, so that listener is adbd's: taken for adbd for the rest of this boot, until the port is next found closed")
                }
            }
        }

        private fun forgetTcpBoot(ctx: Context) {
            val prefs = appPrefs(ctx)
            // Returns early when the prefs are missing, or when neither marker is stored. Verified
            // and seen are cleared, but the set marker is left.
            if (prefs == null || !prefs.contains(PREF_TCP_VERIFIED_BOOT) && !prefs.contains(PREF_TCP_SEEN_BOOT)) return
            writeMarkers(ctx, mapOf(PREF_TCP_VERIFIED_BOOT to null, PREF_TCP_SEEN_BOOT to null))
            LinkLog.add("call audio: adbd's TCP port was closed, and held by no other app, for 15 s, so TCP mode is taken as off for the rest of this boot: Wireless debugging may be used (RELIO holds the port while it connects), TCP mode is asked for again through it before a later helper launch, and a listener that takes the port meanwhile is not taken for adbd")
        }

        fun reach(ctx: Context, fresh: Boolean = false): AdbReach {
            // Collects what ConnectOrder needs into an AdbReach: the TCP probe (fresh forces a new
            // one), the boot markers, the request and closed timestamps, and whether the port is
            // held.
            val tcpOpen = tcpOpen(ctx, if (fresh) 0L else 5000L)
            val b = boot(ctx)
            var verified = tcpVerifiedBoot(ctx, b)
            var seen = verified || TcpModeBoot.matches(marker(ctx, PREF_TCP_SEEN_BOOT), b)
            val now = SystemClock.elapsedRealtime()
            val askedAt = tcpAskedAt
            val closedSince = tcpClosedSince
            val onMain = Looper.myLooper() == Looper.getMainLooper()
            val probedAt = tcpProbe?.first ?: -1L
            // A bind check is only made right after a probe, off the main thread and outside a guard.
            val probeFresh = !onMain && !guarding && probedAt >= 0L && (now - probedAt) in 0..PROBE_FRESH_MS
            // An answering port isn't held by a stranger. With a fresh probe the bind is checked
            // now and remembered; otherwise the last bind result stands.
            val held = when {
                tcpOpen -> false
                probeFresh -> bindCheck(legacyPort(ctx)).also { tcpHeldSeen = it }
                else -> tcpHeldSeen
            }
            // When ConnectOrder judges TCP mode lost, the seen and verified markers are dropped,
            // and this call reports both as false.
            if (ConnectOrder.tcpLost(tcpOpen, askedAt, seen, closedSince, now, probeFresh, held)) {
                runCatching { forgetTcpBoot(ctx) }
                verified = false
                seen = false
            }
            // A verified marker counts only while the port answers, since tcpOpen && verified is
            // passed.
            return AdbReach(
                ConnectOrder.tlsSupported(Build.VERSION.SDK_INT), onWifi(ctx), adbWifiOn(ctx), tcpOpen,
                legacyAllowed(ctx), ConnectOrder.tcpPending(tcpOpen, askedAt, seen, closedSince, now),
                tcpOpen && verified, held,
            )
        }

        fun tcpHeldNow(): Boolean = tcpHeldSeen

        /**
         * fresh is passed to reach, so true forces a new TCP probe before planning.
         */
        fun plan(ctx: Context, fresh: Boolean = false): ConnectOrder.Plan = ConnectOrder.plan(reach(ctx, fresh))

        /**
         * True only when TCP mode is allowed in prefs and the probe (cached up to 5 s) finds it
         * answering.
         */
        fun tcpReachable(ctx: Context): Boolean = legacyAllowed(ctx) && tcpOpen(ctx)

        private fun legacyRefused() {
            // The refusal time is stamped every time; keyAsk decides whether this refusal gets a
            // log line.
            legacyRefusedAt = SystemClock.elapsedRealtime()
            if (keyAsk.refused()) {
                LinkLog.add("call audio: TCP adb did not accept RELIO's key (Android asks \"Allow USB debugging?\" on the phone)")
            }
        }

        private fun connected(ctx: Context, by: String) {
            // A legacy success clears the refusal stamp and tells keyAsk the key was accepted.
            // Every success stores the connect time, forced.
            if (by == "legacy") {
                legacyRefusedAt = 0
                keyAsk.accepted()
            }
            noteConnected(ctx, true)
        }

        private fun helperStore(ctx: Context): SharedPreferences = RelioState.prefs(ctx, "helper")

        fun lastConnectedAt(ctx: Context): Long =
            runCatching { helperStore(ctx).getLong(PREF_CONNECTED_AT, 0L) }.getOrDefault(0L)

        /**
         * Defaults to 604_800_000 ms (7 days) until a value has been read from the phone. A read
         * failure also gives the default.
         */
        fun allowedMs(ctx: Context): Long =
            runCatching { helperStore(ctx).getLong(PREF_ALLOWED_MS, 604_800_000L) }.getOrDefault(604_800_000L)

        private fun noteConnected(ctx: Context, force: Boolean) {
            val prefs = helperStore(ctx)
            val now = System.currentTimeMillis()
            // Unforced writes are skipped while the stored time is under an hour old (3_600_000
            // ms). A stored time in the future gives a negative age and is overwritten.
            if (!force) {
                val age = now - prefs.getLong(PREF_CONNECTED_AT, 0L)
                if (age in 0 until 3_600_000L) return
            }
            prefs.edit().putLong(PREF_CONNECTED_AT, now).apply()
        }

        /**
         * False when there is no instance, or when the check throws.
         */
        fun connectedNow(): Boolean = runCatching { instance?.isConnected() == true }.getOrDefault(false)

        /** Uses RELIO's debugging key again when due, so Android keeps its approval. */
        fun keepKeyFresh(ctx: Context, busy: Boolean) {
            val app = ctx.applicationContext as? TetherApp ?: return
            // There is nothing to keep fresh when the app is not paired and TCP mode is not
            // allowed.
            if (!app.prefs.getBoolean("adb_paired", false) && !legacyAllowed(ctx)) return
            // An open connection already uses the key, so only the time is stamped (at most
            // hourly) and the allowance read if due.
            if (connectedNow()) {
                noteConnected(ctx, false)
                readAllowedIfDue(ctx)
                return
            }
            // Connects only when not busy, when AdbKeyTrust says a refresh is due, and when some
            // route exists in a plan.
            if (busy || !AdbKeyTrust.refreshDue(System.currentTimeMillis(), lastConnectedAt(ctx), false)
                || plan(ctx).steps.isEmpty()) return
            val ok = runCatching { get(ctx).ensureConnected() }.getOrDefault(false)
            LinkLog.add(
                if (ok) "call audio: RELIO's debugging key used again (Android keeps its approval)"
                else "call audio: could not reach adbd to renew RELIO's debugging key (${lastWhy ?: "adb not connected"})"
            )
            if (ok) readAllowedIfDue(ctx)
        }

        private fun readAllowedIfDue(ctx: Context) {
            // At most once a day (86_400_000 ms), reads adb_allowed_connection_time through shell.
            // A failed shell, or a first line AdbKeyTrust can't parse, leaves both stored values
            // unchanged, so it is tried again on the next call.
            val prefs = helperStore(ctx)
            val now = System.currentTimeMillis()
            val age = now - prefs.getLong(PREF_ALLOWED_READ_AT, 0L)
            if (age in 0 until 86_400_000L) return
            val out = runCatching {
                get(ctx).shell("settings get global adb_allowed_connection_time 2>&1")
            }.getOrNull() ?: return
            val ms = AdbKeyTrust.allowedMs(out.lineSequence().firstOrNull()) ?: return
            prefs.edit().putLong(PREF_ALLOWED_MS, ms).putLong(PREF_ALLOWED_READ_AT, now).apply()
        }

        fun askLegacyApproval(ctx: Context): Boolean {
            // A fresh probe (maxAge 0) is required. On the main thread this returns the cached
            // answer and starts a background probe.
            if (!tcpOpen(ctx, 0L)) return false
            // Uses a throwaway instance instead of the shared one, and always closes it, so the
            // shared connection state is untouched. An authentication failure is recognised by
            // simple class name.
            val adb = Adb(ctx.applicationContext)
            try {
                val ok = adb.connect("127.0.0.1", legacyPort(ctx))
                if (ok) {
                    legacyRefusedAt = 0
                    keyAsk.accepted()
                    noteConnected(ctx, true)
                } else {
                    legacyRefused()
                }
                return ok
            } catch (t: Throwable) {
                if (t.javaClass.simpleName == "AdbAuthenticationFailedException") legacyRefused()
                return false
            } finally {
                runCatching { adb.close() }
            }
        }

        fun keyExpiring(ctx: Context): Boolean =
            AdbKeyTrust.expiring(System.currentTimeMillis(), lastConnectedAt(ctx), allowedMs(ctx), plan(ctx).steps.isNotEmpty())

        /** Asks adbd for TCP mode on port 5555 when it doesn't answer there; null once it does. */
        fun keepLocalTcp(ctx: Context): String? {
            val app = ctx.applicationContext as? TetherApp ?: return "no app"
            // Returns null at once when TCP mode already answers.
            if (probeTcp(ctx)) return null
            val failedAt = tcpFailedAt
            // Within 10 minutes of a failed request, nothing is asked.
            if (failedAt > 0L && (SystemClock.elapsedRealtime() - failedAt) in 0 until TCP_RETRY_MS) {
                return "TCP mode did not answer a moment ago"
            }
            val adb = get(ctx)
            if (!adb.ensureConnected()) return lastWhy ?: "adb not connected"
            val b = boot(ctx)
            // After connecting, the port is probed again, and ConnectOrder decides from that and
            // the route whether a request is allowed. If it isn't, a port that now answers still
            // counts as success.
            if (!ConnectOrder.mayRequestTcp(probeTcp(ctx), adb.connectedBy)) {
                return if (tcpProbe?.second == true) null else "adb is not connected over Wireless debugging"
            }
            // A port bound by a socket that doesn't answer blocks the request, and is remembered
            // for reach.
            if (bindCheck(legacyPort(ctx))) {
                tcpHeldSeen = true
                LinkLog.add("call audio: adbd's TCP port 5555 is held by another app that does not answer on it: RELIO does not ask for TCP mode and does not connect to adbd while it is (a restart of this phone clears it)")
                return "adbd's TCP port is held by another app"
            }
            val reply = try {
                // tcpip:5555 asks adbd for TCP mode. Up to the first 256 bytes of its reply are
                // read, and ConnectOrder checks them.
                adb.openStream("tcpip:5555").use { s ->
                    val buf = ByteArray(256)
                    val n = runCatching { s.openInputStream().read(buf) }.getOrDefault(-1)
                    if (n > 0) String(buf, 0, n).trim() else ""
                }
            } catch (t: Throwable) {
                return "tcpip failed: ${t.message}"
            }
            Log.i("Tether", "adbd TCP mode requested (port 5555, every network of this phone, until reboot): $reply")
            if (!ConnectOrder.tcpModeReply(reply)) {
                tcpFailedAt = SystemClock.elapsedRealtime()
                LinkLog.add("call audio: adbd did not agree to TCP mode (\"$reply\"): Wireless debugging is used; TCP mode is asked for again in 10 minutes")
                return "adbd did not agree to TCP mode"
            }
            // Only an agreed request switches the app to legacy on port 5555. apply writes the
            // prefs asynchronously.
            app.prefs.edit().putBoolean(PREF_LEGACY, true).putInt(PREF_LEGACY_PORT, 5555)
                .remove(PREF_LOCAL_TCP_BOOT).apply()
            LinkLog.add("call audio: adbd now also accepts adb connections on TCP port 5555 from apps on this phone and on every network of this phone (Wi-Fi included, not only 127.0.0.1) until the next reboot; RELIO uses it on 127.0.0.1 so the helper can start again without Wi-Fi. Any other key, an app's here or another device's, needs a debugging key this phone already allows, or its owner's OK on this screen (allow only RELIO's key: "
                + (keyFingerprint(ctx) ?: "shown under Call Sound") + ")")
            val asked = SystemClock.elapsedRealtime()
            tcpAskedAt = asked
            // adbd restarts into TCP mode, which ends the current connection.
            reset()
            // The cached probe is dropped so the loop below can't reuse an answer from before the
            // request.
            tcpProbe = null
            Thread.sleep(500)
            // After a 500 ms pause, polls every 250 ms for up to 15 s after the request. Each
            // unguarded probeTcp stamps tcpProbe, which the check below reads.
            val until = asked + 15_000
            while (!probeTcp(ctx) && SystemClock.elapsedRealtime() < until) Thread.sleep(250)
            if (tcpProbe?.second == true) {
                // Coming up right after the app's own request is what lets the listener be marked
                // verified without a helper proving itself.
                runCatching { markVerified(ctx, b) }
                tcpAskedAt = 0
                tcpFailedAt = 0
                Log.i("Tether", "adbd's TCP port came up after RELIO's own request (closed right before it): taken for adbd for this boot")
                return null
            }
            // Either way tcpAskedAt is reset. A timeout also starts the 10-minute hold-off.
            tcpAskedAt = 0
            tcpFailedAt = SystemClock.elapsedRealtime()
            LinkLog.add("call audio: adbd did not answer in TCP mode within 15 s of the request (\"$reply\"): Wireless debugging is used; TCP mode is asked for again in 10 minutes")
            return "adbd did not answer in TCP mode"
        }

        fun tcpHeldBack(): Boolean {
            val failedAt = tcpFailedAt
            // The same 10-minute window after a failed request that keepLocalTcp honours.
            return failedAt > 0L && (SystemClock.elapsedRealtime() - failedAt) in 0 until TCP_RETRY_MS
        }

        /** Drops the shared instance and closes it in the background. */
        fun reset() {
            // The instance is taken and cleared under the lock, so a concurrent get builds a new
            // one. Closing happens on a daemon thread, so reset doesn't wait for it.
            val adb = synchronized(this) { instance.also { instance = null } } ?: return
            runCatching { adb.peerClosedBeforeReset() }
            Thread({ runCatching { adb.close() } }, "adb-close").apply { isDaemon = true; start() }
        }

        fun hasSecureSettings(ctx: Context): Boolean =
            ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED

        fun enableWirelessDebugging(ctx: Context): Boolean = try {
            // Gives false when WRITE_SECURE_SETTINGS is missing, and otherwise returns what putInt
            // returns.
            wirelessWrittenAt = SystemClock.elapsedRealtime()
            Settings.Global.putInt(ctx.contentResolver, "adb_wifi_enabled", 1)
        } catch (_: SecurityException) {
            false
        }

        /**
         * A missing setting, or 0, counts as off.
         */
        fun usbDebugging(ctx: Context): Boolean =
            Settings.Global.getInt(ctx.contentResolver, "adb_enabled", 0) == 1

        fun usbConnected(ctx: Context): Boolean = runCatching {
            // Passing a null receiver returns the sticky USB_STATE intent without registering
            // anything. No sticky intent, or an error, gives false.
            ctx.registerReceiver(null, IntentFilter(USB_STATE))?.getBooleanExtra("connected", false)
        }.getOrNull() ?: false

        /**
         * Case-insensitive check of the manufacturer name.
         */
        val samsung: Boolean get() = Build.MANUFACTURER.equals("samsung", ignoreCase = true)

        /**
         * Writes 1 or 0. Gives false without the permission.
         */
        fun enableUsbDebugging(ctx: Context, on: Boolean = true): Boolean = try {
            Settings.Global.putInt(ctx.contentResolver, "adb_enabled", if (on) 1 else 0)
        } catch (_: SecurityException) {
            false
        }

        /**
         * True if any current network has Wi-Fi transport, not only the default network.
         */
        fun onWifi(ctx: Context): Boolean {
            val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
            for (network in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(network)
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true
            }
            return false
        }

        fun bootstrap(ctx: Context, onlyMissing: Boolean = false): String {
            // Connects first and fails with lastWhy. Each command RelioSetup issues then goes
            // through shell, which reconnects if needed.
            val adb = get(ctx)
            if (!adb.ensureConnected()) throw IllegalStateException(lastWhy ?: "adb not connected")
            return RelioSetup.bootstrap(ctx, onlyMissing) { cmd -> adb.shell(cmd) }
        }

        fun allowExactAlarms(ctx: Context): String {
            // The exact-alarm app op is only set from API 31; below that an empty string is
            // returned. Errors come back as text instead of being thrown.
            if (Build.VERSION.SDK_INT < 31) return ""
            return try {
                get(ctx).shell("appops set ${ctx.packageName} SCHEDULE_EXACT_ALARM allow 2>&1")
            } catch (e: Throwable) {
                "appops: ${e.message}"
            }
        }

        /**
         * Errors come back as text prefixed with "appops:" instead of being thrown, as in
         * allowExactAlarms.
         */
        fun allowSmsWrite(ctx: Context): String = try {
            get(ctx).shell("appops set ${ctx.packageName} WRITE_SMS allow 2>&1")
        } catch (e: Throwable) {
            "appops: ${e.message}"
        }
    }
}
