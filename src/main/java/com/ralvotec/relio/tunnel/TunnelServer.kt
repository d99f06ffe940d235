package com.ralvotec.relio.tunnel

import android.os.Build
import android.os.Process
import app.tether.helper.HelperAuth
import app.tether.helper.HelperLog
import app.tether.helper.ShellEnv
import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

/**
 * The local control socket: authenticates each app connection and hands its command lines
 * to the session.
 */
internal class TunnelServer(
    private val port: Int,
    private val token: String,
    private val pkg: String,
) {
    private val outbox = TunnelOutbox()
    /**
     * Each report the session produces is posted to the outbox, so it goes to whichever link is
     * current when it is sent.
     */
    private val session = TunnelSession(ShellEnv.context) { report -> outbox.post(report.json()) }

    fun serveForever() {
        HelperLog.adbd = HelperLog.groupAdbd()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            TunnelLog.log("uncaught exception in thread ${thread.name}: ${throwable.stackTraceToString()}")
            // runCatching keeps a failure inside onUncaught from escaping the handler itself.
            runCatching { session.onUncaught(thread, throwable) }
        }
        Runtime.getRuntime().addShutdownHook(Thread(
            { session.emergencyStop("the tunnel process is exiting") },
            "tunnel-exit",
        ))
        val server = ServerSocket()
        // Set before bind; it lets a restarted process bind the port again while old connections
        // linger.
        server.reuseAddress = true
        // Loopback only, with a small backlog; the accept loop admits at most four links at once.
        server.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 8)
        outbox.startSender()
        // Reads the boot count off the main thread, then logs who this process is.
        Thread({
            HelperLog.boot = HelperLog.bootCount()
            TunnelLog.log("tunnel started for $pkg: pid ${Process.myPid()}, uid ${Process.myUid()}, Android ${Build.VERSION.SDK_INT}, boot count ${HelperLog.boot ?: "?"}, adbd pid ${HelperLog.adbd}" +
                " (the tunnel ends when that adbd does)")
        }, "boot-count").apply { isDaemon = true }.start()
        TunnelLog.log("listening on 127.0.0.1:$port")

        // If the control port fails, stop the session in order before the failure ends the process.
        try {
            acceptLoop(server)
        } catch (e: Throwable) {
            TunnelLog.log("the control port failed (${e.javaClass.simpleName}): stopping in order before exiting")
            session.shutdownForExit(25000L)
            throw e
        }
    }

    // Admits at most four sockets at once. A socket that has not authenticated within 2 s is
    // closed by the reaper; when all slots are taken, the oldest socket still waiting for
    // authentication is closed to make room.
    private fun acceptLoop(server: ServerSocket) {
        val links = Semaphore(4)
        // Sockets that hold a slot but have not authenticated yet, oldest first.
        val active = ConcurrentLinkedDeque<Socket>()
        val reaper = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "auth-deadline").apply { isDaemon = true }
        }
        while (true) {
            val socket = server.accept()
            // With all slots taken, closing the oldest unauthenticated socket makes its link
            // thread fail and release a slot; the new socket waits up to 500 ms for it and is
            // closed if none frees.
            if (!links.tryAcquire()) {
                active.pollFirst()?.let { runCatching { it.close() } }
                if (!links.tryAcquire(500, TimeUnit.MILLISECONDS)) {
                    runCatching { socket.close() }
                    continue
                }
            }
            active.addLast(socket)
            // Shared by done and the reaper, so only one of them releases the slot and removes the
            // socket.
            val own = AtomicBoolean(false)
            // Releases the slot exactly once: on authentication or when the link ends.
            val done = {
                if (own.compareAndSet(false, true)) {
                    active.remove(socket)
                    links.release()
                }
            }
            // Closes the socket if it has not authenticated within 2 s.
            reaper.schedule(Runnable {
                // Does nothing once authentication has called done, so an authenticated link is
                // never reaped.
                if (own.compareAndSet(false, true)) {
                    active.remove(socket)
                    links.release()
                    runCatching { socket.close() }
                }
            }, 2, TimeUnit.SECONDS)
            // The inner finally detaches and closes first; the outer one releases the slot even if
            // that throws.
            Thread({
                try {
                    try {
                        socket.tcpNoDelay = true
                        link(socket, done)
                    } catch (e: Exception) {
                        TunnelLog.log("app connection ended: ${e.javaClass.simpleName}")
                    } finally {
                        detach(socket)
                        runCatching { socket.close() }
                    }
                } finally {
                    done()
                }
            }, "tunnel-link").start()
        }
    }

