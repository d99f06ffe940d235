package app.tether.data

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.provider.BlockedNumberContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.SmsManager
import app.tether.core.Phone
import com.ralvotec.relio.phone.AddressKeys
import com.ralvotec.relio.phone.PhoneRig
import com.ralvotec.relio.phone.PhoneStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneDataTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun textsAreReadSinceAnIdAndMarkedReadUpToAnId() {
        Robolectric.setupContentProvider(SmsStandIn::class.java, "sms")
        val sms = SmsRepo(app)
        val first = sms.insertTest("+10000000001", "one", 1)
        val second = sms.insertTest("+10000000001", "two", 1)
        sms.insertTest("+10000000001", "draft", 3)
        val mine = sms.insertTest("+10000000001", "three", 2)
        val texts = sms.since(0, 10)
        assertEquals(listOf(first, second, mine), texts.map { it.id })
        assertEquals(listOf(false, false, true), texts.map { it.read })
        val thread = texts[0].thread
        assertEquals(listOf(thread), texts.map { it.thread }.distinct())
        assertEquals(listOf(second, mine), sms.since(first, 10).map { it.id })

        assertEquals(2, sms.unreadCount(thread))
        assertEquals(1, sms.markRead(thread, first))
        assertEquals(1, sms.unreadCount(thread))
        assertEquals(1, sms.markRead(thread, Long.MAX_VALUE))
        assertEquals(0, sms.unreadCount(thread))
        assertEquals(1, sms.markUnread(thread))
        assertEquals(1, sms.unreadCount(thread))

        assertEquals(listOf(first), sms.delete(listOf(first)))
        assertEquals(3, sms.idsIn(thread).size)
        assertEquals(listOf(second, mine), sms.ids())
    }

    @Test
    fun aSentTextGivesEveryPartItsOwnCallbacksForSmsStatusReceiver() {
        // The end-to-end path (SmsStatusReceiver → Hub.smsResult) waits for TetherApp and the Hub.
        assertNull(SmsRepo(app).send("+10000000001", "x".repeat(400), 1, 7, "tok"))
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1)).lastSentMultipartTextMessageParams
        assertEquals("+10000000001", sent.destinationAddress)
        val count = sent.parts.size
        assertTrue(count > 1)
        for ((kind, intents) in listOf("sent" to sent.sentIntents, "delivered" to sent.deliveryIntents)) {
            assertEquals(count, intents.size)
            intents.forEachIndexed { part, pi ->
                val shadow = shadowOf(pi)
                assertTrue(shadow.isBroadcast)
                assertTrue(shadow.flags and PendingIntent.FLAG_MUTABLE != 0)
                val i = shadow.savedIntent
                assertEquals("app.tether.SMS_$kind", i.action)
                assertEquals("app.tether.data.SmsStatusReceiver", i.component?.className)
                assertEquals(listOf(7, part, count, "tok"),
                    listOf(i.getIntExtra("req", 0), i.getIntExtra("part", -1), i.getIntExtra("count", 0), i.getStringExtra("relio_outbox")))
            }
        }
    }

    @Test
    fun aScheduledTextGoesOutAtItsAlarmAndItsSentResultReachesTheOutboxThroughSmsStatusReceiver() {
        val rig = PhoneRig()
        val app = rig.app
        app.scheduled.put(Scheduled("s1", "+15550166", "Call me", System.currentTimeMillis() - 1000, 1))
        shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation!!.send()
        val manager = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1))
        rig.until("the send") { manager.lastSentMultipartTextMessageParams != null }
        assertEquals(listOf("+15550166", "Call me"), manager.lastSentMultipartTextMessageParams.run { listOf(destinationAddress, parts.single()) })
        assertEquals(emptyList<Scheduled>(), app.scheduled.list())

        manager.lastSentMultipartTextMessageParams.sentIntents.single().send(app, Activity.RESULT_OK, null)
        val store = PhoneStore.get(app)
        rig.until("sent") { store.outboxFor(AddressKeys.threadKey("+15550166")).single().run { state == "sent" && providerId != null } }
        val filed = store.outboxFor(AddressKeys.threadKey("+15550166")).single().providerId
        rig.sms.db.rawQuery("SELECT body, type, sub_id FROM sms WHERE _id = $filed", null).use { c ->
            c.moveToFirst()
            assertEquals(listOf("Call me", "2", "1"), (0..2).map { c.getString(it) })
        }
    }

    @Test
    fun aContactIsAddedReadBackAndStarred() {
        Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        val contacts = ContactsRepo(app)
        val before = contacts.version()
        val id = contacts.add("Tether Test", listOf(Phone("+10000000006", "mobile"),
            Phone("+10000000007", "other", "Satellite")), listOf("test@example.com"))
        assertTrue(contacts.version() != before)
        val c = contacts.all(false).single { it.id == id }
        assertEquals("Tether Test", c.name)
        assertEquals(listOf(Phone("+10000000006", "mobile"), Phone("+10000000007", "other", "Satellite")),
            c.phones.sortedBy { it.n })
        assertEquals(listOf("test@example.com"), c.emails)

        assertFalse(contacts.isStarred(id))
        assertTrue(contacts.setStarred(id, true))
        assertTrue(contacts.isStarred(id))
        assertFalse(contacts.setStarred(id, true))
        assertTrue(contacts.all(false).single { it.id == id }.starred)
    }

    @Test
    fun anUpdateReplacesNameNumbersAndMailsAndOnlyTestContactsAreDeleted() {
        Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        val contacts = ContactsRepo(app)
        val id = contacts.add("Tether Test", listOf(Phone("+10000000007", "other", "Satellite")), emptyList())
        assertNull(contacts.update(id, "Edited", listOf(Phone("+10000000007", "home", ""),
            Phone("+10000000008", "work")), listOf("a@example.com")))
        val c = contacts.all(false).single { it.id == id }
        assertEquals("Edited", c.name)
        assertEquals(listOf(Phone("+10000000007", "home"), Phone("+10000000008", "work")), c.phones.sortedBy { it.n })
        assertEquals(listOf("a@example.com"), c.emails)
        assertEquals("not found", contacts.update(id + 100, "X", emptyList(), emptyList()))

        val other = contacts.add("Someone", listOf(Phone("+15550100", "mobile")), emptyList())
        assertEquals("refused: test contacts only", contacts.deleteTestContact(other))
        assertEquals("deleted=1", contacts.deleteTestContact(id))
        assertEquals(listOf(other), contacts.all(false).map { it.id })
    }

    @Test
    fun callLogEntriesAreReadSinceAnIdAndDeleted() {
        Robolectric.setupContentProvider(CallLogStandIn::class.java, CallLog.AUTHORITY)
        val log = CallLogRepo(app, SimRepo(app))
        val first = log.insertTest("+10000000002")
        val second = log.insertTest("+10000000003")
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, android.content.ContentValues().apply {
            put(CallLog.Calls.NUMBER, "+10000000004"); put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE)
            put(CallLog.Calls.DURATION, 42); put(CallLog.Calls.DATE, 5L); put(CallLog.Calls.PHONE_ACCOUNT_ID, "2")
        })
        val after = log.since(first, 10)
        assertEquals(listOf("+10000000003", "+10000000004"), after.map { it.num })
        assertEquals(listOf(CallLog.Calls.MISSED_TYPE, CallLog.Calls.OUTGOING_TYPE), after.map { it.type })
        assertEquals(listOf(null, 2), after.map { it.sub })
        assertEquals(42, after[1].dur)
        assertEquals(listOf(first), log.since(0, 1).map { it.id })

        assertEquals(listOf(second), log.delete(listOf(second)))
        assertEquals(listOf(first, after[1].id), log.since(0, 10).map { it.id })
    }

    @Test
    fun withoutTheSystemListANumberIsBlockedInTheAppsOwnList() {
        val lists = Lists(app)
        assertFalse(lists.systemAvailable())
        assertEquals("tether", lists.setBlocked("+1 000 000 0005", true))
        // Another spelling of the same number is found blocked.
        assertTrue(lists.isBlocked("10000000005"))
        assertFalse(lists.isBlocked("+10000000006"))
        assertEquals(1, lists.json().getJSONArray("blocked").length())
        assertEquals("tether", lists.setBlocked("+10000000005", false))
        assertFalse(lists.isBlocked("+1 000 000 0005"))

        lists.setMuted(12, true)
        assertTrue(lists.isMuted(12))
        assertEquals(setOf(12L), lists.muted())
        lists.setMuted(12, false)
        assertFalse(lists.isMuted(12))
    }

    @Test
    fun whereTheAppMayWriteThemABlockGoesToAndroidsBlockedNumbers() {
        Robolectric.setupContentProvider(BlockedStandIn::class.java, BlockedNumberContract.AUTHORITY)
        val lists = Lists(app)
        assertTrue(lists.systemAvailable())
        assertEquals("system", lists.setBlocked("+10000000005", true))
        assertTrue(BlockedNumberContract.isBlocked(app, "+10000000005"))
        assertTrue(lists.isBlocked("+10000000005"))
        val json = lists.json()
        assertEquals("+10000000005", json.getJSONArray("blocked").getString(0))
        assertTrue(json.getBoolean("system"))
        assertEquals("system", lists.setBlocked("+10000000005", false))
        assertFalse(lists.isBlocked("+10000000005"))
    }
}
