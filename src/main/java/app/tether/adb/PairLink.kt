package app.tether.adb

import android.util.Log
import io.github.muntashirakon.adb.PairingConnectionCtx
import java.io.Closeable
import java.net.InetAddress
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLContextSpi
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.SSLSessionContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

/**
 * Wraps a PairingConnectionCtx so that the sockets it opens while pairing can
 * be closed from outside.
 *
 * The SSLContext held in the ctx's private field is replaced by one whose
 * socket factory reports every socket it creates. Those sockets get a read
 * timeout, and cut() closes them, also ones that are opened after the cut.
 */
class PairLink(
    private val ctx: PairingConnectionCtx,
) : Closeable {

    /**
     * Never cleared, so a socket reported before the cut is still in the copy that cut() closes.
     */
    private val sockets = ArrayList<Socket>()
    private var cut = false

    init {
        runCatching {
            // first() throws when no field has that type. runCatching then only logs, no socket is
            // ever reported, and cut() closes nothing.
            val f = PairingConnectionCtx::class.java.declaredFields.first { it.type == SSLContext::class.java }
            f.isAccessible = true
            // Only sockets made through the replacement's socket factory after this swap are
            // reported.
            f.set(ctx, Heard((f.get(ctx) as SSLContext)) { heard(it) })
        }.onFailure { Log.w("Tether", "pairing sockets not followed (${it.javaClass.simpleName})") }
    }

    fun start() = ctx.start()

    private fun heard(s: Socket) {
        // A read that waits longer than this fails instead of hanging.
        runCatching { s.soTimeout = READ_MS }
        // Adding and reading cut under the same lock cut() uses means every socket either is in
        // cut()'s copy or is closed here. None is missed.
        val dead = synchronized(sockets) { sockets.add(s); cut }
        // The link was already cut before this socket was opened.
        if (dead) runCatching { s.close() }
    }

    fun cut() {
        // The copy lets the closing run outside the lock, so heard() is never held up by a slow
        // close.
        val open = synchronized(sockets) { cut = true; sockets.toList() }
        // Closed newest first on a daemon thread, waiting for it at most 300 ms.
        val t = Thread { open.asReversed().forEach { s -> runCatching { s.close() } } }
        // A close that hangs does not keep the process alive.
        t.isDaemon = true
        t.start()
        runCatching { t.join(300) }
        // The oldest socket is closed again from the calling thread, in case the helper thread has
        // not reached it within the wait. Closing a closed Socket has no effect.
        open.firstOrNull()?.let { runCatching { it.close() } }
    }

    override fun close() {
        // A failing ctx.close() must not stop the sockets being cut.
        runCatching { ctx.close() }
        cut()
    }

    /** Delegates to the real context, and reports the sockets its factory creates. */
    private class Heard(real: SSLContext, heard: (Socket) -> Unit) :
        SSLContext(Spi(real, heard), real.provider, real.protocol)

    private class Spi(
        private val real: SSLContext,
        private val heard: (Socket) -> Unit,
    ) : SSLContextSpi() {

        /**
         * The wrapper only stands for the already initialised real context, so initialising it
         * again fails.
         */
        override fun engineInit(km: Array<KeyManager>?, tm: Array<TrustManager>?, r: SecureRandom?) =
            throw UnsupportedOperationException()
        override fun engineGetSocketFactory(): SSLSocketFactory =
            Factory(real.socketFactory, heard)
        override fun engineGetServerSocketFactory(): SSLServerSocketFactory =
            real.serverSocketFactory
        override fun engineCreateSSLEngine(): SSLEngine = real.createSSLEngine()
        override fun engineCreateSSLEngine(host: String, port: Int): SSLEngine =
            real.createSSLEngine(host, port)
        override fun engineGetServerSessionContext(): SSLSessionContext =
            real.serverSessionContext
        override fun engineGetClientSessionContext(): SSLSessionContext =
            real.clientSessionContext
    }

    private class Factory(
        private val real: SSLSocketFactory,
        private val heard: (Socket) -> Unit,
    ) : SSLSocketFactory() {

        override fun getDefaultCipherSuites(): Array<String> = real.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = real.supportedCipherSuites

        // The plain socket is reported first, then the TLS socket layered on it.
        override fun createSocket(s: Socket, host: String?, port: Int, autoClose: Boolean): Socket {
            // Both sockets get the read timeout and are closed by cut().
            heard(s)
            return real.createSocket(s, host, port, autoClose).also(heard)
        }
        override fun createSocket(host: String?, port: Int): Socket =
            real.createSocket(host, port).also(heard)
        override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
            real.createSocket(host, port, localHost, localPort).also(heard)
        override fun createSocket(host: InetAddress?, port: Int): Socket =
            real.createSocket(host, port).also(heard)
        override fun createSocket(a: InetAddress?, p: Int, la: InetAddress?, lp: Int): Socket =
            real.createSocket(a, p, la, lp).also(heard)
    }

    companion object {
        /** Read timeout set on every pairing socket. */
        const val READ_MS = 25_000
    }
}
