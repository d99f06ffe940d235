/*
 * Collects log lines from an allowlisted set of tags and keeps them in a capped SQLite table for
 * later diagnostic reads. Callers push lines through add, which only queues them. A single daemon
 * writer thread drains the queue on a timer and whenever it grows large, scrubbing each message
 * and inserting rows. init must run first: it records the context, reads the boot number and
 * creates the table, and until then nothing is written or read. Readers ask the writer thread to
 * flush before querying, so recently added lines are included.
 */
package com.ralvotec.relio

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.tether.TetherApp
import app.tether.report.PhoneReport
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Size-capped log of lines from allowed tags, kept in SQLite. Lines are
 * queued by [add] and written in batches on a single writer thread, with
 * private names and device identifiers scrubbed from each message.
 */
object RelioLogRing {

    /**
     * A row as read back, with the boot session it was written in; elapsed is only comparable
     * within one boot.
     */
    data class Line(val elapsed: Long, val boot: Int, val level: String, val tag: String, val msg: String)

    /**
     * A queued line; it carries wall-clock time for age trimming, while the boot number is stamped
     * when it is written.
     */
    private class Row(val elapsed: Long, val at: Long, val level: String, val tag: String, val msg: String)

    @Volatile private var ctx: Context? = null
    private val pending = ConcurrentLinkedQueue<Row>()
    /**
     * Tracks the queue length so add can check it cheaply; raised before a row is queued and
     * lowered as flush polls each row.
     */
    private val count = AtomicInteger()
    /**
     * One thread, so flushes, scrubber rebuilds and the init task never run at the same time.
     */
    private val writer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "relio-log").apply { isDaemon = true; priority = Thread.NORM_PRIORITY - 1 }
    }
    @Volatile private var scrubber: DiagScrubber? = null
    /**
     * elapsedRealtime of the last scrubber build, used to rebuild it after NAMES_MS.
     */
    @Volatile private var namesAt = 0L

    fun add(tag: String, msg: String, level: String = "I") {
        if (!allowed(tag)) return
        // The counter is raised first and rolled back when over MAX_PENDING, so a full queue drops
        // the new line instead of growing.
        if (count.incrementAndGet() > MAX_PENDING) { count.decrementAndGet(); return }
        pending.add(Row(SystemClock.elapsedRealtime(), System.currentTimeMillis(), level.take(1), tag.take(32), msg.take(1000)))
        // Reaching FLUSH_LINES queues an extra flush ahead of the timer; the flag keeps a burst of
        // adds from queueing one flush per line.
        if (count.get() >= FLUSH_LINES && !flushing) {
            flushing = true
            writer.execute { flush() }
        }
    }
    @Volatile private var flushing = false

    /**
     * Stays -1 until the init task has read the boot count, so reads made before that default to
     * boot -1.
     */
    @Volatile private var boot = -1

    fun init(c: Context) {
        // Later calls are ignored, so the first context is kept.
        if (ctx != null) return
        ctx = c.applicationContext
        // Queued before the timer is set up, so the boot number and table are normally in place
        // before the periodic flush runs; failures here are swallowed.
        writer.execute {
            runCatching {
                boot = DeviceSpec.bootCount(c)
                table(db())
            }
        }
        // First flush after FLUSH_MS, then FLUSH_MS after each one finishes.
        writer.scheduleWithFixedDelay({ flush() }, FLUSH_MS, FLUSH_MS, TimeUnit.MILLISECONDS)
    }

    private fun db(): SQLiteDatabase = RelioDb.get(ctx!!)

    fun table(db: SQLiteDatabase) {
        // seq grows with each insert and orders rows across reboots, where elapsed starts over.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (seq INTEGER PRIMARY KEY AUTOINCREMENT, elapsed INTEGER NOT NULL, boot INTEGER NOT NULL, at INTEGER NOT NULL, level TEXT NOT NULL, tag TEXT NOT NULL, msg TEXT NOT NULL)")
    }

    private fun scrubber(): DiagScrubber {
        val now = SystemClock.elapsedRealtime()
        // The cached scrubber is reused for ten minutes so private names are not reread on every
        // flush.
        scrubber?.let { if (now - namesAt < NAMES_MS) return it }
        // If the names can't be read, the scrubber is built without them.
        val names = runCatching { (ctx as? TetherApp)?.let { PhoneReport.privateNames(it) } }.getOrNull() ?: emptyList()
        val fresh = DiagScrubber(names, listOf(Build.MODEL, Build.DEVICE, Build.BRAND, Build.MANUFACTURER))
        scrubber = fresh
        namesAt = now
        return fresh
    }

    private fun flush() {
        // Cleared first so an add arriving during this flush can queue the next one.
        flushing = false
        if (ctx == null) return
        if (pending.isEmpty()) return
        runCatching {
            val database = db()
            val scrub = scrubber()
            // Drain the queue in batches of STEP_LINES, one transaction each.
            while (true) {
                val batch = ArrayList<Pair<Row, String>>()
                while (batch.size < STEP_LINES) {
                    val row = pending.poll() ?: break
                    // Rows leave the queue before they are written, so a batch whose write fails
                    // is not retried; the loop stops and later rows wait for the next flush.
                    count.decrementAndGet()
                    batch.add(row to scrub.line(row.msg))
                }
                if (batch.isEmpty()) break
                // Trim example: with MAX(seq) at 10000, rows with seq up to 2000 are deleted,
                // leaving 8000.
                RelioDb.create(database) {
                    for ((row, msg) in batch) insert(TABLE, null, ContentValues().apply {
                        put("elapsed", row.elapsed); put("boot", boot); put("at", row.at)
                        put("level", row.level); put("tag", row.tag); put("msg", msg)
                    })
                    // Drop rows older than MAX_AGE_MS and all but the newest
                    // MAX_ROWS.
                    delete(TABLE, "at < ? OR seq <= (SELECT MAX(seq) FROM $TABLE) - ?",
                        arrayOf((System.currentTimeMillis() - MAX_AGE_MS).toString(), MAX_ROWS.toString()))
                }
            }
        }.onFailure { Log.w(TAG, "not written: ${it.javaClass.simpleName}") }
    }

    /** The newest [max] lines inside the window, oldest first. [ofBoot]
     *  selects the boot session read from; it defaults to the current one. */
    fun lines(fromElapsed: Long, toElapsed: Long, max: Int = 2000, ofBoot: Int = boot): List<Line> {
        if (ctx == null) return emptyList()
        return runCatching {
            // Runs on the writer so queued lines land first; waiting past five seconds throws and
            // the call returns an empty list.
            writer.submit { flush() }.get(5, TimeUnit.SECONDS)
            val rows = db().rawQuery(
                "SELECT elapsed, boot, level, tag, msg FROM $TABLE WHERE boot = ? AND elapsed BETWEEN ? AND ? ORDER BY seq DESC LIMIT ?",
                arrayOf(ofBoot.toString(), fromElapsed.toString(), toElapsed.toString(), max.toString()),
            ).use { it.readLines() }
            // The query takes the newest rows by seq; reversing gives oldest first.
            rows.asReversed()
        }.getOrElse { emptyList() }
    }

    /** Setup lines from the last day, newest first, leaving out lines of
     *  the current boot from [before] on, as picked by [SetupLog]. */
    fun setup(before: Long): List<Line> {
        if (ctx == null) return emptyList()
        return runCatching {
            writer.submit { flush() }.get(5, TimeUnit.SECONDS)
            // 86_400_000 ms is one day; only the SETUP_SCAN newest matches are handed to
            // SetupLog.pick.
            val rows = db().rawQuery(
                "SELECT elapsed, boot, level, tag, msg FROM $TABLE WHERE " +
                    "(tag = ? OR (tag = 'LinkLog' AND (msg LIKE 'setup:%' OR msg LIKE 'audio helper did not start%' OR msg LIKE 'audio helper not started%'))) AND " +
                    "at >= ? AND (boot != ? OR elapsed < ?) ORDER BY seq DESC LIMIT $SETUP_SCAN",
                arrayOf("RelioSetup", (System.currentTimeMillis() - 86_400_000L).toString(),
                    boot.toString(), before.toString()),
            ).use { it.readLines() }
            SetupLog.pick(rows) { it.msg }
        }.getOrElse { emptyList() }
    }

    fun boot(): Int = boot

    private fun Cursor.readLines(): MutableList<Line> {
        val out = ArrayList<Line>()
        // Column indexes follow the order of the SELECT lists in lines and setup.
        while (moveToNext()) out.add(Line(getLong(0), getInt(1), getString(2), getString(3), getString(4)))
        return out
    }

    private val EXCLUDED = setOf("RelioPhone", "relio-message", "SendReq", "PduParser", "EncodedStringValue", "RelioRecords")
    /**
     * matches needs the whole tag to fit, so "Ble" passes but "BleScan" does not.
     */
    private val ALLOWED = Regex("^(LinkLog|Helper.*|CallMediaWatch|HelperLaunch|Adb|Ble|Relio.*|Diag.*|Tether)$")

    /** EXCLUDED tags are denied even where ALLOWED matches them. */
    fun allowed(tag: String): Boolean = tag !in EXCLUDED && ALLOWED.matches(tag)

    const val TABLE = "relio_log"
    const val MAX_ROWS = 8000
    const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
    const val FLUSH_LINES = 100
    const val FLUSH_MS = 2000L
    /**
     * Beyond this many queued lines, add drops new ones.
     */
    private const val MAX_PENDING = 2000
    /**
     * Rows per insert batch, twice FLUSH_LINES.
     */
    const val STEP_LINES = 200
    private const val NAMES_MS = 10L * 60 * 1000
    private const val SETUP_SCAN = 500
    private const val TAG = "RelioLogRing"
}
