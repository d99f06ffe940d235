package app.tether.link

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.provider.Telephony
import android.telephony.SmsManager
import app.tether.TetherApp
import app.tether.core.CentralHandshake
import app.tether.core.HandshakeException
import app.tether.core.P256
import app.tether.core.Reject
import app.tether.data.CallLogStandIn
import app.tether.data.SmsStandIn
import app.tether.telecom.TelecomStandIn
import app.tether.until
import com.ralvotec.relio.LinkRoles
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

    @Test
    fun aCentralPairsThroughThePairingWindow() {
        TestCentral(app).pair().use { c ->
            assertEquals("pong", c.request("ping")?.t)
            assertEquals(1, app.hub.conns.count { it.isUp })
        }
    }

    @Test
    fun aHelloFromAnUnknownDeviceIsRefused() {
        val pipe = DebugReceiver.MemoryTransport()
        val hs = CentralHandshake(P256.generate(), app.keys.staticPublic, null)
        app.hub.onTransport(pipe)
        pipe.toPeer(hs.hello())
        assertEquals(Reject.UNKNOWN_DEVICE, assertThrows(HandshakeException::class.java) { hs.receive(pipe.next()!!) }.reject)
        assertTrue(app.hub.conns.isEmpty())
    }

    @Test
    fun textsAndCallsAreSyncedFromZero() {
        Robolectric.setupContentProvider(SmsStandIn::class.java, "sms")
        Robolectric.setupContentProvider(CallLogStandIn::class.java, CallLog.AUTHORITY)
        val text = app.sms.insertTest("+10000000001", "hello central", 1)
        val call = app.callLog.insertTest("+10000000002")
        TestCentral(app).link().use { c ->
            c.send("sync", JSONObject().put("sms", 0).put("calls", 0))
            val sms = c.next("sms.batch")!!.b.getJSONArray("items").getJSONObject(0)
            assertEquals(listOf(text, "+10000000001", "hello central"), listOf(sms.getLong("id"), sms.getString("addr"), sms.getString("body")))
            val entry = c.next("calls.batch")!!.b.getJSONArray("items").getJSONObject(0)
            assertEquals(listOf(call, "+10000000002"), listOf(entry.getLong("id"), entry.getString("num")))
            assertEquals("[[$text,$text]]", c.next("sync.ids")!!.b.getJSONArray("sms").toString())
        }
    }

    @Test
    fun aTextThatArrivesIsSentToTheCentral() {
        Robolectric.setupContentProvider(SmsStandIn::class.java, "sms")
        app.hub.pollSms()
        TestCentral(app).link().use { c ->
            val id = app.sms.insertTest("+10000000003", "on my way", 1)
            app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).setPackage(app.packageName))
            val sms = c.next("sms.new")!!.b.getJSONArray("items").getJSONObject(0)
            assertEquals(listOf(id, "+10000000003", "on my way"), listOf(sms.getLong("id"), sms.getString("addr"), sms.getString("body")))
        }
    }

    @Test
    fun aTextFromTheCentralIsHandedToAndroidAndReportedSent() {
        TestCentral(app, dry = false).link().use { c ->
            val id = c.send("sms.send", JSONObject().put("to", "+10000000004").put("body", "see you").put("sub", 1))
            assertEquals("sending", c.next("sms.result")!!.b.getString("state"))
            val sent = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1)).lastSentMultipartTextMessageParams
            assertEquals(listOf("+10000000004", listOf("see you")), listOf(sent.destinationAddress, sent.parts))
            sent.sentIntents[0].send(app, Activity.RESULT_OK, null)
            val result = c.next("sms.result")!!
            assertEquals(listOf(id, "sent"), listOf(result.re, result.b.getString("state")))
        }
    }

    @Test
    fun eachCoreRequestIsAnsweredInItsType() {
        TestCentral(app).link().use { c ->
            for ((t, b, answer) in listOf(Triple("status", JSONObject(), "status"), Triple("lists", JSONObject(), "lists"),
                    Triple("sms.scheduled", JSONObject(), "sms.scheduled"), Triple("call.list", JSONObject(), "call.list"),
                    Triple("ringer.set", JSONObject().put("mode", "vibrate"), "ringer.result"),
                    Triple("phone.find", JSONObject().put("on", false), "phone.finding"),
                    Triple("contact.add", JSONObject().put("name", "Ann"), "contact.result"),
                    Triple("ussd.reply", JSONObject().put("text", "1"), "ussd.result")))
                assertEquals(t, answer, c.request(t, b)?.t)
        }
    }

    @Test
    fun aCentralThatUnpairsIsForgottenWithItsTwoLinesAndDropped() {
        TestCentral(app).link().use { c ->
            val key = P256.encode(c.key.public)
            // Caps with two lines are remembered under link_dual/<hex>, which LinkServer's announcement reads.
            c.send("sync", JSONObject().put("sms", Long.MAX_VALUE / 2).put("calls", Long.MAX_VALUE / 2)
                .put("caps", JSONArray().put(LinkRoles.CAP_DUAL)))
            assertNotNull(c.next("sync.ids"))
            assertTrue(app.hub.keepsTwoLines(key))
            assertTrue(c.request("unpair")!!.b.getBoolean("ok"))
            assertFalse(app.keys.isKnown(key))
            assertFalse(app.hub.keepsTwoLines(key))
            assertTrue(gone())
        }
    }

    @Test
    fun aDroppedLinkLeavesTheHub() {
        val c = TestCentral(app).link()
        assertEquals(1, app.hub.conns.size)
        c.close()
        assertTrue(gone())
    }

    @Test
    fun theCallOfAnLeLinkedCentralKeepsItsLinkHighTillItEndsAndAdvertisingSlowsWhileLinked() {
        val le = "00:11:22:33:44:55"
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val peripheral = Robolectric.setupService(LinkService::class.java).peripheral!!
        val device = shadowOf(adapter.getRemoteDevice(le))
        val telecom = TelecomStandIn()
        TestCentral(app, dry = false, le = le).link().use { c ->
            assertEquals("ringing", app.debug("fake_incoming", "allow" to "iphone"))
            telecom.connect()
            val cid = JSONObject().put("cid", c.next("call.state")!!.b.getString("cid"))
            c.send("call.answer", cid)
            // The Hub's tick holds the LE link; its keeper comes up.
            until(15) { device.bluetoothGatts.isNotEmpty() }
            val keeper = shadowOf(device.bluetoothGatts.single())
            keeper.notifyConnection(le)
            until { keeper.connectionPriority == BluetoothGatt.CONNECTION_PRIORITY_HIGH }
            // Advertising slows once its set has started.
            until { peripheral.startedSlow }
            c.send("call.end", cid)
            // Once ended, the next tick asks for balanced, the phone's clock past the pacing gap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
            until(15) { keeper.connectionPriority == BluetoothGatt.CONNECTION_PRIORITY_BALANCED }
        }
    }

    /** Whether every link left the hub within a few seconds. */
    private fun gone(): Boolean {
        val until = System.currentTimeMillis() + 10_000
        while (app.hub.conns.isNotEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        return app.hub.conns.isEmpty()
    }

    @Test
    fun aBlockSetByTheCentralIsListedAndKept() {
        TestCentral(app).link().use { c ->
            val lists = c.request("lists.set", JSONObject().put("what", "block").put("num", "+10000000005"))!!
            assertEquals("lists", lists.t)
            assertEquals("+10000000005", lists.b.getJSONArray("blocked").getString(0))
            assertTrue(app.lists.isBlocked("+10000000005"))
            assertEquals("error", c.request("lists.set", JSONObject().put("what", "nothing"))!!.b.getString("where"))
        }
    }

    @Test
    fun anEchoGoesBothWaysAndTheAppsPingWaitsForTheCaps() {
        TestCentral(app).link().use { c ->
            assertEquals("sent 0, answered 0", app.debug("ext_echo"))
            c.send("sync", JSONObject().put("sms", Long.MAX_VALUE / 2).put("calls", Long.MAX_VALUE / 2)
                .put("caps", JSONArray().put("x.tether.echo/1")))
            assertNotNull(c.next("sync.ids"))
            val central = thread {
                val ping = c.next("x.tether.echo")!!
                c.send("x.tether.echo", JSONObject().put("ts", ping.b.getLong("ts")).put("at", 1).put("via", "test"), re = ping.id)
            }
            assertTrue(app.debug("ext_echo")!!.startsWith("sent 1, answered 1; rtt "))
            central.join()

            val echo = c.request("x.tether.echo", JSONObject().put("ts", 5).put("data", "hi"))!!.b
            assertEquals(listOf(5L, "memory", "hi"), listOf(echo.getLong("ts"), echo.getString("via"), echo.getString("data")))
            assertEquals("unknown-type", c.request("x.tether.nothing")!!.b.getString("code"))
        }
    }
}
