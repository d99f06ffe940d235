package app.tether.data

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.CallLog
import java.io.File

/**
 * Stand-ins, for the tests only, for Android's system providers that Robolectric lacks (SMS, call
 * log, contacts, blocked numbers). Each keeps its rows in an in-memory SQLite database; a path
 * names the table ([reads] may name a view to read instead), a trailing number the row.
 */
open class StandInProvider(
    private val default: String, private val schema: List<String>,
    private val reads: Map<String, String> = emptyMap(), private val writes: Map<String, String> = emptyMap(),
) : ContentProvider() {
    val db: SQLiteDatabase by lazy { SQLiteDatabase.create(null).also { d -> schema.forEach(d::execSQL) } }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    private fun name(uri: Uri) = uri.pathSegments.firstOrNull { it.toLongOrNull() == null } ?: default
    private fun table(uri: Uri) = name(uri).let { writes[it] ?: it }
    /** The selection and its arguments, narrowed to the row that [uri] names. */
    private fun where(uri: Uri, sel: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return sel to args
        return ("_id = ?" + (sel?.let { " AND ($it)" } ?: "")) to arrayOf(id.toString(), *args.orEmpty())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val (sel, a) = where(uri, selection, args)
        return db.query(reads[name(uri)] ?: table(uri), projection, sel, a, null, null, order, uri.getQueryParameter("limit"))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values)
        prepare(table(uri), v)
        val id = db.insertOrThrow(table(uri), null, v)
        inserted(table(uri), id)
        return ContentUris.withAppendedId(uri, id)
    }

    protected open fun prepare(table: String, v: ContentValues) {}
    protected open fun inserted(table: String, id: Long) {}

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        where(uri, selection, args).let { (sel, a) -> db.update(table(uri), values, sel, a) }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        where(uri, selection, args).let { (sel, a) -> db.delete(table(uri), sel, a) }
}

