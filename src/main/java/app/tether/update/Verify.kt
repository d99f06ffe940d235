package app.tether.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.security.MessageDigest

/** Trust checks for a downloaded update, before it is handed to the installer. */
object Verify {

    /** Streamed in 64 KiB chunks so the APK is never held in memory whole. */
    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                // read blocks until at least one byte is read, so only end of file gives a
                // negative count.
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Lowercase hex, two digits per byte: the 32-byte digest becomes 64 characters, and 0x0a
        // is written "0a".
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Checks that the APK is this app, is the announced release, is newer than the
     *  installed build and is signed with the same certificates.
     *  Throws [UpdateError] on the first thing wrong. */
    fun apk(ctx: Context, file: File, release: Release) {
        val pm = ctx.packageManager

        // An APK the package manager cannot parse yields null and counts as not this app.
        val archive = archiveInfo(pm, file) ?: throw UpdateError(UpdateError.Kind.NOT_THIS_APP)
        if (archive.packageName != ctx.packageName) throw UpdateError(UpdateError.Kind.NOT_THIS_APP)
        // Name and code must both equal the announcement, so a mismatched file is refused even if
        // it is newer.
        if (archive.versionName != release.version) throw UpdateError(UpdateError.Kind.NOT_THIS_APP)
        if (code(archive) != release.versionCode) throw UpdateError(UpdateError.Kind.NOT_THIS_APP)

        // Only a build newer than the installed one; this also refuses downgrades.
        if (code(archive) <= installedCode(ctx)) throw UpdateError(UpdateError.Kind.NOT_NEWER)

        // The installed app and the APK must be signed by the same certificates;
        // an empty set never counts as a match.
        val here = signers(installedInfo(pm, ctx.packageName))
        val there = signers(archive)
        // Sets compare without order, so the same signers listed in a different order still match.
        if (here.isEmpty() || here != there) throw UpdateError(UpdateError.Kind.OTHER_KEY)
    }

    /** The version code currently installed on this device. */
    fun installedCode(ctx: Context): Long =
        code(ctx.packageManager.getPackageInfo(ctx.packageName, 0))

    private fun code(p: PackageInfo): Long = p.longVersionCode

    // Both flags, so signers can fall back to the older signatures field.
    @Suppress("DEPRECATION")
    private val SIGS =
        PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES

    private fun archiveInfo(pm: PackageManager, file: File) =
        @Suppress("DEPRECATION") pm.getPackageArchiveInfo(file.path, SIGS)

    private fun installedInfo(pm: PackageManager, name: String) =
        @Suppress("DEPRECATION") pm.getPackageInfo(name, SIGS)

    private fun signers(p: PackageInfo): Set<String> {
        @Suppress("DEPRECATION")
        val certs = p.signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() } ?: p.signatures ?: arrayOf()
        return certs.map { s ->
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }
}
