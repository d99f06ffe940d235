/*
 * Small stateless helpers for hex, URL-safe base64 and big-endian 64-bit conversion of byte
 * arrays.
 */
package app.tether.core

import java.io.ByteArrayOutputStream
import java.util.Base64

object Bytes {
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * Reads two characters per byte; with an odd length the last character is ignored.
     */
    fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    fun concat(vararg parts: ByteArray) = ByteArrayOutputStream().apply { parts.forEach(::write) }.toByteArray()
    fun be64(v: Long) = ByteArray(8) { (v ushr (56 - 8 * it)).toByte() }
    /**
     * Reads eight bytes from off, most significant first, reversing be64.
     */
    fun readBe64(b: ByteArray, off: Int) = (0 until 8).fold(0L) { acc, i -> (acc shl 8) or (b[off + i].toLong() and 0xff) }
    fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    fun unb64url(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
}
