package com.ralvotec.relio

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Advertisement hint: 8 bytes derived from a public key and a 15-minute time
 * slot.
 */
object LinkHint {
    const val BYTES = 8
    const val SLOT_SECONDS = 900L // 15-minute slot

    private val KEY_LABEL = "relio-adv-key-v1".toByteArray(Charsets.UTF_8)
    private val HINT_LABEL = "relio-adv-hint-v1".toByteArray(Charsets.UTF_8)

    /** SHA-256 of the key label followed by [pub]. */
    fun key(pub: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(KEY_LABEL + pub)

    /** Slot index of a Unix-millisecond time. */
    fun slot(unixMs: Long): Long = Math.floorDiv(unixMs, SLOT_SECONDS * 1000L)

    /** First [BYTES] bytes of an HMAC-SHA256 over the hint label and the 32-bit slot. */
    fun hint(pub: ByteArray, slot: Long): ByteArray {
        // The slot is sent as four bytes, so anything outside 0..2^32-1 is rejected instead of
        // truncated. Times before the epoch give negative slots and fail here.
        require(slot in 0..0xFFFFFFFFL) { "slot out of range" }
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key(pub), "HmacSHA256"))
            update(HINT_LABEL)
            // Big-endian: slot 0x01020304 is fed as 01 02 03 04.
            update(byteArrayOf(
                (slot ushr 24).toByte(), (slot ushr 16).toByte(),
                (slot ushr 8).toByte(), slot.toByte()
            ))
        }
        // Keeps the first 8 of the 32 HMAC bytes.
        return mac.doFinal().copyOf(BYTES)
    }

    fun now(pub: ByteArray, unixMs: Long): ByteArray = hint(pub, slot(unixMs))

    /** Milliseconds until this slot ends; the boundary itself belongs to the
     * next slot, so it returns one full interval. */
    fun msToNextSlot(unixMs: Long): Long {
        val slotMs = SLOT_SECONDS * 1000L
        // floorMod keeps the result in 1..900000 even for negative times. For example, 899999
        // gives 1 and 900000 gives 900000.
        return slotMs - Math.floorMod(unixMs, slotMs)
    }

    /** Statuses 1 and 5 turn the hint off; otherwise two failures in a row skip it. */
    enum class Refusal { OFF, SKIP, KEEP }
    /**
     * Status 1 or 5 turns the hint off whatever the failure count.
     */
    fun refusal(status: Int, failuresInARow: Int): Refusal = when (status) {
        1, 5 -> Refusal.OFF
        else -> if (failuresInARow >= 2) Refusal.SKIP else Refusal.KEEP
    }
}
