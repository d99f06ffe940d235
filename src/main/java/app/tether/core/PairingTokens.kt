package app.tether.core

/** Remembers the last completed pairing token for a central key within a time window. */
class PairingTokens(private val windowMs: Long, private val now: () -> Long = System::currentTimeMillis) {
    private var last: Triple<ByteArray, ByteArray, Long>? = null

    @Synchronized
    fun completed(token: ByteArray, centralKey: ByteArray) { last = Triple(token, centralKey, now() + windowMs) }

    /** Returns [open] when given, else the remembered token if it matches [centralKey] and has not expired. */
    @Synchronized
    fun tokenFor(centralKey: ByteArray, open: ByteArray?): ByteArray? =
        open ?: last?.takeIf { it.second.contentEquals(centralKey) && now() < it.third }?.first
}
