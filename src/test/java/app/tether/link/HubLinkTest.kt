package app.tether.link

import app.tether.TetherApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HubLinkTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp

    @Test
    fun aPairedCentralIsLinkedAndAnswered() {
        TestCentral(app).link().use { c ->
            c.send("sync", JSONObject().put("sms", 0).put("calls", 0).put("contacts", "")
                .put("client", JSONObject().put("kind", "iphone").put("name", "Test iPhone"))
                .put("codecs", JSONArray().put("pcmu")))
            assertNotNull(c.next("sync.ids"))
            val pong = c.request("ping", JSONObject().put("ts", 7))!!
            assertEquals("pong", pong.t)
            assertEquals(7, pong.b.optInt("ts"))
            assertEquals(listOf("Test iPhone"), app.hub.conns.map { it.name })
        }
    }
}
