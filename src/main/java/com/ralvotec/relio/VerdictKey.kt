package com.ralvotec.relio

/**
 * Identifies what a verdict applies to: the device model and build
 * fingerprint, plus the domain and line the verdict was made for.
 *
 * The wire format is model|fingerprint|domain|line; a '|' inside a field is
 * written as '/'. A wire string without exactly four fields doesn't parse.
 */
data class VerdictKey(
    val model: String,
    val fingerprint: String,
    val domain: String,
    val line: String,
) {
    /** Domain and line, for display. */
    val label: String
        get() = "$domain $line"

    /**
     * Each '|' in a field becomes '/', so every wire string has exactly four fields and parses
     * back, though a field that held '|' returns with '/'.
     */
    val wire: String
        get() = listOf(model, fingerprint, domain, line).joinToString("|") { it.replace('|', '/') }

    companion object {
        fun of(wire: String): VerdictKey? {
            val parts = wire.split('|')
            if (parts.size != 4) return null
            return VerdictKey(parts[0], parts[1], parts[2], parts[3])
        }

        /** A key that names no domain or line. */
        fun legacy(model: String, fingerprint: String) = VerdictKey(model, fingerprint, "unknown", "unknown")
    }
}
