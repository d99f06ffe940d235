package app.tether.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PairingCodeTest {
    private val key = ByteArray(65) { (it + 1).toByte() }.also { it[0] = 4 }
    private val token = ByteArray(16) { it.toByte() }

    @Test
    fun theTether1FormReadsBackWhatItWrote() {
        val code = PairingCode(key, token, "Pixel 8 · Ana")
        val text = code.encode()
        assertEquals(true, text.startsWith("tether1:"))
        val back = PairingCode.parse("  $text\n")!!
        assertArrayEquals(key, back.peripheralKey)
        assertArrayEquals(token, back.token)
        assertEquals("Pixel 8 · Ana", back.deviceName)
    }

    @Test
    fun aCodeWithoutAnUncompressedP256KeyIsRefused() {
        val short = PairingCode(key.copyOf(33), token, "x").encode()
        assertNull(PairingCode.parse(short))
        assertNull(PairingCode.parse("tether2:" + PairingCode(key, token, "x").encode().removePrefix("tether1:")))
    }

    @Test
    fun thePairLinkReadsItsCParameterAndNoOther() {
        val code = PairingCode(key, token, "Ana")
        val body = code.link().removePrefix(PairingCode.LINK_PREFIX)
        assertEquals("Ana", PairingCode.parse(code.link())!!.deviceName)
        assertArrayEquals(key, PairingCode.parse("tether://pair?v=2&c=$body")!!.peripheralKey)
        assertNull(PairingCode.parse("tether://pair?code=$body"))
    }
}
