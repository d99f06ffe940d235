/*
 * Builds and reads pairing codes made of three base64url fields joined by dots: a public key, a
 * token and a UTF-8 device name. The body travels either after the "tether1:" prefix or in the c
 * parameter of a pair link. parse extracts the body from either form, and parseBody validates it;
 * every malformed input gives null.
 */
package app.tether.core

import java.net.URLDecoder

/**
 * Pairing code: tether1:<peripheral_key_b64url>.<token_b64url>.<device_name_b64url>.
 */
data class PairingCode(
    val peripheralKey: ByteArray,
    val token: ByteArray,
    val deviceName: String,
) {
    /**
     * Shared by encode and link, so both forms carry the same body.
     */
    private fun body(): String {
        val key = Bytes.b64url(peripheralKey)
        val tok = Bytes.b64url(token)
        val name = Bytes.b64url(deviceName.toByteArray(Charsets.UTF_8))
        return "$key.$tok.$name"
    }

    fun encode(): String = "tether1:${body()}"

    /** Link form of the code. */
    fun link(): String =
        "tether://pair?c=${body()}"

    companion object {
        const val PREFIX = "tether1:"
        const val LINK_PREFIX = "tether://pair?c="

        /** True for the supported pair-link spellings. */
        fun isPairLink(s: String): Boolean {
            // The link check ignores case and surrounding whitespace.
            val t = s.trim().lowercase()
            return t.startsWith("tether://pair?") ||
                t.startsWith("tether:pair?") ||
                t.startsWith("tether://pair/?")
        }

        fun parse(s: String): PairingCode? {
            val t = s.trim()
            val body = if (isPairLink(t)) {
                // The first parameter named exactly "c" that has a value wins; if none exists,
                // parse returns null.
                val param = t.substringAfter('?').split('&')
                    .map { it.split('=', limit = 2) }
                    .firstOrNull { it.size == 2 && it[0] == "c" }
                    ?: return null
                try {
                    // A malformed percent escape throws IllegalArgumentException, which becomes
                    // null.
                    URLDecoder.decode(param[1], "UTF-8")
                } catch (e: IllegalArgumentException) {
                    return null
                }
            } else {
                // Unlike the link check, this prefix match is case-sensitive.
                if (!t.startsWith(PREFIX)) return null
                t.removePrefix(PREFIX)
            }
            return parseBody(body)
        }

        private fun parseBody(body: String): PairingCode? {
            val parts = body.split(".")
            if (parts.size != 3) return null
            try {
                val key = Bytes.unb64url(parts[0])
                val tok = Bytes.unb64url(parts[1])
                // The key must be 65 bytes starting with 0x04, the same shape P256.decode
                // requires, and the token must be 16 bytes. The name is not checked.
                if (key.size == 65 && key[0].toInt() == 4 && tok.size == 16) {
                    return PairingCode(key, tok, String(Bytes.unb64url(parts[2]), Charsets.UTF_8))
                }
            } catch (e: IllegalArgumentException) {
            }
            return null
        }
    }
}
