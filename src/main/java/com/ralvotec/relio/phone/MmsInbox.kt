package com.ralvotec.relio.phone

import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log
import app.tether.TetherApp
import com.ralvotec.relio.RelioDb
import com.ralvotec.relio.RelioMms
import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.EncodedStringValue
import com.google.android.mms.pdu_alt.NotificationInd
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.RetrieveConf
import java.io.File
import java.nio.charset.Charset

/**
 * Keeps MMS download offers in a table, asks the system to download each one, and writes the
 * downloaded message into the mms provider.
 */
object MmsInbox {

    private const val TAG = "RelioPhone"

    /** The download job's id. */
    const val JOB = 1296913153

    /** Suffix of the content provider authority the system writes downloads to. */
    const val AUTHORITY_SUFFIX = ".mms"

    private val lock = Any()
    @Volatile private var ready = false

    private fun db(ctx: Context): SQLiteDatabase {
        val db = RelioDb.get(ctx)
        // ready is set only after create returns, so a failed schema setup is tried again on the
        // next call.
        if (!ready) {
            // Schema creation runs once per process.
            RelioDb.create(db) {
                // One row per offered message, keyed by its job id.
                execSQL("CREATE TABLE IF NOT EXISTS relio_mms_jobs (id TEXT PRIMARY KEY, pdu BLOB NOT NULL," +
                    " location TEXT NOT NULL, sub INTEGER NOT NULL, state TEXT NOT NULL DEFAULT 'pending'," +
                    " row_uri TEXT, attempts INTEGER NOT NULL DEFAULT 0, retry_at INTEGER NOT NULL DEFAULT 0," +
                    " error TEXT, created INTEGER NOT NULL, store_failures INTEGER NOT NULL DEFAULT 0," +
                    " sender TEXT, told INTEGER NOT NULL DEFAULT 0)")
                // Older tables lack these columns; each is added only when it is missing.
                val have = RelioDb.columns(this, "relio_mms_jobs")
                listOf("store_failures INTEGER NOT NULL DEFAULT 0", "sender TEXT", "told INTEGER NOT NULL DEFAULT 0")
                    .forEach { col -> if (col.substringBefore(' ') !in have) execSQL("ALTER TABLE relio_mms_jobs ADD COLUMN $col") }
            }
            ready = true
        }
        return db
    }

    /** Where a downloaded pdu is kept until it is stored. */
    fun file(ctx: Context, id: String): File {
        // The id must be exactly 64 lowercase hex characters, so the file name holds no path
        // separator or dot and stays inside the mms directory; anything else throws
        // IllegalArgumentException.
        require(id.matches(Regex("[0-9a-f]{64}")))
        return File(File(ctx.filesDir, "mms").apply { mkdirs() }, "$id.pdu")
    }

    /** The content uri the system downloads a message to. */
    fun uri(ctx: Context, id: String): Uri = Uri.parse("content://${ctx.packageName}$AUTHORITY_SUFFIX/$id")

    /** Record an offered message and schedule its download. */
    fun notified(ctx: Context, pdu: ByteArray, sub: Int?) {
        if (pdu.size > MmsRules.MAX_NOTIFICATION) return  // a notification carries no content; anything this big is not one
        val n = runCatching { PduParser(pdu, true).parse() as? NotificationInd }.getOrNull() ?: return
        // ISO-8859-1 maps every byte to one character, so no byte of the location is lost or
        // replaced.
        val location = n.contentLocation?.let { String(it, Charsets.ISO_8859_1) } ?: return
        if (!MmsRules.validLocation(location)) return
        val subId = sub ?: -1
        // The same location on the same subscription always gives the same id, so a repeated offer
        // hits the existing row and INSERT OR IGNORE keeps its state and attempts.
        val id = MmsRules.jobId(location, subId)
        // The sender, kept for the notice posted when the download gives up.
        val from = n.from?.string?.let { RelioMms.clean(it) } ?: ""
        synchronized(lock) {
            val db = db(ctx)
            db.execSQL(
                "INSERT OR IGNORE INTO relio_mms_jobs(id, pdu, location, sub, created, sender) VALUES(?,?,?,?,?,?)",
                arrayOf(id, pdu, location, subId, System.currentTimeMillis(), from)
            )
            // A completed job offered again with a different pdu is wanted again.
            db.execSQL(
                "UPDATE relio_mms_jobs SET state = 'pending', pdu = ?, attempts = 0, retry_at = 0, told = 0, store_failures = 0 WHERE id = ? AND state = 'complete' AND pdu != ?",
                arrayOf(pdu, id, pdu)
            )
            // A job that had run out of attempts starts over when it is offered again.
            db.execSQL(
                "UPDATE relio_mms_jobs SET attempts = 0, retry_at = 0, told = 0 WHERE id = ? AND state != 'complete' AND attempts >= ?",
                arrayOf(id, MmsRules.MAX_ATTEMPTS)
            )
        }
        schedule(ctx, delayMs = 500)
    }

