package app.tether.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class P256Test {
    @Test
    fun bothSidesOfAKeyAgreementDeriveTheSameSecret() {
        val ours = P256.generate()
        val theirs = P256.generate()
        val wire = P256.encode(theirs.public)
        assertEquals(65, wire.size)
        val a = P256.ecdh(ours.private, wire)
        assertArrayEquals(a, P256.ecdh(theirs.private, P256.encode(ours.public)))
        assertEquals(32, a.size)
    }
}
