package app.tether.adb

import adbd.Adbd
import com.ralvotec.relio.PairError
import io.github.muntashirakon.adb.PairingConnectionCtx
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PairLinkTest {
    private fun link(c: KeyClient, port: Int, code: String) = PairLink(
        PairingConnectionCtx("127.0.0.1", port, code.toByteArray(), c.getPrivateKey(), c.getCertificate(), c.getDeviceName()),
    )

    @Test
    fun pairingWithTheCodeLetsTheKeyInOverWirelessDebugging() {
        Adbd(true).use { adbd ->
            val c = KeyClient()
            // Unpaired, Wireless debugging refuses the key, which Adb reads as forgotten.
            val refused = runCatching { c.connect("127.0.0.1", adbd.port()) }.exceptionOrNull()
            assertTrue(ConnectOrder.tlsForgot(refused!!))
            link(c, adbd.pairing("482913"), "482913").use { it.start() }
            assertTrue(c.connect("127.0.0.1", adbd.port()))
            // The flag Adb reads to close an answer that is not really TLS.
            val conn = c.getAdbConnection()
            assertTrue(conn.javaClass.getDeclaredField("mIsTls").apply { isAccessible = true }.getBoolean(conn))
            assertEquals("ok\n", c.shell("echo ok"))
            c.close()
        }
    }

    @Test
    fun aWrongCodeReadsAsWrong() {
        Adbd(true).use { adbd ->
            val t = runCatching { link(KeyClient(), adbd.pairing("482913"), "482914").use { it.start() } }.exceptionOrNull()
            assertEquals(PairError.Kind.WRONG, PairError.of(t!!))
        }
    }

    @Test
    fun cutEndsAPairingThatHangs() {
        // A port that takes the connection and never answers.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val link = link(KeyClient(), silent.localPort, "482913")
            val failed = CompletableFuture<Throwable?>()
            Thread { failed.complete(runCatching { link.start() }.exceptionOrNull()) }.start()
            link.cut()
            assertNotNull(failed.get(5, TimeUnit.SECONDS))
        }
    }
}
