package com.ralvotec.relio.phone

import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.provider.Telephony
import android.util.Log
import app.tether.TetherApp
import app.tether.adb.Adb
import com.ralvotec.relio.AndroidMmsSource
import com.ralvotec.relio.CursorRows
import com.ralvotec.relio.RelioMms
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenByDescending
import kotlin.math.abs

/**
 * Reads conversations and messages from the system message provider: SMS through the
 * `sms` table, MMS through `mms`, and the conversation list from `mms-sms`.
 */
class MessageSource private constructor(private val app: TetherApp) {
    private val sms = Telephony.Sms.CONTENT_URI

    // One MMS reader for the whole app.
    private val mmsSource = AndroidMmsSource(app)

    // Called on the main thread whenever the messages change. A copy-on-write list lets
    // them be iterated while one is added or removed.
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    // One handler for every observer callback, so a burst of changes in the provider
    // coalesces into one settle.
    private val thread = HandlerThread("relio-messages").apply { start() }
    /**
     * Observer callbacks and the settle delay run on this thread; only the listener calls move to
     * main.
     */
    private val handler = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs on the background handler and hands the calls to the main thread. Each listener is
     * wrapped so one that throws doesn't stop the rest.
     */
    private val settle = Runnable { main.post { listeners.forEach { runCatching { it() } } } }

    // Canonical address ids to numbers, used to resolve `recipient_ids`; reread only when
    // some thread's ids don't all resolve.
    @Volatile private var canonical: Map<Long, String> = emptyMap()
    /**
     * 0 means WRITE_SMS was never requested since start.
     */
    private val lastGrant = AtomicLong(0L)

    // Reading needs READ_SMS, or the demo, which answers from memory.
    fun canRead(): Boolean =
        PhoneDemo.active != null ||
            app.checkSelfPermission(android.Manifest.permission.READ_SMS) ==
            PackageManager.PERMISSION_GRANTED

    /** Tells the listeners to reread now, without waiting for the observer. */
    fun changedNow() { main.post { listeners.forEach { runCatching { it() } } } }

