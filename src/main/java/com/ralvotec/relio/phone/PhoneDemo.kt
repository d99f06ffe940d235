package com.ralvotec.relio.phone

import android.database.sqlite.SQLiteDatabase
import java.util.Collections

/**
 * Demo seam that supplies sample content to the phone surfaces.
 * [active] is set by a demo implementation and is null otherwise.
 */
public abstract class PhoneDemo {

    public abstract val lines: List<SimLine>

    public abstract fun conversations(): List<Conversation>

    public abstract val book: ContactBook

    public abstract fun calls(): List<CallItem>

    public abstract fun messages(thread: Long): List<Msg>

    /** Thread id of the conversation with [address], or 0 if none. */
    public fun thread(address: String): Long =
        conversations().firstOrNull { AddressKeys.same(it.address, address) }?.thread ?: 0L

    public abstract fun sent(address: String, body: String, sub: Int?)

    public abstract fun read(thread: Long)

    public abstract fun picture(part: Long): ByteArray?

    public val muted: MutableSet<Long> = Collections.synchronizedSet(HashSet())

    /**
     * Reads and writes are synchronized individually, but iterating either set needs a manual
     * synchronized block on the set.
     */
    public val blocked: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** In-memory database for the demo. */
    public val db: SQLiteDatabase by lazy {
        // A null path makes the database in-memory, and lazy creates it on first access, so its
        // contents last only while it stays open.
        SQLiteDatabase.create(null)
    }

    @Volatile
    internal var store: PhoneStore? = null

    @Volatile
    internal var state: PhoneState? = null

    public companion object {
        /**
         * Volatile makes a demo set on one thread visible to readers on other threads.
         */
        @Volatile
        public var active: PhoneDemo? = null
    }
}
