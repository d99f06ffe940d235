package app.tether.adb

import adbd.Adbd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConnectByPlanTest {
    /** The endpoints as Adb gives them to connectByPlan, for the legacy rung. */
    private fun endpoints(c: KeyClient) = object : AdbEndpoints {
        override fun connectTls(): Boolean = throw AssertionError("no TLS rung in this plan")
        override fun connectLegacy(port: Int): Boolean =
            ConnectOrder.connectClosing({ c.connect("127.0.0.1", port) }, { c.disconnect() })
    }

    /** Wi-Fi and Wireless debugging are on too; only whether TCP mode answers is probed. */
    private fun plan(port: Int) =
        ConnectOrder.plan(AdbReach(true, true, true, ConnectOrder.probe("127.0.0.1", port, 300), true))

    @Test
    fun theLegacyPortIsTakenWhenItAnswersAndRunsShellCommands() {
        Adbd(false).use { adbd ->
            val c = KeyClient()
            adbd.allow(c.publicKey)
            val plan = plan(adbd.port())
            assertEquals(listOf(ConnectOrder.Way.LEGACY), plan.steps.map { it.way })
            assertEquals("legacy", connectByPlan(endpoints(c), plan, adbd.port()))
            assertEquals("hi\n", c.shell("echo hi"))
            c.close()
        }
    }

    @Test
    fun aKeyAdbdRefusesIsReportedAsNotAccepted() {
        Adbd(false).use { adbd ->
            val c = KeyClient()
            val plan = plan(adbd.port())
            // Offered to the phone's owner, who denies it; then refused at once, as when Adb may
            // not ask again.
            for (throwOnUnauthorised in listOf(false, true)) {
                c.setThrowOnUnauthorised(throwOnUnauthorised)
                var refused = false
                assertNull(connectByPlan(endpoints(c), plan, adbd.port(), onLegacyRefused = { refused = true }))
                assertEquals(ConnectOrder.KEY_REFUSED, ConnectOrder.failure(null, plan, refused, false, false))
            }
        }
    }
}
