package app.tether.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class HandshakeTest {
    private val peripheral = P256.generate()
    private val central = P256.generate()
    private val peripheralKey = P256.encode(peripheral.public)
    private val centralKey = P256.encode(central.public)

    /** One full handshake, checked with a sealed message from the central; the peripheral's side. */
    private fun run(hs: CentralHandshake, known: Boolean, token: ByteArray?, stored: ByteArray?): PeripheralHandshake {
        val p = PeripheralHandshake(peripheral.private, staticPublic = peripheralKey)
        val ack = p.receiveHello(hs.hello(), { known && it.contentEquals(centralKey) }, { token }, { stored })
        val (cs, finish) = hs.receive(ack)
        val (ps, reply) = p.receiveFinish(finish)
        hs.verifyFinish(cs, reply)
        val (ch, body) = ps.open(cs.seal(0, "ping".toByteArray()))
        assertEquals(0, ch)
        assertEquals("ping", String(body))
        return p
    }

    @Test
    fun aPairingLeavesAPairKeyThatTheNextModeTwoHelloResumesWith() {
        val token = ByteArray(16) { it.toByte() }
        val pairing = CentralHandshake(central, peripheralKey, token)
        val p = run(pairing, known = false, token = token, stored = null)
        assertNotNull(p.pairKey)
        val kept = p.pairKey!!
        assertArrayEquals(pairing.pairKeyCandidate, kept)

        val resume = CentralHandshake(central, peripheralKey, null, pairKey = pairing.pairKeyCandidate)
        assertEquals(Proto.MODE_STORED, Hello.parse(resume.hello().body).mode)
        run(resume, known = true, token = null, stored = kept)
    }

    @Test
    fun aModeTwoHelloWithoutAStoredKeyIsRefusedAsAnUnknownDevice() {
        val hs = CentralHandshake(central, peripheralKey, null, pairKey = ByteArray(32))
        val p = PeripheralHandshake(peripheral.private, staticPublic = peripheralKey)
        val r = p.receiveHello(hs.hello(), { true }, { null }, { null })
        assertEquals(3, r.kind)
        assertEquals(Reject.UNKNOWN_DEVICE, r.body[0].toInt())
    }
}
