/*
 * Converts between 16-bit linear samples and 8-bit µ-law bytes, one byte per sample. The array
 * overloads map the single-value functions, so output length always equals input length.
 */
package app.tether.core

/** G.711 µ-law codec. */
object G711 {
    fun decode(b: Byte): Short {
        // Stored bytes are complemented; inverting gives sign bit 7, exponent bits 4-6 and
        // mantissa bits 0-3.
        val v = b.toInt().inv()
        var t = ((v and 0x0f) shl 3) + 0x84
        t = t shl ((v and 0x70) shr 4)
        return (if (v and 0x80 != 0) 0x84 - t else t - 0x84).toShort()
    }

    fun decode(bytes: ByteArray): ShortArray = ShortArray(bytes.size) { decode(bytes[it]) }

    fun encode(sample: Short): Byte {
        val BIAS = 0x84
        val CLIP = 32635
        var s = sample.toInt()
        val sign = if (s < 0) 0x80 else 0
        if (s < 0) s = -s
        // Clipping keeps s plus the bias at or below 32767, so the exponent stays within 7.
        if (s > CLIP) s = CLIP
        s += BIAS
        var exp = 7
        var mask = 0x4000
        // Example: sample 0 becomes 132, exponent 0, mantissa 0, stored as 0xFF.
        while (exp > 0 && s and mask == 0) {
            exp--; mask = mask shr 1
        }
        val mant = (s shr (exp + 3)) and 0x0f
        return (sign or (exp shl 4) or mant).inv().toByte()
    }

    fun encode(samples: ShortArray): ByteArray = ByteArray(samples.size) { encode(samples[it]) }
}