    /** Schedules the job when unfinished downloads with attempts left remain. */
    fun resume(ctx: Context) {
        val app = ctx.applicationContext
        if (!SmsRole.held(app)) return
        val pending = runCatching {
            db(app).rawQuery(
                "SELECT COUNT(*) FROM relio_mms_jobs WHERE state != 'complete' AND attempts < ?",
                arrayOf(MmsRules.MAX_ATTEMPTS.toString())
            ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        }.getOrDefault(0)
        if (pending > 0) schedule(app, delayMs = 5000)
    }

    /**
     * Every schedule uses the one JOB id, so a new call replaces the job still waiting. The job is
     * not persisted and does not survive a reboot, which is why resume schedules it again.
     */
    fun schedule(ctx: Context, delayMs: Long) {
        ctx.getSystemService(JobScheduler::class.java)?.runCatching {
            schedule(
                JobInfo.Builder(JOB, ComponentName(ctx, MmsDownloadJob::class.java))
                    // Runs once any network is up, or at the deadline.
                    .setMinimumLatency(delayMs)
                    .setOverrideDeadline(delayMs + 60_000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(false)
                    .build()
            )
        }?.onFailure { Log.w(TAG, "mms download not scheduled: ${it.javaClass.simpleName}") }
    }

    /** A manager bound to the given subscription, or the default one when sub is negative. */
    @Suppress("DEPRECATION")
    private fun manager(ctx: Context, sub: Int): SmsManager {
        val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ctx.getSystemService(SmsManager::class.java)!!
        else SmsManager.getDefault()
        // A negative sub, stored as -1 when none was given, selects the default manager.
        return if (sub >= 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) base.createForSubscriptionId(sub)
            else SmsManager.getSmsManagerForSubscriptionId(sub)
        else base
    }

    /**
     * Stores bodies already downloaded and starts the next download, one per call. Answers come
     * back through MmsDownloadResult.
     * Returns how long to wait before looking again, or null when there is nothing to wait for.
     */
    fun work(ctx: Context, now: Long = System.currentTimeMillis()): Long? {
        val app = ctx.applicationContext
        if (!SmsRole.held(app)) return null
        // Notices for exhausted jobs are collected here because they are posted outside the lock.
        val exhausted = ArrayList<Pair<String, Int>>()
        var wake: Long? = null
        synchronized(lock) {
            val db = db(app)
            // Read all rows first so the cursor is closed before the loop writes.
            val rows = ArrayList<Array<Any?>>()
            db.rawQuery(
                "SELECT id, location, sub, attempts, retry_at, store_failures, sender, told FROM relio_mms_jobs WHERE state != 'complete' ORDER BY created",
                null
            ).use { c -> while (c.moveToNext()) rows.add(arrayOf(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getLong(4), c.getInt(5), c.getString(6), c.getInt(7))) }
            for (r in rows) {
                val id = r[0] as String
                val location = r[1] as String
                val sub = r[2] as Int
                val attempts = r[3] as Int
                val retryAt = r[4] as Long
                val storeFailures = r[5] as Int
                val sender = r[6] as String?
                val told = r[7] as Int
                // wake keeps the smallest wait over the rows seen; rows due in 30 s and 10 s give
                // 10_000.
                if (retryAt > now) {
                    wake = minOf(wake ?: Long.MAX_VALUE, retryAt - now)
                    continue
                }
                // A body already downloaded is stored before anything is downloaded again.
                if (file(app, id).length() > 0) {
                    if (persistLocked(app, id)) continue
                    // Storing failed: try again in a minute, up to three times.
                    if (storeFailures + 1 < MmsRules.MAX_STORE_FAILURES) {
                        db.execSQL("UPDATE relio_mms_jobs SET store_failures = store_failures + 1, retry_at = ? WHERE id = ?", arrayOf(now + 60_000L, id))
                        wake = minOf(wake ?: Long.MAX_VALUE, 60_000L)
                        continue
                    }
                    // After three store failures the body is dropped and downloaded again.
                    runCatching { file(app, id).delete() }
                    // The counter is reset so a newly downloaded body gets three store tries
                    // again; the same pass then goes on to the attempts check and may start that
                    // download.
                    db.execSQL("UPDATE relio_mms_jobs SET store_failures = 0 WHERE id = ?", arrayOf(id))
                }
                // Out of attempts: the message is reported once.
                if (attempts >= MmsRules.MAX_ATTEMPTS) {
                    if (told == 0) {
                        exhausted.add((sender ?: "") to sub)
                        db.execSQL("UPDATE relio_mms_jobs SET told = 1 WHERE id = ?", arrayOf(id))
                    }
                    continue
                }
                // The result broadcast carries the job's uri so the answer can be matched to it.
                val result = Intent(app, MmsDownloadResult::class.java).setData(uri(app, id))
                // Counted before asking: an exception from these calls does not say whether a
                // download was started, so the attempt is spent and the next one booked already.
                db.execSQL("UPDATE relio_mms_jobs SET attempts = attempts + 1, retry_at = ? WHERE id = ?", arrayOf(now + MmsRules.DOWNLOAD_TIMEOUT_MS, id))
                try {
                    val manager = manager(app, sub)
                    // Request code 0 is shared, but each job's intent carries its own data uri, so
                    // each job gets its own PendingIntent. It is mutable so the system can add its
                    // result to the intent.
                    val pending = PendingIntent.getBroadcast(
                        app, 0, result,
                        PendingIntent.FLAG_UPDATE_CURRENT or
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    )
                    manager.downloadMultimediaMessage(app, location, uri(app, id), null, pending)
                    wake = minOf(wake ?: Long.MAX_VALUE, MmsRules.DOWNLOAD_TIMEOUT_MS)
                } catch (e: Throwable) {
                    // The attempt was already counted, so the delay is computed for attempts + 1.
                    wake = minOf(wake ?: Long.MAX_VALUE, MmsRules.retryDelay(attempts + 1))
                    db.execSQL("UPDATE relio_mms_jobs SET error = ?, retry_at = ? WHERE id = ?", arrayOf("download refused: ${e.javaClass.simpleName}", now + MmsRules.retryDelay(attempts + 1), id))
                }
                // Only one download is started per call, and rows after it are not looked at, so
                // their retry times do not count towards the returned wait.
                break
            }
        }
        // Notices are posted after the lock is released.
        for ((s, sub) in exhausted) MessageNotices.mmsNotDownloaded(app, s, sub.takeIf { it >= 0 })
        return wake
    }

    /** Start every unfinished offer again, now, and wait out none of the back-off. */
    fun downloadAgain(ctx: Context) {
        synchronized(lock) {
            // store_failures is not reset here, so a body already on disk keeps its count of store
            // tries.
            db(ctx).execSQL("UPDATE relio_mms_jobs SET attempts = 0, retry_at = 0, told = 0 WHERE state != 'complete'")
        }
        schedule(ctx, delayMs = 0)
    }

    /** The platform's answer to one download. A body is given to the provider before anything else. */
    fun answered(ctx: Context, id: String, ok: Boolean, code: Int) {
        synchronized(lock) {
            val db = db(ctx)
            // A successful download that fails to store keeps its body on disk; the next work pass
            // stores it before downloading again.
            if (ok && persistLocked(ctx, id)) return
            // An answer for an unknown id is ignored.
            val attempts = db.rawQuery("SELECT attempts FROM relio_mms_jobs WHERE id = ?", arrayOf(id))
                .use { c -> if (c.moveToFirst()) c.getInt(0) else null } ?: return
            db.execSQL(
                "UPDATE relio_mms_jobs SET error = ?, retry_at = ? WHERE id = ?",
                arrayOf(if (ok) "not stored" else "carrier download failed ($code)", System.currentTimeMillis() + MmsRules.retryDelay(attempts), id)
            )
            // A failed download leaves no usable body.
            if (!ok) runCatching { file(ctx, id).delete() }
        }
    }

    /** The stored text of an encoded value and its charset, or null when there is no value. */
    private fun textAndCharset(value: EncodedStringValue?) =
        value?.let { MmsRules.stored(it.textString) to it.characterSet }

    /**
     * Write the downloaded pdu's metadata and parts into the mms provider and post the notice.
     * Returns false when it did not complete; the body stays on disk for another try, and an
     * inserted message row is deleted again.
     */
    private fun persistLocked(ctx: Context, id: String): Boolean {
        val app = ctx.applicationContext as TetherApp
        val db = db(app)
        val (state, sub) = db.rawQuery("SELECT state, sub FROM relio_mms_jobs WHERE id = ?", arrayOf(id))
            .use { c -> if (c.moveToFirst()) c.getString(0) to c.getInt(1) else null } ?: return false
        // An already stored job only removes a leftover body and counts as success.
        if (state == "complete") { runCatching { file(app, id).delete() }; return true }
        // The inserted message row, removed again if anything after the insert fails.
        var uri: Uri? = null
        return runCatching {
            val pduFile = file(app, id)
            // An empty file or one over 20 MiB fails here, before it is read into memory.
            check(pduFile.length() in 1..MmsRules.MAX_MESSAGE) { "size ${pduFile.length()}" }
            val bytes = pduFile.readBytes()
            val r = PduParser(bytes, true).parse() as? RetrieveConf ?: error("not a message")
            // Our own numbers, so the thread is made of the other parties.
            val own = runCatching { app.sims.sims().mapNotNull { it.optString("number").takeIf { n -> n.isNotBlank() }?.let { n -> RelioMms.key(n) } }.toSet() }.getOrDefault(emptySet())
            val threadRecipients = MmsRules.thread(
                r.from?.string,
                r.to?.mapNotNull { it?.string } ?: emptyList(),
                r.cc?.mapNotNull { it?.string } ?: emptyList(),
                own
            ).ifEmpty { listOfNotNull(RelioMms.clean(r.from?.string)) }
            check(threadRecipients.isNotEmpty()) { "no sender" }
            val recipientSet = threadRecipients.toSet()
            val now = System.currentTimeMillis()
            // A message already in the inbox with the same message id is only marked complete.
            val msgId = r.messageId?.let { String(it, Charsets.ISO_8859_1) }
            if (msgId != null) {
                app.contentResolver.query(
                    Uri.parse("content://mms/inbox"), arrayOf("_id"), "m_id = ?", arrayOf(msgId), null
                )?.use { c ->
                    if (c.moveToFirst())
                        // execSQL returns Unit, so the block is turned into true to report the
                        // message as stored.
                        return@runCatching db.execSQL(
                            "UPDATE relio_mms_jobs SET state = 'complete', row_uri = ?, error = NULL WHERE id = ?",
                            arrayOf<Any>("content://mms/${c.getLong(0)}", id)
                        ).also { runCatching { pduFile.delete() } }.let { true }
                }
            }
            val values = ContentValues().apply {
                put(Telephony.Mms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(app, recipientSet))
                // The provider's date column is in seconds, while now is in milliseconds.
                put(Telephony.Mms.DATE, now / 1000)
                put(Telephony.Mms.DATE_SENT, r.date)
                put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX)
                put(Telephony.Mms.MESSAGE_TYPE, PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF)
                put(Telephony.Mms.MMS_VERSION, PduHeaders.CURRENT_MMS_VERSION)
                // When the pdu gives no content type, multipart/related is used.
                put(Telephony.Mms.CONTENT_TYPE, r.contentType?.let { String(it, Charsets.US_ASCII) } ?: "application/vnd.wap.multipart.related")
                put(Telephony.Mms.READ, 0)
                put(Telephony.Mms.SEEN, 0)
                if (sub >= 0) put(Telephony.Mms.SUBSCRIPTION_ID, sub)
                textAndCharset(r.subject)?.let { (s, cs) -> put(Telephony.Mms.SUBJECT, s); put(Telephony.Mms.SUBJECT_CHARSET, cs) }
                r.messageId?.let { put(Telephony.Mms.MESSAGE_ID, String(it, Charsets.ISO_8859_1)) }
                r.transactionId?.let { put(Telephony.Mms.TRANSACTION_ID, String(it, Charsets.ISO_8859_1)) }
                r.messageClass?.let { put(Telephony.Mms.MESSAGE_CLASS, String(it, Charsets.ISO_8859_1)) }
                put(Telephony.Mms.MESSAGE_SIZE, pduFile.length())
            }
            // A refused insert leaves nothing to delete.
            val inserted = app.contentResolver.insert(Uri.parse("content://mms/inbox"), values) ?: error("store refused")
            // Set right after the insert so the failure handler deletes the row if any later step
            // throws.
            uri = inserted
            persistAddress(app, inserted, r.from, PduHeaders.FROM)
            r.to?.forEach { persistAddress(app, inserted, it, PduHeaders.TO) }
            r.cc?.forEach { persistAddress(app, inserted, it, PduHeaders.CC) }
            val body = r.body
            for (i in 0 until (body?.partsNum ?: 0)) {
                val part = body!!.getPart(i)
                val type = part.contentType?.let { String(it, Charsets.US_ASCII) } ?: "application/octet-stream"
                // Text and SMIL parts go in the text column; other parts are written as data.
                val textual = type.startsWith("text/") || type == "application/smil"
                val cv = ContentValues().apply {
                    put(Telephony.Mms.Part.CONTENT_TYPE, type)
                    // The SMIL part is given sequence -1; other parts keep their index in the
                    // body.
                    put(Telephony.Mms.Part.SEQ, if (type == "application/smil") -1 else i)
                    // A charset of 0 stands for none given, so the column is left unset.
                    if (part.charset != 0) put(Telephony.Mms.Part.CHARSET, part.charset)
                    part.contentId?.let { put(Telephony.Mms.Part.CONTENT_ID, String(it, Charsets.ISO_8859_1)) }
                    part.contentLocation?.let { put(Telephony.Mms.Part.CONTENT_LOCATION, String(it, Charsets.ISO_8859_1)) }
                    part.name?.let { put(Telephony.Mms.Part.NAME, String(it, Charsets.ISO_8859_1)) }
                    part.filename?.let { put(Telephony.Mms.Part.FILENAME, String(it, Charsets.ISO_8859_1)) }
                    if (textual) {
                        val text = part.data?.let { raw ->
                            val name = runCatching { CharacterSets.getMimeName(part.charset) }.getOrNull() ?: "utf-8"
                            runCatching { String(raw, Charset.forName(name)) }.getOrElse { String(raw, Charsets.UTF_8) }
                        } ?: ""
                        put(Telephony.Mms.Part.TEXT, text)
                    }
                }
                val partUri = app.contentResolver.insert(inserted.buildUpon().appendPath("part").build(), cv)
                    // A refused part fails the whole message, whose row is then deleted.
                    ?: error("part refused")
                // Binary data is written through the part uri; if no stream is returned, the whole
                // message fails.
                if (!textual) part.data?.let { app.contentResolver.openOutputStream(partUri)?.use { o -> o.write(it) } ?: error("part not writable") }
            }
            db.execSQL("UPDATE relio_mms_jobs SET state = 'complete', row_uri = ?, error = NULL WHERE id = ?", arrayOf<Any>(inserted.toString(), id))
            runCatching { pduFile.delete() }
            // The thread id is read back from the stored row, and is 0 when it cannot be read.
            val threadId = runCatching { app.contentResolver.query(inserted, arrayOf("thread_id"), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getLong(0) else 0L } ?: 0L }.getOrDefault(0L)
            runCatching { MessageNotices.incoming(app, threadId, threadRecipients.first(), sub.takeIf { it >= 0 }) }
            true
        }.getOrElse { e ->
            uri?.let { u -> runCatching { app.contentResolver.delete(u, null, null) } }
            db.execSQL("UPDATE relio_mms_jobs SET error = ? WHERE id = ?", arrayOf<Any>("not stored: ${e.javaClass.simpleName}", id))
            Log.w(TAG, "mms not stored: ${e.javaClass.simpleName}")
            false
        }
    }

    private fun persistAddress(app: Context, msgUri: Uri, value: EncodedStringValue?, type: Int) {
        // A missing value writes no address row.
        val (s, cs) = textAndCharset(value) ?: return
        app.contentResolver.insert(
            msgUri.buildUpon().appendPath("addr").build(),
            ContentValues().apply { put(Telephony.Mms.Addr.ADDRESS, s); put(Telephony.Mms.Addr.TYPE, type); put(Telephony.Mms.Addr.CHARSET, cs) }
        )
    }
}
