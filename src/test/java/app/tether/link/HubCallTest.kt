package app.tether.link

import android.telecom.TelecomManager
import app.tether.TetherApp
import app.tether.telecom.CallRegistry
import app.tether.telecom.TelecomStandIn
import com.ralvotec.relio.NoRoleCalls
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HubCallTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp

    /** The first call.state in [state]: its state, direction and number, and its cid. */
    private fun TestCentral.until(state: String): Pair<List<String>, JSONObject> {
        while (true) {
            val b = next("call.state")!!.b
            if (b.getString("state") == state) return listOf(state, b.getString("dir"), b.getString("num")) to JSONObject().put("cid", b.getString("cid"))
        }
    }

    @Test
    fun aTestCallRingsOnTheCentralWhichAnswersAndEndsIt() {
        val telecom = TelecomStandIn()
        TestCentral(app).link().use { c ->
            assertEquals("ringing", app.debug("fake_incoming", "allow" to "iphone"))
            telecom.connect()
            val (ring, cid) = c.until("ringing")
            assertEquals(listOf("ringing", "in", "5550100"), ring)
            c.send("call.answer", cid)
            c.until("active")
            c.send("call.end", cid)
            c.until("ended")
        }
    }

    @Test
    fun aRefusedAnswerLeavesTheNextCallToTheCentralThatAnswersIt() {
        val telecom = TelecomStandIn()
        TestCentral(app, dry = false).link("A").use { a -> TestCentral(app, dry = false).link("B").use { b ->
            // B answers a call the phone never had: refused, it claims nothing.
            assertEquals("failed", b.request("call.answer", JSONObject().put("cid", "0badcafe"))!!.b.getString("code"))
            assertEquals("ringing", app.debug("fake_incoming", "allow" to "iphone"))
            telecom.connect()
            a.send("call.answer", a.until("ringing").second)
            // The call is A's, and B is told it is elsewhere.
            fun TestCentral.active() = generateSequence { next("call.state")!!.b }.first { it.getString("state") == "active" }
            assertEquals(listOf(false, true), listOf(a.active().optBoolean("elsewhere"), b.active().optBoolean("elsewhere")))
        } }
    }

    @Test
    fun aDigitForAnEndedCallIsNotPlayedIntoTheNextOne() {
        val telecom = TelecomStandIn()
        TestCentral(app, dry = false).link().use { c ->
            fun answered(): JSONObject {
                assertEquals("ringing", app.debug("fake_incoming", "allow" to "iphone"))
                telecom.connect()
                return c.until("ringing").second.also { c.send("call.answer", it); c.until("active") }
            }
            val first = answered()
            c.send("call.end", first)
            c.until("ended")
            answered()
            assertEquals("failed", c.request("call.dtmf", first.put("d", "5"))?.b?.getString("code"))
        }
    }

    @Test
    fun aDryLinkRehearsesItsDialWhileTheTestLineDialsOut() {
        val telecom = TelecomStandIn()
        TestCentral(app).link().use { c ->
            val dialed = c.request("call.dial", JSONObject().put("num", "+10000000009"))!!
            assertEquals("call.dialed", dialed.t)
            assertTrue(dialed.b.getBoolean("ok"))
            val tm = shadowOf(app.getSystemService(TelecomManager::class.java))
            assertTrue(tm.allOutgoingCalls.isEmpty())

            assertTrue(app.debug("fake_outgoing", "allow" to "iphone")!!.startsWith("dialing"))
            telecom.connect()
            assertEquals(listOf("dialing", "out", "+10000000009"), c.until("dialing").first)
            c.until("active")
            assertEquals("ended", app.debug("fake_end"))
            c.until("ended")
        }
    }

    @Test
    fun aDryLinkMayNotAnswerACallOffTheTestLine() {
        TestCentral(app).link().use { c ->
            CallRegistry.phoneState(NoRoleCalls.Phone.RINGING, "+15550100")
            val cid = c.next("call.state")!!.b.getString("cid")
            assertEquals("dry", c.request("call.answer", JSONObject().put("cid", cid))!!.b.getString("code"))
            CallRegistry.phoneState(NoRoleCalls.Phone.IDLE, null)
        }
    }
}
