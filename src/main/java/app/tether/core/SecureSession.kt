package app.tether.core

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Established AES-GCM record layer. A sealed `Record` (kind 16) carries
 *   `body = be64(counter) || ciphertext || tag`  (plaintext = `channel || payload`)
 * The AAD is the record kind followed by the counter.
 */
class SecureSession(sendKey: ByteArray, recvKey: ByteArray) {
    private val sendKey = SecretKeySpec(sendKey, "AES")
    private val recvKey = SecretKeySpec(recvKey, "AES")

    var sendCounter = 0L
        private set
    var recvCounter = 0L
        private set
    private val sendLock = Any()
    private val recvLock = Any()

    /** Seal [payload] for [channel]. */
    fun seal(channel: Int, payload: ByteArray): Record = synchronized(sendLock) {
        val ctr = sendCounter
        if (ctr >= (1L shl 32)) throw SessionException("session exhausted")
        sendCounter = ctr + 1
        Companion.sealWith(sendKey, ctr, byteArrayOf(channel.toByte()) + payload)
    }

    /** Verify + open a sealed record, returning `(channel, payload)`. */
    fun open(r: Record): Pair<Int, ByteArray> = synchronized(recvLock) {
        if (r.kind != Kind.SEALED) throw SessionException("not sealed")
        val body = r.body
        if (body.size < 25) throw SessionException("too short")
        val ctr = Bytes.readBe64(body, 0)
        // Strict sequence: only the exact next counter is accepted.
        if (ctr != recvCounter) {
            throw SessionException("counter mismatch: expected $recvCounter got $ctr")
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, recvKey, GCMParameterSpec(128, nonce(ctr)))
        cipher.updateAAD(aad(ctr))
        val plain = try {
            cipher.doFinal(body, 8, body.size - 8)
        } catch (_: Exception) {
            throw SessionException("auth failed")
        }
        recvCounter++
        val channel = plain[0].toInt() and 0xFF
        channel to plain.copyOfRange(1, plain.size)
    }

    companion object {
        fun nonce(ctr: Long): ByteArray = ByteArray(4) + Bytes.be64(ctr) // 12 B
        fun aad(ctr: Long): ByteArray = byteArrayOf(Kind.SEALED.toByte()) + Bytes.be64(ctr)

        fun sealWith(key: SecretKeySpec, ctr: Long, plain: ByteArray): Record {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce(ctr)))
            cipher.updateAAD(aad(ctr))
            val body = Bytes.be64(ctr) + cipher.doFinal(plain)
            return Record(Kind.SEALED, body)
        }
    }
}
