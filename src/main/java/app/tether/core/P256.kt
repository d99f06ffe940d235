/*
 * Wraps JDK elliptic-curve primitives on secp256r1, plus SHA-256 and HKDF-SHA256. Public keys
 * travel as 65-byte X9.63 arrays: encode pads or trims each coordinate to 32 bytes through fixed,
 * and decode rebuilds a key against the shared curve params. ecdh passes the peer's wire bytes
 * through decode, so a malformed peer key surfaces as HandshakeException.
 */
package app.tether.core

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Thin wrappers over the JDK so the handshake stays readable. */
object P256 {
    /**
     * Built lazily on first use, then reused by decode and privateFromScalar.
     */
    val params: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").also { ap ->
            ap.init(ECGenParameterSpec("secp256r1"))
        }.getParameterSpec(ECParameterSpec::class.java)
    }

    fun generate(): KeyPair {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
        return kpg.generateKeyPair()
    }

    /** X9.63 uncompressed: 0x04 || X(32) || Y(32). */
    fun encode(pub: PublicKey): ByteArray {
        val w = (pub as ECPublicKey).w
        return Bytes.concat(byteArrayOf(4), fixed(w.affineX), fixed(w.affineY))
    }

    fun decode(x963: ByteArray): PublicKey {
        // Only the length and the leading 0x04 are checked here; the KeyFactory call below judges
        // the coordinates, and its failures are rethrown as HandshakeException.
        if (x963.size != 65 || x963[0].toInt() != 4) throw HandshakeException("bad public key")
        // Signum 1 reads the bytes as unsigned, so a coordinate whose top bit is set stays
        // positive.
        val x = BigInteger(1, x963.copyOfRange(1, 33))
        val y = BigInteger(1, x963.copyOfRange(33, 65))
        return try {
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
        } catch (e: Exception) {
            throw HandshakeException("bad public key: ${e.message}")
        }
    }

    fun privateFromScalar(s: ByteArray): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(BigInteger(1, s), params))

    /** ECDH: raw 32-byte x-coordinate of the shared point. */
    fun ecdh(priv: PrivateKey, peer: ByteArray): ByteArray {
        // The provider is picked by the key's class name: only names containing both "android" and
        // "keystore" use AndroidKeyStore, and every other key uses the default provider.
        val ka = if (priv.javaClass.name.contains("android", ignoreCase = true)) {
            if (priv.javaClass.name.contains("keystore", ignoreCase = true))
                KeyAgreement.getInstance("ECDH", "AndroidKeyStore") else KeyAgreement.getInstance("ECDH")
        } else KeyAgreement.getInstance("ECDH")
        ka.init(priv); ka.doPhase(decode(peer), true)
        return ka.generateSecret()
    }

    /**
     * BigInteger.toByteArray can add a sign byte or drop leading zeros. A 256-bit value with its
     * top bit set gives 33 bytes, and the leading zero is cut off; a value below 2^248 gives 31
     * bytes, and one zero byte is prepended.
     */
    private fun fixed(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    fun sha256(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        for (p in parts) md.update(p)
        return md.digest()
    }

    /** HKDF-SHA256; salt defaults to 32 zero bytes when empty. */
    fun hkdf(salt: ByteArray, ikm: ByteArray, info: ByteArray, len: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // Thirty-two zero bytes equal the SHA-256 output length, which is HKDF's default salt.
        val realSalt = if (salt.isEmpty()) ByteArray(32) else salt
        mac.init(SecretKeySpec(realSalt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        // Expand step: T(i) = HMAC(PRK, T(i-1) || info || i), with i as one byte. For len 42, two
        // rounds give 64 bytes, trimmed to 42.
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArrayOutputStream()
        var t = ByteArray(0)
        var i = 1
        while (out.size() < len) {
            mac.update(t); mac.update(info); mac.update(i.toByte())
            t = mac.doFinal()
            out.write(t); i++
        }
        return out.toByteArray().copyOf(len)
    }
}
