/*
 * Fetches a text document over HTTPS and follows redirects by hand, so every hop is checked for
 * HTTPS, the one allowed host, the default port and no user info. Each hop opens its own
 * connection, and the finally block disconnects it whether the hop returns, redirects or throws. A
 * body is read in 8 KiB chunks against a byte cap and then decoded as UTF-8.
 */
package app.tether.update

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** HTTPS helper for the update feed. Follows redirects manually (only to
 *  the allowed hosts), caps response size, and uses timeouts. */
internal object Net {
    private val HOSTS = setOf("s3.ir-thr-at1.arvanstorage.ir")

    fun text(address: String, accept: String, maxBytes: Int = 1 shl 20): String {
        var next = URL(address)
        // This allows five requests, so a chain of four redirects can still end in a 200, while a
        // fifth redirect falls through to the too-many-redirects error. The return inside is a
        // non-local return from text, since repeat is inline.
        repeat(5) {
            if (!(next.protocol == "https" && next.host in HOSTS &&
                    next.port in setOf(-1, 443) && next.userInfo == null)
            ) {
                throw IOException("unexpected host ${next.host}")
            }
            val conn = (next.openConnection() as HttpsURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("User-Agent", "RELIO-Android")
                // This asks for an unencoded body, so the cap below counts the bytes as sent.
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("Accept", accept)
            }
            try {
                when (conn.responseCode) {
                    HttpsURLConnection.HTTP_OK ->
                        return conn.inputStream.use { input -> ByteArrayOutputStream().also { out ->
                            val chunk = ByteArray(8 * 1024)
                            while (true) {
                                val n = input.read(chunk)
                                if (n < 0) break
                                // The check runs before the write, so under the default cap of
                                // 1,048,576 bytes a chunk that would push the total past the cap
                                // throws instead of being kept.
                                if (out.size() + n > maxBytes) throw IOException("answer too large")
                                out.write(chunk, 0, n)
                            }
                        }.toString("UTF-8") }
                    HttpsURLConnection.HTTP_MOVED_TEMP,
                    HttpsURLConnection.HTTP_MOVED_PERM,
                    HttpsURLConnection.HTTP_SEE_OTHER,
                    307, 308,
                    -> {
                        val location = conn.getHeaderField("Location")
                            ?: throw IOException("redirect without Location")
                        // The Location value is resolved against the current URL, so relative
                        // values work, and the next iteration validates the result before
                        // connecting.
                        next = URL(next, location)
                    }
                    else -> throw IOException("HTTP ${conn.responseCode}")
                }
            } finally {
                conn.disconnect()
            }
        }
        throw IOException("too many redirects")
    }
}
