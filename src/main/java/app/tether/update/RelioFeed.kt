/*
 * Checks a signed release manifest, and the signer of the installed app or a downloaded APK,
 * against one pinned certificate digest. installedSigner takes the public key from the app's own
 * pinned certificate. verifyDocument uses that key to check a parsed manifest's exact shape, fixed
 * fields and RSA signature. requirePinnedSigner applies the same pin to an archive. Entry holds
 * the verified values and turns them into a Release aimed at the fixed APK URL.
 */
package app.tether.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import app.tether.BuildConfig
import java.io.ByteArrayInputStream
import java.io.File
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.Base64

import org.json.JSONObject

/** Signed release feed; only manifests and APKs from the pinned signer are accepted. */
internal object RelioFeed {
    const val HOST = "s3.ir-thr-at1.arvanstorage.ir"
    private const val BASE = "https://$HOST/relio/public/android/"
    const val FEED_URL = BASE + "standard-v1.json"
    const val APK_URL = BASE + "Relio.apk"
    const val PACKAGE = BuildConfig.APPLICATION_ID
    /** The signing certificate's SHA-256; a run signed with another key (the tests) pins that one. */
    @Volatile var CERT = "0e689200917d7d2bb09b9def7117435429ab474c9b58881de0b6f29bbd02604a"
    const val MAX_MANIFEST = 8 * 1024
    const val MAX_APK = 96L * 1024 * 1024
    const val MIN_SDK = 30
    private val NAME = Regex("[0-9]{1,8}\\.[0-9]{1,8}\\.[0-9]{1,10}-lab")
    private val DIGEST = Regex("[0-9a-f]{64}")
    private val PROOF = Regex("[A-Za-z0-9_-]{342}")

    data class Entry(
        val versionCode: Long,
        val name: String,
        val size: Long,
        val sha256: String,
    ) {
        fun release() = Release(name, versionCode, "Relio-$name.apk", APK_URL, size, "", sha256)
    }

    fun verifyDocument(data: JSONObject, signer: PublicKey, installedCode: Long): Entry {
        // Only exactly eleven keys pass: v, channel, package, url, signer, minSdk, version, size,
        // name, digest and signature, so any extra or missing key is rejected.
        require(data.length() == 11, "Incomplete release manifest")
        require(
            data.num("v") == 1L &&
                data.opt("channel") == "standard" && data.opt("package") == PACKAGE &&
                data.opt("url") == APK_URL && data.opt("signer") == CERT &&
                data.num("minSdk") == MIN_SDK.toLong(),
            "Unexpected release channel",
        )
        val build = data.num("version")
        val size = data.num("size")
        // An equal version code passes here, so a manifest for the installed build is still
        // accepted.
        require(
            build in 1..2_100_000_000 && build >= installedCode &&
                size in 1..MAX_APK,
            "Incompatible release",
        )
        val name = data.text("name")
        val digest = data.text("digest")
        val proof = data.text("signature")
        // These format checks run before any decoding. For example, 1.2.3-lab matches the name
        // pattern, and 342 unpadded base64url characters decode to 256 bytes.
        require(
            NAME.matches(name) && DIGEST.matches(digest) && PROOF.matches(proof),
            "Invalid release metadata",
        )
        val raw = try {
            Base64.getUrlDecoder().decode(proof)
        } catch (e: IllegalArgumentException) {
            throw Invalid("Invalid release encoding")
        }
        // The bytes must re-encode to exactly the same text, so only the canonical encoding of the
        // signature is accepted.
        require(
            Base64.getUrlEncoder().withoutPadding().encodeToString(raw) == proof,
            "Invalid release encoding",
        )
        // Library errors such as an unsuitable key become false and are reported as an invalid
        // signature.
        val valid = try {
            Signature.getInstance("SHA256withRSA").run {
                initVerify(signer)
                // The signed bytes cover the fixed channel, package, minSdk, pinned digest and APK
                // URL as well as the four manifest values, so a signature over any other constants
                // fails.
                update(frame(build, name, size, digest))
                verify(raw)
            }
        } catch (e: GeneralSecurityException) {
            false
        }
        require(valid, "Invalid release signature")
        return Entry(build, name, size, digest)
    }

    fun installedSigner(ctx: Context): PublicKey {
        require(ctx.packageName == PACKAGE, "Update channel unavailable")
        // The app's own certificate must pass the pin check before its public key is trusted to
        // verify manifests.
        val data = pinned(
            ctx.packageManager.getPackageInfo(PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES),
        )
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(data))
        return certificate.publicKey
    }

    fun requirePinnedSigner(ctx: Context, apk: File) {
        pinned(
            ctx.packageManager.getPackageArchiveInfo(
                apk.path,
                PackageManager.GET_SIGNING_CERTIFICATES,
            ),
        )
    }

    private fun pinned(info: PackageInfo?): ByteArray {
        val signers = info?.signingInfo?.apkContentsSigners
        // A null package info or missing signing info leaves signers null, which fails this check,
        // so the non-null assertion below cannot throw.
        require(signers?.size == 1, "Unexpected signer count")
        val data = signers!![0].toByteArray()
        // The comparison is against lowercase hex of the encoded certificate, the same format
        // sha256 produces.
        require(sha256(data) == CERT, "Unrecognized APK signer")
        return data
    }

    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Exact bytes covered by the feed signature, one field per line. */
    fun frame(versionCode: Long, name: String, size: Long, sha256: String): ByteArray =
        listOf(
            "RELIO-ANDROID-UPDATE-V1",
            "standard",
            PACKAGE,
            versionCode.toString(),
            name,
            MIN_SDK.toString(),
            size.toString(),
            sha256,
            CERT,
            APK_URL,
        )
            .joinToString("\n")
            .toByteArray(Charsets.US_ASCII)

    /**
     * Only integer JSON values pass, so a double such as 1.0 or a numeric string throws Invalid.
     */
    private fun JSONObject.num(key: String): Long = when (val value = opt(key)) {
        is Int, is Long -> (value as Number).toLong()
        else -> throw Invalid("Invalid update number")
    }

    private fun JSONObject.text(key: String): String =
        when (val value = opt(key)) { is String -> value; else -> throw Invalid("Invalid update text") }

    /**
     * This shadows the standard library require, so every failed check throws Invalid with its
     * message instead of IllegalArgumentException.
     */
    private fun require(ok: Boolean, message: String) {
        if (!ok) throw Invalid(message)
    }

    class Invalid(message: String) : Exception(message)
}
