package app.tether.helper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// In-memory ring of the latest timestamped log messages, capped at [MAX].
object LogRing {
    private const val MAX = 400
    private val lines = ArrayDeque<String>()
    /**
     * This formatter is not thread-safe and is used only under the lock in add.
     */
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized fun add(msg: String) {
        lines.addLast("${fmt.format(Date())} $msg")
        while (lines.size > MAX) lines.removeFirst()
    }

    /**
     * The lines are copied under the lock, and a negative n throws.
     */
    @Synchronized fun tail(n: Int = MAX): List<String> = lines.toList().takeLast(n)
}
