package app.tether.helper

import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Polls `dumpsys telephony.registry` for up to [MAX_MS] while [alive] holds, and sends the
 * call state of [slot] whenever the parsed state changes, or again every [beatMs] when it
 * does not. The first frame sent is marked "first".
 */
class PreciseWatch(
    private val slot: Int,
    private val send: (JSONObject) -> Unit,
    private val alive: () -> Boolean,
    private val dump: () -> String? = { registry() },
    private val pollMs: Long = POLL_MS,
    private val beatMs: Long = BEAT_MS,
    private val clock: () -> Long = { HelperMain.monoMs() },
) : Thread("precise-watch") {

    // Set by halt() from another thread and read by the loop.
    @Volatile private var stopped = false
    // As a daemon, a running watch never keeps the process alive.
    init { isDaemon = true }

    // The interrupt cuts a pending sleep short.
    fun halt() { stopped = true; interrupt() }

    override fun run() {
        val began = clock()
        var last: String? = null
        var lastAt = 0L
        var emptyRun = 0
        var first = true
        // MAX_MS is ten minutes, measured on clock() rather than wall time.
        while (!stopped && alive() && clock() - began < MAX_MS) {
            val text = dump()
            // A dump can take up to three seconds, so a halt during it is honoured before anything
            // is sent.
            if (stopped) break
            if (text == null) {
                // Logged once, on the third empty read in a row; the loop carries on.
                emptyRun++
                if (emptyRun == 3) ShellEnv.log("precise watch: dumpsys telephony.registry gave nothing three times")
            } else {
                emptyRun = 0
                val phones = PreciseDump.parse(text)
                if (phones.isNotEmpty()) {
                    // Covers every phone, so a change on any slot sends a frame for this slot,
                    // e.g. "0:2/1/-1/-1/13".
                    val signature = phones.values.joinToString(";") {
                        "${it.slot}:${it.call}/${it.fg}/${it.bg}/${it.ring}/${it.net}"
                    }
                    val now = clock()
                    // A changed render always goes out; an unchanged one again after beatMs.
                    if (signature != last || now - lastAt >= beatMs) {
                        // Recorded before sending, so a failed send is not retried until the state
                        // changes or the beat is due. "first" is spent either way.
                        last = signature; lastAt = now
                        try {
                            // Wall time goes into "at". clock() only paces the loop.
                            val item = PreciseDump.info(slot, phones, System.currentTimeMillis())
                            if (first) item.put("first", true)
                            send(item)
                        } catch (_: Throwable) {}
                        first = false
                    }
                }
            }
            // An interrupt without halt() only ends this wait early.
            try { Thread.sleep(pollMs) } catch (_: InterruptedException) {
                if (stopped) break
            }
        }
    }

    companion object {
        const val POLL_MS = 500L
        const val BEAT_MS = 2_000L
        const val MAX_MS = 10 * 60_000L

        /**
         * Read without a lock and written only inside the synchronized block in capability().
         */
        @Volatile private var probed: String? = null

        /**
         * Runs `dumpsys telephony.registry` and returns its output, or null when it is blank,
         * fails, or does not finish within three seconds (the child is then killed).
         */
        fun registry(): String? = try {
            // stderr is merged, so error text also reaches the parser.
            val proc = ProcessBuilder("/system/bin/dumpsys", "telephony.registry")
                .redirectErrorStream(true).start()
            val sb = StringBuilder()
            // The output is drained concurrently, at most 4000 lines, so a full pipe cannot
            // stall the child. After it exits the drain gets half a second more.
            val drain = Thread {
                try {
                    proc.inputStream.bufferedReader().use {
                        for (line in it.lineSequence().take(4000)) {
                            synchronized(sb) { sb.appendLine(line) }
                        }
                    }
                } catch (_: Throwable) {}
            }
            drain.isDaemon = true; drain.start()
            // On timeout, any partial output is discarded.
            if (!proc.waitFor(3, TimeUnit.SECONDS)) { proc.destroy(); null }
            else {
                drain.join(500)
                // The drain thread may still be appending.
                synchronized(sb) { sb.toString().takeIf { it.isNotBlank() } }
            }
        } catch (_: Throwable) { null }

        /** Probed once per process and logged. */
        fun capability(): String {
            probed?.let { return it }
            synchronized(Companion) {
                probed?.let { return it }
                val c = PreciseDump.capability(registry())
                probed = c
                ShellEnv.log("precise call state: " + if (c == PreciseDump.DUMPSYS)
                    "read from dumpsys telephony.registry" else "not readable here")
                return c
            }
        }
    }
}
