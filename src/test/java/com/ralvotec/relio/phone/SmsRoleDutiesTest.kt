package com.ralvotec.relio.phone

import android.provider.Telephony
import app.tether.data.StandInProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The store half of the SMS_DELIVER duty; the receiver and its notice wait for TetherApp. */
@RunWith(RobolectricTestRunner::class)
class SmsRoleDutiesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aReceivedTextIsStoredAndAReplaceTypeTextOverwritesItsOwnKind() {
        val sms = Robolectric.setupContentProvider(InboxStandIn::class.java, "sms")
        val text = IncomingSms("+15550001", "first", 1000, 0x41, true, "+15559999", null, replace = false)
        val sleeps = ArrayList<Long>()
        var refused = 2
        // The provider refuses twice; the duty waits and tries again.
        val row = SmsRoleDuties.keep({ if (refused-- > 0) null else SmsRoleDuties.store(app, text, 3, now = 5000) }, sleeps::add)!!
        assertEquals(listOf(400L, 1200L), sleeps)
        assertEquals(7L, SmsRoleDuties.thread(app, row))

        assertEquals(row, SmsRoleDuties.store(app, text.copy(body = "second", replace = true), 3, now = 6000))
        val other = SmsRoleDuties.store(app, text.copy(body = "other kind", protocol = 0x42, replace = true), null)
        assertNotEquals(row, other)

        sms.db.rawQuery("SELECT body, date, date_sent, read, seen, reply_path_present, service_center, sub_id FROM sms WHERE _id = ?",
            arrayOf(row.toString())).use { c ->
            c.moveToFirst()
            assertEquals(listOf("second", "6000", "1000", "0", "0", "1", "+15559999", "3"), (0..7).map { c.getString(it) })
        }
        assertEquals(2, sms.db.rawQuery("SELECT COUNT(*) FROM sms", null).use { it.moveToFirst(); it.getInt(0) })
    }
}

/** Telephony.Sms with the columns an arrival fills; content://sms/inbox writes and reads the one table. */
class InboxStandIn : StandInProvider("sms", listOf(
    "CREATE TABLE sms(_id INTEGER PRIMARY KEY, thread_id INTEGER DEFAULT 7, address TEXT, body TEXT, date INTEGER, " +
        "date_sent INTEGER, type INTEGER DEFAULT ${Telephony.Sms.MESSAGE_TYPE_INBOX}, read INTEGER, seen INTEGER, " +
        "protocol INTEGER, reply_path_present INTEGER, service_center TEXT, subject TEXT, sub_id INTEGER)"),
    reads = mapOf("inbox" to "sms"), writes = mapOf("inbox" to "sms"))
