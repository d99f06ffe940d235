package app.tether.link

import app.tether.TetherApp
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShareProxyTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp

    /** The Hub's sharing proxy on the loopback, as DebugReceiver's share command opens it there. */
    @Test
    fun socksRefusesThisPhonesOwnAddressesAndAnswersWhatItDoesNotSupport() {
        val share = app.hub.share
        share.loopbackForTests = true
        share.refresh()
        // CONNECT to the phone itself is not allowed; BIND is not supported.
        assertArrayEquals(byteArrayOf(5, 1), socks(share.port, 1).copyOf(2))
        assertArrayEquals(byteArrayOf(5, 7), socks(share.port, 2).copyOf(2))
        share.loopbackForTests = false
        share.refresh()
    }

    /** Greets with no authentication and asks [cmd] for 127.0.0.1:80; the request's reply. */
    private fun socks(port: Int, cmd: Int): ByteArray = Socket("127.0.0.1", port).use { s ->
        s.soTimeout = 5_000
        s.getOutputStream().write(byteArrayOf(5, 1, 0, 5, cmd.toByte(), 0, 1, 127, 0, 0, 1, 0, 80))
        assertArrayEquals(byteArrayOf(5, 0), s.getInputStream().readNBytes(2))
        s.getInputStream().readNBytes(10)
    }
}
