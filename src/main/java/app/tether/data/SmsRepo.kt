package app.tether.data

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import app.tether.core.Sms

/**
 * The phone's texts in Android's SMS provider, and sending through SmsManager. Reads and writes
 * need READ_SMS, and writes the SMS role or the WRITE_SMS app-op; a refused write changes 0 rows.
 */
class SmsRepo(private val ctx: Context) {

    private val uri = Telephony.Sms.CONTENT_URI
    private val columns = arrayOf("_id", "thread_id", "address", "body", "date", "type", "read", "sub_id")

    private fun row(c: Cursor) = Sms(
        c.getLong(0), c.getLong(1), c.getString(2).orEmpty(), c.getString(3).orEmpty(),
        c.getLong(4), c.getInt(5), c.getInt(6) != 0,
        // A negative sub_id or Int.MAX_VALUE means no subscription.
        if (c.isNull(7)) null else c.getInt(7).takeIf { it >= 0 && it != Int.MAX_VALUE },
    )

    /** Texts matching [selection], in [order], at most [limit]. */
    fun query(selection: String?, args: Array<String>?, order: String, limit: Int): List<Sms> =
        ctx.contentResolver.query(uri, columns, selection, args, "$order LIMIT $limit")?.use { c ->
            buildList { while (c.moveToNext()) add(row(c)) }
        }.orEmpty()

    private fun ids(selection: String?, args: Array<String>?): List<Long> =
        ctx.contentResolver.query(uri, arrayOf("_id"), selection, args, "_id ASC")?.use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        }.orEmpty()

    /** sync, sms.batch, sms.new: texts after id [after], oldest first, drafts left out. */
    fun since(after: Long, limit: Int): List<Sms> =
        query("_id > ? AND type != ${Telephony.Sms.MESSAGE_TYPE_DRAFT}", arrayOf(after.toString()), "_id ASC", limit)

    /** sync.ids: the id of every text, drafts left out. */
    fun ids(): List<Long> = ids("type != ${Telephony.Sms.MESSAGE_TYPE_DRAFT}", null)

    /** sms.delete of a thread: the ids of its texts. */
    fun idsIn(thread: Long): List<Long> = ids("thread_id = ?", arrayOf(thread.toString()))

    private val unread = "thread_id = ? AND _id <= ? AND type = ${Telephony.Sms.MESSAGE_TYPE_INBOX} AND read = 0"

    /** Unread received texts of [thread] with ids up to [upTo]. */
    fun unreadCount(thread: Long, upTo: Long = Long.MAX_VALUE): Int =
        ctx.contentResolver.query(uri, arrayOf("_id"), unread, arrayOf(thread.toString(), upTo.toString()), null)
            ?.use { it.count } ?: 0

    /** sms.read: marks the received texts of [thread] with ids up to [upTo] read; rows changed. */
    fun markRead(thread: Long, upTo: Long): Int = runCatching {
        ctx.contentResolver.update(uri, ContentValues().apply { put("read", 1); put("seen", 1) },
            unread, arrayOf(thread.toString(), upTo.toString()))
    }.getOrDefault(0)

    /** sms.unread: marks the newest received text of [thread] unread; rows changed. */
    fun markUnread(thread: Long): Int = runCatching {
        val newest = query("thread_id = ? AND type = ${Telephony.Sms.MESSAGE_TYPE_INBOX}",
            arrayOf(thread.toString()), "_id DESC", 1).firstOrNull() ?: return 0
        ctx.contentResolver.update(Uri.withAppendedPath(uri, newest.id.toString()),
            ContentValues().apply { put("read", 0) }, null, null)
    }.getOrDefault(0)

    /** sms.delete: deletes the texts [ids]; the ids that are gone afterwards. */
    fun delete(ids: List<Long>): List<Long> {
        val chunks = ids.chunked(200).map { "_id IN (${it.joinToString(",") { "?" }})" to it.map(Long::toString).toTypedArray() }
        for ((sel, args) in chunks) runCatching { ctx.contentResolver.delete(uri, sel, args) }
        val left = chunks.flatMap { (sel, args) -> ids(sel, args) }.toSet()
        return ids.filter { it !in left }
    }

    /** DebugReceiver test_sms: files a text from or to [num] in box [box] (1 received, 2 sent); its id, or -1. */
    fun insertTest(num: String, body: String, box: Int): Long = runCatching {
        ctx.contentResolver.insert(uri, ContentValues().apply {
            put("address", num); put("body", body); put("type", box)
            put("date", System.currentTimeMillis())
            put("read", if (box == Telephony.Sms.MESSAGE_TYPE_INBOX) 0 else 1); put("seen", 0)
        })?.lastPathSegment?.toLongOrNull()
    }.getOrNull() ?: -1L

    private fun manager(sub: Int?): SmsManager {
        @Suppress("DEPRECATION")
        val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ctx.getSystemService(SmsManager::class.java)
            ?: SmsManager.getDefault() else SmsManager.getDefault()
        return if (sub == null || sub < 0) base
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) base.createForSubscriptionId(sub)
        else @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(sub)
    }

    /** sms.send: how many parts [body] goes out in (for Outbox.beginLinkSend). */
    fun parts(body: String, sub: Int?): Int = manager(sub).divideMessage(body).size

    /**
     * sms.send: hands [body] to SmsManager for [to] on [sub] (null: Android's default). Every part's
     * sent and delivered callbacks reach SmsStatusReceiver as app.tether.SMS_sent / SMS_delivered
     * with req, part, count and, when given, the outbox token "relio_outbox". Null when handed
     * over, else why not.
     */
    fun send(to: String, body: String, sub: Int?, req: Int, outbox: String? = null): String? = try {
        val sms = manager(sub)
        val parts = sms.divideMessage(body)
        if (to.isBlank() || parts.isEmpty()) "empty"
        else {
            fun callback(kind: String, part: Int): PendingIntent {
                val intent = Intent("app.tether.SMS_$kind")
                    .setClassName(ctx, "app.tether.data.SmsStatusReceiver")
                    // The data keeps every part's callback its own PendingIntent.
                    .setData(Uri.fromParts("tether-sms", "$kind/$req/$part", null))
                    .putExtra("req", req).putExtra("part", part).putExtra("count", parts.size)
                if (outbox != null) intent.putExtra("relio_outbox", outbox)
                // Mutable, so Android can add the delivery report's pdu and the sent row's uri.
                val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or mutable)
            }
            sms.sendMultipartTextMessage(to, null, parts,
                ArrayList(parts.indices.map { callback("sent", it) }),
                ArrayList(parts.indices.map { callback("delivered", it) }))
            null
        }
    } catch (e: RuntimeException) {
        e.message ?: e.javaClass.simpleName
    }
}
