package app.tether.link

import android.content.Context
import android.util.Log
import app.tether.core.ReportScrubber
import com.ralvotec.relio.DiagScrubber
import com.ralvotec.relio.RelioLogRing
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persistent diagnostic event log, kept in memory and in a file in the app's
 * files dir. Capped at MAX lines. Thread-safe.
 */
object LinkLog {
    private const val MAX = 600
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private val lines = ArrayDeque<String>()
    private var file: File? = null
    private val scrubber = ReportScrubber()

    @Synchronized fun init(ctx: Context) {
        // A second init keeps the first file and skips the reload, which would otherwise add the
        // persisted lines to memory twice.
        if (file != null) return
        val f = File(ctx.filesDir, "link-events.log")
        file = f
        // Load the persisted log, scrubbing every line again on the way in.
        runCatching { f.readLines().takeLast(MAX).forEach { lines.addLast(clean(it)) } }
    }

    /** Scrub one line as the report does, masked digits collapsed first; used both on append
     *  and on load. */
    fun clean(line: String): String = scrubber.scrub(DiagScrubber.unmasked(line))

    /** "AA:BB:…:CC:DD" → "…CC:DD": only the last five characters of an
     *  address, "?" when there is none. */
    fun short(address: String?): String = address?.takeLast(5)?.let { "…$it" } ?: "?"
    @Synchronized fun add(said: String) {
        // Scrub every line before it is logged or stored.
        val said = clean(said)
        val s = "${fmt.format(Date())} $said"
        Log.i("Tether", "linklog: $said")
        // Mirror into the process log ring.
        runCatching { RelioLogRing.add("LinkLog", said) }
        lines.addLast(s)
        // After this loop the deque never holds more than MAX lines.
        while (lines.size > MAX) lines.removeFirst()
        runCatching {
            // Before init there is no file, so the line is kept only in memory.
            val f = file ?: return
            // Append cheaply; occasionally rewrite to enforce the cap.
            if (lines.size % 50 == 0) f.writeText(lines.joinToString("\n", postfix = "\n"))
            else f.appendText(s + "\n")
        }
    }

    /**
     * Copies under the lock; an n above the line count returns every line.
     */
    @Synchronized fun tail(n: Int = 120): String =
        lines.toList().takeLast(n).joinToString("\n")
}
