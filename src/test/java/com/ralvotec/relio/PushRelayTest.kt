package com.ralvotec.relio

import app.tether.StandInTrust
import app.tether.TetherApp
import app.tether.core.P256
import app.tether.data.SmsStandIn
import app.tether.link.TestCentral
import app.tether.until
import java.security.KeyPair
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PushRelay

/** Texts pushed to a central that is away, through the push relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class PushRelayTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private lateinit var relay: PushRelay
    private lateinit var trust: StandInTrust

    @Before
    fun start() {
        relay = PushRelay()
        trust = StandInTrust(relay)
        Robolectric.setupContentProvider(SmsStandIn::class.java, "sms")
        // The hub's first look at the provider: texts after it are new.
        app.hub.pollSms()
    }

    @After
    fun stop() {
        trust.close()
        relay.close()
    }

    /** The central of [key] asks over a real link, which then goes: the central is away. */
    private fun ask(key: KeyPair, t: String, b: JSONObject = JSONObject()): JSONObject =
        TestCentral(app, key, dry = false).link().use { it.request(t, b)!!.b }
            .also { until { app.hub.conns.none { c -> c.isUp } } }

    /** Turns the central's push of texts on; its keys. */
    private fun turnOn(key: KeyPair): RelioPushCrypto.Keys {
        val secret = ask(key, RelioPushExtension.ID).getString("secret")
        assertEquals(64, secret.length)
        assertTrue(ask(key, RelioPushExtension.SET, JSONObject().put("messages", true)).getBoolean("messages"))
        return RelioPushCrypto.derive(RelioPushCrypto.unhex(secret)!!)
    }

    /** A text arrives and SmsReceiver's poll reads it; its provider id. */
    private fun text(body: String): Long = app.sms.insertTest("+15550100", body, 1).also { app.hub.pollSms() }

    @Test
    fun aTextWhileTheCentralIsAwayReachesTheRelaySealed() {
        val keys = turnOn(P256.generate())
        val id = text("Are you on your way?")
        until { relay.events.isNotEmpty() }
        val e = relay.events.single()
        assertEquals(keys.proof, e.proof)
        assertEquals(listOf(keys.room, "sms-$id", "sms"), listOf("room", "id", "kind").map { e.body.getString(it) })
        val notice = JSONObject(String(SharedFileWire.openRequest(keys.key, Base64.getDecoder().decode(e.body.getString("payload")))))
        assertEquals(listOf("sms", "+15550100", "Are you on your way?"), listOf("kind", "addr", "body").map { notice.getString(it) })
    }

    @Test
    fun aPausedCentralIsPushedNothing() {
        val paused = P256.generate()
        turnOn(paused)
        val other = turnOn(P256.generate())
        assertTrue(ask(paused, RelioPushExtension.PAUSE, JSONObject().put("on", true)).getBoolean("paused"))
        text("Call me back")
        until { relay.events.isNotEmpty() }
        // Both centrals' rows were queued together: once a drain is through, all were posted.
        RelioPush.drain(app) { false }
        assertEquals(listOf(other.room), relay.events.map { it.body.getString("room") })
    }
}
