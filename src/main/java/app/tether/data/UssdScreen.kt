package app.tether.data

private const val PHONE = "com.android.phone"

object UssdScreen {

    private val phonePkg = Regex("""package="(com\.android\.phone|com\.samsung[^"]*tele[^"]*|com\.android\.mms[^"]*)"""")
    private val node = Regex("""<node [^>]*>""")
    fun nodes(xml: String) = node.findAll(xml).map { it.value }.filter { phonePkg.containsMatchIn(it) }.toList()

    /**
     * A missing attribute yields "".
     */
    fun attr(n: String, k: String): String =
        Regex("$k=\"([^\"]*)\"").find(n)?.groupValues?.get(1).orEmpty()

    /** The message node's text, or else the longest non-field text over 12 characters. */
    fun text(xml: String): String? =
        nodes(xml)
            .let { it.firstOrNull { n -> attr(n, "resource-id").endsWith("id/message") }?.let { n -> attr(n, "text") }
                ?: it.filter { n -> attr(n, "class") != "android.widget.EditText" }
                    .map { n -> attr(n, "text") }
                    .filter { t -> t.length > 12 }
                    .maxByOrNull { t -> t.length } }
            ?.ifBlank { null }?.unescape()

    fun field(xml: String): String? =
        nodes(xml).firstOrNull { attr(it, "class") == "android.widget.EditText" }?.let { attr(it, "text") }?.unescape()

    fun waitsForReply(xml: String): Boolean =
        nodes(xml).any { attr(it, "class") == "android.widget.EditText" }

    /**
     * &amp; is decoded last so that "&amp;lt;" becomes the literal "&lt;" rather than "<".
     */
    private fun String.unescape(): String =
        replace("&#10;", "\n").replace("&quot;", "\"").replace("&apos;", "'")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    /** A valid USSD reply: 1 to 40 digits or * # + characters. */
    fun validReply(t: String): Boolean = t.matches(Regex("^[0-9*#+]{1,40}$"))

    /** Centre of the node whose resource id ends in [id], or of the reply field when [id] is null. */
    fun centre(xml: String, id: String?): Pair<Int, Int>? {
        val n = nodes(xml).firstOrNull {
            if (id == null) attr(it, "class") == "android.widget.EditText"
            else attr(it, "resource-id").endsWith("id/$id")
        } ?: return null
        val m = Regex("\\[(\\d+),(\\d+)\\]\\[(\\d+),(\\d+)\\]").find(attr(n, "bounds")) ?: return null
        val g = m.groupValues
        // Midpoint with integer division: bounds [10,100][211,300] give (110, 200).
        return ((g[1].toInt() + g[3].toInt()) / 2) to ((g[2].toInt() + g[4].toInt()) / 2)
    }

    /** Counts the visible com.android.phone windows listed in a window dumpsys output. */
    fun openPhoneDialogs(dumpsys: String): Int {
        var count = 0
        var isPhone = false
        var visible = false
        // A window counts only when both flags were set within its own block. Both are cleared so
        // they cannot carry into the next window.
        fun flush() { if (isPhone && visible) count++; isPhone = false; visible = false }
        dumpsys.lineSequence().forEach { l ->
            if (l.trimStart().startsWith("Window #")) {
                flush(); isPhone = l.contains(" u0 com.android.phone}")
            } else {
                if (l.contains(PHONE_OWNER)) isPhone = true
                if (l.contains("mViewVisibility=0x0")) visible = true
            }
        }
        // The last window has no following header, so without this final flush it would never be
        // counted.
        flush()
        return count
    }
    /**
     * The package must stand alone between whitespace or line ends, so "com.android.phone.x" does
     * not match.
     */
    private val PHONE_OWNER = Regex("(^|\\s)package=com\\.android\\.phone(\\s|$)")
}
