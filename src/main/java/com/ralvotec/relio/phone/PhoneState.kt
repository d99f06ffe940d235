package com.ralvotec.relio.phone

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.tether.TetherApp
import com.ralvotec.relio.RecordItem
import com.ralvotec.relio.RecordsBook
import com.ralvotec.relio.RecordsDatabase
import com.ralvotec.relio.RecordsRules
import com.ralvotec.relio.RelioRecords
import org.json.JSONArray
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

// The phone's local settings, and the single writer to them.
//
// This object owns the shape of every setting (what a `hidden_threads` row
// means, when a pin is full, that hiding clears the draft and unmarks the
// conversation); the rows themselves live in [RecordsDatabase] tables and are
// written through `RecordsBook.import_`.
//
// Reads never throw: a failed decode falls back to the empty value, so a bad
// row can't blank a screen. Writes report their outcome, so a caller can tell
// the difference between "accepted" and "rejected".
//
// The live conversation maps (drafts / marked-unread) are not here — they
// live in [PhoneStore], which reports its own changes.
class PhoneState private constructor(
    private val app: TetherApp,
    /** Non-null while a demo is active; its rows then stay in the demo's own database. */
    private val demo: PhoneDemo?,
) {
    // One write door: the demo routes its rows into its own database, the live
    // build goes through the shared records book.
    private val book: RecordsBook

    // Where this build's settings rows are read from. One resolver, so every
    // reader sees the demo's tables when there is a demo and the live ones when
    // there is not — never a mix.
    private val rowsOf: (String) -> Map<String, String>

    init {
        if (demo == null) {
            val records = RelioRecords.get(app)
            book = records.book
            rowsOf = records::rows
            records.changeListeners.add { changed() }
        } else {
            val db = demo.db
            book = RecordsBook(RecordsDatabase(db)).also { it.onChanged = { changed() } }
            rowsOf = { t -> RecordsDatabase.liveRows(db, t) }
        }
        // The draft / mark store reports its own changes, so the same listener
        // set sees them.
        store.addListener { changed() }
    }

    /** The live conversation maps — drafts, marked-unread. */
    val store get() = PhoneStore.get(app)

    fun addListener(l: () -> Unit) {
        listeners.add(l)
    }

    fun removeListener(l: () -> Unit) {
        listeners.remove(l)
    }

    // ── Reads ──

    /** The pin list, in pin order. Empty if unset or mangled — never a throw. */
    fun pins(): List<String> =
        runCatching {
            val arr = book.current("pins", "", "all")?.v as? JSONArray ?: return@runCatching emptyList()
            List(arr.length()) { arr.getString(it) }
        }.getOrDefault(emptyList())

    /** thread-key → hidden-at (ms). */
    fun hiddenThreads(): Map<String, Long> =
        runCatching {
            // Rows whose value is not a whole number are dropped, not the whole map.
            rowsOf("hidden_threads").mapNotNull { (k, v) -> v.toLongOrNull()?.let { k to it } }.toMap()
        }.getOrDefault(emptyMap())

    /** Ids of the calls hidden from the log. */
    fun hiddenCalls(): Set<Long> =
        runCatching {
            // Keys that do not parse as a number are skipped.
            rowsOf("hidden_calls").keys.mapNotNull { it.toLongOrNull() }.toSet()
        }.getOrDefault(emptySet())

    // ── Calls ──

    /** Newest seen call id. When no row exists yet, the live build seeds it
     *  from the newest call in the log and stores it; a demo starts at 0. */
    fun seenThrough(): Long =
        runCatching {
            // When nothing is stored, only a positive id is saved. A 0 (a demo, or an empty log)
            // is returned without writing, so the next call seeds again.
            RecordsRules.long(book.current("seen_through", "", "calls")?.v)
                ?: (if (demo != null) 0L else CallSource.get(app).newestId()).also { if (it > 0) put("seen_through", "calls", it) }
        }.getOrDefault(0L)

    /** A demo answers from its own in-memory set and never touches the lists. */
    fun muted(): Set<Long> {
        // The demo's set is copied, so the caller's set does not change when the demo's does.
        demo?.let { return it.muted.toSet() }
        return runCatching { app.lists.muted().toSet() }.getOrDefault(emptySet())
    }

    /** Everything a conversation list needs to mark its threads, read in one pass. */
    fun marks(): ThreadMarks {
        val pinned = pins()
        val hidden = hiddenThreads()
        val mutedThreads = muted()
        // Each source is read on its own, so one failure empties only its own field.
        val unread = runCatching { store.markedUnread() }.getOrDefault(emptySet())
        val drafts = runCatching { store.drafts().mapValues { it.value.second } }.getOrDefault(emptyMap())
        return ThreadMarks(pinned, hidden, mutedThreads, unread, drafts)
    }

    // ── Writes ──

    /** Returns false when the pin list can't take the change. */
    fun setPinned(address: String, on: Boolean): Boolean {
        // A null from togglePin means the list refused the change, and nothing is written.
        val next = Conversations.togglePin(pins(), AddressKeys.pinKey(address), on, 9) ?: return false
        return put("pins", "all", JSONArray(next))
    }

    /**
     * Soft delete. Also clears the draft and unmarks the conversation, so it
     * comes back clean when recovered.
     */
    fun hideConversation(address: String, newest: Long): Boolean {
        val tk = AddressKeys.threadKey(address)
        // Validate the key the way the write will.
        if (!RecordsRules.validKey("hidden_threads", tk)) return false
        store.setDraft(address, null)
        store.setMarkedUnread(tk, false)
        return put("hidden_threads", tk, Conversations.hideAt(System.currentTimeMillis(), newest))
    }

    fun recoverConversation(address: String): Boolean =
        put("hidden_threads", AddressKeys.threadKey(address), null)

    /**
     * Each id is written on its own. The result counts the writes accepted, which can be fewer
     * than the ids given.
     */
    fun hideCalls(ids: List<Long>): Int =
        ids.count { put("hidden_calls", it.toString(), System.currentTimeMillis()) }

    fun recoverCalls(ids: List<Long>): Int =
        ids.count { put("hidden_calls", it.toString(), null) }

    fun markCallsSeen(top: Long) {
        // Only ever moves forward; an older or equal id is ignored.
        if (top > seenThrough()) put("seen_through", "calls", top)
    }

    fun setMuted(thread: Long, on: Boolean) {
        // Only a real thread id can be muted; refusing it here keeps every
        // caller safe.
        if (thread <= 0) return
        demo?.let {
            if (on) it.muted.add(thread) else it.muted.remove(thread)
            changed() // a demo has no hub to deliver the fan-out, so it reports here
            return
        }
        runCatching { app.lists.setMuted(thread, on) }
        runCatching { app.hub.listsChanged() }
        changed()
    }

    /** Returns the backend that took the change, so the caller can say which one
     *  it used, or "error". */
    fun setBlocked(number: String, on: Boolean): String {
        // A demo only keeps the block in its own in-memory list.
        demo?.let {
            // The demo's blocked list is read and written under its own lock, since isBlocked and
            // setBlocked may run on different threads.
            synchronized(it.blocked) {
                // Entries that match under AddressKeys.same are removed first, so another spelling
                // of the same number never leaves a duplicate.
                it.blocked.removeAll { b -> AddressKeys.same(b, number) }
                if (on) it.blocked.add(number)
            }
            changed()
            return "tether"
        }
        // A throwing backend reports "error", but listeners are still notified.
        val backend = runCatching { app.lists.setBlocked(number, on) }.getOrDefault("error")
        runCatching { app.hub.listsChanged() }
        changed()
        return backend
    }

    fun isBlocked(number: String): Boolean =
        demo?.let { d -> synchronized(d.blocked) { d.blocked.any { AddressKeys.same(it, number) } } }
            ?: runCatching { app.lists.isBlocked(number) }.getOrDefault(false)

    /** Whether [isBlocked] will actually be enforced: true when this app is the
     *  dialer or the system block list is available. A blocked list can be
     *  non-empty while nothing enforces it. */
    fun blockEnforced(): Boolean {
        demo?.let { return true } // a demo has no dialer; it stores, never places
        val dialer = runCatching { app.sims.isDialer() }.getOrDefault(false)
        return dialer || runCatching { app.lists.systemAvailable() }.getOrDefault(false)
    }

    /** Timestamp for a new row: now, but always after the row it replaces. */
    private fun at(tbl: String, key: String): Long {
        val now = System.currentTimeMillis()
        val last = runCatching { book.current(tbl, "", key)?.at }.getOrNull()
        // Ties and a clock that stepped back still give a newer stamp. With a stored stamp of 1000
        // and a clock at 900 (or 1000), the new row gets 1001.
        return max(now, (last ?: 0L) + 1L)
    }

    private fun put(tbl: String, key: String, v: Any?): Boolean =
        runCatching { book.import_("", RecordItem(tbl, key, v, at(tbl, key))) }.getOrDefault(false)

    companion object {
        @Volatile private var instance: PhoneState? = null

        // The listeners belong to the companion, not an instance, so the live state and any demo
        // state share one set. Copy-on-write lets a listener add or remove itself while the loop
        // runs.
        private val listeners = CopyOnWriteArrayList<() -> Unit>()
        private val main = Handler(Looper.getMainLooper())

        /** COALESCING: a storm of changes is ONE notification, delivered on the
         *  next pass of the main thread. */
        private val changed = Runnable {
            // Each listener runs in its own runCatching, so one that throws does not keep the rest
            // from hearing the change.
            for (l in listeners) runCatching { l() }
        }

        fun changed() {
            // Removing before posting coalesces a burst of calls made before the main thread runs
            // into one pending run of the listeners.
            main.removeCallbacks(changed)
            main.post(changed)
        }

        fun get(ctx: Context): PhoneState {
            val app = ctx.applicationContext as TetherApp
            // A demo serves its own tables; the live build serves this device's.
            // Resolved per call, so a screen can never observe half of each.
            val demo = PhoneDemo.active
            if (demo != null) {
                // Each demo keeps its own instance on itself, checked again under the demo's lock,
                // so concurrent first calls build only one.
                return demo.state ?: synchronized(demo) { demo.state ?: PhoneState(app, demo).also { demo.state = it } }
            }
            // The live instance is checked again under the lock; the volatile field makes a
            // published instance visible to other threads.
            return instance ?: synchronized(this) { instance ?: PhoneState(app, null).also { instance = it } }
        }

        // Off-main-thread work shares one pool of 3 daemon workers.
        val io: ExecutorService =
            Executors.newFixedThreadPool(3) { r ->
                Thread(r, "relio-phone").apply { isDaemon = true }
            }

        /**
         * Run [work] off the main thread and deliver the result ON it.
         * A failure is logged by type and [done] is not called.
         */
        fun <T> load(work: () -> T, done: (T) -> Unit) {
            io.execute {
                // A failure is captured here and both outcomes are handed to the main thread.
                // [done] only ever runs there.
                val result = runCatching(work)
                main.post {
                    result.onSuccess(done)
                    result.exceptionOrNull()?.let { Log.w("RelioPhone", "load failed: ${it.javaClass.simpleName}") }
                }
            }
        }

        /** Fire-and-forget off-main work. Failures are logged by type, never by
         *  body — they can carry a number or a message. */
        fun run(work: () -> Unit) {
            io.execute { runCatching(work).onFailure { Log.w("RelioPhone", "task failed: ${it.javaClass.simpleName}") } }
        }
    }
}
