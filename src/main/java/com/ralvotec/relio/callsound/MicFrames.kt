package com.ralvotec.relio.callsound

import java.util.Base64

/**
 * Packs microphone level frames of 12 numbers into one byte each: the second
 * number is a 0/1 flag, the others are dB in half-dB steps down to -120 dB.
 */
object MicFrames {

    const val MAX_FRAMES = 50
    const val BYTES = 12

    /** -dB in half steps, clamped to 0..240; NaN becomes 240. */
    fun byteOf(db: Double): Int = if (db.isNaN()) 240 else Math.round(-db * 2).coerceIn(0L, 240L).toInt()

    /**
     * Example: -37.3 dB becomes byte 75 and decodes as -37.5. Levels above 0 dB clamp to byte 0,
     * and levels below -120 dB clamp to 240.
     */
    fun encode(frames: List<DoubleArray>): String {
        val out = ByteArray(frames.size * BYTES) { i ->
            val d = frames[i / BYTES]
            require(d.size == BYTES) { "a frame is 12 numbers" }
            (if (i % BYTES == 1) { if (d[1] != 0.0) 1 else 0 } else byteOf(d[i % BYTES])).toByte()
        }
        return Base64.getEncoder().encodeToString(out)
    }

    /** Returns null unless the count matches the bytes exactly and each value is decodable. */
    fun decode(q: String, n: Int): List<DoubleArray>? {
        // 50 frames are 600 bytes, or 800 Base64 characters, so the 1000 limit only stops
        // oversized input before decoding.
        if (n !in 1..MAX_FRAMES || q.length > 1000) return null
        val raw = runCatching { Base64.getDecoder().decode(q) }.getOrNull() ?: return null
        if (raw.size != n * BYTES) return null
        return (0 until n).map { f ->
            DoubleArray(BYTES) { k ->
                val b = raw[f * BYTES + k].toInt() and 0xFF
                // A flag above 1 or a level above 240 rejects the whole input.
                if (k == 1) { if (b > 1) return null; b.toDouble() } else { if (b > 240) return null; -b / 2.0 }
            }
        }
    }
}
