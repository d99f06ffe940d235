package app.tether.core

/** Transcript hash and session key derivation. */
object KeySchedule {
    /** TH = SHA256(TH_LABEL ‖ hello ‖ ack) */
    fun transcript(hello: ByteArray, ack: ByteArray): ByteArray =
        P256.sha256(Proto.TH_LABEL, hello, ack)

    /** ikm = dh1 ‖ dh2 ‖ dh3 ‖ psk; salt = th;
        T = HKDF-SHA256(ikm, salt, HKDF_INFO, 64); the keys are T[0:32] and T[32:64]. */
    fun derive(dh1: ByteArray, dh2: ByteArray, dh3: ByteArray,
               psk: ByteArray, th: ByteArray): SessionKeys {
        val ikm = Bytes.concat(dh1, dh2, dh3, psk)
        // Salt (the transcript hash) comes first and ikm second.
        val t = P256.hkdf(th, ikm, Proto.HKDF_INFO, 64)
        // The transcript hash is kept in SessionKeys alongside the two 32-byte halves of T.
        return SessionKeys(th, t.copyOfRange(0, 32), t.copyOfRange(32, 64))
    }

    /** The key both sides keep after a handshake, for the next resume in mode 2:
        HKDF-SHA256(salt th, ikm dh1 ‖ dh2 ‖ dh3 ‖ psk, PAIR_INFO ‖ peripheral static ‖ central static, 32). */
    fun pairKey(dh1: ByteArray, dh2: ByteArray, dh3: ByteArray, psk: ByteArray, th: ByteArray,
                peripheralStatic: ByteArray, centralStatic: ByteArray): ByteArray =
        P256.hkdf(th, Bytes.concat(dh1, dh2, dh3, psk), Bytes.concat(Proto.PAIR_INFO, peripheralStatic, centralStatic), 32)
}
