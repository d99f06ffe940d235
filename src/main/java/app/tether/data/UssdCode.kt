package app.tether.data

/** What counts as a carrier code. */
object UssdCode {
    /**
     * Starts with * or #, ends with #, 3 to 32 characters.
     */
    private val RE = Regex("^[*#][0-9*#]{1,30}#$")

    fun valid(code: String): Boolean = RE.matches(code)
}
