package app.tether.data

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.util.Base64
import app.tether.core.Contact
import app.tether.core.Phone
import app.tether.link.TestGuards
import android.provider.ContactsContract.CommonDataKinds.Phone as PhoneKind

/** The phone's contacts in Android's contacts provider, as contacts.batch and contact.* carry them. */
class ContactsRepo(private val ctx: Context) {

    private val types = mapOf(
        PhoneKind.TYPE_MOBILE to "mobile", PhoneKind.TYPE_HOME to "home", PhoneKind.TYPE_WORK to "work",
        PhoneKind.TYPE_MAIN to "main", PhoneKind.TYPE_FAX_WORK to "fax", PhoneKind.TYPE_PAGER to "pager",
        PhoneKind.TYPE_OTHER to "other",
    )

    private fun typeName(t: Int) = types[t] ?: "other"
    private fun typeOf(name: String) = types.entries.firstOrNull { it.value == name }?.key ?: PhoneKind.TYPE_OTHER

    /** contacts.batch: every contact with a phone or an e-mail; with [photos], each thumbnail as base64. */
    fun all(photos: Boolean): List<Contact> {
        class Acc(val name: String, val starred: Boolean) {
            val phones = ArrayList<Phone>(); val emails = ArrayList<String>()
        }
        val byId = LinkedHashMap<Long, Acc>()
        ctx.contentResolver.query(Data.CONTENT_URI,
            arrayOf(Data.CONTACT_ID, Data.DISPLAY_NAME, Data.STARRED, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3),
            "${Data.MIMETYPE} IN (?, ?)", arrayOf(PhoneKind.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE),
            "${Data.DISPLAY_NAME} ASC")?.use { c ->
            while (c.moveToNext()) {
                val value = c.getString(4)?.takeIf { it.isNotBlank() } ?: continue
                val acc = byId.getOrPut(c.getLong(0)) { Acc(c.getString(1).orEmpty(), c.getInt(2) != 0) }
                if (c.getString(3) == Email.CONTENT_ITEM_TYPE) acc.emails += value
                else acc.phones += Phone(value, typeName(c.getInt(5)), c.getString(6)?.takeIf { it.isNotBlank() })
            }
        }
        return byId.map { (id, a) -> Contact(id, a.name, a.phones, a.emails, if (photos) photo(id) else null, a.starred) }
    }

    private fun photo(id: Long): String? = runCatching {
        Contacts.openContactPhotoInputStream(ctx.contentResolver, Contacts.CONTENT_URI.buildUpon()
            .appendPath(id.toString()).build(), false)?.use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
    }.getOrNull()

    private fun rows(raw: Long?, name: String, phones: List<Phone>, emails: List<String>): List<ContentProviderOperation> {
        fun data(mime: String) = ContentProviderOperation.newInsert(Data.CONTENT_URI).apply {
            if (raw == null) withValueBackReference(Data.RAW_CONTACT_ID, 0) else withValue(Data.RAW_CONTACT_ID, raw)
        }.withValue(Data.MIMETYPE, mime)
        return listOf(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build()) +
            phones.map {
                data(PhoneKind.CONTENT_ITEM_TYPE).withValue(PhoneKind.NUMBER, it.n).withValue(PhoneKind.TYPE, typeOf(it.type))
                    .withValue(PhoneKind.LABEL, it.label?.takeIf { l -> l.isNotBlank() }).build()
            } +
            emails.map { data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, it).withValue(Email.TYPE, Email.TYPE_OTHER).build() }
    }

    /** contact.add: a new contact on the phone (no account); its contact id. */
    fun add(name: String, phones: List<Phone>, emails: List<String>): Long {
        val ops = listOf(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build()) +
            rows(null, name, phones, emails)
        val raw = ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(ops))[0].uri!!.lastPathSegment!!.toLong()
        return ctx.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts.CONTACT_ID),
            "${RawContacts._ID} = ?", arrayOf(raw.toString()), null)?.use { c ->
            if (c.moveToFirst()) c.getLong(0) else null
        } ?: raw
    }

    private fun rawOf(id: Long): Long? = ctx.contentResolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID),
        "${RawContacts.CONTACT_ID} = ? AND ${RawContacts.DELETED} = 0", arrayOf(id.toString()), "${RawContacts._ID} ASC")
        ?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }

    /** contact.update: replaces the name, phones and e-mails of contact [id]; null when done, else why not. */
    fun update(id: Long, name: String, phones: List<Phone>, emails: List<String>): String? = try {
        val raw = rawOf(id)
        if (raw == null) "not found" else {
            val clear = ContentProviderOperation.newDelete(Data.CONTENT_URI)
                .withSelection("${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} IN (?, ?, ?)", arrayOf(raw.toString(),
                    StructuredName.CONTENT_ITEM_TYPE, PhoneKind.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE)).build()
            ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(listOf(clear) + rows(raw, name, phones, emails)))
            null
        }
    } catch (e: Exception) {
        e.message ?: e.javaClass.simpleName
    }

    fun isStarred(id: Long): Boolean = ctx.contentResolver.query(Contacts.CONTENT_URI, arrayOf(Contacts.STARRED),
        "${Contacts._ID} = ?", arrayOf(id.toString()), null)?.use { c -> c.moveToFirst() && c.getInt(0) != 0 } ?: false

    /** contact.star: whether the contact's star changed. */
    fun setStarred(id: Long, on: Boolean): Boolean = isStarred(id) != on &&
        ctx.contentResolver.update(Contacts.CONTENT_URI, ContentValues().apply { put(Contacts.STARRED, if (on) 1 else 0) },
            "${Contacts._ID} = ?", arrayOf(id.toString())) > 0

    /** DebugReceiver test_contact_delete: deletes contact [id] when all its phones are test numbers. */
    fun deleteTestContact(id: Long): String {
        val mine = all(false).firstOrNull { it.id == id }
        if (mine == null || mine.phones.isEmpty() || mine.phones.any { !TestGuards.isTestNumber(it.n) }) {
            return "refused: test contacts only"
        }
        val n = ctx.contentResolver.delete(RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
            "${RawContacts.CONTACT_ID} = ?", arrayOf(id.toString()))
        return "deleted=$n"
    }

    /** sync "contacts": changes whenever a contact is added, changed or removed. */
    fun version(): String = ctx.contentResolver.query(Contacts.CONTENT_URI,
        arrayOf(Contacts._ID, Contacts.CONTACT_LAST_UPDATED_TIMESTAMP), null, null, null)?.use { c ->
        var newest = 0L
        while (c.moveToNext()) newest = maxOf(newest, c.getLong(1))
        "${c.count}-$newest"
    } ?: ""
}
