package app.tether.core

object LinkSecurity {
    const val CHAR_READ = 0x01
    const val CHAR_WRITE = 0x10
    const val DESC_READ_WRITE = 0x11
    const val PERMISSION_READ = 0x01
    const val PERMISSION_WRITE = 0x10
    /**
     * Plain read, write and read/write values (0x01, 0x10, 0x11) fall outside this mask.
     */
    const val SECURE_MASK = 0x01E6

    fun requiresLinkSecurity(permissions: Int): Boolean =
        (permissions and SECURE_MASK) != 0

    /** Reports the named items whose permissions require link security,
     *  or "ok" if none do. */
    fun check(items: List<Pair<String, List<Int>>>): String {
        // An item is reported if any one of its values hits the mask. Names keep input order.
        val requiring = items.filter { entry -> entry.second.any { requiresLinkSecurity(it) } }.map { it.first }
        return if (requiring.isEmpty()) "ok"
        else "link security required by $requiring"
    }
}
