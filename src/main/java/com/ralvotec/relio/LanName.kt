package com.ralvotec.relio

import app.tether.core.P256
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A rotating service name for the encrypted-LAN listener, derived from the
 * pair's shared secret. The name is deterministic for both peers but
 * authenticates nothing.
 */
object LanName {
    const val SERVICE_TYPE = "_relio-link._tcp"
    /**
     * A 6-byte nonce plus a 6-byte tag is 96 bits, which at 5 bits per character is 19.2, so names
     * are 20 characters long.
     */
    const val LENGTH = 20
    const val NONCE_BYTES = 6
    const val TAG_BYTES = 6
    /**
     * Each slot is thirty minutes, or 1,800,000 ms.
     */
    const val SLOT_MS = 30L * 60 * 1000
    const val SLOT_WINDOW = 1L

    private val SALT = "relio-lan-v1".toByteArray()
    private val LABEL = "relio-lan-name-v1".toByteArray()
    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz234567"

    /** Derives the LAN-only key the names are made with. */
    fun key(z: ByteArray, androidPub: ByteArray, iphonePub: ByteArray): ByteArray =
        P256.hkdf(SALT, z, androidPub + iphonePub, 32)

    /** The name slot for a wall-clock instant: `floor(unix_ms / SLOT_MS)`, clamped to u32. */
    fun slot(unixMs: Long): Long =
        Math.floorDiv(unixMs, SLOT_MS).coerceIn(0, 4294967295L)

    /** `truncate6(HMAC-SHA256(key, "relio-lan-name-v1" ‖ slot:u32be ‖ nonce ‖ port:u16be))`. */
    fun tag(key: ByteArray, nonce: ByteArray, port: Int, slot: Long): ByteArray {
        require(nonce.size == NONCE_BYTES) { "nonce must be 6 bytes" }
        require(port in 0..0xFFFF) { "port out of range" }
        require(slot in 0..4294967295L) { "slot out of range" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        mac.update(LABEL)
        mac.update(
            byteArrayOf(
                (slot ushr 24).toByte(), (slot ushr 16).toByte(),
                (slot ushr 8).toByte(), slot.toByte(),
            ),
        )
        mac.update(nonce)
        mac.update(byteArrayOf((port ushr 8).toByte(), port.toByte()))
        return mac.doFinal().copyOfRange(0, TAG_BYTES)
    }

    /** The full advertised instance name for one slot. */
    fun name(key: ByteArray, nonce: ByteArray, port: Int, slot: Long): String =
        base32(nonce + tag(key, nonce, port, slot))

    /** Checks a discovered name against the tag for [port] and [slot]. */
    fun matches(key: ByteArray, name: String, port: Int, slot: Long): Boolean {
        // A decoded name is always exactly nonce plus tag, so both ranges below are in bounds.
        val raw = decode(name) ?: return false
        val nonce = raw.copyOfRange(0, NONCE_BYTES)
        val received = raw.copyOfRange(NONCE_BYTES, NONCE_BYTES + TAG_BYTES)
        if (port !in 0..0xFFFF || slot !in 0..4294967295L) return false
        // Compares in constant time instead of stopping at the first differing byte.
        return MessageDigest.isEqual(received, tag(key, nonce, port, slot))
    }

    fun base32(bytes: ByteArray): String {
        val out = StringBuilder((bytes.size * 8 + 4) / 5)
        var buffer = 0
        var bits = 0
        for (byte in bytes) {
            buffer = (buffer shl 8) or (byte.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                out.append(ALPHABET[(buffer ushr (bits - 5)) and 0x1F])
                bits -= 5
            }
        }
        // Leftover bits are padded with zeros on the right; 96 bits give 19 full characters plus
        // one character carrying a single data bit.
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
        return out.toString()
    }

    /** Decodes a name to nonce ‖ tag, or null if it is malformed or has non-zero padding bits. */
    fun decode(name: String): ByteArray? {
        if (name.length != LENGTH) return null
        val out = ByteArray(NONCE_BYTES + TAG_BYTES)
        var buffer = 0
        var bits = 0
        var index = 0
        for (character in name) {
            val value = ALPHABET.indexOf(character)
            if (value < 0) return null
            // Only the low bits not yet emitted matter, and masking keeps the buffer from growing
            // with the name.
            buffer = ((buffer shl 5) or value) and 0xFFFF
            bits += 5
            if (bits >= 8) {
                if (index >= out.size) return null
                out[index++] = (buffer ushr (bits - 8)).toByte()
                bits -= 8
            }
        }
        if (index != out.size) return null
        // The last 4 of the 100 decoded bits must be zero, so each nonce and tag has exactly one
        // accepted name.
        if (bits > 0 && (buffer and ((1 shl bits) - 1)) != 0) return null
        return out
    }
}