/** Telephony.Sms: a thread per address, as the system's provider gives; content://sms/inbox files a received text. */
class SmsStandIn : StandInProvider("sms", listOf(
    "CREATE TABLE sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, " +
        "date_sent INTEGER, type INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub_id INTEGER, " +
        "status INTEGER DEFAULT -1, error_code INTEGER, protocol INTEGER, reply_path_present INTEGER, " +
        "service_center TEXT, subject TEXT)"),
    reads = mapOf("inbox" to "sms"), writes = mapOf("inbox" to "sms")) {
    override fun insert(uri: Uri, values: ContentValues?): Uri = super.insert(uri,
        ContentValues(values).apply { if (uri.pathSegments.firstOrNull() == "inbox") put("type", 1) })

    override fun prepare(table: String, v: ContentValues) {
        if (v.containsKey("thread_id")) return
        val known = db.rawQuery("SELECT thread_id FROM sms WHERE address = ?", arrayOf(v.getAsString("address")))
            .use { if (it.moveToFirst()) it.getLong(0) else null }
        v.put("thread_id", known ?: db.rawQuery("SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null)
            .use { it.moveToFirst(); it.getLong(0) })
    }
}

/** CallLog.Calls; a new call is told to the log's observers, as Android's provider does. */
class CallLogStandIn : StandInProvider("calls", listOf(
    "CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER, duration INTEGER, " +
        "type INTEGER, subscription_id TEXT, new INTEGER, numbertype INTEGER, numberlabel TEXT)")) {
    override fun inserted(table: String, id: Long) = context!!.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
}

/** ContactsContract: one contact per raw contact, with the Data and Contacts views the app reads. */
class ContactsStandIn : StandInProvider("contacts", listOf(
    "CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, contact_id INTEGER, deleted INTEGER DEFAULT 0, " +
        "starred INTEGER DEFAULT 0, account_type TEXT, account_name TEXT, contact_last_updated_timestamp INTEGER)",
    "CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)",
    "CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, r.starred AS starred, " +
        "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND " +
        "n.mimetype = 'vnd.android.cursor.item/name') AS display_name " +
        "FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0",
    "CREATE VIEW contacts_view AS SELECT _id, starred, contact_last_updated_timestamp FROM raw_contacts WHERE deleted = 0"),
    reads = mapOf("data" to "data_view", "contacts" to "contacts_view"), writes = mapOf("contacts" to "raw_contacts")) {
    override fun inserted(table: String, id: Long) {
        if (table == "raw_contacts") db.execSQL("UPDATE raw_contacts SET contact_id = _id, " +
            "contact_last_updated_timestamp = ? WHERE _id = ?", arrayOf<Any>(System.currentTimeMillis(), id))
    }
}

/** BlockedNumberContract, for an app that may use it (the dialer or SMS role). */
class BlockedStandIn : StandInProvider("blocked", listOf(
    "CREATE TABLE blocked(_id INTEGER PRIMARY KEY, original_number TEXT, e164_number TEXT)")) {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = Bundle().apply {
        when (method) {
            "can_current_user_block_numbers" -> putBoolean("can_block", true)
            "is_blocked" -> putBoolean("blocked", db.rawQuery("SELECT 1 FROM blocked WHERE original_number = ?",
                arrayOf(arg)).use { it.moveToFirst() })
            "unblock" -> putInt("num_deleted", db.delete("blocked", "original_number = ?", arrayOf(arg)))
        }
    }
}

/**
 * Telephony.Mms: messages (content://mms, /inbox, /<id>), their parts (/<id>/part, whose data is
 * read and written through /part/<id>) and addresses (/<id>/addr); and mms-sms's thread ids.
 */
class MmsStandIn : ContentProvider() {
    val db: SQLiteDatabase by lazy { SQLiteDatabase.create(null).also { d -> listOf(
        "CREATE TABLE pdu(_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER, msg_box INTEGER, " +
            "read INTEGER, seen INTEGER, m_type INTEGER, v INTEGER, ct_t TEXT, sub TEXT, sub_cs INTEGER, sub_id INTEGER, " +
            "m_id TEXT, tr_id TEXT, m_cls TEXT, m_size INTEGER)",
        "CREATE TABLE part(_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER, ct TEXT, chset INTEGER, cid TEXT, " +
            "cl TEXT, name TEXT, fn TEXT, text TEXT)",
        "CREATE TABLE addr(_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
        "CREATE TABLE threads(_id INTEGER PRIMARY KEY, recipients TEXT UNIQUE)").forEach(d::execSQL) } }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    /** The table [uri] names and the column and value that narrow it to one message or part. */
    private fun at(uri: Uri): Triple<String, String?, String?> {
        val s = uri.pathSegments
        return when {
            s.size == 2 && s[0] == "part" -> Triple("part", "_id", s[1])
            s.size == 2 && s[1] == "part" -> Triple("part", "mid", s[0])
            s.size == 2 && s[1] == "addr" -> Triple("addr", "msg_id", s[0])
            s.size == 1 && s[0].toLongOrNull() != null -> Triple("pdu", "_id", s[0])
            else -> Triple("pdu", null, null)
        }
    }

    private fun where(uri: Uri, sel: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val (_, column, value) = at(uri)
        if (column == null) return sel to args
        return ("$column = ?" + (sel?.let { " AND ($it)" } ?: "")) to arrayOf(value!!, *args.orEmpty())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        if (uri.authority == "mms-sms") {
            // Only threadID is served: the thread of a set of recipients, made on first use.
            val key = uri.getQueryParameters("recipient").sorted().joinToString(" ")
            require(uri.lastPathSegment == "threadID" && key.isNotEmpty()) { "not served: $uri" }
            db.execSQL("INSERT OR IGNORE INTO threads(recipients) VALUES(?)", arrayOf(key))
            return db.rawQuery("SELECT _id FROM threads WHERE recipients = ?", arrayOf(key))
        }
        val (sel, a) = where(uri, selection, args)
        return db.query(at(uri).first, projection, sel, a, null, null, order)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, column, value) = at(uri)
        val v = ContentValues(values).apply { column?.let { put(it, value) } }
        val id = db.insertOrThrow(table, null, v)
        return Uri.parse("content://mms/" + (if (table == "pdu") "" else "$table/") + id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        where(uri, selection, args).let { (sel, a) -> db.update(at(uri).first, values, sel, a) }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        where(uri, selection, args).let { (sel, a) -> db.delete(at(uri).first, sel, a) }

    /** A part's data, kept in a file of its own. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "mms-part-${uri.lastPathSegment}"), ParcelFileDescriptor.parseMode(mode))
}