    /** Listeners fire on the main thread. Adding one starts observing the provider. */
    fun addListener(l: () -> Unit) { listeners.add(l); observe() }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    // Watches the provider so the list follows changes made anywhere. `mms-sms` covers
    // the list and all threads; `sms` is registered too for providers that notify only there.
    private var observer: ContentObserver? = null
    private fun observe() {
        // Registration happens at most once. Without READ_SMS it is skipped, and a later
        // addListener tries again.
        if (observer != null || !canRead()) return
        val o = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // More changes keep coming in a burst; one query answers for all of them.
                handler.removeCallbacks(settle)
                // The settle fires 250 ms after the last change of a burst.
                handler.postDelayed(settle, 250)
            }
        }
        // A provider that refuses registration leaves the list without live updates
        // instead of failing the caller.
        runCatching {
            app.contentResolver.registerContentObserver(Uri.parse("content://mms-sms/"), true, o)
            app.contentResolver.registerContentObserver(Uri.parse("content://sms"), true, o)
        }.onSuccess { observer = o }.onFailure {
            Log.w(TAG, "messages observer not registered: ${it.javaClass.simpleName}")
        }
    }

    /** The SIMs' own numbers as address keys, empty when they can't be read. */
    private fun own(): Set<String> = runCatching {
        app.sims.sims().mapNotNull { sim ->
            val n = sim.optString("number")
            if (n.isBlank()) null else RelioMms.key(n)
        }.toSet()
    }.getOrDefault(emptySet())

    // When the threads table last failed; it isn't asked again for five minutes after that.
    @Volatile private var threadsFailedAt = 0L
    fun conversations(): List<Conversation>? {
        PhoneDemo.active?.let { return it.conversations() }
        if (!canRead()) return null
        val newest = newestPerThread()
        val unread = unreadDates()
        // Prefer the provider's threads table; fall back to folding recent texts.
        val fromThreads = if (threadsFailedAt == 0L ||
            SystemClock.elapsedRealtime() - threadsFailedAt > 300_000) {
            runCatching { threads() }
                .onFailure {
                    Log.w(TAG, "threads table not readable (${it.javaClass.simpleName}): " +
                        "conversations are built from the texts")
                }.getOrNull().also {
                    // A success clears the failure time; a failure stamps it, which starts the
                    // five-minute pause.
                    threadsFailedAt = if (it == null) SystemClock.elapsedRealtime() else 0
                }
        } else null
        if (fromThreads != null) {
            // Newest texts and unread dates are merged into the thread rows.
            return MessageFold.merge(fromThreads, newest, unread)
                // Threads with neither an address nor recipients can't be shown or answered.
                .filter { it.address.isNotEmpty() || it.recipients.isNotEmpty() }
        }
        // The fallback reads only the `sms` table, the newest FOLD_ROWS texts.
        return MessageFold.fromRows(rows(null, null, "date DESC", FOLD_ROWS))
    }

    /** One row per thread from the provider's conversation list, with recipients
     * resolved to numbers. */
    @Throws(IOException::class)
    private fun threads(): List<Conversation> {
        val uri = Uri.parse("content://mms-sms/conversations?simple=true")
        val columns = arrayOf("_id", "date", "recipient_ids", "snippet",
            "snippet_cs",   // charset of the snippet, non-zero when it needs decoding
            "has_attachment", "message_count")  // zero with an empty snippet is an empty thread
        // Providers without the extra columns get the four every one has.
        val narrow = arrayOf("_id", "date", "recipient_ids", "snippet")
        // Only an unknown-column style failure retries with the narrow projection. Any other
        // exception reaches the runCatching in conversations.
        val cursor = try {
            app.contentResolver.query(uri, columns, null, null, "date DESC")
        } catch (_: IllegalArgumentException) {
            app.contentResolver.query(uri, narrow, null, null, "date DESC")
        } catch (_: SQLiteException) {
            app.contentResolver.query(uri, narrow, null, null, "date DESC")
        }
        // Throwing lets conversations catch the failure, record the time and fall back to folding
        // texts.
        if (cursor == null) throw IllegalStateException("no threads cursor")
        return cursor.use { c ->
            val iCs = c.getColumnIndex("snippet_cs")
            val iAtt = c.getColumnIndex("has_attachment")
            val iCount = c.getColumnIndex("message_count")
            val staged = ArrayList<Pair<Conversation, String?>>()
            var discrepant = false
            while (c.moveToNext()) {
                // When message_count is missing, the row counts as one message, so only providers
                // that report the column can drop empty threads.
                val count = if (iCount >= 0 && !c.isNull(iCount)) c.getInt(iCount) else 1
                val snippet = c.getString(3).orEmpty()
                if (count <= 0 && snippet.isEmpty()) continue
                val cs = if (iCs >= 0 && !c.isNull(iCs)) c.getInt(iCs) else 0
                val stored = c.getString(2)
                val resolved = MessageFold.recipients(stored, canonical).size
                // Counts the space-separated ids as stored. "3 7" with only id 3 known resolves 1
                // of 2, which marks the batch for a canonical reread.
                val declared = stored?.trim()?.split(' ')?.count { it.isNotEmpty() } ?: 0
                if (resolved != declared) discrepant = true
                staged += Conversation(
                    thread = c.getLong(0), address = "", recipients = emptyList(),
                    date = RelioMms.millis(c.getLong(1)),
                    snippet = PhoneText.snippet(if (cs != 0) RelioMms.decoded(snippet, cs) else snippet),
                    attachment = iAtt >= 0 && !c.isNull(iAtt) && c.getInt(iAtt) != 0,
                ) to stored
            }
            // Reread canonical addresses only when some ids didn't resolve.
            if (discrepant) canonical = readCanonical()
            // Recipients are resolved in a second pass, so every staged row uses the reread map
            // and not the one from before it.
            staged.map { (conversation, stored) ->
                val numbers = MessageFold.recipients(stored, canonical).mapNotNull { RelioMms.clean(it) }
                conversation.copy(
                    address = numbers.firstOrNull().orEmpty(), recipients = numbers,
                )
            }
        }
    }

    /** Canonical address id to number, or the last known map when the table can't be read. */
    private fun readCanonical(): Map<Long, String> = runCatching {
        app.contentResolver.query(
            Uri.parse("content://mms-sms/canonical-addresses"),
            arrayOf("_id", "address"),
            null, null, null,
        )?.use { c ->
            val out = HashMap<Long, String>()
            // Rows without an address are left out of the map.
            while (c.moveToNext()) c.getString(1)?.let { out[c.getLong(0)] = it }
            out
        }
    }.getOrNull() ?: canonical

    /** Texts from `sms` with one projection; failures are logged, not thrown. */
    private fun rows(sel: String?, args: Array<String>?, order: String, limit: Int): List<SmsRow> {
        val out = mutableListOf<SmsRow>()
        val columns = arrayOf("_id", "thread_id", "address", "body", "date", "type",
            "read", "sub_id", "status")
        try {
            // The row limit rides on the sort-order string, e.g. "date DESC LIMIT 4000".
            app.contentResolver.query(sms, columns, sel, args, "$order LIMIT $limit")?.use { c ->
                while (c.moveToNext()) out += row(c)
            }
        } catch (_: SecurityException) {
            Log.w(TAG, "no SMS permission")
        } catch (e: RuntimeException) {
            Log.w(TAG, "texts not readable: ${e.javaClass.simpleName}")
        }
        return out
    }

    private fun row(c: Cursor): SmsRow {
        val id = c.getLong(0); val thread = c.getLong(1)
        val address = c.getString(2).orEmpty(); val body = c.getString(3).orEmpty()
        val date = c.getLong(4); val type = c.getInt(5); val read = c.getInt(6) != 0
        // A negative sub_id or Int.MAX_VALUE means no subscription and is stored as null.
        val sub = if (c.isNull(7)) null else c.getInt(7).takeIf { it >= 0 && it != Int.MAX_VALUE }
        // Without a status, -1 is used.
        val status = if (c.isNull(8)) -1 else c.getInt(8)
        return SmsRow(id, thread, address, body, date, type, read, sub, status)
    }

    /** One cheap pass over address/type/sub only, kept to the newest row per thread. */
    private fun newestPerThread(): Map<Long, SmsRow> {
        val out = HashMap<Long, SmsRow>()
        try {
            // Threads whose newest text falls outside these 4000 rows get no entry.
            app.contentResolver.query(sms,
                arrayOf("_id", "thread_id", "address", "date", "type", "sub_id"),
                "type != ${Telephony.Sms.MESSAGE_TYPE_DRAFT}", null, "date DESC LIMIT 4000",
            )?.use { c ->
                while (c.moveToNext()) {
                    val thread = c.getLong(1)
                    // Rows come newest first, so the first row seen for a thread is its newest.
                    // Later rows are skipped.
                    if (thread in out) continue
                    out[thread] = SmsRow(c.getLong(0), thread, c.getString(2).orEmpty(),
                        "", c.getLong(3), c.getInt(4), true,
                        if (c.isNull(5)) null else c.getInt(5).takeIf { it >= 0 && it != Int.MAX_VALUE })
                }
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "newest texts not readable: ${e.javaClass.simpleName}")
        }
        return out
    }

    /** Unread incoming dates per thread, SMS and MMS, newest first and bounded. */
    private fun unreadDates(): Map<Long, List<Long>> {
        val out = mutableMapOf<Long, MutableList<Long>>()
        try {
            app.contentResolver.query(sms, arrayOf("thread_id", "date"),
                "read = 0 AND type = ${Telephony.Sms.MESSAGE_TYPE_INBOX}", null,
                "date DESC LIMIT 5000")?.use { c ->
                while (c.moveToNext()) out.getOrPut(c.getLong(0)) { mutableListOf() }.add(c.getLong(1))
            }
            // Only m_types that are messages count; a missing m_type is taken as 0x84.
            app.contentResolver.query(Uri.parse("content://mms"),
                arrayOf("thread_id", "date", "m_type"),
                "read = 0 AND msg_box = 1", null, "date DESC LIMIT 500")?.use { c ->
                while (c.moveToNext()) {
                    val type = if (c.isNull(2)) 0x84 else c.getInt(2)
                    if (type !in RelioMms.MESSAGE_TYPES) continue
                    // MMS dates go through RelioMms.millis; the SMS dates above are used as
                    // stored.
                    out.getOrPut(c.getLong(0)) { mutableListOf() }.add(RelioMms.millis(c.getLong(1)))
                }
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "unread texts not readable: ${e.javaClass.simpleName}")
        }
        return out
    }

    // One page of a thread, oldest first, and whether anything older remains.
    class Page(val messages: List<Msg>, val more: Boolean)

    fun messages(thread: Long, limit: Int, before: Long? = null): Page {
        PhoneDemo.active?.let { s ->
            val all = s.messages(thread).filter { before == null || it.date < before }
            // The demo pages its messages the same way.
            return Page(all.takeLast(limit), all.size > limit)
        }
        /**
         * Thread 0 or below names no thread; threadFor returns 0 when the provider refuses.
         */
        if (thread <= 0L || !canRead()) return Page(emptyList(), false)
        // Ordered by date, then _id, so rows from the same second keep a stable order.
        // Paging continues by date, since an `_id` means nothing across the two tables.
        val texts = rows(
            if (before == null) "thread_id = ? AND type != ${Telephony.Sms.MESSAGE_TYPE_DRAFT}"
            else "thread_id = ? AND type != ${Telephony.Sms.MESSAGE_TYPE_DRAFT} AND date < ?",
            if (before == null) arrayOf("$thread") else arrayOf("$thread", "$before"),
            "date DESC, _id DESC", limit).map {
                Msg(it.id, it.thread, it.address, it.body, it.date, it.type, it.read, it.sub,
                    it.status)
            }.withReports()
        val (pictures, scanned) = mms(thread, limit, before)   // newest `limit`, as `texts` is
        // There is more when the merge or either table filled its page.
        val all = (texts + pictures).sortedWith(
            compareByDescending<Msg> { it.date }.thenByDescending { abs(it.id) })
        /**
         * Nothing older remains only when every table came back short. With limit 50, 30 texts and
         * 10 MMS give 40 rows and no more; 50 texts alone mean more may remain.
         */
        val reachedNothing = all.size <= limit && texts.size < limit && scanned < limit
        /**
         * The newest `limit` rows of the merge are kept, then flipped so the page reads oldest
         * first.
         */
        return Page(all.take(limit).reversed(), !reachedNothing)
    }

    // Delivery states for outgoing texts, from the receipt ledger.
    private fun List<Msg>.withReports(): List<Msg> {
        // Only outgoing texts with a positive id are looked up in the ledger.
        val ids = filter { it.outgoing && it.id > 0 }.map { it.id }
        if (ids.isEmpty()) return this
        // A failed ledger read leaves the texts as they are.
        val states = runCatching { SmsDelivery.ledger(app).states(ids) }.getOrNull() ?: return this
        if (states.isEmpty()) return this
        // Texts the ledger doesn't know keep their delivery state.
        return map { m -> states[m.id]?.let { m.copy(report = it) } ?: m }
    }

    // MMS of a thread, the newest `limit` before `before`, and the rows read, kept and skipped alike.
    private fun mms(thread: Long, limit: Int, before: Long?): Pair<List<Msg>, Int> {
        // The SIMs' numbers are read once per page, not per message.
        val own = own()
        val out = mutableListOf<Msg>()
        var scanned = 0
        val columns = arrayOf("_id", "thread_id", "date", "msg_box", "read", "m_type", "sub",
            "sub_cs", "sub_id")
        val narrow = arrayOf("_id", "thread_id", "date", "msg_box", "read")
        val where = if (before == null) "thread_id = ? AND msg_box != ${Telephony.Mms.MESSAGE_BOX_DRAFTS}"
            else "thread_id = ? AND msg_box != ${Telephony.Mms.MESSAGE_BOX_DRAFTS} AND date < ?"
        // MMS dates are seconds; the SMS paging cursor is milliseconds.
        val args = if (before == null) arrayOf("$thread") else arrayOf("$thread", "${before / 1000}")
        // Providers lacking the extra columns get the narrow projection; any other
        // failure leaves the thread without MMS.
        val rows = try {
            val cursor = try {
                app.contentResolver.query(Uri.parse("content://mms"), columns, where, args,
                    "date DESC LIMIT $limit")
            } catch (_: IllegalArgumentException) {
                app.contentResolver.query(Uri.parse("content://mms"), narrow, where, args,
                    "date DESC LIMIT $limit")
            } catch (_: SQLiteException) {
                app.contentResolver.query(Uri.parse("content://mms"), narrow, where, args,
                    "date DESC LIMIT $limit")
            }
            cursor?.let(::CursorRows)
        } catch (_: RuntimeException) {
            null
        }
        rows?.use { b ->
            while (b.next()) {
                scanned++
                // Only what actually is a message; notification or receipt rows are skipped.
                val type = b.int("m_type")
                // A row with no m_type is kept here. unreadDates instead treats it as 0x84.
                if (type != null && type !in RelioMms.MESSAGE_TYPES) continue
                // One MMS that fails to build is skipped; the rest of the page still loads.
                val item = runCatching { RelioMms.item(b, mmsSource, own) }.getOrNull() ?: continue
                out += MessageFold.mms(item)
            }
        }
        return out to scanned
    }

    fun partBytes(part: Long, max: Int): ByteArray? {
        PhoneDemo.active?.let {
            return it.picture(part)
        }
        val b = mmsSource.partBytes(0, part, max) ?: return null
        // Parts larger than asked for are refused.
        return b.takeIf { it.size <= max }
    }

    /** The thread a number belongs to, creating it if this is its first message. */
    fun threadFor(address: String): Long = PhoneDemo.active?.thread(address)
        ?: runCatching { Telephony.Threads.getOrCreateThreadId(app, address) }.getOrDefault(0L)

    /** The thread a number already has, without creating one. */
    fun existingThread(address: String): Long {
        PhoneDemo.active?.let { return it.thread(address) }
        val key = AddressKeys.threadKey(address)
        // An address with an empty key would match every keyless row, so it gets 0 instead.
        if (key.isEmpty()) return 0L
        // Looked up among the newest texts.
        return rows(null, null, "date DESC", FOLD_ROWS)
            .firstOrNull { AddressKeys.threadKey(it.address) == key }?.thread ?: 0L
    }

    /** Full text search across the texts, newest first, at most `limit` rows. */
    fun search(query: String, limit: Int = 100): List<Msg> {
        val q = query.trim()
        PhoneDemo.active?.let {
            if (q.length < 2) return emptyList()
            // The demo has no table, so its messages are searched in memory.
            val n = AddressKeys.fold(q)
            return it.conversations().flatMap { c -> it.messages(c.thread) }
                .filter { m -> AddressKeys.fold(m.body).contains(n) }
                .sortedByDescending { it.date }.take(limit)
        }
        // Typed text only ever reaches SQL as a bound argument.
        if (q.length < 2 || !canRead()) return emptyList()
        // The query as typed, and with Persian and Arabic yeh and kaf swapped both ways.
        val variants = setOf(q, q.replace('ی', 'ي').replace('ک', 'ك'),
            q.replace('ي', 'ی').replace('ك', 'ک'))
        @Suppress("SqlResolve")
        val lit = variants.joinToString(" OR ") { "body LIKE ? ESCAPE '\\'" }
        val args = variants.map { v ->
            "%" + v.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        }.toTypedArray()
        return rows("($lit) AND type != ${Telephony.Sms.MESSAGE_TYPE_DRAFT}", args,
            "date DESC", limit).map { m ->
                Msg(m.id, m.thread, m.address, m.body, m.date, m.type, m.read, m.sub,
                    m.status)
            }
    }

    // Marks a thread read in the system store and returns whether the store agreed. When
    // the write is refused and Relio doesn't hold the SMS role, WRITE_SMS is granted over
    // ADB and the write retried.
    fun markRead(thread: Long): Boolean {
        PhoneDemo.active?.let { s -> s.read(thread); changedNow(); return true }
        if (thread <= 0L) return true
        // The store isn't written when the thread has nothing unread.
        val ok = if (app.sms.unreadCount(thread) > 0) {
            val done = app.sms.markRead(thread, Long.MAX_VALUE)
            val recovered =
                if (done <= 0 && !SmsRole.held(app)) {
                    grantWrite(); app.sms.markRead(thread, Long.MAX_VALUE)
                } else done
            readDone(recovered) { app.sms.unreadCount(thread) }
        } else true
        // MMS the same way, when there is an MMS row left to touch.
        val mms = unreadMms(thread)
        // When MMS can't be read or nothing is unread there, the SMS result stands alone.
        if (mms.isNullOrEmpty()) return ok
        val done = mmsSource.markRead(mms)
        val recovered =
            if (done <= 0 && !SmsRole.held(app)) { grantWrite(); mmsSource.markRead(mms) } else done
        // An unreadable MMS table counts as -1 left, so it is done only when the write changed
        // rows.
        return ok && readDone(recovered) { unreadMms(thread)?.size ?: -1 }
    }

    // Unread incoming MMS ids of a thread, or null when the provider can't be read.
    private fun unreadMms(thread: Long): List<Long>? = runCatching {
        app.contentResolver.query(Uri.parse("content://mms"), arrayOf("_id"),
            "thread_id = ? AND read = 0 AND msg_box = 1",
            arrayOf("$thread"), null)?.use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        }
    }.getOrNull()

    // At most once every ten minutes, and only when ADB is paired.
    private fun grantWrite() {
        val now = SystemClock.elapsedRealtime()
        val last = lastGrant.get()
        // && binds tighter than ||, so this returns when the last grant is under ten minutes old,
        // or when another caller claimed the slot first through the compare-and-set. The slot is
        // claimed before the pairing check, so an unpaired device also waits ten minutes before
        // checking again.
        if (last != 0L && now - last < 600_000 || !lastGrant.compareAndSet(last, now)) return
        if (!app.prefs.getBoolean("adb_paired", false)) return
        val out = runCatching { Adb.allowSmsWrite(app) }.getOrNull()
        Log.i(TAG, "read flag refused, granting WRITE_SMS: ${out?.trim()}")
    }

    companion object {
        private const val TAG = "RelioPhone"
        const val FOLD_ROWS = 4000

        // Done when the write changed rows or nothing unread is left.
        internal fun readDone(rows: Int, left: () -> Int): Boolean = rows > 0 || left() == 0

        @Volatile private var instance: MessageSource? = null
        /**
         * The volatile field with a second check under the lock builds one instance even on racing
         * calls. The application context is kept, never an activity.
         */
        fun get(ctx: Context): MessageSource = instance ?: synchronized(this) {
            instance ?: MessageSource(ctx.applicationContext as TetherApp).also { instance = it }
        }
    }
}
