package com.ralvotec.relio

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.time.Instant
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.system.exitProcess

/**
 * Remembers the last crash that killed the app, so a later screen can show the user what happened.
 *
 * The report lands in prefs and the app's own screen; nothing is uploaded. [handler] still lets
 * the previous handler finish the job, so Android still closes the app as it would without us.
 *
 * [pending] marks a report that has not been opened yet; [markSeen] clears it, while the report
 * itself stays.
 */
object CrashLog {
    // The report is capped so it stays readable.
    const val MAX_CHARS = 16_000

    private const val MAX_FRAMES = 60
    private const val MAX_CAUSES = 8
    private const val KEY_TEXT = "last_crash"
    private const val KEY_AT = "last_crash_at"
    private const val KEY_PENDING = "last_crash_pending"

    /** Wrap whatever handler is installed, unless it is already ours. */
    fun install(ctx: Context) {
        // The application context is kept, so the handler, which lives for the whole process,
        // holds no activity.
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Returning here when the installed handler is already ours keeps a second install from
        // wrapping it again, which would save every crash twice.
        if (previous is Handler) return
        val save = { text: String, at: Long -> save(prefs(app), text, at) }
        Thread.setDefaultUncaughtExceptionHandler(
            handler(previous, save, header = { t, at -> header(app, t, at) })
        )
    }

    /**
     * Save a report of the crash, then defer to [previous]. Without a previous handler, [fallback]
     * ends the process; it is a parameter so tests can replace it.
     */
    fun handler(
        previous: Thread.UncaughtExceptionHandler?,
        save: (String, Long) -> Unit,
        header: (Thread, Long) -> String,
        now: () -> Long = System::currentTimeMillis,
        fallback: () -> Unit = {
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(10)
        },
    ): Thread.UncaughtExceptionHandler = Handler { t, e ->
        try {
            // One clock, so the time in the header is the same time the saved report carries.
            val at = now()
            val head = header(t, at)
            save(head + "\n" + describe(e, (MAX_CHARS - head.length).coerceAtLeast(0)), at)
        } catch (_: Throwable) {
            // If writing the report fails, the crash still goes on to the previous handler.
        }
        // This sits outside the try, so the previous handler or the fallback still runs when
        // saving threw.
        if (previous != null) {
            previous.uncaughtException(t, e)
        } else {
            fallback()
        }
    }

    /**
     * The class names and frames of a failure, with its `Suppressed` and `Caused by` blocks, cut
     * at [max] characters. Cycles are cut too.
     */
    fun describe(e: Throwable, max: Int = MAX_CHARS): String {
        val sb = StringBuilder()
        // An identity set means a cycle is caught when the same object comes round again, whatever
        // equals says.
        describeWrite(sb, max, Collections.newSetFromMap(IdentityHashMap()), e, "", "", emptyArray(), 0)
        if (sb.length <= max) return sb.toString()
        // Example: with max 16,000, a 20,000-character report keeps its first 16,000 characters
        // and gains the marker line.
        return sb.substring(0, max) + "\n[report cut at $max characters]"
    }

    private fun describeWrite(
        sb: StringBuilder,
        max: Int,
        seen: MutableSet<Throwable>,
        e: Throwable,
        prefix: String,
        indent: String,
        enclosing: Array<StackTraceElement>,
        depth: Int,
    ) {
        // Checked only on entry, so one call can run past max; describe trims the excess
        // afterwards.
        if (sb.length >= max) return
        if (!seen.add(e)) {
            sb.append(indent).append(prefix).append("[circular reference: ")
                .append(e.javaClass.name).append("]\n")
            return
        }
        sb.append(indent).append(prefix).append(e.javaClass.name).append('\n')
        val st = e.stackTrace
        // Trailing frames shared with the enclosing trace are counted, not repeated.
        var common = 0
        // Example: 50 frames against an enclosing 45, with the last 40 equal, gives common 40 and
        // own 10, so 10 frames are printed, then "... 40 more".
        while (common < st.size && common < enclosing.size
            && st[st.size - 1 - common] == enclosing[enclosing.size - 1 - common]
        ) common++
        val own = st.size - common
        for (i in 0 until minOf(own, MAX_FRAMES)) sb.append(indent).append("\tat ").append(st[i]).append('\n')
        if (own > MAX_FRAMES) sb.append(indent).append("\t... ").append(own - MAX_FRAMES).append(" frames left out\n")
        if (common > 0) sb.append(indent).append("\t... ").append(common).append(" more\n")
        // The top failure is depth 0, so at most nine levels are printed; a failure at depth 8 is
        // shown but not followed.
        if (depth >= MAX_CAUSES) return
        // Suppressed failures indent one tab deeper, while causes keep the indent, as
        // printStackTrace lays them out.
        for (s in e.suppressed) describeWrite(sb, max, seen, s, "Suppressed: ", "$indent\t", st, depth + 1)
        e.cause?.let { describeWrite(sb, max, seen, it, "Caused by: ", indent, st, depth + 1) }
    }

    private fun header(ctx: Context, t: Thread, at: Long): String {
        // If the package lookup fails, the version shows as "?" and the header is still written.
        val info = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0) }.getOrNull()
        val version = info?.let { "${it.versionName} (${it.longVersionCode})" } ?: "?"
        return buildString {
            append("RELIO ").append(version)
            append(" · Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(')')
            append(" · ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            append(" · thread ").append(t.name)
            append(" · ").append(Instant.ofEpochMilli(at))
        }
    }

    private fun prefs(ctx: Context): SharedPreferences = RelioState.prefs(ctx, "diagnostics")

    /** Testable storage, not the handler. `commit()`, not `apply()`: the process is about to die
     *  and the crash has to be readable after the relaunch. */
    fun save(prefs: SharedPreferences, text: String, at: Long) {
        // The stored text may run 64 characters past MAX_CHARS for the line break and cut marker;
        // anything longer loses its tail.
        prefs.edit()
            .putString(KEY_TEXT, text.take(MAX_CHARS + 64))
            .putLong(KEY_AT, at)
            .putBoolean(KEY_PENDING, true)
            .commit()
    }

    fun last(ctx: Context): Report? = last(prefs(ctx))

    /** A missing or blank report counts as no crash. */
    fun last(prefs: SharedPreferences): Report? {
        val text = prefs.getString(KEY_TEXT, null)?.takeIf { it.isNotBlank() } ?: return null
        return Report(text, prefs.getLong(KEY_AT, 0), prefs.getBoolean(KEY_PENDING, false))
    }

    /** Whether a report is waiting to be opened. */
    fun pending(ctx: Context): Boolean = runCatching { last(ctx)?.pending == true }.getOrDefault(false)

    /** Clears the pending flag; the report itself stays until the next crash overwrites it. */
    fun markSeen(ctx: Context) {
        // Here apply() is enough, since the process is not about to die.
        prefs(ctx).edit().putBoolean(KEY_PENDING, false).apply()
    }

    /** A type of its own so [install] can tell its handler apart and not wrap it twice. */
    private class Handler(
        private val body: (Thread, Throwable) -> Unit,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) = body(t, e)
    }

    data class Report(val text: String, val at: Long, val pending: Boolean)
}
