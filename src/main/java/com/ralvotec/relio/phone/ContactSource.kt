/*
 * Reads the device's phone-number rows into a cached ContactBook and marks that cache dirty when
 * the contacts provider reports a change. load() returns the cached book unless it is dirty;
 * otherwise it re-queries under a lock. An active demo book takes the place of the cache
 * everywhere. Adding a listener also registers a single content observer. That observer only flags
 * the cache and calls the listeners on the main thread, so callers check stale() and call load()
 * themselves to refresh.
 */
package com.ralvotec.relio.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import java.util.concurrent.CopyOnWriteArrayList

class ContactSource private constructor(private val ctx: Context) {
    @Volatile private var book: ContactBook? = null
    /**
     * Starts true so the first load() reads; set by the observer and cleared only when a read
     * begins.
     */
    @Volatile private var dirty = true
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private var observer: ContentObserver? = null
    private val main = Handler(Looper.getMainLooper())

    fun canRead(): Boolean =
        PhoneDemo.active != null ||
            ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED

    fun cached(): ContactBook =
        PhoneDemo.active?.book ?: book ?: ContactBook.EMPTY

    // whether the in-memory book is missing or flagged out-of-date
    fun stale(): Boolean = PhoneDemo.active == null && (dirty || book == null)

    fun addListener(l: () -> Unit) {
        listeners += l
        observe()
    }

    fun removeListener(l: () -> Unit) {
        listeners -= l
    }

    /**
     * Registers at most one observer, and only once contacts are readable; a SecurityException
     * leaves observer null so a later call retries.
     */
    private fun observe() {
        if (observer != null || !canRead()) return
        val o = object : ContentObserver(main) {
            override fun onChange(selfChange: Boolean) {
                dirty = true
                // Each listener runs inside runCatching so one throwing callback doesn't stop the
                // rest.
                listeners.forEach { runCatching { it() } }
            }
        }
        try {
            ctx.contentResolver.registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, o)
            observer = o
        } catch (_: SecurityException) {}
    }

    @Synchronized
    fun load(): ContactBook {
        PhoneDemo.active?.let { return it.book }
        book?.takeIf { !dirty }?.let { return it }
        // The dirty flag is left untouched here, so a later load() after permission is granted
        // still reads.
        if (!canRead()) { book = ContactBook.EMPTY; return ContactBook.EMPTY }
        // Cleared before reading so a change arriving mid-read sets it again and the next load()
        // re-reads.
        dirty = false
        // On failure the previous book, or EMPTY, is kept and dirty goes back to true so the next
        // load() retries.
        val fresh = runCatching { read() }.getOrElse {
            dirty = true
            book ?: ContactBook.EMPTY
        }
        book = fresh
        observe()
        return fresh
    }

    private fun read(): ContactBook {
        val byId = linkedMapOf<Long, ContactRecord>()
        val proj = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.STARRED,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
        )
        ctx.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj, null, null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC")
            ?.use { cur ->
                while (cur.moveToNext()) {
                    // Rows with a null or blank number are dropped before any record is created,
                    // so every kept contact has at least one number, which the first() fallback
                    // below needs.
                    val num = cur.getString(5)?.takeIf { it.isNotBlank() } ?: continue
                    // Rows come sorted by display name and the linked map keeps first-seen order,
                    // so contacts stay in that order.
                    val rec = byId.getOrPut(cur.getLong(0)) {
                        ContactRecord(cur.getLong(0), cur.getString(1),
                            cur.getString(2) ?: "", cur.getInt(3) != 0,
                            cur.getString(4))
                    }
                    // skip numbers already listed for this contact, exactly or by match key
                    val key = AddressKeys.matchKey(num)
                    // An empty match key only de-duplicates on exact text, e.g. two distinct
                    // unkeyable strings are both kept.
                    if (rec.numbers.none { it.number == num ||
                            (key.isNotEmpty() && AddressKeys.matchKey(it.number) == key) })
                        rec.numbers += ContactNumber(num, cur.getInt(6), cur.getString(7))
                }
            }
        // A blank name falls back to the contact's first kept number.
        return ContactBook(byId.values.map { r ->
            ContactEntry(r.id, r.lookup, r.name.ifBlank { r.numbers.first().number },
                r.starred, r.photo, r.numbers)
        })
    }

    companion object {
        @Volatile private var instance: ContactSource? = null
        /**
         * Double-checked singleton that holds the application context, not the caller's.
         */
        fun get(ctx: Context): ContactSource = instance ?: synchronized(this) {
            instance ?: ContactSource(ctx.applicationContext).also { instance = it }
        }

        /**
         * Uses a lookup-key URI when a key exists, else CONTENT_URI with the id appended.
         */
        fun viewUri(e: ContactEntry): Uri =
            if (e.lookupKey != null) ContactsContract.Contacts.getLookupUri(e.id, e.lookupKey)
            else Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, e.id.toString())
    }
}