/** Authenticates one connection, makes it the current link and serves its command lines. */
private fun link(s: Socket, authDone: () -> Unit) {
    val stream = s.getInputStream().buffered()
    val input = DataInputStream(stream)
    val output = DataOutputStream(s.getOutputStream().buffered())
    // The handshake reads time out after 2 s, matching the reaper's deadline.
    s.soTimeout = 2000
    val offer = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val anchor = HelperAuth.helperVerify(input, output, token, offer)
    if (anchor == null) {
        TunnelLog.log("a connection did not prove it knows the token: closed")
        return
    }
    // Disarms the reaper before the proof is written, so it cannot close a socket that has just
    // authenticated.
    authDone()
    HelperAuth.writeProof(output, anchor)
    // Removed after the handshake so an idle authenticated link is not timed out.
    s.soTimeout = 0
    val n = attach(s, output)
    // Greets the new link with the current report and the process facts.
    outbox.post(session.report().json().put("hello", hello()))
    // Reads from the same buffered stream as the handshake, so bytes it already buffered are not
    // lost.
    val lines = TunnelLineReader(stream)
    while (true) {
        // A null line means the app closed the connection; the caller's finally then detaches and
        // closes it.
        val line = lines.next() ?: return
        command(line, n)
    }
}

// --------------------------------------------------------------------------------- commands

/** Handles one command line from the app; status requests are not logged. */
private fun command(line: String, n: Int) {
    val (cmd, ms) = TunnelMain.command(line)
    if (cmd != "status") TunnelLog.log("app connection $n: ${cmd?.take(16) ?: "an unreadable line"}" +
        if (cmd == "start") ms?.let { " (the app waits ${it / 1000} s for its end)" } ?: " (no budget: 40 s for its own steps)" else "")
    when (cmd) {
        "start" -> session.requestStart(ms)
        "stop" -> session.requestStop()
        "status" -> outbox.post(session.report().json())
        "quit" -> session.requestQuit {
            outbox.post(session.report().json())
            // Gives the final report up to 1 s to go out before exiting.
            outbox.drain(1000)
            TunnelLog.log("quit: stopped in order; exiting")
            exitProcess(0)
        }
        // Any other line is ignored.
    }
}

private val linkLock = Any()
private var current: Socket? = null
private var links = 0

/**
 * Makes [s] the current link, points the outbox at it and closes the previous link.
 * Returns the number of the new link.
 */
private fun attach(s: Socket, o: OutputStream): Int {
    val (old, n) = synchronized(linkLock) {
        // A repeated attach of the same socket must not close it.
        val previous = current.takeUnless { it == null || it == s }
        current = s
        // Retargeted under the lock so a concurrent detach cannot clear a newer link's target.
        outbox.target(s, o)
        previous to ++links
    }
    // Closed outside the lock; the old link's later detach is a no-op because current is no longer
    // it.
    runCatching { old?.close() }
    TunnelLog.log("app connection $n authenticated" +
        if (old != null) ": it takes over from the previous one" else "")
    return n
}

/** Clears the current link, but only if it is still [s]. */
private fun detach(s: Socket) = synchronized(linkLock) {
    if (current == s) {
        current = null
        outbox.target(null, null)
    }
}

/** Process facts for the hello: pid, uid, SDK level and class path. */
private fun hello(): JSONObject {
    // Empty when the property is unset.
    val apk = System.getProperty("java.class.path") ?: ""
    return JSONObject()
        .put("pid", Process.myPid())
        .put("uid", Process.myUid())
        .put("sdk", Build.VERSION.SDK_INT)
        .put("apk", apk)
}
}
