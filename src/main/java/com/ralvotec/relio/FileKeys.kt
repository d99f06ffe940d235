/*
 * Derives per-epoch key material for file exchange between a phone and a central device.
 * phoneEpoch computes the shared ECDH secret and passes it to epoch. epoch hashes both public
 * inputs and both 32-byte randoms into a salt, derives 64 bytes, and splits them into a root and a
 * kId. Epoch derives one 32-byte key per purpose from root, while kId backs the confirmation and
 * identity HMACs and names the epoch. Shared helpers supply hashing, HMAC and hex/base64url
 * codecs.
 */
package com.ralvotec.relio

import app.tether.core.P256
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Key derivation for file epochs: a shared ECDH secret plus two random inputs yield an
 * epoch root, an identity key and per-purpose keys.
 */
object FileKeys {
    /**
     * Thirty days in milliseconds, 30·24·60·60·1000 = 2,592,000,000, used as the default expiry
     * offset.
     */
    const val LIFETIME_MS: Long = 30L * 24 * 60 * 60 * 1000
    const val KEEP = 3
    const val REQUEST = "request"
    const val RESPONSE = "response"
    const val BULK_GET = "bulk-get"
    const val BULK_PUT = "bulk-put"
    const val BULK_GET_NONCE = "bulk-get nonce"
    const val BULK_PUT_NONCE = "bulk-put nonce"

    /**
     * Epoch precomputes a key for exactly these names, and key() rejects any other name.
     */
    val PURPOSES = listOf(REQUEST, RESPONSE, BULK_GET, BULK_PUT, BULK_GET_NONCE, BULK_PUT_NONCE)

    class Epoch(
        val central: String,
        val id: String,
        val root: ByteArray,
        val kId: ByteArray,
        val created: Long,
        val expires: Long,
    ) {
        // Keys are derived once when the Epoch is constructed, so later changes to the root array
        // do not change them.
        private val keys = PURPOSES.associateWith { derive(root, it) }

        // Returns a clone so callers cannot alter the cached key. An unknown purpose throws
        // IllegalArgumentException.
        fun key(purpose: String): ByteArray =
            keys[purpose]?.clone() ?: throw IllegalArgumentException("purpose $purpose")

        // Expiry is inclusive: when now equals expires, the epoch already counts as expired.
        fun expired(now: Long): Boolean = now >= expires

        fun proof(challenge: ByteArray): String = hex(FileKeys.proof(kId, id, challenge))

        /** Key confirmation over the central's random input. */
        fun confirm(rC: ByteArray): ByteArray = FileKeys.confirm(kId, rC)
    }

    /**
     * Takes the first 32 hex characters, which are the first 16 bytes of the SHA-256 of sC.
     */
    fun centralId(sC: ByteArray): String = hex(sha256(sC)).substring(0, 32)
    /**
     * Both public inputs and both random inputs feed the salt, so changing any one of them changes
     * the whole epoch.
     */
    fun salt(sC: ByteArray, sP: ByteArray, rC: ByteArray, rP: ByteArray): ByteArray =
        sha256("RELIO-FILES-1".toByteArray(ASCII), sC, sP, rC, rP)

    fun okm(ss: ByteArray, salt: ByteArray, rC: ByteArray, rP: ByteArray): ByteArray =
        P256.hkdf(salt, ss + rC + rP, "relio/files/1 epoch".toByteArray(ASCII), 64)

    fun epochId(kId: ByteArray): String =
        b64url(sha256("relio/files/1 epoch id".toByteArray(ASCII), kId).copyOf(12))

    fun derive(root: ByteArray, purpose: String): ByteArray =
        P256.hkdf("relio/files/1".toByteArray(ASCII), root, "relio/files/1 $purpose".toByteArray(ASCII), 32)

    fun confirm(kId: ByteArray, rC: ByteArray): ByteArray =
        hmac(kId, "relio/files/1 confirm".toByteArray(ASCII) + rC)

    fun proof(kId: ByteArray, epoch: String, challenge: ByteArray): ByteArray =
        hmac(kId, "relio/files/1 identity".toByteArray(ASCII) + epoch.toByteArray(ASCII) + challenge)

    fun epoch(
        ss: ByteArray,
        sC: ByteArray,
        sP: ByteArray,
        rC: ByteArray,
        rP: ByteArray,
        created: Long,
        expires: Long = created + LIFETIME_MS,
    ): Epoch {
        // Both random inputs must be exactly 32 bytes, which is what randomBytes() produces by
        // default.
        require(rC.size == 32 && rP.size == 32) { "random inputs must be 32 bytes" }
        val output = okm(ss, salt(sC, sP, rC, rP), rC, rP)
        // Bytes 0–31 become the root and bytes 32–63 become kId. The id is the base64url of 12
        // hash bytes, which is 16 characters.
        return Epoch(centralId(sC), epochId(output.copyOfRange(32, 64)),
            output.copyOfRange(0, 32), output.copyOfRange(32, 64), created, expires)
    }

    /** Derives an epoch from the ECDH of the phone's private key and the central's public key. */
    fun phoneEpoch(
        sP: PrivateKey,
        sPPublic: ByteArray,
        sC: ByteArray,
        rC: ByteArray,
        rP: ByteArray,
        created: Long,
        expires: Long = created + LIFETIME_MS,
    ): Epoch = epoch(P256.ecdh(sP, sC), sC, sPPublic, rC, rP, created, expires)

    private val random = SecureRandom()
    const val RANDOM_BYTES = 32
    fun randomBytes(n: Int = RANDOM_BYTES): ByteArray = ByteArray(n).also(random::nextBytes)
    private val ASCII = Charsets.US_ASCII
    fun sha256(vararg parts: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").run {
        for (part in parts) update(part); digest()
    }
    fun hmac(key: ByteArray, data: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256")); doFinal(data)
    }
    fun b64url(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    /**
     * Padded input is refused outright, and undecodable text yields null instead of throwing.
     */
    fun unb64url(s: String): ByteArray? = if ('=' in s) null else
        runCatching { Base64.getUrlDecoder().decode(s) }.getOrNull()
    fun hex(b: ByteArray) = buildString(b.size * 2) { for (x in b) append("%02x".format(x)) }
    /**
     * Only even-length lowercase hex is accepted: "0aff" gives two bytes, while "0AFF" or "abc"
     * give null.
     */
    fun unhex(s: String): ByteArray? = if (s.length % 2 != 0 || s.any { it !in '0'..'9' && it !in 'a'..'f' }) null else
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
