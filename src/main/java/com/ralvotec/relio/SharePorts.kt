package com.ralvotec.relio

import java.io.Closeable
import java.net.BindException

/**
 * Holds one listener per wanted address, all on one port from [first] to [last] (8118 to 8137
 * unless given).
 *
 * When the port is used by another app, every listener moves to the first
 * other port in the range that binds. Other bind failures are reported once
 * per address until the message changes.
 */
class SharePorts<L : Closeable>(
    preferred: Int,
    private val bind: (ip: String, port: Int) -> L,
    private val started: (L) -> Unit,
    private val store: (Int) -> Unit,
    private val note: (String) -> Unit,
    private val first: Int = FIRST,
    private val last: Int = LAST,
) {

    @Volatile
    var port: Int = if (preferred in first..last) preferred else first
        private set

    private val open = LinkedHashMap<String, L>()
    private val said = HashMap<String, String>()

    /** The addresses holding the current port. */
    @Synchronized
    fun addresses(): Set<String> = open.keys.toSet()

    /**
     * Bring the listeners in line with the wanted addresses (address to
     * display name), and report whether they moved to another port.
     */
    @Synchronized
    fun refresh(want: Map<String, String>): Boolean {
        for (gone in open.keys.filter { it !in want }) {
            open.remove(gone)?.let { close(it) }
        }
        // Forgetting reports for dropped addresses lets them be reported again if they return.
        said.keys.retainAll(want.keys)

        for ((ip, name) in want) {
            if (ip in open) continue
            try {
                val listener = bind(ip, port)
                started(listener)
                open[ip] = listener
                // Clearing lets a later failure on this address be reported again.
                said.remove(ip)
                note("share: listening on $name:$port")
            } catch (e: Throwable) {
                if (!inUse(e)) {
                    sayOnce(ip, "share: cannot listen on $name: ${e.message}")
                    continue
                }
                // An in-use port on any one address moves every listener, including ones already
                // open.
                return move(want, name)
            }
        }
        return false
    }

    private fun move(want: Map<String, String>, name: String): Boolean {
        for (candidate in first..last) {
            if (candidate == port) continue
            val taken = LinkedHashMap<String, L>()
            var busy = false
            for (ip in want.keys) {
                try {
                    taken[ip] = bind(ip, candidate)
                } catch (e: Throwable) {
                    if (inUse(e)) {
                        busy = true
                        break
                    }
                }
            }
            if (busy || taken.isEmpty()) {
                taken.values.forEach { close(it) }
                continue
            }
            note("share: port $port on $name is used by another app; using $candidate")
            // Replace the old sockets only after the new port is held.
            open.values.forEach { close(it) }
            open.clear()
            open.putAll(taken)
            port = candidate
            store(candidate)
            // Listeners are started only once the new port is committed.
            taken.values.forEach(started)
            said.clear()
            return true
        }
        val ip = want.keys.firstOrNull() ?: return false
        sayOnce(ip, "share: no free port from $first to $last")
        return false
    }

    private fun sayOnce(ip: String, line: String) {
        // put returns the previous line, so an unchanged message stays quiet.
        if (said.put(ip, line) != line) note(line)
    }

    // Closing errors are ignored.
    private fun close(l: L) {
        runCatching { l.close() }
    }

    companion object {
        const val FIRST = 8118

        const val LAST = 8137

        /** Whether the error is a bind failing because the address is already in use. */
        fun inUse(t: Throwable): Boolean {
            if (t !is BindException) return false
            val message = t.message.orEmpty()
            // Only the exception message tells this case apart from other bind failures.
            return message.contains("EADDRINUSE") ||
                message.contains("Address already in use")
        }
    }
}
