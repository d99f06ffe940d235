package app.tether.core.ext

/**
 * The host that extensions are started with.
 */
interface ExtensionHost {
    /** A line for the log. */
    fun log(line: String)

    /** All current sessions. */
    fun sessions(): List<ExtensionSession>

    /** Extension status changed. */
    fun statusChanged()
}
