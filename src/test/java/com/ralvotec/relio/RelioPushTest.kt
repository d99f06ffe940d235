package com.ralvotec.relio

import app.tether.core.Message
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionRegistry
import java.util.Base64
import javax.crypto.AEADBadTagException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RelioPushTest {

    @Test
    fun aNoticeSealedWithTheDerivedKeyOpensOnlyWithIt() {
        val secret = RelioPushCrypto.newSecret()
        // RelioPush keeps the secret as hex and reads it back.
        val kept = RelioPushCrypto.unhex(RelioPushCrypto.hex(secret))!!
        val json = RelioPushCrypto.smsNotice("+15550100", "Hi", 1_700_000_000_000L, 42L, null)
        val payload = Base64.getDecoder().decode(RelioPushCrypto.sealNotice(RelioPushCrypto.derive(kept).key, json))
        // The central, holding the secret, derives the same key and opens the notice.
        val opened = JSONObject(String(SharedFileWire.openRequest(RelioPushCrypto.derive(secret).key, payload)))
        assertEquals("sms", opened.getString("kind"))
        assertEquals("Hi", opened.getString("body"))
        assertEquals(42L, opened.getLong("id"))
        // The relay's room and proof do not open it, nor does another central's key.
        val k = RelioPushCrypto.derive(secret)
        for (key in listOf(RelioPushCrypto.unhex(k.proof)!!, RelioPushCrypto.unhex(k.room)!!,
                RelioPushCrypto.derive(RelioPushCrypto.newSecret()).key))
            assertThrows(AEADBadTagException::class.java) { SharedFileWire.openRequest(key, payload) }
    }

    private val link = object : ExtensionLink {
        override val peerName = "iPhone"
        override val peerKind = "iphone"
        override val transport = "ble"
        override var dry = false
        val sent = ArrayList<Message>()
        override fun send(m: Message) = sent.add(m)
    }

    private inner class Settings : RelioPushExtension.Backend {
        var central: String? = "c1"
        var busy = false
        var state = RelioPushRules.Central("c1", false, false, false, false)
        override fun central(link: ExtensionLink) = central
        override fun secret(central: String) = ByteArray(32) { 7 }.also { state = state.copy(hasSecret = true) }
        override fun set(central: String, messages: Boolean, lowBattery: Boolean) {
            state = state.copy(messages = messages, lowBattery = lowBattery)
        }
        override fun pause(central: String, on: Boolean) { state = state.copy(paused = on) }
        override fun inCall() = busy
        override fun state(central: String) = state
        override fun status() = JSONObject().put("v", 1)
    }

    private fun ask(t: String, b: JSONObject = JSONObject()): JSONObject {
        registry.route(link, Message(t, b, id = link.sent.size + 1))
        return link.sent.last().b
    }

    private val settings = Settings()
    private val registry = ExtensionRegistry().apply {
        register(RelioPushExtension { settings })
        peerCaps(link, JSONArray().put("${RelioPushExtension.ID}/1"))
    }

    @Test
    fun theExtensionRefusesTestClientsStrangersAndWritesDuringACall() {
        link.dry = true
        assertEquals("test-client", ask(RelioPushExtension.ID).getString("err"))
        link.dry = false
        settings.central = null
        assertEquals("unpaired", ask(RelioPushExtension.ID).getString("err"))
        assertFalse(settings.state.hasSecret)
        settings.central = "c1"
        assertEquals("bad-request", ask(RelioPushExtension.PAUSE).getString("err"))
        settings.busy = true
        assertEquals("in-call", ask(RelioPushExtension.SET, JSONObject().put("messages", true)).getString("err"))
        assertEquals("in-call", ask(RelioPushExtension.PAUSE, JSONObject().put("on", true)).getString("err"))
        assertEquals(RelioPushRules.Central("c1", false, false, false, false), settings.state)
        // Asking for the secret stays open during a call.
        assertEquals(64, ask(RelioPushExtension.ID).getString("secret").length)
    }

    @Test
    fun aPausedCentralGetsNoPushButMayStillResume() {
        val paused = RelioPushRules.Central("p", true, true, true, true)
        val active = RelioPushRules.Central("a", true, true, true, false)
        assertEquals(listOf(active), RelioPushRules.smsTargets(listOf(paused, active), emptySet()))
        assertEquals(listOf(active), RelioPushRules.callTargets(listOf(paused, active), emptySet()))
        assertEquals(listOf(active), RelioPushRules.batteryTargets(listOf(paused, active)))
        // What was queued before the pause is dropped at the drain, not posted.
        val rows = object : RelayRows {
            val held = ArrayList<RelayEvent>()
            override fun insert(e: RelayEvent) = held.add(e)
            override fun batch(limit: Int) = held.take(limit)
            override fun delete(central: String, id: String) { held.removeAll { it.central == central && it.id == id } }
            override fun deleteCentral(central: String, kind: String?) = Unit
            override fun count() = held.size
            override fun attempted(central: String, id: String) = Unit
        }
        val queue = RelayQueue(rows)
        queue.add(RelayEvent("p", "sms-1", "sms", "sealed", System.currentTimeMillis()))
        val posted = ArrayList<RelayEvent>()
        assertFalse(queue.drain({ RelioPushRules.Facts(paused, false) }, { posted.add(it); 202 }))
        assertTrue(posted.isEmpty() && rows.held.isEmpty())
        // The push types stay allowed while paused, so the central can resume.
        RelioPushExtension { null }.types.forEach { assertFalse(it, RelioPushRules.refusedWhilePaused(it) { false }) }
        assertTrue(RelioPushRules.refusedWhilePaused("sms.send") { false })
    }
}
