package app.tether.helper

import android.os.SystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Every helper log line carries its own stamps, written by the helper itself:
 *
 *   05-22 16:12:43.869  helper wall clock. Orders lines within one boot, but steps
 *                       whenever the clock is set.
 *   e=001846          ms since boot (SystemClock.elapsedRealtime), counting through
 *                       suspend. Immune to the wall clock, but restarts at 0 every boot.
 *   b=<boot_count>    `settings get global boot_count`, the platform's own counter,
 *                       bumped once per boot: it orders boots. `?` while unknown.
 *   p=<pid>           this process's pid -- tells two helpers in one log apart.
 *   a=<pid or ?>      the adbd pid, `?` when none is known -- never a wrong one.
 */
object HelperLog {

    // copied into every line
    @Volatile var boot: Int? = null
    /**
     * Unknown adbd is -1; prefix prints "?" for any value not above 0.
     */
    @Volatile var adbd: Int = -1

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own; Locale.US keeps the
     * digits ASCII.
     */
    private val fmt = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    }

    /** The stamps alone: "<wall clock> e=… b=… p=… a=… ". */
    fun prefix(wallMs: Long, elapsedMs: Long, boot: Int?, pid: Int, adbd: Int): String {
        val w = fmt.get()!!.format(Date(wallMs))
        // Example with boot null, pid 4021 and adbd -1: "05-22 16:12:43.869 e=1846 b=? p=4021 a=?
        // ".
        return "$w e=$elapsedMs b=${boot ?: "?"} p=$pid a=${if (adbd > 0) adbd else "?"} "
    }

    /** A complete log line. Every stamp defaults to the live clocks, so the call
     *  sites cannot forget one -- and callers can still pass their own. */
    fun line(
        msg: String,
        wallMs: Long = System.currentTimeMillis(),
        elapsedMs: Long = elapsed(),
        pid: Int = myPid(),
    ): String = "[tether-helper] ${prefix(wallMs, elapsedMs, boot, pid, adbd)}$msg"

    /** adbd's pid, read off a cgroup path ("/uid_2000/pid_3861/..." -- the LAST
     *  pid_ segment). null when the path does not name one -- an absent pid must
     *  never surface as a wrong one. Pids 0 and 1 are rejected as misparses. */
    fun adbdFromCgroup(text: String): Int? {
        // Only the last match counts: "/uid_2000/pid_3861/x" gives 3861, and a path with no pid_
        // gives null.
        val m = Regex("""/pid_(\d+)""").findAll(text).lastOrNull() ?: return null
        // Digits too large for an Int give null rather than a wrapped value.
        val pid = m.groupValues[1].toIntOrNull() ?: return null
        return if (pid > 1) pid else null
    }

    /** starttime (field 22) out of one /proc/<pid>/stat line, in clock ticks after
     *  boot. Split at the LAST ')' -- process names may contain spaces and parens, and
     *  the rest of the line is pure numbers. null when the line is malformed. */
    fun startTicks(stat: String): Long? {
        val rparen = stat.lastIndexOf(')')
        if (rparen < 0) return null
        // Example: "42 (a) b) S 1 …" splits after "b)", so the first field is "S".
        val fields = stat.substring(rparen + 1).trim().split(Regex("\\s+"))
        // after ')' the first field is state (overall field 3), so starttime (field 22)
        // is index 19
        return fields.getOrNull(19)?.toLongOrNull()
    }

    /** The adbd whose cgroup THIS process is in, -1 when it cannot be read. */
    fun groupAdbd(): Int = runCatching { adbdFromCgroup(File("/proc/self/cgroup").readText()) }.getOrNull() ?: -1

    /** A running process named adbd: [known] while it still is one, otherwise the
     *  first one found in /proc. */
    fun liveAdbd(known: Int): Int {
        // A pid can be reused, so [known] is kept only while its comm still reads adbd.
        if (known > 0 && runCatching { File("/proc/$known/comm").readText().trim() == "adbd" }.getOrDefault(false)) return known
        // -1: no adbd could be verified
        return runCatching {
            // The first adbd in the order listFiles returns; a failed read of any entry just skips
            // it.
            File("/proc").listFiles()?.asSequence()?.mapNotNull { it.name.toIntOrNull() }
                ?.firstOrNull { runCatching { File("/proc/$it/comm").readText().trim() == "adbd" }.getOrDefault(false) }
        }.getOrNull() ?: -1
    }

    /** Seconds between boot and a process's start, taking 100 ticks per second.
     *  -1 when it cannot be read: 0 would BE an answer. */
    fun startedSecondsAfterBoot(pid: Int): Long {
        if (pid <= 0) return -1L
        return runCatching {
            val ticks = startTicks(File("/proc/$pid/stat").readText()) ?: return@runCatching null
            // Integer division, e.g. 184600 ticks → 1846 s; a fraction of a second is dropped.
            ticks / 100
        }.getOrNull() ?: -1L
    }

    /** `b=`: `settings get global boot_count`. null when it cannot be read within
     *  3 s -- an invented value would merge two boots. */
    fun bootCount(): Int? = runCatching {
        val p = ProcessBuilder("settings", "get", "global", "boot_count")
            .redirectErrorStream(true).start()
        // On timeout the child is destroyed and null returned; non-numeric output also gives null.
        if (!p.waitFor(3, TimeUnit.SECONDS)) { p.destroy(); return@runCatching null }
        p.inputStream.bufferedReader().readText().trim().toIntOrNull()
    }.getOrNull()

    /** Describes a change of the adbd pid from [known] to [now], with how long after
     *  boot the new one started. null while nothing changed. */
    fun adbdChange(known: Int, now: Int, startedS: Long): String? {
        // Unchanged gives null even when both are unknown, e.g. -1 and -1.
        if (now == known) return null
        if (now <= 0)
            // Going from unknown to unknown reports nothing.
            return if (known > 0) "adbd gone: pid $known no longer runs and no adbd is running" else null
        return if (known <= 0) "adbd pid $now (started $startedS s after boot)"
        else "adbd restarted: pid $known → $now (started $startedS s after boot); " +
            "this helper outlived the old one"
    }

    /**
     * Falls back to 0 when the platform call throws.
     */
    private fun elapsed() = runCatching { SystemClock.elapsedRealtime() }.getOrDefault(0L)

    /**
     * Falls back to 0 when the platform call throws, which prefix prints as p=0.
     */
    private fun myPid() = runCatching { android.os.Process.myPid() }.getOrDefault(0)
}
