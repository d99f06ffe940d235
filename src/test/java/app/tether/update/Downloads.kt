package app.tether.update

import android.app.DownloadManager
import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.net.URL
import java.security.cert.Certificate
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf

/**
 * Stands in for the phone's download service, which Robolectric's DownloadManager only records:
 * each request not yet done is fetched (HTTPS, with the trust the test installed) into its
 * destination and marked successful, or failed. And for the package parser's reading of an APK's
 * signer, which Robolectric can't do (StrictJarFile is native): a downloaded APK whose every entry
 * carries the same valid JAR signature is registered, as Robolectric parses it, with that signer.
 */
object Downloads {
    fun run(ctx: Context) {
        val mgr = ctx.getSystemService(DownloadManager::class.java)!!
        val ids = mgr.query(DownloadManager.Query()).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.toList()
        }
        for (id in ids) {
            val request = shadowOf(shadowOf(mgr).getRequest(id))
            if (request.status == DownloadManager.STATUS_SUCCESSFUL || request.status == DownloadManager.STATUS_FAILED) continue
            val file = File(request.destination.path!!)
            val bytes = runCatching { URL(request.uri.toString()).openStream().use { it.readBytes() } }.getOrNull()
            if (bytes == null) {
                request.status = DownloadManager.STATUS_FAILED
                continue
            }
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            request.totalSize = bytes.size.toLong()
            request.bytesSoFar = bytes.size.toLong()
            request.status = DownloadManager.STATUS_SUCCESSFUL
            parsed(ctx, file)
        }
    }

    private fun parsed(ctx: Context, apk: File) {
        val info = ctx.packageManager.getPackageArchiveInfo(apk.path, 0) ?: return
        val signers = runCatching {
            JarFile(apk, true).use { jar ->
                jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { e ->
                    // Reading the whole entry checks its digest against the signature.
                    jar.getInputStream(e).use { it.readBytes() }
                    e.codeSigners?.map<java.security.CodeSigner, Certificate> { it.signerCertPath.certificates[0] }?.toSet().orEmpty()
                }.distinct().singleOrNull()
            }
        }.getOrNull()
        if (signers.isNullOrEmpty()) return
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers.map { Signature(it.encoded) }.toTypedArray()) }
        shadowOf(ctx.packageManager).setPackageArchiveInfo(apk.path, info)
    }
}
