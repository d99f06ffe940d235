package app.tether.update

import org.json.JSONObject

/** Parsed GitHub "latest release" answer plus the exact asset URLs. */
class Release(
    val version: String,       // display version, without the leading "v"
    val versionCode: Long,
    val apkName: String,
    val apkUrl: String,
    val apkBytes: Long,
    val sumsUrl: String,
    val sha256: String? = null,
) {
    companion object {
        const val REPO = "example-dev/tether"
        const val LATEST_URL = "https://api.github.com/repos/$REPO/releases/latest"
        const val SUMS = "SHA256SUMS"
        /**
         * 200 MiB is 209,715,200 bytes.
         */
        private const val MAX_APK_BYTES = 200L * 1024 * 1024

        private const val DOWNLOADS = "https://github.com/$REPO/releases/download"
        /**
         * The digit limits keep the fields from overlapping. A minor of at most 99 adds 990,000
         * and a patch of at most 99 adds 9,900.
         */
        private val STABLE_TAG = Regex("""v(\d{1,4})\.(\d{1,2})\.(\d{1,2})""")

        /** Code of a stable `vX.Y.Z` tag, with `+ 99` for the stable
         *  suffix. Null for any other tag shape. */
        fun stableCode(tag: String): Long? {
            val m = STABLE_TAG.matchEntire(tag) ?: return null
            val (major, minor, patch) = m.destructured
            // For example, v1.2.3 gives 1,000,000 + 20,000 + 300 + 99 = 1,020,399.
            return major.toLong() * 1_000_000L + minor.toLong() * 10_000L +
                patch.toLong() * 100 + 99
        }

        /** Parse and validate a "latest release" JSON answer. Throws
         *  [UpdateError] for anything malformed, off-convention, or pointing
         *  at an unexpected download location. Returns null when the release
         *  is not newer than the installed build. */
        fun fromLatest(latest: JSONObject, apkPrefix: String, installedCode: Long): Release? {
            val tag = latest.optString("tag_name")
            val code = stableCode(tag)
                ?: throw UpdateError(UpdateError.Kind.NO_APK)
            if (latest.optBoolean("draft") || latest.optBoolean("prerelease")) {
                throw UpdateError(UpdateError.Kind.NO_APK)
            }
            // Checked before the assets, so a release that is older or equal is never an error,
            // even when its assets are off.
            if (code <= installedCode) return null

            val version = tag.removePrefix("v")
            val apkName = "$apkPrefix-$version.apk"
            val assets = latest.optJSONArray("assets")
                ?: throw UpdateError(UpdateError.Kind.NO_APK)
            var apk: JSONObject? = null
            var sums: JSONObject? = null
            // Entries that are not objects are skipped, and if two entries share a name the last
            // one wins.
            for (i in 0 until assets.length()) {
                val asset = assets.optJSONObject(i) ?: continue
                when (asset.optString("name")) {
                    apkName -> apk = asset
                    SUMS -> sums = asset
                }
            }
            val apkUrl = "$DOWNLOADS/$tag/$apkName"
            val sumsUrl = "$DOWNLOADS/$tag/$SUMS"
            // A missing APK asset gives -1, which fails the range check below.
            val bytes = apk?.optLong("size", -1L) ?: -1L
            // The documented asset names and download locations are the only
            // thing the installer may trust — never strings taken from the
            // API answer itself.
            val trusted = apk?.optString("browser_download_url") == apkUrl &&
                sums?.optString("browser_download_url") == sumsUrl &&
                bytes in 1..MAX_APK_BYTES
            if (!trusted) throw UpdateError(UpdateError.Kind.NO_APK)

            return Release(version, code, apkName, apkUrl, bytes, sumsUrl)
        }

        /** Extract sha256 for [name] from SHA256SUMS text. */
        fun sumFor(sums: String, name: String): String? = sums
            .lineSequence()
            .mapNotNull { line ->
                Regex("""([0-9a-fA-F]{64}) [ *](.+)""").matchEntire(line.trimEnd('\r'))
                    ?.destructured
            }
            .firstOrNull { (_, file) -> file == name }
            ?.let { (sha, _) -> sha.lowercase() }
    }
}
