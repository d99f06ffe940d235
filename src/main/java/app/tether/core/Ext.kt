/*
 * Compile-time constants for extension ids, size, rate and failure limits, status keys and error
 * names. BUILT_IN_PREFIX begins with PREFIX, and ECHO begins with BUILT_IN_PREFIX.
 */
package app.tether.core

/** Extension registry constants and limits. */
object Ext {
    const val PREFIX = "x."
    const val BUILT_IN_PREFIX = "x.tether."
    const val MAX_BYTES = 16384
    /**
     * One call's limit is an eighth of MAX_BYTES.
     */
    const val MAX_BYTES_IN_CALL = 2048
    const val RATE_PER_S = 20
    const val BURST = 40
    const val MAX_FAILURES = 10
    const val MAX_CAPS = 64
    const val MAX_TYPE = 64
    const val MAX_ID = 48
    const val CAPS = "caps"
    const val STATUS = "ext"
    const val MAX_STATUS_BYTES = 1024
    // Standard error names
    const val ERR_UNKNOWN = "unknown-type"
    const val ERR_TOO_LARGE = "too-large"
    const val ERR_FAILED = "failed"
    // Built-in ids
    const val ECHO = "x.tether.echo"
}
