package app.tether.adb

import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** An adb client with a new RSA key and self-signed certificate, made as Adb makes its own. */
class KeyClient : AbsAdbConnectionManager() {
    private val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val cert: Certificate = run {
        val name = X500Name("CN=Tether")
        val now = System.currentTimeMillis()
        JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 86_400_000L),
                Date(now + 86_400_000L), name, pair.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private)),
        )
    }
    val publicKey get() = pair.public

    init {
        setApi(35)
        setTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
    }

    public override fun getPrivateKey(): PrivateKey = pair.private
    public override fun getCertificate(): Certificate = cert
    public override fun getDeviceName(): String = "relio"

    fun shell(cmd: String): String =
        openStream("shell,raw:$cmd").use { String(it.openInputStream().readBytes()) }
}
