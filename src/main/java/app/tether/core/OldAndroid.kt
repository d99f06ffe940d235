package app.tether.core

/**
 * Pure policies for classic L2CAP fallback and old-stack state flapping.
 */
object OldAndroid {
    fun psmValue(psm: Int, offset: Int): ByteArray {
        if (psm <= 0) {
            // No PSM to publish: empty value.
            return ByteArray(0)
        }
        // Little-endian u16, as an iOS central reads an L2CAP PSM characteristic.
        return byteArrayOf(psm.toByte(), (psm shr 8).toByte()).copyOfRange(offset.coerceIn(0, 2), 2)
    }

    /**
     * True when the first observed state is one of the outgoing states 9, 1, 8, 11.
     */
    fun outgoingFromFirstState(state: Int): Boolean = when (state) { 9, 1, 8, 11 -> true; else -> false
    }
}
