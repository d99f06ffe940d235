package app.tether.update

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.robolectric.Shadows.shadowOf

/**
 * The key the tests sign the app with (src/test/resources/app/tether/signer.pem). The update feed
 * and the profile relay stand-ins sign with it, and so is the APK's audio-profiles asset.
 */
object AppSigner {
    private val pem = AppSigner::class.java.getResource("/app/tether/signer.pem")!!.readText()
    val key: PrivateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(
        Base64.getMimeDecoder().decode(pem.substringAfter("-----BEGIN PRIVATE KEY-----").substringBefore("-----"))))
    val cert = CertificateFactory.getInstance("X.509")
        .generateCertificate(pem.substringAfter("-----END PRIVATE KEY-----").trim().byteInputStream()) as X509Certificate

    /** Makes the installed app one signed with this key, as a build signed with it would be. */
    fun sign(app: Context) {
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert.encoded))) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        RelioFeed.CERT = RelioFeed.sha256(cert.encoded)
    }
}
