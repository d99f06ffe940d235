package app.tether.data

import android.content.ContentValues
import android.content.Context
import android.provider.CallLog.Calls
import app.tether.core.CallEntry

/** The phone's call history in Android's call log, as calls.batch and calls.delete carry it. */
class CallLogRepo(private val ctx: Context, private val sims: SimRepo) {

    /** calls.batch: entries after id [after], oldest first, at most [limit]. */
    fun since(after: Long, limit: Int): List<CallEntry> = ctx.contentResolver.query(
        Calls.CONTENT_URI.buildUpon().appendQueryParameter(Calls.LIMIT_PARAM_KEY, limit.toString()).build(),
        arrayOf(Calls._ID, Calls.NUMBER, Calls.CACHED_NAME, Calls.DATE, Calls.DURATION, Calls.TYPE, Calls.PHONE_ACCOUNT_ID),
        "${Calls._ID} > ?", arrayOf(after.toString()), "${Calls._ID} ASC")?.use { c ->
        buildList {
            while (c.moveToNext() && size < limit) add(CallEntry(c.getLong(0), c.getString(1).orEmpty(),
                c.getString(2)?.takeIf { it.isNotBlank() }, c.getLong(3), c.getInt(4), c.getInt(5),
                sims.subForAccountId(c.getString(6))))
        }
    }.orEmpty()

    /** calls.delete: deletes the entries [ids]; the ids that are gone afterwards. */
    fun delete(ids: List<Long>): List<Long> {
        val chunks = ids.chunked(200).map { "${Calls._ID} IN (${it.joinToString(",") { "?" }})" to it.map(Long::toString).toTypedArray() }
        for ((sel, args) in chunks) runCatching { ctx.contentResolver.delete(Calls.CONTENT_URI, sel, args) }
        val left = chunks.flatMap { (sel, args) ->
            ctx.contentResolver.query(Calls.CONTENT_URI, arrayOf(Calls._ID), sel, args, null)
                ?.use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }.orEmpty()
        }.toSet()
        return ids.filter { it !in left }
    }

    /** DebugReceiver test_call: a missed call from [num] now; its id, or -1. */
    fun insertTest(num: String): Long = runCatching {
        ctx.contentResolver.insert(Calls.CONTENT_URI, ContentValues().apply {
            put(Calls.NUMBER, num); put(Calls.TYPE, Calls.MISSED_TYPE); put(Calls.DATE, System.currentTimeMillis())
            put(Calls.DURATION, 0); put(Calls.NEW, 1)
        })?.lastPathSegment?.toLongOrNull()
    }.getOrNull() ?: -1L
}
