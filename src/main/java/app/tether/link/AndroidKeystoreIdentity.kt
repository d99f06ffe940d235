package app.tether.link

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import app.tether.core.P256
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec

/**
 * This computer's identity, held where the operating system will use it for us but never show it to
 * anyone: a P-256 key in the Android Keystore. [open] makes it on first run and reuses it after.
 */
class AndroidKeystoreIdentity(private val alias: String) : Keys.Hardware {

    // [agree] is called from lots of sessions, so the key object is kept from [open] and reused.
    @Volatile private var key: PrivateKey? = null

    override fun open(): Keys.Hardware.Opened {
        // The Android Keystore must be loaded before use; it takes no stream or password, hence
        // null.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Reported back as fresh so the caller can tell a key made just now from one kept from an
        // earlier run.
        val fresh = !ks.containsAlias(alias)
        if (fresh) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_AGREE_KEY)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .build()
                )
            }.generateKeyPair()
        }

        // The private half stays inside the keystore; this is only a handle that the keystore can
        // use for agreement.
        val priv = ks.getKey(alias, null) as PrivateKey
        key = priv
        val pub = ks.getCertificate(alias).publicKey
        // Re-encoding the certificate's public key through the standard EC KeyFactory gives
        // P256.encode an ordinary public key object.
        val public = P256.encode(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(pub.encoded)))
        return Keys.Hardware.Opened(public, fresh, secureHardware(priv))
    }

    /**
     * Reads the key's own record, which says whether the private half actually lives in a secure
     * element or TEE, or in software. Null when the system will not say.
     */
    private fun secureHardware(priv: PrivateKey): Boolean? = runCatching {
        // Any failure while reading the key's record ends in runCatching, so the answer becomes
        // null rather than an exception.
        val info = KeyFactory.getInstance(priv.algorithm, "AndroidKeyStore")
            .getKeySpec(priv, KeyInfo::class.java)
        // securityLevel exists only from API 31; older systems offer just the
        // isInsideSecureHardware flag.
        if (Build.VERSION.SDK_INT >= 31) {
            @Suppress("DEPRECATION")
            when (info.securityLevel) {
                // UNKNOWN_SECURE still means secure hardware, only without saying which kind, so
                // it counts as true.
                KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE,
                KeyProperties.SECURITY_LEVEL_STRONGBOX,
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> true
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> false
                else -> null
            }
        } else {
            @Suppress("DEPRECATION")
            info.isInsideSecureHardware
        }
    }.getOrNull()

    override fun agree(peer: ByteArray): ByteArray {
        // Calling agree before open fails with IllegalStateException.
        val priv = key ?: error("identity not open")
        return P256.ecdh(priv, peer)
    }
}
