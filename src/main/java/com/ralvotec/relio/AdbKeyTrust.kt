package com.ralvotec.relio

/**
 * How long Android keeps allowing RELIO's debugging key: a key that has not connected for
 * adb_allowed_connection_time (ms; 7 days unless set, 0 = never forgotten) must be allowed again.
 * RELIO uses the key again well before that.
 */
object AdbKeyTrust {
    /** Android's value while adb_allowed_connection_time is unset. */
    const val DEFAULT_MS = 604_800_000L

    /** The key is used again once a day when nothing else connected. */
    const val REFRESH_MS = 86_400_000L

    /** Warned about from two days (or half the allowed time, if shorter) before it is forgotten. */
    const val WARN_MS = 2 * 86_400_000L

    /**
     * Due when the key was never used, was last used a day ago or more, or the clock went back; a
     * connection that is up keeps the key fresh by itself.
     */
    fun refreshDue(now: Long, lastConnectedAt: Long, connected: Boolean): Boolean =
        !connected && (lastConnectedAt <= 0L || now - lastConnectedAt !in 0 until REFRESH_MS)

    /**
     * The setting from the first line of `settings get global adb_allowed_connection_time`: "null"
     * (unset) is Android's default; anything but a number of ms gives null.
     */
    fun allowedMs(firstLine: String?): Long? {
        val v = firstLine?.trim() ?: return null
        if (v == "null") return DEFAULT_MS
        return v.toLongOrNull()?.takeIf { it >= 0L }
    }

    /** When Android forgets the key; null when it was never used or is never forgotten. */
    fun expiresAt(lastConnectedAt: Long, allowedMs: Long): Long? =
        if (lastConnectedAt <= 0L || allowedMs <= 0L) null else lastConnectedAt + allowedMs

    /** The key is near being forgotten, or forgotten, and RELIO cannot reach adbd now to use it. */
    fun expiring(now: Long, lastConnectedAt: Long, allowedMs: Long, reachable: Boolean): Boolean {
        val at = expiresAt(lastConnectedAt, allowedMs) ?: return false
        return !reachable && at - now < minOf(WARN_MS, allowedMs / 2)
    }
}
