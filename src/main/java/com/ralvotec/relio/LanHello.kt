package com.ralvotec.relio

import app.tether.core.P256
import app.tether.core.Record
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// The first line a connecting sender speaks: its hello and the wall-clock
// instant, sealed under a key derived from the pairing's k_lan.
object LanHello {
    const val KIND = 113

    // how far the sealed time may differ from ours: one day either way
    const val FRESH_MS = 24 * 3600_000L

    // the static key is the last 65 bytes of a 148-byte hello
    private const val STATIC_AT = 83

    // the static key inside a hello of the expected size
    fun staticKey(hello: ByteArray): ByteArray? =
        hello.takeIf { it.size == 148 }?.copyOfRange(STATIC_AT, 148)

    // domain-separated key derived from k_lan
    private val LABEL = "relio-lan-hello-v1".toByteArray()
    fun key(kLan: ByteArray) = P256.hkdf(LABEL, kLan, ByteArray(0), 32)

    // nonce (12) | GCM( ms (8) | hello (148) ) | tag (16)
    const val NONCE_BYTES = 12
    /**
     * 12 + 8 + 148 + 16 = 184 bytes.
     */
    const val BODY_BYTES = NONCE_BYTES + 8 + 148 + 16

    fun seal(kLan: ByteArray, hello: ByteArray, ms: Long, nonce: ByteArray): ByteArray {
        require(hello.size == 148 && nonce.size == NONCE_BYTES)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(kLan), "AES"), GCMParameterSpec(128, nonce))
        // The label is authenticated data, so open fails unless it passes the same label.
        c.updateAAD(LABEL)
        // ms is written big-endian, ahead of the hello.
        val body = c.doFinal(ByteBuffer.allocate(8 + hello.size).putLong(ms).put(hello).array())
        // Only the nonce travels in the clear. Under GCM it must never repeat for one key.
        return nonce + body
    }

    class Opened(val ms: Long, val hello: ByteArray, val nonce: ByteArray) {
        /**
         * open only builds hellos of exactly 148 bytes, so this lookup never yields null there.
         */
        val staticKey: ByteArray get() = LanHello.staticKey(hello)!!
    }

    // Decrypts a body; null when its size, tag or contents don't fit.
    fun open(kLan: ByteArray, body: ByteArray): Opened? {
        if (body.size != BODY_BYTES) return null
        val nonce = body.copyOf(NONCE_BYTES)
        val plain = try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(kLan), "AES"), GCMParameterSpec(128, nonce))
            c.updateAAD(LABEL)
            c.doFinal(body, NONCE_BYTES, body.size - NONCE_BYTES)
        } catch (e: Throwable) { return null }
        if (plain.size != 8 + 148) return null
        val b = ByteBuffer.wrap(plain)
        return Opened(b.getLong(), plain.copyOfRange(8, plain.size), nonce)
    }

    // Tries each pairing's (static key, k_lan) on the body. Returns the
    // encoded hello record to continue with, or null: wrong key, wrong
    // header, stale time or a nonce seen before.
    fun unseal(body: ByteArray, pairings: List<Pair<ByteArray, ByteArray>>, nowMs: Long, seen: Seen): ByteArray? {
        for ((static, k) in pairings) {
            val opened = open(k, body) ?: continue
            // Once a k_lan opens the body, a static key mismatch ends the search instead of trying
            // the next pairing.
            if (!opened.staticKey.contentEquals(static)) return null
            // The hello must begin with byte 1 followed by byte 0.
            if (opened.hello[0].toInt() != 1 || opened.hello[1].toInt() != 0) return null
            // Both bounds are inclusive, so exactly FRESH_MS off still passes.
            if (opened.ms < nowMs - FRESH_MS || opened.ms > nowMs + FRESH_MS) return null
            // each nonce is accepted only once
            if (!seen.first(opened.nonce)) return null
            return Record(1, opened.hello).encoded()
        }
        return null
    }

    // nonces this process has opened, bounded: the oldest is dropped past `max`
    class Seen(private val max: Int = 4096) {
        private val nonces = LinkedHashSet<String>()
        @Synchronized fun first(nonce: ByteArray): Boolean {
            // Nonces are stored as hex because arrays compare by identity in a set.
            if (!nonces.add(nonce.joinToString("") { "%02x".format(it) })) return false
            // Insertion order makes the first entry the oldest.
            if (nonces.size > max) nonces.iterator().let { it.next(); it.remove() }
            return true
        }
    }
}
