package com.ralvotec.relio

import java.security.MessageDigest

/** A pairing secret; never printed. */
class PairSecret(private val value: String) {
    fun bytes(): ByteArray = value.toByteArray()

    /** Constant-time comparison. */
    fun same(o: PairSecret) = MessageDigest.isEqual(bytes(), o.bytes())

    /**
     * Keeps the secret out of logs and string templates.
     */
    override fun toString() = "******"
}
